package beldetia.descriptors;

import java.util.BitSet;

import beldetia.jchem.db.FingerprintHandler;
import beldetia.struc.Molecule;

/**
 * The chemical fingerprint: a hashed fingerprint of the paths of the molecule.
 */
public class ChemicalFingerprint extends MolecularDescriptor implements java.io.Serializable {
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

    /**
     * Computes the fingerprint of a molecule: the path fingerprint of the structure tables
     * (getPathFingerprint) with the length, bond count and bit count of the parameters.
     */
    public void generate(Molecule m) throws MDGeneratorException {
        // the fingerprint is of the aromatic form, however the structure is written
        Molecule a = (Molecule) m.clone();
        a.aromatize();
        bits = BitSet.valueOf(FingerprintHandler.getFingerprintInBytes(getPathFingerprint(a,
                params.getLength() / 32, params.getBondCount(), params.getBitCount())));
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

    /**
     * Gets the dissimilarity to another chemical fingerprint.
     * @param metricIndex 0 Tanimoto (1 - Tc), 1 Euclidean (the root of the share of differing
     *        bits)
     */
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        ChemicalFingerprint o = (ChemicalFingerprint) other;
        if (getMetric(metricIndex) == 0) {
            return getTanimoto(o);
        }
        BitSet x = (BitSet) bits.clone();
        x.xor(o.bits);
        return (float) Math.sqrt((double) x.cardinality() / params.getLength());
    }

    /** Gets the names of the metrics: Tanimoto and Euclidean. */
    public String[] getDissimilarityMetrics() {
        return new String[] {"Tanimoto", "Euclidean"};
    }

    /** Gets the bits as bytes, bit i in byte i / 8. */
    public byte[] toData() {
        byte[] b = bits.toByteArray();
        return java.util.Arrays.copyOf(b, Math.max(b.length, (params.getLength() + 7) / 8));
    }

    /** Sets the bits from bytes, bit i in byte i / 8. */
    public void fromData(byte[] data) {
        bits = BitSet.valueOf(data);
    }

    /**
     * Gets the path fingerprint of the structure tables: every simple path of up to bondCount
     * bonds is hashed from its elements and sets bitCount of the 32 * ints bits (bit k of int
     * i is bit 32 * i + k). Hydrogens, pseudo atoms and query atoms without one fixed element
     * end a path. In a molecule (not a reaction), a path whose bonds are all plain (not query
     * bonds) also sets the bits of its hash with the bond types, so aromatic and aliphatic
     * structures differ; a query read as SMARTS has query bonds and sets only the element bits,
     * which every structure containing it has. The components of a reaction are taken together.
     */
    public static int[] getPathFingerprint(Molecule m, int ints, int bondCount, int bitCount) {
        int[] fp = new int[ints];
        if (ints == 0) {
            return fp;
        }
        java.util.ArrayList<Molecule> parts = new java.util.ArrayList<Molecule>();
        parts.add(m);
        if (m instanceof beldetia.struc.RxnMolecule) {
            beldetia.struc.RxnMolecule r = (beldetia.struc.RxnMolecule) m;
            int[] kinds = {beldetia.struc.RxnMolecule.REACTANTS, beldetia.struc.RxnMolecule.AGENTS,
                beldetia.struc.RxnMolecule.PRODUCTS};
            for (int k = 0; k < kinds.length; ++k) {
                for (int i = 0; i < r.getComponentCount(kinds[k]); ++i) {
                    parts.add(r.getComponent(kinds[k], i));
                }
            }
        }
        for (int p = 0; p < parts.size(); ++p) {
            Molecule part = parts.get(p);
            for (int i = 0; i < part.getAtomCount(); ++i) {
                addPaths(part.getAtom(i), new java.util.ArrayList<beldetia.struc.MolAtom>(), 0,
                        m instanceof beldetia.struc.RxnMolecule ? 0 : 1, fp, bondCount, bitCount);
            }
        }
        return fp;
    }

    private static void addPaths(beldetia.struc.MolAtom a,
            java.util.ArrayList<beldetia.struc.MolAtom> path, long hash, long typedHash, int[] fp,
            int bondCount, int bitCount) {
        if (a.getAtno() < 2 || a.getAtno() > 118) {
            return;
        }
        path.add(a);
        hash = hash * 1000003 + a.getAtno();
        setBits(hash * 31 + path.size(), fp, bitCount);
        // typedHash is 0 when the path has a query bond or is not typed; a single atom has no
        // bonds to add (1 there: a typed path starts here)
        typedHash = typedHash == 0 || path.size() == 1 ? typedHash
                : typedHash * 1000003 + a.getAtno();
        if (typedHash != 0 && path.size() > 1) {
            setBits(typedHash * 37 + path.size(), fp, bitCount);
        }
        if (path.size() <= bondCount) {
            for (int j = 0; j < a.getEdgeCount(); ++j) {
                if (!path.contains(a.getLigand(j))) {
                    beldetia.struc.MolBond b = a.getEdge(j);
                    long t = typedHash == 0 || b.isQuery() ? 0
                            : (path.size() > 1 ? typedHash : hash) * 7 + b.getType();
                    addPaths(a.getLigand(j), path, hash, t, fp, bondCount, bitCount);
                }
            }
        }
        path.remove(path.size() - 1);
    }

    private static void setBits(long h, int[] fp, int bitCount) {
        for (int k = 0; k < bitCount; ++k) {
            h ^= h >>> 33;
            h *= 0xff51afd7ed558ccdL;
            h ^= h >>> 33;
            int bit = (int) ((h >>> 1) % (32L * fp.length));
            fp[bit >> 5] |= 1 << (bit & 31);
            h += k + 1;
        }
    }
}
