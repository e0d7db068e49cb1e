package beldetia.enumeration;

import java.util.ArrayList;
import java.util.Enumeration;

import org.openscience.cdk.isomorphism.matchers.Expr;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates the plain forms of a query: each combination of its atom list and bond list
 * members, and with TAUTOMERS also the forms of each by one 1,3 hydrogen shift.
 */
public class CombinationEnumerator implements Enumeration {
    private final Molecule mol;
    private int features = MolEnumerator.ATOM_LISTS;
    private Standardizer standardizer;
    private ArrayList<Molecule> forms;
    private int next;

    /** Creates the enumerator of a query. */
    public CombinationEnumerator(Molecule m) {
        mol = m;
    }

    /** Sets the MolEnumerator features to enumerate. */
    public void setFeatures(int f) {
        features = f;
    }

    /** Sets the standardizer applied to each form. */
    public void setStandardizer(Standardizer s) {
        standardizer = s;
    }

    public boolean hasMoreElements() {
        if (forms == null) {
            forms = enumerate();
        }
        return next < forms.size();
    }

    public Object nextElement() {
        hasMoreElements();
        return forms.get(next++);
    }

    private ArrayList<Molecule> enumerate() {
        int[][][] c = MolEnumerator.choices(mol, features);
        int n = c[0].length + c[1].length;
        int[] pos = new int[n];
        ArrayList<Molecule> l = new ArrayList<Molecule>();
        while (true) {
            Molecule f = form(c, pos);
            l.add(f);
            if ((features & MolEnumerator.TAUTOMERS) != 0) {
                ArrayList<int[]> s = shifts(f);
                for (int i = 0; i < s.size(); ++i) {
                    l.add(shift(f, s.get(i)));
                }
            }
            int i = 0;
            for (; i < n; ++i) {
                int[] ch = i < c[0].length ? c[0][i] : c[1][i - c[0].length];
                if (ch != null && ++pos[i] < ch.length) {
                    break;
                }
                pos[i] = 0;
            }
            if (i == n) {
                break;
            }
        }
        for (int i = 0; standardizer != null && i < l.size(); ++i) {
            try {
                standardizer.standardize(l.get(i));
            } catch (SearchException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return l;
    }

    /** Builds one combination: list atoms and bonds become the chosen plain ones. */
    private Molecule form(int[][][] c, int[] pos) {
        Molecule f = new Molecule();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            MolAtom b = a.cloneAtom();
            if (c[0][i] != null) {
                b = new MolAtom(c[0][i][pos[i]] % 256, a.getX(), a.getY(), a.getZ());
                b.setCharge(a.getCharge());
                b.setMassno(a.getMassno());
            }
            f.add(b);
        }
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            MolAtom a1 = f.getAtom(mol.indexOf(b.getAtom1()));
            MolAtom a2 = f.getAtom(mol.indexOf(b.getAtom2()));
            int[] ch = c[1][i];
            f.add(ch == null ? b.cloneBond(a1, a2) : new MolBond(a1, a2, ch[pos[c[0].length + i]]));
        }
        for (int i = 0; i < f.getAtomCount(); ++i) {
            if (c[0][i] != null) {
                CDKConverter.valenceCheck(f.getAtom(i));
                // the member keeps its kind: C matches aliphatic carbons only, c aromatic ones
                int v = c[0][i][pos[i]];
                CDKConverter.setQuery(f.getAtom(i), new Expr(Expr.Type.values()[v / 256], v % 256));
            }
        }
        f.setDim(mol.getDim());
        return f;
    }

    /**
     * Finds the 1,3 hydrogen shifts H-X-Y=Z (X: N, O or S with a hydrogen; Z: C, N, O or S)
     * as atom index triples {X, Y, Z}.
     */
    static ArrayList<int[]> shifts(Molecule m) {
        ArrayList<int[]> l = new ArrayList<int[]>();
        for (int x = 0; x < m.getAtomCount(); ++x) {
            MolAtom ax = m.getAtom(x);
            int e = ax.getAtno();
            if ((e != 7 && e != 8 && e != 16) || ax.getImplicitHcount() == 0) {
                continue;
            }
            for (int i = 0; i < ax.getEdgeCount(); ++i) {
                if (ax.getEdge(i).getType() != 1) {
                    continue;
                }
                MolAtom ay = ax.getLigand(i);
                for (int j = 0; j < ay.getEdgeCount(); ++j) {
                    MolAtom az = ay.getLigand(j);
                    int z = az.getAtno();
                    if (ay.getEdge(j).getType() == 2 && az != ax
                            && (z == 6 || z == 7 || z == 8 || z == 16)) {
                        l.add(new int[] {x, m.indexOf(ay), m.indexOf(az)});
                    }
                }
            }
        }
        return l;
    }

    /** Gives the form after one hydrogen shift. */
    private static Molecule shift(Molecule m, int[] s) {
        Molecule t = (Molecule) m.clone();
        MolAtom x = t.getAtom(s[0]), y = t.getAtom(s[1]), z = t.getAtom(s[2]);
        x.getEdgeTo(y).setType(2);
        y.getEdgeTo(z).setType(1);
        x.setImplicitHcount(x.getImplicitHcount() - 1);
        z.setImplicitHcount(z.getImplicitHcount() + 1);
        return t;
    }
}
