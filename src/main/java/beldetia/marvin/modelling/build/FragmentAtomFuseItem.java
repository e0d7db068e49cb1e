package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.multiDim;

/**
 * A placement of the new atom in one conformer of the fragment: its coordinates (dim of them,
 * with the metric of base) and the wishes it was placed by.
 */
public class FragmentAtomFuseItem {
    /** The fragment conformer. */
    public int confNo;
    /** Index in the store. */
    public int storeID = -1;
    /** Dimension of the placement. */
    public int dim = 3;
    /** Coordinates of the new atom. */
    public double[] coord = new double[3];
    /** Hydrogens of an sp2 atom are stacked. */
    public boolean Hin2Hgroup;
    /** Hydrogens of an sp3 atom are stacked. */
    public boolean Hin3Hgroup;
    /** The space: its metric per dimension. */
    public multiDim base = new multiDim(1, 3);
    /** Residual metric square left for extra dimensions. */
    public double d2res;
    private int[] wishes, choices;
    private int processed = 0;
    private boolean ready = false;

    /** Creates the placement of a conformer with room for the given number of wishes. */
    public FragmentAtomFuseItem(int confNo, int wishCount) {
        this.confNo = confNo;
        wishes = new int[wishCount];
        choices = new int[wishCount];
    }

    /** Records a wish (index in the wish list) met with a choice. */
    public void addProcessedWish(int wish, int choice) {
        wishes[processed] = wish;
        choices[processed++] = choice;
    }

    /** Gets the number of processed wishes. */
    public int getProcessedWishes() {
        return processed;
    }

    /** Gets the wish-list index of a processed wish. */
    public int getProcessedWish(int i) {
        return wishes[i];
    }

    /** Gets the choice of a processed wish. */
    public int getChoice(int i) {
        return choices[i];
    }

    /** Gets the coordinates. */
    public double[] getCoordinates() {
        return coord;
    }

    /** Marks the placement finished. */
    public void setReady(boolean b) {
        ready = b;
    }

    /** Tells whether the placement is finished. */
    public boolean getReady() {
        return ready;
    }
}
