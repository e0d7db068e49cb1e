package beldetia.enumeration;

import java.util.ArrayList;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;

import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the query features of a molecule that can be enumerated into plain forms: atom lists
 * such as [C,N], bond lists such as -,= and 1,3 hydrogen shifts (tautomers).
 */
public class MolEnumerator {
    /** Feature: atom lists. */
    public static final int ATOM_LISTS = 1;
    /** Feature: bond lists. */
    public static final int BOND_LISTS = 2;
    /** Feature: tautomers by 1,3 hydrogen shifts. */
    public static final int TAUTOMERS = 4;

    /** Tells whether the molecule has atom lists. */
    public static boolean isEnumerable(Molecule m) {
        return isEnumerable(m, ATOM_LISTS);
    }

    /** Tells whether the molecule has any of the given features to enumerate. */
    public static boolean isEnumerable(Molecule m, int features) {
        if ((features & TAUTOMERS) != 0 && CombinationEnumerator.shifts(m).size() > 0) {
            return true;
        }
        int[][][] c = choices(m, features);
        for (int i = 0; i < c.length; ++i) {
            for (int j = 0; j < c[i].length; ++j) {
                if (c[i][j] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the alternatives of each atom ([0][i]: the atomic number, plus 256 times the ordinal
     * of its Expr type: ELEMENT, ALIPHATIC_ELEMENT or AROMATIC_ELEMENT) and bond ([1][i]: bond
     * types), null where there is no list to enumerate.
     */
    static int[][][] choices(Molecule m, int features) {
        int[][][] c = {new int[m.getAtomCount()][], new int[m.getBondCount()][]};
        boolean query = false;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            query |= m.getAtom(i).isQuery();
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            query |= m.getBond(i).isQuery();
        }
        if (!query) {
            return c;
        }
        IAtomContainer ac = CDKConverter.toCDK(m);
        for (int i = 0; (features & ATOM_LISTS) != 0 && i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            if (a.isQuery() && ac.getAtom(i) instanceof QueryAtom) {
                c[0][i] = list(((QueryAtom) ac.getAtom(i)).getExpression(), true);
            }
        }
        for (int i = 0; (features & BOND_LISTS) != 0 && i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            if (b.isQuery() && ac.getBond(i) instanceof QueryBond) {
                c[1][i] = list(((QueryBond) ac.getBond(i)).getExpression(), false);
            }
        }
        return c;
    }

    /** Gets the alternatives of an OR expression, or null. */
    private static int[] list(Expr e, boolean atom) {
        if (e.type() != Expr.Type.OR) {
            return null;
        }
        ArrayList<Integer> l = new ArrayList<Integer>();
        if (!collect(e, atom, l)) {
            return null;
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; ++i) {
            r[i] = l.get(i).intValue();
        }
        return r;
    }

    private static boolean collect(Expr e, boolean atom, ArrayList<Integer> l) {
        switch (e.type()) {
            case OR:
                return collect(e.left(), atom, l) && collect(e.right(), atom, l);
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                l.add(Integer.valueOf(e.type().ordinal() * 256 + e.value()));
                return atom;
            case ORDER:
            case ALIPHATIC_ORDER:
                l.add(Integer.valueOf(e.value()));
                return !atom;
            case IS_AROMATIC:
                l.add(Integer.valueOf(4));
                return !atom;
            default:
                return false;
        }
    }
}
