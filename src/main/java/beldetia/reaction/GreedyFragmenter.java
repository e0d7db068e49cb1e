package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

/**
 * Cuts every bond that a reaction finds and the reviser accepts, in reaction order, as long as
 * the number of fragments stays within the maximum: one fragment set per molecule.
 */
public class GreedyFragmenter extends Fragmenter {

    /**
     * Creates the fragmenter.
     *
     * @param reactions the fragmenting reactions, one reactant each
     * @param standardizer standardizes the molecules first, or null
     * @param reviser accepts or rejects cuts; null: the default one
     */
    public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer,
                            CutBondReviser reviser) throws SearchException {
        super(reactions, standardizer, reviser);
    }

    protected void find() throws SearchException {
        ArrayList cuts = findCuts(this);
        Molecule mol = reviser.getMolecule();
        for (int k = 0; k < cuts.size(); k++) {
            int[] c = (int[]) cuts.get(k);
            setCutBond(c[0], c[1], c[2], c[3], c[4]);
            if (countFragments(this, mol) > maxfragmentcount)
                clearCutBond(c[0], c[1]);
        }
    }

    /**
     * Collects the cuts that the reactions find in the fragmenter's molecule and the reviser
     * accepts, each bond once, in reaction order, each as {atom i, atom j, reaction, map of i,
     * map of j}.
     */
    static ArrayList findCuts(Fragmenter f) throws SearchException {
        ArrayList res = new ArrayList();
        for (int r = 0; r < f.cbs.length; r++) {
            CutBondSearch s = f.cbs[r];
            int[][] hits = s.searcher.findAll();
            for (int h = 0; h < hits.length; h++) {
                for (int k = 0; k < s.cuts.length; k++) {
                    int i = hits[h][s.cuts[k][0]];
                    int j = hits[h][s.cuts[k][1]];
                    if (i < 0 || j < 0 || indexOfCut(res, i, j) != -1 || !f.reviser.accept(i, j, r))
                        continue;
                    res.add(new int[] {i, j, r, s.maps[k][0], s.maps[k][1]});
                }
            }
        }
        return res;
    }

    private static int indexOfCut(ArrayList cuts, int i, int j) {
        for (int k = 0; k < cuts.size(); k++) {
            int[] c = (int[]) cuts.get(k);
            if ((c[0] == i && c[1] == j) || (c[0] == j && c[1] == i))
                return k;
        }
        return -1;
    }

    /**
     * Counts the fragments that the molecule falls into when the fragmenter's cut bonds are cut.
     */
    static int countFragments(Fragmenter f, Molecule mol) {
        int n = mol.getAtomCount();
        int[] root = new int[n];
        for (int i = 0; i < n; i++)
            root[i] = i;
        int count = n;
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1());
            int j = mol.indexOf(bond.getAtom2());
            if (f.isCutBond(i, j))
                continue;
            i = rootOf(root, i);
            j = rootOf(root, j);
            if (i != j) {
                root[i] = j;
                count--;
            }
        }
        return count;
    }

    private static int rootOf(int[] root, int i) {
        while (root[i] != i)
            i = root[i] = root[root[i]];
        return i;
    }
}
