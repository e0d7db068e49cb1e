package beldetia.descriptors;

import java.util.BitSet;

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
    private BitSet bits = new BitSet();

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
        return (String[]) METRICS.clone();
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
     * Computes the fingerprint of a reaction.
     * @throws MDGeneratorException if the molecule is not a reaction
     */
    public void generate(Molecule m) throws MDGeneratorException {
        if (!(m instanceof RxnMolecule)) {
            throw new MDGeneratorException("Not a reaction: " + m);
        }
        RxnMolecule r = (RxnMolecule) m;
        int ints = params.getLength() / 128;
        RxnMolecule reactants = new RxnMolecule();
        RxnMolecule products = new RxnMolecule();
        for (int i = 0; i < r.getReactantCount(); ++i) {
            reactants.addComponent(r.getReactant(i), RxnMolecule.REACTANTS);
        }
        for (int i = 0; i < r.getProductCount(); ++i) {
            products.addComponent(r.getProduct(i), RxnMolecule.PRODUCTS);
        }
        int[] all = part(r, ints);
        int[] re = part(reactants, ints);
        int[] pr = part(products, ints);
        int[] fp = new int[4 * ints];
        for (int i = 0; i < ints; ++i) {
            fp[i] = all[i];
            fp[ints + i] = re[i];
            fp[2 * ints + i] = pr[i];
            fp[3 * ints + i] = re[i] ^ pr[i];
        }
        bits = new BitSet();
        for (int i = 0; i < 32 * fp.length; ++i) {
            if ((fp[i >> 5] & (1 << (i & 31))) != 0) {
                bits.set(i);
            }
        }
    }

    private int[] part(Molecule m, int ints) {
        return ChemicalFingerprint.getPathFingerprint(m, ints, params.getBondCount(),
                params.getBitCount());
    }

    /** Gets the dissimilarity of one part: the Tanimoto dissimilarity of its bits. */
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        return getDissimilarity((ReactionFingerprint) other, metricIndex);
    }

    /** Gets the dissimilarity of one part: the Tanimoto dissimilarity of its bits. */
    public float getDissimilarity(ReactionFingerprint other, int metricIndex) {
        return part(getMetric(metricIndex)).getTanimoto(other.part(getMetric(metricIndex)));
    }

    private ChemicalFingerprint part(int k) {
        int q = params.getLength() / 4;
        ChemicalFingerprint cf = new ChemicalFingerprint(params);
        cf.fromData(bits.get(k * q, (k + 1) * q).toByteArray());
        return cf;
    }

    /** Gets the bits as bytes: bit i in byte i / 8, as in the fingerprint columns' ints. */
    public byte[] toData() {
        return java.util.Arrays.copyOf(bits.toByteArray(), params.getLength() / 8);
    }

    /** Sets the bits from bytes: bit i in byte i / 8. */
    public void fromData(byte[] data) {
        bits = BitSet.valueOf(data);
    }
}
