package beldetia.struc;

import java.util.ArrayList;

/**
 * A graph of atoms (nodes) and bonds (edges).
 */
public class CGraph implements java.io.Serializable, Cloneable {
    ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    ArrayList<MolBond> bonds = new ArrayList<MolBond>();

    /** Gets the number of nodes. */
    public int getNodeCount() {
        return atoms.size();
    }

    /** Gets the number of edges. */
    public int getEdgeCount() {
        return bonds.size();
    }

    /** Removes the edge of the given index; the nodes stay. */
    public void removeEdge(int i) {
        removeEdge(bonds.get(i));
    }

    /** Removes an edge; the nodes stay. */
    public void removeEdge(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    /**
     * Fills the array with graph invariants: equivalent atoms get equal values, whatever the
     * atom order.
     * @param grinv array of at least getNodeCount() elements
     */
    public void getGrinv(int[] grinv) {
        long[] sym = CDKConverter.symmetry(this);
        for (int i = 0; i < sym.length; ++i) {
            grinv[i] = (int) sym[i];
        }
    }

    /** Deep copy: new atom and bond objects in the same order. */
    public Object clone() {
        try {
            CGraph g = (CGraph) super.clone();
            g.atoms = new ArrayList<MolAtom>();
            g.bonds = new ArrayList<MolBond>();
            copyGraphTo(g);
            return g;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    void copyGraphTo(CGraph g) {
        java.util.IdentityHashMap<MolAtom, MolAtom> map = new java.util.IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = atoms.get(i).cloneAtom();
            map.put(atoms.get(i), a);
            g.atoms.add(a);
        }
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond b = bonds.get(i);
            MolBond nb = b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
            g.bonds.add(nb);
            nb.getAtom1().bonds.add(nb);
            nb.getAtom2().bonds.add(nb);
            nb.cisTransRefs = remap(b.cisTransRefs, map);
        }
        for (int i = 0; i < g.atoms.size(); ++i) {
            g.atoms.get(i).parityRefs = remap(g.atoms.get(i).parityRefs, map);
        }
    }

    private static MolAtom[] remap(MolAtom[] refs, java.util.Map<MolAtom, MolAtom> map) {
        if (refs == null) {
            return null;
        }
        MolAtom[] r = new MolAtom[refs.length];
        for (int i = 0; i < refs.length; ++i) {
            r[i] = map.get(refs[i]);
        }
        return r;
    }
}
