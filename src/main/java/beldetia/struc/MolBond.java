package beldetia.struc;

/**
 * A bond: an edge of the molecule graph. Types: 1 single, 2 double, 3 triple, 4 aromatic,
 * 0 any (query).
 */
public class MolBond implements java.io.Serializable {
    /** Stereo flag: wedge up. */
    public static final int UP = 1;
    /** Stereo flag: wedge down. */
    public static final int DOWN = 6;

    private MolAtom atom1, atom2;
    private int type;
    private int stereo;
    /** Query expression (a CDK Expr) of a query bond, or null. */
    transient Object query;
    /** The query's SMARTS text. */
    String querystr;
    /** Double bond stereo: 0 none, 1 cis (together), 2 trans (opposite) for cisTransRefs. */
    int cisTrans;
    /** A neighbour of atom 1 and a neighbour of atom 2 that cisTrans refers to. */
    MolAtom[] cisTransRefs;

    /** Creates a bond between two atoms (not yet added to them). */
    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.type = type;
    }

    public MolAtom getAtom1() { return atom1; }
    public MolAtom getAtom2() { return atom2; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /** Gets the wedge flag (UP, DOWN or 0). */
    public int getFlags() { return stereo; }
    public void setFlags(int f) { this.stereo = f; }

    /** Gets the double bond stereo: 0 none, 1 cis, 2 trans. */
    public int getCisTrans() {
        return cisTrans;
    }

    /** Tells whether this is a query bond (SMARTS features). */
    public boolean isQuery() {
        return querystr != null;
    }

    /** Gets the atom at the other end. */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    /** Copies the bond onto two other atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, type);
        b.stereo = stereo;
        b.query = query;
        b.querystr = querystr;
        b.cisTrans = cisTrans;
        b.cisTransRefs = cisTransRefs;
        return b;
    }
}
