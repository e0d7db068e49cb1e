package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.multiDim;

/**
 * A finalized placement: state 1 as placed, 2 rigid body (one selection per row of orthoC over
 * orthoBase), 3 with extra dimensions, 4 with extra dimensions and their mirror image,
 * 5 optimized coordinates.
 */
public class FragmentAtomFinalItem {
    /** Index of the placement (node) in the store. */
    public int no;
    /** State, see the class comment. */
    public int state;
    /** Orthonormal base of the moves of state 2 (rows). */
    public multiDim orthoBase;
    /** Coefficients over orthoBase, one row per selection (state 2). */
    public multiDim orthoC;
    /** Extra coordinates of the fragment atoms (rows), with their metric (states 3, 4). */
    public multiDim extrac;
    /** Extra coordinates of the new atom (states 3, 4). */
    public double[] extraAtomC;
    /** Optimized coordinates, the fragment atoms and the new atom last (state 5). */
    public double[][] optimizedC;
    /** Metric of the optimized coordinates (state 5). */
    public double[] optimizedM;

    /** A final as placed. */
    public FragmentAtomFinalItem(int n) {
        no = n;
        state = 1;
    }

    /** A final with extra dimensions; plusminus adds the mirror image. */
    public FragmentAtomFinalItem(int n, multiDim extrac, double[] extraac, boolean plusminus) {
        no = n;
        state = plusminus ? 4 : 3;
        this.extrac = extrac;
        extraAtomC = extraac;
    }

    /** A rigid-body final: one selection per row of v. */
    public FragmentAtomFinalItem(int n, multiDim orthoB, multiDim v) {
        no = n;
        state = 2;
        orthoBase = orthoB;
        orthoC = v;
    }

    /** Gets the number of selections. */
    public int getSelections() {
        return state == 4 ? 2 : state == 2 ? orthoC.n : 1;
    }
}
