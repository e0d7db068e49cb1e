package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Holds a molecule read from a string, in query (SMARTS) mode or as a plain molecule.
 */
public class MolHandler {
    private boolean queryMode;
    private Molecule mol;

    /** Creates an empty handler. */
    public MolHandler() {
    }

    /** Creates a handler of a molecule. */
    public MolHandler(Molecule m) {
        mol = m;
    }

    /** true: strings are read as queries (SMILES as SMARTS). */
    public void setQueryMode(boolean b) {
        queryMode = b;
    }

    /**
     * Reads the molecule from a string: molfile, SMILES or SMARTS; in query mode SMILES is read
     * as SMARTS.
     */
    public void setMolecule(String s) throws MolFormatException {
        boolean molfile = s.contains("M  END") || s.startsWith("$RXN");
        mol = queryMode && !molfile ? MolImporter.importMol(s.trim(), "smarts")
                : MolImporter.importMol(s);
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
