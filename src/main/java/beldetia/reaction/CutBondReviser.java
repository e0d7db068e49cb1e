package beldetia.reaction;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Accepts or rejects the cut bonds that a Fragmenter finds in a molecule. This one rejects
 * ring bonds, whose cut alone splits nothing off; a subclass may decide otherwise.
 */
public class CutBondReviser {
    /** The fragmenter that asks. */
    protected Fragmenter fragmenter = null;
    /** The molecule being fragmented. */
    protected Molecule mol = null;

    /** Sets the fragmenter that asks. */
    public void setFragmenter(Fragmenter fragmenter) {
        this.fragmenter = fragmenter;
    }

    /** Sets the molecule being fragmented; its bonds have been classified. */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /** Gets the molecule being fragmented. */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Decides whether the bond between two atoms may be cut.
     *
     * @param i the index of the first atom
     * @param j the index of the second atom
     * @param r the index of the reaction that found the cut
     * @return true to accept the cut
     */
    public boolean accept(int i, int j, int r) {
        MolBond b = mol.getAtom(i).getEdgeTo(mol.getAtom(j));
        return !fragmenter.getClassifier().isRingBond(mol.indexOf(b));
    }
}
