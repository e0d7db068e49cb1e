package beldetia.sss.screen;

import java.io.IOException;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

/**
 * The fingerprint of the structure table columns: the path fingerprint
 * (ChemicalFingerprint.getPathFingerprint) in the first ints, then the structural key ints.
 * Structure tables have no structural keys: that part is empty.
 */
public class CombinedFingerprint {
    private int structuralKeyInts;
    private int fpInts;
    private int numberOfEdges;
    private int numberOfOnes;

    /**
     * Creates the fingerprint generator of a table.
     * @param standardizer the standardizer of the table; molecules come standardized already
     * @throws IOException if structural keys are configured
     */
    public CombinedFingerprint(int structuralKeyInts, String keys, Standardizer standardizer,
            int fpInts, int numberOfEdges, int numberOfOnes) throws IOException {
        if (structuralKeyInts > 0 && keys != null && keys.trim().length() > 0) {
            throw new IOException("Structural keys are not supported: " + keys);
        }
        this.structuralKeyInts = structuralKeyInts;
        this.fpInts = fpInts;
        this.numberOfEdges = numberOfEdges;
        this.numberOfOnes = numberOfOnes;
    }

    /**
     * Gets the fingerprints of a standardized molecule or query.
     * @return the fingerprint without ring information at 0 and the full one at 1; the path
     *         fingerprint holds no ring information, so both are the same
     */
    public int[][] getCombinedFingerprints(Molecule mol, String queryString, boolean queryMode,
            boolean checkForStructuralKey) {
        int[] fp = getFingerprint(mol);
        return new int[][] {fp, fp};
    }

    /** Gets the fingerprint of the handler's standardized molecule. */
    public int[] getCombinedFingerprint(MolHandler mh, String queryString, boolean queryMode,
            boolean checkForStructuralKey) {
        return getFingerprint(mh.getMolecule());
    }

    private int[] getFingerprint(Molecule mol) {
        int[] fp = new int[fpInts + structuralKeyInts];
        int[] path = ChemicalFingerprint.getPathFingerprint(mol, fpInts, numberOfEdges,
                numberOfOnes);
        System.arraycopy(path, 0, fp, 0, fpInts);
        return fp;
    }

    /** Tells whether the last query was a structural key: never, as there are no keys. */
    public boolean queryIsKey() {
        return false;
    }
}
