package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Molecule input and output helpers of the command line programs.
 */
public class ConfigTools {

    /**
     * Opens an importer for each input argument left in the command line: a file, or else a
     * molecule given as a string (e.g. SMILES). Without inputs, the standard input is read.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        String[] in = clq.getRemainingArgs();
        if (in.length == 0)
            return new MolImporter[] {new MolImporter(System.in)};
        MolImporter[] res = new MolImporter[in.length];
        for (int i = 0; i < in.length; i++) {
            if (new File(in[i]).isFile())
                res[i] = new MolImporter(in[i]);
            else
                res[i] = new MolImporter(new ByteArrayInputStream(in[i].getBytes("UTF-8")));
        }
        return res;
    }

    /**
     * Reads the next molecule.
     *
     * @param ignoreError if true, a record that cannot be read gives a read error molecule
     * (see isReadErrorMol) instead of an exception
     * @return the molecule, or null at the end of the input
     */
    public static Molecule readMol(MolImporter imp, boolean ignoreError) throws IOException {
        try {
            return imp.read();
        } catch (MolFormatException e) {
            if (!ignoreError)
                throw e;
            return new ReadErrorMolecule(e.getMessage());
        }
    }

    /**
     * Tells whether the molecule stands for a record that could not be read.
     */
    public static boolean isReadErrorMol(Molecule mol) {
        return mol instanceof ReadErrorMolecule;
    }

    /**
     * Gets the message of a read error molecule.
     */
    public static String getReadErrorMessage(Molecule mol) {
        return ((ReadErrorMolecule) mol).message;
    }

    /**
     * Writes a molecule.
     *
     * @param ignoreError if true, a write error is reported on stderr instead of thrown
     * @return true if the molecule was written
     */
    public static boolean writeMol(Molecule mol, MolExporter exporter, boolean ignoreError)
            throws IOException {
        try {
            return exporter.write(mol);
        } catch (IOException e) {
            if (!ignoreError)
                throw e;
            System.err.println("Export error: " + e.getMessage());
            return false;
        }
    }

    private static class ReadErrorMolecule extends Molecule {
        final String message;

        ReadErrorMolecule(String message) {
            this.message = message;
        }
    }
}
