package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.util.IntVector;

/**
 * Decomposes a molecule into a build tree. A chain of at least 3 atoms on a ring system is cut
 * off: both parts are built apart and fused on their overlapping anchors (the ring atom, its
 * ring neighbours and the first chain atom), unless the chain's part would hold every atom.
 * A long chain is cut at a single bond with at least 4 atoms on each side: the parts share the
 * bond and are fused with torsion choices. Whatever is left is built atom by atom.
 */
public class BuildSequence {
    private Build tree;
    private boolean[] ringBond;

    /** Builds the tree of a molecule; lookupFrags is kept for fragment lookups, which are not used. */
    public BuildSequence(myMolecule mol, boolean lookupFrags) {
        ringBond = new boolean[mol.b];
        for (int i = 0; i < mol.b; ++i) {
            boolean[] in = new boolean[mol.a];
            java.util.Arrays.fill(in, true);
            ringBond[i] = side(mol, in, mol.bat[0][i], mol.bat[1][i])[mol.bat[1][i]];
        }
        int[] all = new int[mol.a];
        for (int i = 0; i < all.length; ++i) {
            all[i] = i;
        }
        tree = decompose(mol, all);
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            tree.printout(debug, mol);
        }
    }

    /** Gets the root of the build tree. */
    public Build getTree() {
        return tree;
    }

    /** Atoms of the set reachable from a without passing the bond a-b. */
    private static boolean[] side(myMolecule mol, boolean[] in, int a, int b) {
        boolean[] seen = new boolean[mol.a];
        int[] stack = new int[mol.a];
        int sp = 0;
        stack[sp++] = a;
        seen[a] = true;
        while (sp > 0) {
            int x = stack[--sp];
            for (int j = 0; j < mol.ctab[x].length; ++j) {
                int y = mol.ctab[x][j];
                if (in[y] && !seen[y] && !(x == a && y == b)) {
                    seen[y] = true;
                    stack[sp++] = y;
                }
            }
        }
        return seen;
    }

    private Build decompose(myMolecule mol, int[] atoms) {
        boolean[] in = new boolean[mol.a];
        for (int i = 0; i < atoms.length; ++i) {
            in[atoms[i]] = true;
        }
        int best = -1, bestScore = 0;
        boolean bestOA = false;
        for (int i = 0; i < mol.b; ++i) {
            int a = mol.bat[0][i], b = mol.bat[1][i];
            if (!in[a] || !in[b] || ringBond[i] || mol.btype[i] != 1) {
                continue;
            }
            int sa = count(side(mol, in, a, b)), sb = count(side(mol, in, b, a));
            boolean ra = inRing(mol, in, a), rb = inRing(mol, in, b);
            boolean oa = ra != rb && Math.min(sa, sb) >= 3
                    && (ra ? sb + degree(mol, in, a) : sa + degree(mol, in, b)) < atoms.length;
            boolean ff = !ra && !rb && Math.min(sa, sb) >= 4 && degree(mol, in, a) > 1 && degree(mol, in, b) > 1;
            int score = Math.min(sa, sb);
            if ((oa || ff) && score > bestScore) {
                best = i;
                bestScore = score;
                bestOA = oa;
            }
        }
        if (best < 0) {
            return new BuildFrag(mol, atoms);
        }
        int a = mol.bat[0][best], b = mol.bat[1][best];
        if (bestOA && !inRing(mol, in, a)) {
            int t = a;
            a = b;
            b = t;
        }
        boolean[] s1 = side(mol, in, a, b), s2 = side(mol, in, b, a);
        s1[b] = true;
        s2[a] = true;
        int[] oa = null;
        if (bestOA) {
            IntVector v = new IntVector();
            v.add(a);
            v.add(b);
            for (int j = 0; j < mol.ctab[a].length; ++j) {
                int y = mol.ctab[a][j];
                if (in[y] && y != b) {
                    s2[y] = true;
                    v.add(y);
                }
            }
            oa = v.toArray();
        }
        return new BuildFuse(mol, atoms, decompose(mol, list(s1, a)), decompose(mol, list(s2, b)), oa);
    }

    private static int count(boolean[] s) {
        int n = 0;
        for (int i = 0; i < s.length; ++i) {
            n += s[i] ? 1 : 0;
        }
        return n;
    }

    /** The set's atoms, the given one first. */
    private static int[] list(boolean[] s, int first) {
        int[] r = new int[count(s)];
        int n = 0;
        r[n++] = first;
        for (int i = 0; i < s.length; ++i) {
            if (s[i] && i != first) {
                r[n++] = i;
            }
        }
        return r;
    }

    private static int degree(myMolecule mol, boolean[] in, int a) {
        int n = 0;
        for (int j = 0; j < mol.ctab[a].length; ++j) {
            n += in[mol.ctab[a][j]] ? 1 : 0;
        }
        return n;
    }

    /** Tells whether an atom is on a ring within the set. */
    static boolean inRing(myMolecule mol, boolean[] in, int a) {
        for (int j = 0; j < mol.ctab[a].length; ++j) {
            int y = mol.ctab[a][j];
            if (in[y] && side(mol, in, a, y)[y]) {
                return true;
            }
        }
        return false;
    }

    /** A node of the build tree: a set of atoms of the molecule. */
    public abstract static class Build {
        myMolecule mol;
        int[] atoms;
        private myMolecule frag;

        Build(myMolecule mol, int[] atoms) {
            this.mol = mol;
            this.atoms = atoms;
        }

        /** Gets the molecule. */
        public myMolecule getMol() {
            return mol;
        }

        /** Gets the atoms of this node (molecule indices). */
        public int[] getAtoms() {
            return atoms;
        }

        /** Gets the part of the molecule this node builds. */
        public myMolecule getFragMol() {
            if (frag == null) {
                frag = new myMolecule(mol, atoms);
            }
            return frag;
        }

        /** Prints the node and its children. */
        public void printout(debugPrintout debug, myMolecule m) {
            if (debug == null) {
                return;
            }
            String s = getClass().getName().substring(getClass().getName().indexOf('$') + 1) + ":";
            for (int i = 0; i < atoms.length; ++i) {
                s += " " + atoms[i];
            }
            debug.println(s);
        }
    }

    /** A fragment built atom by atom. */
    public static class BuildFrag extends Build {
        BuildFrag(myMolecule mol, int[] atoms) {
            super(mol, atoms);
        }

        /** Gets a command assigned to this fragment instead of the builder (none here). */
        public BuildCommand getOtherCommand() {
            return null;
        }
    }

    /** Two parts built apart and fused on their shared atoms. */
    public static class BuildFuse extends Build {
        private Build f1, f2;
        private int[] oa;

        BuildFuse(myMolecule mol, int[] atoms, Build f1, Build f2, int[] oa) {
            super(mol, atoms);
            this.f1 = f1;
            this.f2 = f2;
            this.oa = oa;
        }

        /** Gets the overlapping anchor atoms, null when the parts share one bond. */
        public int[] getResolvedOA() {
            return oa;
        }

        /** Gets the ghost bonds (none here). */
        public int[][] getGhostBonds() {
            return null;
        }

        /** Gets the node this one is redirected to (none here). */
        public BuildFuse getRedirect() {
            return null;
        }

        /** Gets the first part. */
        public Build getFrag1() {
            return f1;
        }

        /** Gets the second part. */
        public Build getFrag2() {
            return f2;
        }

        public void printout(debugPrintout debug, myMolecule m) {
            super.printout(debug, m);
            if (debug != null) {
                debug.incLevel(oa != null ? "Overlapping anchors" : "Fused on a bond");
                f1.printout(debug, m);
                f2.printout(debug, m);
                debug.decLevel();
            }
        }
    }

    /** A node built by a command of its own. */
    public static class SimpleBuild extends Build {
        private BuildCommand other;

        SimpleBuild(myMolecule mol, int[] atoms, BuildCommand other) {
            super(mol, atoms);
            this.other = other;
        }

        /** Gets the command. */
        public BuildCommand getOtherCommand() {
            return other;
        }
    }

    /** A node that takes the conformers of an equal node. */
    public static class ProxyBuild extends Build {
        private Build base;

        ProxyBuild(myMolecule mol, Build base) {
            super(mol, base.atoms);
            this.base = base;
        }

        /** Gets the node whose conformers are taken. */
        public Build getBase() {
            return base;
        }
    }
}
