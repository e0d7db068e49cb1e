package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * The molecule that a chemical terms expression is evaluated on.
 */
public class MolContext {
    private Molecule mol;

    /** Creates an empty context. */
    public MolContext() {
    }

    /** Sets the molecule. */
    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Gets the molecule. */
    public Molecule getMolecule() {
        return mol;
    }
}
