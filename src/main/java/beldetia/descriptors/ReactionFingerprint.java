package beldetia.descriptors;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The reaction fingerprint: four equal parts of path fingerprint bits, of all components, of
 * the reactants, of the products, and of the reaction centre (the bits that reactants and
 * products do not share). Each dissimilarity metric is the Tanimoto dissimilarity of one part.
 */
public class ReactionFingerprint extends MolecularDescriptor {
    private static final String[] METRICS = {"Tanimoto", "Reactants", "Products",
        "Reaction center"};
    private RFParameters params = new RFParameters();
    private int[] fp = new int[0];

    /** Creates an empty fingerprint with the default parameters. */
    public ReactionFingerprint() {
    }

    /** Sets the parameters. */
    public void setParameters(RFParameters p) {
        params = p;
    }

    /** Gets the parameters. */
    public RFParameters getParameters() {
        return params;
    }

    /** Gets the descriptor name. */
    public String getName() {
        return "Reaction Fingerprint";
    }

    /** Gets the names of the metrics, one per part. */
    public String[] getDissimilarityMetrics() {
        return METRICS.clone();
    }

    /** Gets the index of the default metric. */
    public int getDefaultMetricIndex() {
        return 0;
    }

    /** Gets the default dissimilarity thresholds of the metrics. */
    public float[] getDefaultDissimilarityMetricThresholds() {
        return new float[] {0.3f, 0.3f, 0.3f, 0.2f};
    }

    /**
     * Computes the fingerprint of a reaction: each component is fingerprinted as a plain
     * aromatized molecule, with typed paths, and the parts OR the components' bits.
     * @throws MDGeneratorException if the molecule is not a reaction
     */
    public void generate(Molecule m) throws MDGeneratorException {
        if (!(m instanceof RxnMolecule)) {
            throw new MDGeneratorException("Not a reaction: " + m);
        }
        RxnMolecule r = (RxnMolecule) m;
        int ints = params.getLength() / 128;
        fp = new int[4 * ints];
        int[] kinds = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int k = 0; k < kinds.length; ++k) {
            for (int c = 0; c < r.getComponentCount(kinds[k]); ++c) {
                Molecule a = (Molecule) r.getComponent(kinds[k], c).clone();
                a.aromatize();
                int[] p = ChemicalFingerprint.getPathFingerprint(a, ints, params.getBondCount(),
                        params.getBitCount());
                // all components, then the reactants, then the products
                for (int i = 0; i < ints; ++i) {
                    fp[i] |= p[i];
                    fp[ints + i] |= k == 0 ? p[i] : 0;
                    fp[2 * ints + i] |= k == 2 ? p[i] : 0;
                }
            }
        }
        for (int i = 0; i < ints; ++i) {
            fp[3 * ints + i] = fp[ints + i] ^ fp[2 * ints + i];
        }
    }

    /** Gets the dissimilarity of one part: the Tanimoto dissimilarity of its bits. */
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        return getDissimilarity((ReactionFingerprint) other, metricIndex);
    }

    /** Gets the dissimilarity of one part: the Tanimoto dissimilarity of its bits. */
    public float getDissimilarity(ReactionFingerprint other, int metricIndex) {
        int q = fp.length / 4;
        int and = 0;
        int or = 0;
        for (int i = getMetric(metricIndex) * q; i < (getMetric(metricIndex) + 1) * q; ++i) {
            and += Integer.bitCount(fp[i] & other.fp[i]);
            or += Integer.bitCount(fp[i] | other.fp[i]);
        }
        return or == 0 ? 0f : 1f - (float) and / or;
    }

    /**
     * Gets the bits as bytes: the ints of the fingerprint columns, 4 bytes each, the lowest
     * byte first (as FingerprintHandler.getFingerprintInBytes gives them).
     */
    public byte[] toData() {
        return beldetia.jchem.db.FingerprintHandler.getFingerprintInBytes(fp);
    }

    /** Sets the bits from bytes that toData gave. */
    public void fromData(byte[] data) {
        fp = new int[data.length / 4];
        java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(fp);
    }
}
