package beldetia.descriptors;

import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * The chemical fingerprint: a hashed fingerprint of the paths of the molecule.
 */
public class ChemicalFingerprint implements java.io.Serializable {
    private CFParameters params;
    private BitSet bits = new BitSet();

    /** Creates an empty fingerprint with the given parameters. */
    public ChemicalFingerprint(CFParameters p) {
        params = p;
    }

    /** Gets the parameters. */
    public CFParameters getParameters() {
        return params;
    }

    /** Computes the fingerprint of a molecule. */
    public void generate(Molecule m) throws CDKException {
        Fingerprinter f = new Fingerprinter(params.getLength(), params.getBondCount());
        bits = f.getBitFingerprint(CDKConverter.toCDK(m)).asBitSet();
    }

    /** Gets the bits set. */
    public BitSet getBits() {
        return bits;
    }

    /**
     * Gets the Tanimoto distance to another fingerprint: 1 - Tc, 0 for identical fingerprints.
     */
    public float getTanimoto(ChemicalFingerprint other) {
        BitSet and = (BitSet) bits.clone();
        and.and(other.bits);
        BitSet or = (BitSet) bits.clone();
        or.or(other.bits);
        return or.isEmpty() ? 0f : 1f - (float) and.cardinality() / or.cardinality();
    }
}
