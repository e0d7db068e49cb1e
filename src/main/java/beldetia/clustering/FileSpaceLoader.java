package beldetia.clustering;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Loads the chemical space from a structure file (SDF, SMILES, ...). Each compound gets its
 * chemical fingerprint and, as descriptors, the values of its first data fields: one for each
 * weight.
 */
public class FileSpaceLoader implements SpaceLoader {

    private String fileName;

    public FileSpaceLoader(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Checks the JKlustor license key, then builds the space.
     */
    public ChemicalSpace loadSpace(int fpType, int fpSize, float[] weights, boolean verbose)
            throws IOException, InvalidLicenseKeyException {
        checkLicenseKey();
        return buildSpace(fpType, fpSize, weights, verbose);
    }

    /**
     * No JKlustor license key is issued, so the check always refuses.
     */
    static void checkLicenseKey() throws InvalidLicenseKeyException {
        throw new InvalidLicenseKeyException();
    }

    ChemicalSpace buildSpace(int fpType, int fpSize, float[] weights, boolean verbose) throws IOException {
        if (fpType != ChemicalSpace.CHEMICAL_FINGERPRINT) {
            throw new IllegalArgumentException("Unknown fingerprint type: " + fpType);
        }
        CFParameters params = new CFParameters();
        params.setLength(fpSize);
        ChemicalSpace space = new ChemicalSpace();
        MolImporter importer = new MolImporter(fileName);
        Molecule mol;
        while ((mol = importer.read()) != null) {
            int i = space.size();
            ChemicalFingerprint fp = new ChemicalFingerprint(params);
            try {
                fp.generate(mol);
            } catch (Exception e) {
                throw new IOException("Compound " + i + ": " + e.getMessage(), e);
            }
            float[] descriptors = new float[weights.length];
            for (int k = 0; k < weights.length; k++) {
                if (k >= mol.getPropertyCount()) {
                    throw new IOException("Compound " + i + " has no data field " + (k + 1));
                }
                descriptors[k] = Float.parseFloat(mol.getProperty(mol.getPropertyKey(k)).trim());
            }
            space.add(new ACompoundInTheSpace(i, fp, descriptors, weights));
        }
        importer.close();
        if (verbose) {
            System.err.println(space.size() + " compounds loaded from " + fileName);
        }
        return space;
    }
}
