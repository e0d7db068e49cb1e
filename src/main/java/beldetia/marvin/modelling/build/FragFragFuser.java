package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.util.IntVector;

import java.util.Vector;

/**
 * Fuses the conformers of two parts that share one bond a-b: each pair of conformers is joined
 * on the bond with the torsion choices around it, and the joined conformers are ranked by
 * stereo, proximity and energy.
 */
public class FragFragFuser {
    private BuildCommand left, right, owner;
    private int[] parityCenters;
    private boolean partial = false;

    /** Creates the fuser of two built commands for their parent command. */
    public FragFragFuser(BuildCommand left, BuildCommand right, BuildCommand owner, int[] parityCenters) {
        this.left = left;
        this.right = right;
        this.owner = owner;
        this.parityCenters = parityCenters;
    }

    /** Fuses the children's conformers into the owner's; returns the state. */
    public int invokeBuild(int expected) {
        int[] sh = shared(left.atomList, right.atomList);
        if (sh.length != 2) {
            throw new IllegalStateException("the parts share " + sh.length + " atoms, not one bond");
        }
        myMolecule mol = owner.getOrigMol();
        int a = sh[0], b = sh[1];
        if (neighbour(mol, left.atomList, a, b) < 0) {
            a = sh[1];
            b = sh[0];
        }
        int x = neighbour(mol, left.atomList, a, b), y = neighbour(mol, right.atomList, b, a);
        int[] hy = {mol.hyb[a], mol.hyb[b]};
        double[] tors = hy[0] == 2 && hy[1] == 2 ? new double[] {0, 180} : new double[] {60, 180, 300};
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.println("Fuse on bond " + a + "-" + b + ", torsion " + x + "-" + a + "-" + b + "-" + y
                    + ", parity centres: " + parityCenters.length);
        }
        Vector cand = new Vector();
        int[] atoms = union(left.atomList, right.atomList);
        for (int i = 0; i < left.coords.length; ++i) {
            double[][] l = left.coords[i];
            double[][] lf = frame(l[index(left.atomList, a)], l[index(left.atomList, b)],
                    l[index(left.atomList, x)]);
            double[] pa = lf[0], e1 = lf[1], u = lf[2], w = lf[3];
            for (int j = 0; j < right.coords.length; ++j) {
                double[][] r = right.coords[j];
                double[][] fr = frame(r[index(right.atomList, a)], r[index(right.atomList, b)],
                        r[index(right.atomList, y)]);
                for (int t = 0; t < tors.length; ++t) {
                    double c = Math.cos(Math.toRadians(tors[t])), s = Math.sin(Math.toRadians(tors[t]));
                    double[] e2 = V.plus(V.dot(c, u), V.dot(s, w));
                    double[][] to = {pa, e1, e2, V.vectProd(e1, e2)};
                    cand.add(join(atoms, left.atomList, right.atomList, l, r, fr, to));
                }
            }
        }
        int st = finish(owner, left.atomList, right.atomList, cand, expected);
        partial = st == 1 && owner.coords.length < cand.size();
        return st;
    }

    /** Tells whether some of the joined conformers were dropped. */
    public boolean isPartialSuccess() {
        return partial;
    }

    /**
     * Joins a conformer r of the part q, moved from frame fr to frame to, to a conformer l of
     * the part p; the rows follow atoms = union(p, q).
     */
    static double[][] join(int[] atoms, int[] p, int[] q, double[][] l, double[][] r, double[][] fr,
            double[][] to) {
        double[][] u = new double[atoms.length][];
        for (int k = 0; k < atoms.length; ++k) {
            int li = index(p, atoms[k]);
            u[k] = li >= 0 ? l[li].clone() : transform(r[index(q, atoms[k])], fr, to);
        }
        return u;
    }

    /** An orthonormal frame {origin, e1, e2, e3}: e1 along p0-p1, e2 towards p2. */
    static double[][] frame(double[] p0, double[] p1, double[] p2) {
        double[] e1 = V.unit(V.minus(p1, p0));
        double[] d = V.minus(p2, p0);
        double[] e2 = V.unit(V.minus(d, V.dot(V.dot(d, e1), e1)));
        return new double[][] {p0, e1, e2, V.vectProd(e1, e2)};
    }

    /** Moves a point from frame fr to frame to. */
    static double[] transform(double[] p, double[][] fr, double[][] to) {
        double[] d = V.minus(p, fr[0]);
        double[] r = to[0].clone();
        for (int i = 1; i < 4; ++i) {
            r = V.plus(r, V.dot(V.dot(d, fr[i]), to[i]));
        }
        return r;
    }

    static int index(int[] list, int a) {
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == a) {
                return i;
            }
        }
        return -1;
    }

    static int[] shared(int[] p, int[] q) {
        IntVector v = new IntVector();
        for (int i = 0; i < p.length; ++i) {
            if (index(q, p[i]) >= 0) {
                v.add(p[i]);
            }
        }
        return v.toArray();
    }

    /** The atoms of p, then those of q not in p. */
    static int[] union(int[] p, int[] q) {
        int n = p.length;
        int[] r = new int[p.length + q.length];
        System.arraycopy(p, 0, r, 0, n);
        for (int i = 0; i < q.length; ++i) {
            if (index(p, q[i]) < 0) {
                r[n++] = q[i];
            }
        }
        int[] t = new int[n];
        System.arraycopy(r, 0, t, 0, n);
        return t;
    }

    private static int neighbour(myMolecule mol, int[] part, int a, int not) {
        for (int j = 0; j < mol.ctab[a].length; ++j) {
            if (mol.ctab[a][j] != not && index(part, mol.ctab[a][j]) >= 0) {
                return mol.ctab[a][j];
            }
        }
        return -1;
    }

    /**
     * Ranks joined conformers (rows in the order of union(p, q)) by stereo, proximity and
     * energy, drops equal ones and stores the best ones in the owner. Returns the state.
     */
    static int finish(BuildCommand owner, int[] p, int[] q, Vector cand, int expected) {
        int[] atoms = union(p, q);
        myMolecule m = new myMolecule(owner.getOrigMol(), atoms);
        Opt3D.Dreiding ff = new Opt3D.Dreiding(m, null);
        Vector keep = new Vector();
        for (int c = 0; c < cand.size(); ++c) {
            double[][] x = (double[][]) cand.get(c);
            m.coord = x;
            if (!owner.skipStereo && !m.checkStereo()) {
                continue;
            }
            boolean clash = false;
            for (int i = 0; i < m.a && !clash; ++i) {
                for (int j = i + 1; j < m.a && !clash; ++j) {
                    clash = m.bonds[i][j] < 0 && V.dist(x[i], x[j]) < 1.2;
                }
            }
            double e = ff.getEnergy();
            if (clash || Double.isNaN(e)) {
                continue;
            }
            owner.rank(keep, x, e, -1);
        }
        int n = Math.min(keep.size(), FuseBuilder.beamWidth(expected));
        CleanArgs.verbose("Fused " + atoms.length + " atoms: " + n + " of " + cand.size() + " joined conformers kept");
        owner.atomList = atoms;
        return owner.keepBest(keep, n);
    }
}
