package beldetia.struc;

/**
 * A point in 2D or 3D space.
 */
public class MPoint implements java.io.Serializable {
    /** Coordinates. */
    public double x, y, z;

    /** Creates the origin. */
    public MPoint() {
    }

    /** Creates a 2D point. */
    public MPoint(double x, double y) {
        this(x, y, 0);
    }

    /** Creates a 3D point. */
    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Gets the x coordinate. */
    public double getX() {
        return x;
    }

    /** Gets the y coordinate. */
    public double getY() {
        return y;
    }

    /** Gets the z coordinate. */
    public double getZ() {
        return z;
    }

    public String toString() {
        return "MPoint(" + x + ", " + y + ", " + z + ")";
    }
}
