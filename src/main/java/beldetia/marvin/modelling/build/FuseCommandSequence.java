package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.struc.myMolecule;

/**
 * The order in which the atom-by-atom builder places the atoms of a fragment: a depth-first
 * walk, so that each atom is bonded to an atom placed before it. Command k is the fragment of
 * the first k+1 atoms.
 */
public class FuseCommandSequence {
    /** The molecule. */
    public myMolecule mol;
    /** The atoms in placing order. */
    public int[] order;
    /** The placed neighbour each atom is attached to, -1 for the first one. */
    public int[] parent;

    /**
     * Orders the given atoms of a molecule: from the first ring atom (or the first atom), ring
     * atoms before the others, so that rings close before their substituents are placed and
     * each substituent's place can be chosen by the stereo of its ring atom.
     */
    public FuseCommandSequence(myMolecule mol, int[] atoms) {
        this.mol = mol;
        boolean[] in = new boolean[mol.a], seen = new boolean[mol.a], ring = new boolean[mol.a];
        for (int i = 0; i < atoms.length; ++i) {
            in[atoms[i]] = true;
        }
        int first = 0;
        for (int i = atoms.length - 1; i >= 0; --i) {
            ring[atoms[i]] = BuildSequence.inRing(mol, in, atoms[i]);
            first = ring[atoms[i]] ? i : first;
        }
        int[] t = atoms.clone();
        t[0] = atoms[first];
        t[first] = atoms[0];
        atoms = t;
        order = new int[atoms.length];
        parent = new int[mol.a];
        java.util.Arrays.fill(parent, -1);
        int n = 0;
        int[] stack = new int[mol.b * 2 + atoms.length + 1];
        for (int s = 0; s < atoms.length; ++s) {
            if (seen[atoms[s]]) {
                continue;
            }
            int sp = 0;
            stack[sp++] = atoms[s];
            while (sp > 0) {
                int x = stack[--sp];
                if (seen[x]) {
                    continue;
                }
                seen[x] = true;
                order[n++] = x;
                for (int r = 0; r < 2; ++r) {
                    for (int j = mol.ctab[x].length - 1; j >= 0; --j) {
                        int y = mol.ctab[x][j];
                        if (in[y] && !seen[y] && ring[y] == (r == 1)) {
                            parent[y] = x;
                            stack[sp++] = y;
                        }
                    }
                }
            }
        }
    }

    /** Gets the atoms of the fragment of command cmdNo: the first cmdNo+1 atoms. */
    public int[] getAtomsForCommand(int cmdNo) {
        int[] r = new int[cmdNo + 1];
        System.arraycopy(order, 0, r, 0, r.length);
        return r;
    }

    /** Gets the position of each molecule atom in the given list, -1 for the others. */
    public int[] getAtomsToFragAtomsTable(int[] atoms) {
        int[] r = new int[mol.a];
        java.util.Arrays.fill(r, -1);
        for (int i = 0; i < atoms.length; ++i) {
            r[atoms[i]] = i;
        }
        return r;
    }
}
