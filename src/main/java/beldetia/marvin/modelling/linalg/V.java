package beldetia.marvin.modelling.linalg;

/**
 * Vector operations on double arrays. Vectors of different length are padded with zeros.
 */
public class V {
    /** Metric square: sum of metric[i]*v[i]^2 over the common length. */
    public static double dotUsingMetric(double[] v, double[] metric) {
        double s = 0;
        for (int i = 0; i < v.length && i < metric.length; ++i) {
            s += metric[i] * v[i] * v[i];
        }
        return s;
    }

    /** a - b, padded to the longer length. */
    public static double[] minus(double[] a, double[] b) {
        double[] r = new double[Math.max(a.length, b.length)];
        for (int i = 0; i < r.length; ++i) {
            r[i] = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
        }
        return r;
    }

    /** a + b, padded to the longer length. */
    public static double[] plus(double[] a, double[] b) {
        double[] r = new double[Math.max(a.length, b.length)];
        for (int i = 0; i < r.length; ++i) {
            r[i] = (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
        }
        return r;
    }

    /** Copies the common length of src into dst. */
    public static void copyV(double[] dst, double[] src) {
        for (int i = 0; i < dst.length && i < src.length; ++i) {
            dst[i] = src[i];
        }
    }

    /** Squared length. */
    public static double dot(double[] a) {
        return dot(a, a);
    }

    /** Scalar product over the common length. */
    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length && i < b.length; ++i) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** Scalar times vector. */
    public static double[] dot(double s, double[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; ++i) {
            r[i] = s * a[i];
        }
        return r;
    }

    /** 3D cross product. */
    public static double[] vectProd(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]};
    }

    /** Unit vector of v (zero for a zero vector). */
    public static double[] unit(double[] v) {
        double l = Math.sqrt(dot(v));
        return dot(l == 0 ? 0 : 1 / l, v);
    }

    /** Distance of two 3D points. */
    public static double dist(double[] p, double[] q) {
        double x = p[0] - q[0], y = p[1] - q[1], z = p[2] - q[2];
        return Math.sqrt(x * x + y * y + z * z);
    }
}
