package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * A distance wish from the atom being placed (A) to a target atom of the fragment: a bond
 * length (A-target), a bond angle (A-centre-target, through the bond A-centre) or a torsion
 * (A-centre-third-target), the last with several choices of the torsion angle.
 */
public class WishListItem {
    private int target, centre = -1, third = -1;
    private double dist, angle;
    private double[] torsions = {0};

    /** A bond wish: A-target at the given length. */
    public WishListItem(int target, double dist) {
        this.target = target;
        this.dist = dist;
    }

    /** An angle wish: bond A-centre of the given length at the given angle (degrees) to target. */
    public WishListItem(int target, int centre, double dist, double angle) {
        this(target, dist);
        this.centre = centre;
        this.angle = angle;
    }

    /** A torsion wish: as an angle wish to third, with torsion choices (degrees) to target. */
    public WishListItem(int target, int third, int centre, double dist, double angle, double[] torsions) {
        this(target, centre, dist, angle);
        this.third = third;
        this.torsions = torsions;
    }

    /** Gets the target atom. */
    public int getTargetAtom() {
        return target;
    }

    /** Gets the number of distance choices. */
    public int getChoices() {
        return torsions.length;
    }

    /** Tells whether this is a torsion wish. */
    public boolean isTorsion() {
        return third >= 0;
    }

    /**
     * Gets the required metric square from A to the target in a conformer.
     * @param choice the torsion choice
     * @param confCoords the conformer's coordinates (rows by molecule atom number)
     * @param reserved not used, null
     * @param mol the molecule
     * @param metricOfTarget the metric of the target's coordinates
     * @param atomToFragmentA the fragment position of each molecule atom
     */
    public double getDistanceM(int choice, multiDim confCoords, double[] reserved, myMolecule mol,
            double[] metricOfTarget, int[] atomToFragmentA) {
        if (centre < 0) {
            return dist * dist;
        }
        if (third < 0) {
            double dct = V.dotUsingMetric(V.minus(confCoords.getV(centre), confCoords.getV(target)), metricOfTarget);
            return dist * dist + dct - 2 * dist * Math.sqrt(Math.max(dct, 0)) * Math.cos(Math.toRadians(angle));
        }
        return V.dotUsingMetric(V.minus(place(choice, confCoords), confCoords.getV(target)), metricOfTarget);
    }

    /** Gets the 3D position of A for a torsion choice (from target, third and centre). */
    public double[] place(int choice, multiDim c) {
        double[] d = c.getV(target), t = c.getV(third), b = c.getV(centre);
        double[] bc = unit(V.minus(b, t));
        double[] n = V.vectProd(V.minus(t, d), bc);
        if (V.dot(n) < 1e-12) {
            n = V.vectProd(bc, Math.abs(bc[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0});
        }
        n = unit(n);
        // m points from the axis towards the target: torsion choice 0 is syn, 180 anti
        double[] m = V.vectProd(n, bc);
        double th = Math.toRadians(angle), fi = Math.toRadians(torsions[choice]);
        double x = -dist * Math.cos(th), y = dist * Math.sin(th) * Math.cos(fi), z = dist * Math.sin(th) * Math.sin(fi);
        return new double[] {b[0] + x * bc[0] + y * m[0] + z * n[0], b[1] + x * bc[1] + y * m[1] + z * n[1],
            b[2] + x * bc[2] + y * m[2] + z * n[2]};
    }

    private static double[] unit(double[] v) {
        double l = Math.sqrt(V.dot(v));
        return V.dot(l == 0 ? 0 : 1 / l, new double[] {v[0], v[1], v[2]});
    }

    /** The dihedral angle p0-p1-p2-p3 in degrees, -180..180. */
    public static double calcDihedralAngle(double[] p0, double[] p1, double[] p2, double[] p3) {
        double[] b0 = V.minus(p0, p1), b1 = V.minus(p2, p1), b2 = V.minus(p3, p2);
        double[] b1n = unit(b1);
        double[] v = V.minus(b0, V.dot(V.dot(b0, b1n), b1n));
        double[] w = V.minus(b2, V.dot(V.dot(b2, b1n), b1n));
        double x = V.dot(v, w);
        double y = V.dot(V.vectProd(b1n, v), w);
        return Math.toDegrees(Math.atan2(y, x));
    }

    /** Signed volume (p2-p1).((p3-p1)x(p4-p1)): its sign is the handedness of the four points. */
    public static double calcGeneralParity(double[] p1, double[] p2, double[] p3, double[] p4) {
        return V.dot(V.minus(p2, p1), V.vectProd(V.minus(p3, p1), V.minus(p4, p1)));
    }
}
