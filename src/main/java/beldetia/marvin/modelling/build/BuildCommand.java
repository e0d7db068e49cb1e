package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Opt3D;

/**
 * A node of the build tree: builds the conformers of its part of the molecule, after the
 * conformers of its subtrees. State 0 new, 1 success, 2 failure.
 */
public abstract class BuildCommand {
    /** The child commands. */
    myList subtrees = new myList();
    /** The parent command, null at the root. */
    BuildCommand parentCommand;
    /** May give up at the first failure. */
    public boolean canFallFAST = false;
    /** Conformers [conf][k][3], k following atomList. */
    double[][][] coords;
    /** Energies of the conformers. */
    double[] energies;
    /** The molecule atoms of the conformers' rows. */
    int[] atomList;
    double optLimit = 1000;
    boolean useHBonds = false;
    double minRMSD = 0.1;
    double maxEqConfEDiff = 1.0;
    boolean skipStereo = false;
    private int state = 0;
    private int lastExpected = 1;

    /** Creates a command. */
    public BuildCommand() {
    }

    abstract void initProgressMonitor();

    abstract myMolecule getOrigMol();

    abstract int invokeBuild(int expectedConformerCount);

    abstract BuildSequence.Build getCommand();

    abstract boolean hasDirectBuildChildFailed();

    double[][][] getCoordinates() {
        return coords;
    }

    /** Builds more conformers and returns them. */
    public double[][][] getMoreCoordinates() {
        return buildMore() == 1 ? coords : null;
    }

    /** Builds twice as many conformers as the last build asked for; returns the state. */
    public int buildMore() {
        return build(lastExpected * 2, true, skipStereo, true);
    }

    /** Builds the conformers; returns the state. */
    public int build(int expectedConformerCount) {
        return build(expectedConformerCount, false, false, false);
    }

    /**
     * Builds the subtrees, then this node's conformers.
     * @param more build again even when built (to get more conformers)
     * @param noStereo skip the stereo checks
     * @param optAll optimize all conformers at the end and drop the equal ones
     * @return the state: 1 success, 2 failure
     */
    public int build(int expectedConformerCount, boolean more, boolean noStereo, boolean optAll) {
        if (state == 1 && !more && coords != null && coords.length >= expectedConformerCount && !optAll) {
            return state;
        }
        lastExpected = expectedConformerCount;
        skipStereo |= noStereo;
        initProgressMonitor();
        for (int i = 0; i < subtrees.size(); ++i) {
            int s = ((BuildCommand) subtrees.get(i)).build(expectedConformerCount, more, noStereo, false);
            if (s != 1) {
                setState(s);
                return s;
            }
        }
        setState(invokeBuild(expectedConformerCount));
        if (state == 1 && optAll) {
            setState(optimizeAll(expectedConformerCount, optLimit));
        }
        return state;
    }

    /**
     * Optimizes every conformer, drops those that lost their stereo or equal a better one, and
     * keeps the best n. Returns the state.
     */
    int optimizeAll(int n, double limit) {
        myMolecule m = new myMolecule(getOrigMol(), atomList);
        Opt3D.Dreiding ff = new Opt3D.Dreiding(m, null);
        java.util.Vector keep = new java.util.Vector();
        for (int c = 0; c < coords.length; ++c) {
            for (int k = 0; k < m.a; ++k) {
                m.coord[k] = coords[c][k].clone();
            }
            ff.optimize((int) limit);
            double e = ff.getEnergy();
            boolean ok = skipStereo || m.checkStereo();
            if (!ok || Double.isNaN(e)) {
                continue;
            }
            double[][] x = new double[m.a][];
            for (int k = 0; k < m.a; ++k) {
                x[k] = m.coord[k].clone();
            }
            rank(keep, x, e, maxEqConfEDiff);
        }
        return keepBest(keep, n);
    }

    /**
     * Inserts a conformer into keep, which is ordered by energy, unless one there equals it:
     * closer than minRMSD and, where maxEDiff is not negative, within maxEDiff in energy.
     */
    void rank(java.util.Vector keep, double[][] x, double e, double maxEDiff) {
        double[] dx = distances(x);
        int pos = 0;
        boolean dup = false;
        for (int j = 0; j < keep.size(); ++j) {
            Object[] o = (Object[]) keep.get(j);
            double ej = ((Double) o[1]).doubleValue();
            dup |= distanceRMSD((double[]) o[2], dx) < minRMSD
                    && (maxEDiff < 0 || Math.abs(ej - e) <= maxEDiff);
            pos += ej <= e ? 1 : 0;
        }
        if (!dup) {
            keep.add(pos, new Object[] {x, Double.valueOf(e), dx});
        }
    }

    /** Takes the first n conformers of a ranked list as this command's; returns the state. */
    int keepBest(java.util.Vector keep, int n) {
        int k = Math.min(n, keep.size());
        coords = new double[k][][];
        energies = new double[k];
        for (int i = 0; i < k; ++i) {
            coords[i] = (double[][]) ((Object[]) keep.get(i))[0];
            energies[i] = ((Double) ((Object[]) keep.get(i))[1]).doubleValue();
        }
        return k > 0 ? 1 : 2;
    }

    /**
     * RMS difference of the sorted interatomic distances (see distances) of two conformers:
     * zero for the same conformer under any atom permutation (symmetry) or mirroring.
     */
    static double distanceRMSD(double[] da, double[] db) {
        double s = 0;
        for (int i = 0; i < da.length; ++i) {
            s += (da[i] - db[i]) * (da[i] - db[i]);
        }
        return da.length == 0 ? 0 : Math.sqrt(s / da.length);
    }

    /** The sorted interatomic distances of a conformer. */
    private static double[] distances(double[][] a) {
        double[] d = new double[a.length * (a.length - 1) / 2];
        int n = 0;
        for (int i = 0; i < a.length; ++i) {
            for (int j = i + 1; j < a.length; ++j) {
                d[n++] = V.dist(a[i], a[j]);
            }
        }
        java.util.Arrays.sort(d);
        return d;
    }

    void setState(int s) {
        state = s;
    }

    int getState() {
        return state;
    }

    String getStateString() {
        return state == 1 ? "SUCCESS" : state == 2 ? "FAIL" : "NEW";
    }

    void addSubtree(BuildCommand c) {
        subtrees.add(c);
    }

    void setParentCommand(BuildCommand p) {
        parentCommand = p;
    }

    /** Sets the step limit of the final optimization of all conformers. */
    public void setOptimizationLimitForOptAll(double limit) {
        optLimit = limit;
    }

    /** Sets whether hydrogen bonds are counted (the force field here has no such term). */
    public void setUseHBonds(boolean b) {
        useHBonds = b;
    }

    /** Sets the RMSD below which two conformers are equal. */
    public void setMinRMSD(double d) {
        minRMSD = d;
    }

    /** Sets the energy difference within which close conformers are equal; -1 disables it. */
    public void setMaxEqConfEDiff(double d) {
        maxEqConfEDiff = d;
    }

    /** Fine optimization of the conformers (ten times the step limit); returns the state. */
    public int doHyperfine() {
        return optimizeAll(coords.length, optLimit * 10);
    }

    /** Gets the energies of the conformers. */
    public double[] getEnergies() {
        return energies;
    }

    /** Gets the molecule atoms of the conformers' rows. */
    public int[] getAtomList() {
        return atomList;
    }

    /** Skips the stereo checks. */
    public void doSkipStereoChecks() {
        skipStereo = true;
    }

    boolean hasDirectFragmentBuildChildFailed() {
        if (subtrees.size() == 0) {
            return state == 2;
        }
        for (int i = 0; i < subtrees.size(); ++i) {
            if (((BuildCommand) subtrees.get(i)).hasDirectFragmentBuildChildFailed()) {
                return true;
            }
        }
        return false;
    }

    BuildSequence.Build getFragment() {
        return getCommand();
    }
}
