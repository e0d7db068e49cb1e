package beldetia.marvin.modelling.linalg;

/**
 * n points (rows) in a d-dimensional space with a metric sign or weight per dimension
 * (column). The storage grows when a row or column beyond it is written.
 */
public class multiDim implements java.io.Serializable {
    /** Number of rows. */
    public int n;
    /** Number of columns (dimensions). */
    public int d;
    private double[][] v;
    private double[] m;

    /** Creates n rows of d zero coordinates with the Euclidean metric. */
    public multiDim(int n, int d) {
        this.n = n;
        this.d = d;
        v = new double[Math.max(n, 1)][Math.max(d, 1)];
        m = new double[Math.max(d, 1)];
        java.util.Arrays.fill(m, 1.0);
    }

    private void grow(int row, int col) {
        if (row >= v.length || col >= v[0].length) {
            double[][] t = new double[Math.max(row + 1, v.length)][Math.max(col + 1, v[0].length)];
            for (int i = 0; i < v.length; ++i) {
                System.arraycopy(v[i], 0, t[i], 0, v[i].length);
            }
            v = t;
        }
        if (col >= m.length) {
            double[] t = new double[col + 1];
            java.util.Arrays.fill(t, 1.0);
            System.arraycopy(m, 0, t, 0, m.length);
            m = t;
        }
    }

    /** Sets the metric of a column. */
    public void putM(int col, double mv) {
        grow(0, col);
        m[col] = mv;
    }

    /** Gets the metric of a column. */
    public double getM(int col) {
        return col < m.length ? m[col] : 1.0;
    }

    /** Gets the metric vector of the d columns. */
    public double[] getM() {
        double[] r = new double[d];
        for (int i = 0; i < d; ++i) {
            r[i] = getM(i);
        }
        return r;
    }

    /** Sets one coordinate. */
    public void putV(int row, int col, double x) {
        grow(row, col);
        v[row][col] = x;
    }

    /** Sets a row from a vector. */
    public void putV(int row, double[] x) {
        grow(row, x.length - 1);
        for (int i = 0; i < x.length; ++i) {
            v[row][i] = x[i];
        }
    }

    /** Gets one coordinate. */
    public double getV(int row, int col) {
        return row < v.length && col < v[row].length ? v[row][col] : 0.0;
    }

    /** Gets a row, at least d long (the storage row itself). */
    public double[] getV(int row) {
        grow(row, d - 1);
        return v[row];
    }

    /** Gets the number of dimensions. */
    public int getD() {
        return d;
    }

    /** Linear combination of the rows: sum of c[i]*row i, d long. */
    public double[] linearCombine(double[] c) {
        double[] r = new double[d];
        for (int i = 0; i < c.length && i < n; ++i) {
            for (int j = 0; j < d; ++j) {
                r[j] += c[i] * getV(i, j);
            }
        }
        return r;
    }
}
