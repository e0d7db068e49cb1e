package beldetia.marvin.modelling.linalg;

/**
 * Scalar helpers.
 */
public class M {
    /** Square of a number. */
    public static double sqr(double x) {
        return x * x;
    }
}
