package beldetia.jchem.cartridge.servlets.react;

import beldetia.struc.Molecule;

/**
 * A reactant of a reaction enumeration: its id and its structure.
 */
public class Reactant {
    private String id;
    private Molecule molecule;

    /** Creates a reactant. */
    public Reactant(String id, Molecule molecule) {
        this.id = id;
        this.molecule = molecule;
    }

    /** Gets the id. */
    public String getId() {
        return id;
    }

    /** Gets the structure. */
    public Molecule getMolecule() {
        return molecule;
    }
}
