package beldetia.sss.screen;

import java.util.Arrays;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The hash code of a structure, for the screening of exact and duplicate searches. It depends
 * on the elements and the connections of the heavy atoms only, not on bond types, charges or
 * hydrogen counts, so a query read as SMARTS gets the hash code of the same structure read as
 * SMILES. Equal structures have equal codes; the matching decides the rest.
 */
public class HashCode {
    /** Creates the calculator. */
    public HashCode() {
    }

    /**
     * Gets the hash code of a molecule.
     * @param mol the standardized molecule
     * @param fp its fingerprint, which the code does not depend on (an enumerated query's
     *        fingerprint differs from its forms')
     */
    public int getHashCode(Molecule mol, int[] fp) {
        int n = mol.getAtomCount();
        long[] inv = new long[n];
        for (int i = 0; i < n; ++i) {
            inv[i] = mol.getAtom(i).getAtno() == 1 ? 0 : mol.getAtom(i).getAtno();
        }
        for (int round = 0; round < 6; ++round) {
            long[] next = new long[n];
            for (int i = 0; i < n; ++i) {
                MolAtom a = mol.getAtom(i);
                long sum = 0;
                for (int j = 0; j < a.getEdgeCount(); ++j) {
                    int k = mol.indexOf(a.getLigand(j));
                    sum += inv[k] == 0 ? 0 : mix(inv[k]);
                }
                next[i] = inv[i] == 0 ? 0 : mix(inv[i] * 31 + sum);
            }
            inv = next;
        }
        Arrays.sort(inv);
        long h = 17;
        for (int i = 0; i < n; ++i) {
            if (inv[i] != 0) {
                h = mix(h * 31 + inv[i]);
            }
        }
        return (int) (h ^ (h >>> 32));
    }

    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }
}
