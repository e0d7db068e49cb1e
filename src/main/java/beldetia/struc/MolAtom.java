package beldetia.struc;

import java.util.ArrayList;

/**
 * An atom: a node of the molecule graph. Atoms keep their identity (default equals and
 * hashCode), so they can be used as table keys.
 */
public class MolAtom implements java.io.Serializable {
    private static final String[] SYMBOLS = {"*",
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S",
        "Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga",
        "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd",
        "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm",
        "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os",
        "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa",
        "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr", "Rf", "Db", "Sg",
        "Bh", "Hs", "Mt"};

    private int atno;
    private int charge;
    private int massno;
    private int radical;
    private int implicitH;
    private int atomMap;
    private int hybridization;
    private double x, y, z;
    private String aliasstr;
    ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    /** Query expression (a CDK Expr) of a query atom, or null. */
    transient Object query;
    /** The query's SMARTS text, kept so that the query survives serialization. */
    String querystr;
    /** Tetrahedral parity: 0 none, 1 clockwise, 2 anticlockwise, looking from parityRefs[0]. */
    int parity;
    /** The four ligands the parity refers to (the atom itself stands for an implicit H). */
    MolAtom[] parityRefs;

    /** Creates an atom of the given atomic number (0 = any atom). */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Creates an atom with coordinates. */
    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Gets the atomic number for an element symbol, 0 if unknown. */
    public static int numOf(String sym) {
        for (int i = 1; i < SYMBOLS.length; ++i) {
            if (SYMBOLS[i].equals(sym)) {
                return i;
            }
        }
        return 0;
    }

    /** Gets the element symbol of an atomic number. */
    public static String symbolOf(int atno) {
        return atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : "*";
    }

    public int getAtno() { return atno; }
    public void setAtno(int atno) { this.atno = atno; }
    /** Gets the element symbol. */
    public String getSymbol() { return symbolOf(atno); }
    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
    /** Gets the mass number, 0 for the natural isotope mix. */
    public int getMassno() { return massno; }
    public void setMassno(int massno) { this.massno = massno; }
    /** Gets the number of unpaired electrons. */
    public int getRadical() { return radical; }
    public void setRadical(int radical) { this.radical = radical; }
    /** Gets the implicit hydrogen count. */
    public int getImplicitHcount() { return implicitH; }
    public void setImplicitHcount(int h) { this.implicitH = h; }
    /** Gets the atom map, 0 = unmapped. */
    public int getAtomMap() { return atomMap; }
    public void setAtomMap(int map) { this.atomMap = map; }
    /** Gets the hybridization: 0 unknown, 1 sp, 2 sp2, 3 sp3. */
    public int getHybridizationState() { return hybridization; }
    public void setHybridizationState(int h) { this.hybridization = h; }
    public String getAliasstr() { return aliasstr; }
    public void setAliasstr(String s) { this.aliasstr = s; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }

    /** Gets the position. */
    public MPoint getLocation() {
        return new MPoint(x, y, z);
    }

    /** Gets the tetrahedral parity: 0 none, 1 clockwise, 2 anticlockwise. */
    public int getParity() {
        return parity;
    }

    /** Tells whether this is a query atom (SMARTS features). */
    public boolean isQuery() {
        return querystr != null;
    }

    /** Gets the number of bonds. */
    public int getEdgeCount() {
        return bonds.size();
    }

    /** Gets the i-th bond. */
    public MolBond getEdge(int i) {
        return bonds.get(i);
    }

    /** Gets the neighbour through the i-th bond. */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /** Gets the bond to another atom, or null. */
    public MolBond getEdgeTo(MolAtom other) {
        for (int i = 0; i < bonds.size(); ++i) {
            if (bonds.get(i).getOtherAtom(this) == other) {
                return bonds.get(i);
            }
        }
        return null;
    }

    /** Copies the atom without its bonds. */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.implicitH = implicitH;
        a.atomMap = atomMap;
        a.hybridization = hybridization;
        a.aliasstr = aliasstr;
        a.query = query;
        a.querystr = querystr;
        a.parity = parity;
        a.parityRefs = parityRefs;
        return a;
    }

    public String toString() {
        return getSymbol() + (aliasstr != null ? "(" + aliasstr + ")" : "");
    }

    private String extraLabel;

    /** Sets the extra label; null removes it. */
    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    /** Recomputes the implicit hydrogen count from the default valences. */
    public void valenceCheck() {
        CDKConverter.valenceCheck(this);
    }
}
