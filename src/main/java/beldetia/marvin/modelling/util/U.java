package beldetia.marvin.modelling.util;

/**
 * Small numeric utilities.
 */
public class U {
    /** Tells whether a value is neither NaN nor infinite. */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
