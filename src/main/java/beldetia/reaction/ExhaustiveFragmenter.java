package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments a molecule in every way the reactions allow. A fragment set is what one set of
 * cuts gives; a set is kept when it has at most the maximum number of fragments and no further
 * cut can be added to it within that maximum. In extensive mode, such extendable sets are kept
 * too (all but the empty one). The sets come in the order of a search that tries each cut (in
 * reaction order) first with, then without it, up to the maximum set count. Each fragment is
 * written once per molecule; its fragment sets tag lists the 1-based numbers of the sets it
 * belongs to, e.g. "1,3".
 */
public class ExhaustiveFragmenter extends Fragmenter {
    private String fragmentSetsTag = null;
    private int maxSetCount = Integer.MAX_VALUE;
    private boolean extensive = false;

    private ArrayList cuts = new ArrayList();
    private final ArrayList sets = new ArrayList();
    private int setNumber = 0;

    /**
     * Creates the fragmenter.
     *
     * @param reactions the fragmenting reactions, one reactant each
     * @param standardizer standardizes the molecules first, or null
     * @param reviser accepts or rejects cuts; null: the default one
     */
    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer standardizer,
                                CutBondReviser reviser) throws SearchException {
        super(reactions, standardizer, reviser);
    }

    /** Sets the tag that lists the fragment sets of each fragment; null: none. */
    public void setFragmentSetsTag(String tag) {
        fragmentSetsTag = tag;
    }

    /** Sets the maximum number of fragment sets per molecule. */
    public void setMaxSetCount(int count) {
        maxSetCount = count;
    }

    /** Sets whether extendable cut sets are included. */
    public void setExtensive(boolean extensive) {
        this.extensive = extensive;
    }

    protected void find() throws SearchException {
        cuts = GreedyFragmenter.findCuts(this);
        sets.clear();
        enumerate(0, new boolean[cuts.size()], false);
        clearCutBonds();
    }

    /**
     * Tries each cut from k on first with, then without it; the cut bonds of the chosen cuts
     * before k are marked.
     */
    private void enumerate(int k, boolean[] on, boolean any) {
        if (sets.size() >= maxSetCount)
            return;
        if (k == on.length) {
            if ((extensive && any) || isMaximal(on))
                sets.add(on.clone());
            return;
        }
        int[] c = (int[]) cuts.get(k);
        setCutBond(c[0], c[1], c[2], c[3], c[4]);
        if (GreedyFragmenter.countFragments(this, reviser.getMolecule()) <= maxfragmentcount) {
            on[k] = true;
            enumerate(k + 1, on, true);
            on[k] = false;
        }
        clearCutBond(c[0], c[1]);
        if (extensive || !fitsAlways(k))
            enumerate(k + 1, on, any);
    }

    /**
     * Tells whether cut k fits within the maximum fragment count even with all cuts after it,
     * so that no set of the chosen cuts before k and some after it, without k, is maximal.
     */
    private boolean fitsAlways(int k) {
        for (int l = k; l < cuts.size(); l++) {
            int[] c = (int[]) cuts.get(l);
            setCutBond(c[0], c[1], c[2], c[3], c[4]);
        }
        int n = GreedyFragmenter.countFragments(this, reviser.getMolecule());
        for (int l = k; l < cuts.size(); l++) {
            int[] c = (int[]) cuts.get(l);
            clearCutBond(c[0], c[1]);
        }
        return n <= maxfragmentcount;
    }

    private boolean isMaximal(boolean[] on) {
        Molecule mol = reviser.getMolecule();
        for (int k = 0; k < on.length; k++) {
            if (on[k])
                continue;
            int[] c = (int[]) cuts.get(k);
            setCutBond(c[0], c[1], c[2], c[3], c[4]);
            int n = GreedyFragmenter.countFragments(this, mol);
            clearCutBond(c[0], c[1]);
            if (n <= maxfragmentcount)
                return false;
        }
        return true;
    }

    /**
     * Creates the fragments of every fragment set found.
     */
    public void create(List coll) {
        for (int s = 0; s < sets.size(); s++) {
            boolean[] on = (boolean[]) sets.get(s);
            clearCutBonds();
            for (int k = 0; k < on.length; k++) {
                int[] c = (int[]) cuts.get(k);
                if (on[k])
                    setCutBond(c[0], c[1], c[2], c[3], c[4]);
            }
            setNumber = s + 1;
            super.create(coll);
        }
    }

    /**
     * Sets the count tag, and adds the current fragment set to the fragment sets tag.
     */
    protected void setTags(Molecule frag) {
        super.setTags(frag);
        if (fragmentSetsTag != null) {
            String sets = frag.getProperty(fragmentSetsTag);
            String n = String.valueOf(setNumber);
            if (sets == null)
                frag.setProperty(fragmentSetsTag, n);
            else if (!("," + sets).endsWith("," + n))
                frag.setProperty(fragmentSetsTag, sets + "," + n);
        }
    }
}
