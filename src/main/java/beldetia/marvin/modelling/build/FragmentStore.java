package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.multiDim;

/**
 * The conformer store of the fragment being grown: per conformer the coordinates of every
 * molecule atom (rows), their dimension and metric, per atom the conformer count.
 */
public class FragmentStore {
    /** Coordinates per conformer, rows indexed by molecule atom number. */
    public multiDim[] coords;
    /** Dimension of each atom's coordinates per conformer [conf][atom]. */
    public int[][] dims;
    /** Conformer count per atom. */
    public int[] confs;
    /** Energy per conformer. */
    public double[] denergy;
    /** The build sequence (its molecule). */
    public FuseCommandSequence seq;
    private double[][][] metric;

    /** Creates a store of up to maxConfs conformers of the sequence's molecule. */
    public FragmentStore(FuseCommandSequence seq, int maxConfs) {
        this.seq = seq;
        int a = seq.mol.a;
        coords = new multiDim[maxConfs];
        dims = new int[maxConfs][a];
        confs = new int[a];
        metric = new double[maxConfs][a][];
        for (int i = 0; i < maxConfs; ++i) {
            coords[i] = new multiDim(a, 3);
        }
    }

    /** Gets the metric of an atom's coordinates in a conformer. */
    public double[] getMetric(int conf, int atom) {
        double[] m = new double[dims[conf][atom]];
        for (int i = 0; i < m.length; ++i) {
            m[i] = metric[conf][atom] != null && i < metric[conf][atom].length ? metric[conf][atom][i] : 1.0;
        }
        return m;
    }

    /** Sets the metric of one dimension of an atom in a conformer. */
    public void setMetric(int conf, int atom, int dim, double m) {
        double[] old = metric[conf][atom];
        if (old == null || old.length <= dim) {
            double[] t = new double[dim + 1];
            java.util.Arrays.fill(t, 1.0);
            if (old != null) {
                System.arraycopy(old, 0, t, 0, old.length);
            }
            metric[conf][atom] = t;
        }
        metric[conf][atom][dim] = m;
    }

    /** Gets the coordinate vector of an atom in a conformer. */
    public double[] getCoordinate(int conf, int atom) {
        return coords[conf].getV(atom);
    }
}
