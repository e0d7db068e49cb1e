package beldetia.marvin.modules;

import java.io.IOException;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Reads (CX)SMILES into an existing molecule.
 */
public class CxsmilesImport {
    /** Creates the importer. */
    public CxsmilesImport() {
    }

    /**
     * Reads a (CX)SMILES string into a molecule, replacing its content.
     */
    public void readMol(String smiles, Molecule into) throws IOException {
        MolImporter.importMol(smiles, "cxsmiles").clonecopy(into);
    }
}
