/*
 * Grows coordinates for one fragment atom by atom, keeping a beam of the best conformers after
 * each step. makeCoord takes the placing order from FuseCommandSequence and seeds a FragmentStore
 * with the first atom. For each later atom, fuseStep builds a wish list (bonds, angles, an
 * optional torsion), and place solves every conformer's new position from those wishes, sometimes
 * in a lower or pseudo-Euclidean dimension. select ranks the resulting finals and merges the best
 * into the store, and align then turns each conformer onto its principal axes, which the next
 * step's flatness test depends on. The result is copied into the inherited coords, energies and
 * atomList, and invokeBuild retries with wider beams when a step fails.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;

/**
 * The atom-by-atom builder. Each atom is attached to the fragment built so far in every
 * conformer of it, through a FragmentAtomFuseStore: the wishes (ideal bond lengths, bond
 * angles, torsion choices) give its places, the finals are ranked by stereo, proximity and
 * DREIDING energy, and the best ones become the conformers of the grown fragment.
 */
public class FuseBuilder {
    /** Gets the number of conformers kept per step for the expected conformer count. */
    public static int beamWidth(int expected) {
        // Example: expected 3 gives max(8, 6) = 8 kept conformers and expected 10 gives 20, so the
        // beam is never below 8.
        return Math.max(8, 2 * expected);
    }

    /** The options of a clean, printed into the trace. */
    public static class CleanParams {
        /**
         * Each inner array is one table row; rows may differ in length and each cell is printed as
         * given.
         */
        private String[][] rows;

        /** Creates the parameters from option rows. */
        public CleanParams(String[][] rows) {
            this.rows = rows;
        }

        /** Prints the options as a table. */
        public void printout(debugPrintout debug) {
            debug.Tstart();
            for (int i = 0; i < rows.length; ++i) {
                debug.Trow();
                for (int j = 0; j < rows[i].length; ++j) {
                    debug.Tprint(rows[i][j]);
                }
            }
            debug.Tstop();
        }
    }

    /** Builds one fragment atom by atom. */
    static class DirectFragmentBuildCommand extends BuildCommand {
        /**
         * Its atom list is both the input of the placing order and the order of the output rows in
         * coords.
         */
        private BuildSequence.BuildFrag cmd;

        DirectFragmentBuildCommand(BuildCommand parent, BuildSequence.BuildFrag cmd, debugPrintout debug) {
            setParentCommand(parent);
            this.cmd = cmd;
            if (debug != null) {
                debug.println("Atom by atom build of " + cmd.getAtoms().length + " atoms");
            }
        }

        void initProgressMonitor() {
        }

        myMolecule getOrigMol() {
            return cmd.getMol();
        }

        BuildSequence.Build getCommand() {
            return cmd;
        }

        boolean hasDirectBuildChildFailed() {
            // State 2 is the value makeCoord returns when a step leaves no conformer, so this
            // reports this builder's own failure.
            return getState() == 2;
        }

        int invokeBuild(int expected) {
            Tracer tr = CleanArgs.getTracer();
            if (tr != null) {
                tr.incDetail(Tracer.TIDS.MAKECOORD);
            }
            // The finally keeps incDetail and decDetail balanced even when a build step throws, so
            // the tracer's nesting stays consistent.
            try {
                // a stereo centre that is closed late may have lost all its right placements
                // from a narrow beam: up to two more tries, each with a 4 times wider one
                int state = makeCoord(beamWidth(expected));
                // With expected 3 the beams tried are 8, then 32, then 128; the loop stops at the
                // first attempt that does not return 2.
                for (int w = 4; state == 2 && w <= 16; w *= 4) {
                    state = makeCoord(w * beamWidth(expected));
                }
                return state;
            } finally {
                if (tr != null) {
                    tr.decDetail();
                }
            }
        }

        /**
         * A new sequence and store are made on every call, so a retry starts from scratch; it
         * returns 2 as soon as one atom cannot be placed in any conformer, otherwise 1.
         */
        private int makeCoord(int beam) {
            myMolecule mol = cmd.getMol();
            Tracer tr = CleanArgs.getTracer();
            if (tr != null) {
                tr.incDetail(Tracer.TIDS.FUSE_SEQ_GEN);
            }
            FuseCommandSequence seq = new FuseCommandSequence(mol, cmd.getAtoms());
            if (tr != null) {
                debugPrintout d = CleanArgs.getDebug();
                if (d != null) {
                    d.printVector(toDoubles(seq.order));
                }
                tr.decDetail();
            }
            // The store has beam conformer slots, and select never merges more than beam finals,
            // so this bounds its arrays.
            FragmentStore fs = new FragmentStore(seq, beam);
            int first = seq.order[0];
            // The first atom seeds a single conformer with dimension 3; its coordinate row is left
            // as the store created it.
            fs.dims[0][first] = 3;
            fs.confs[first] = 1;
            fs.denergy = new double[1];
            // Atoms are placed strictly in sequence order, because each step's wishes refer only
            // to atoms at earlier positions.
            for (int k = 1; k < seq.order.length; ++k) {
                if (tr != null) {
                    tr.incDetail(Tracer.TIDS.FUSESTEP, k);
                }
                boolean ok = fuseStep(mol, seq, fs, k, beam);
                if (tr != null) {
                    tr.decDetail();
                }
                // One empty step fails the whole attempt; no partial fragment is kept.
                if (!ok) {
                    return 2;
                }
                if (tr != null) {
                    tr.incDetail(Tracer.TIDS.MAKECOORDS_STEPDONE, k);
                    debugPrintout d = CleanArgs.getDebug();
                    if (d != null) {
                        d.println("Atom " + seq.order[k] + " placed, " + fs.confs[first] + " conformers");
                    }
                    tr.decDetail();
                }
            }
            int[] atoms = cmd.getAtoms();
            // The fragment's conformer count is read from the first atom's entry.
            int n = fs.confs[first];
            CleanArgs.verbose("Built " + atoms.length + " atoms atom by atom: " + n + " conformers");
            coords = new double[n][atoms.length][3];
            energies = new double[n];
            atomList = atoms;
            for (int c = 0; c < n; ++c) {
                for (int k = 0; k < atoms.length; ++k) {
                    // Rows are copied per command atom, so coords[c][k] belongs to atoms[k], not
                    // to molecule atom number k.
                    V.copyV(coords[c][k], fs.getCoordinate(c, atoms[k]));
                }
                // A conformer beyond the length of denergy gets energy 0 instead of an index
                // error.
                energies[c] = fs.denergy != null && c < fs.denergy.length ? fs.denergy[c] : 0;
            }
            return 1;
        }

        private static double[] toDoubles(int[] a) {
            double[] r = new double[a.length];
            for (int i = 0; i < a.length; ++i) {
                r[i] = a[i];
            }
            return r;
        }

        /** Attaches atom seq.order[k]; false when no conformer is left. */
        private boolean fuseStep(myMolecule mol, FuseCommandSequence seq, FragmentStore fs, int k, int beam) {
            Tracer tr = CleanArgs.getTracer();
            int an = seq.order[k];
            // The first wish is always the bond to the parent atom, and place relies on that
            // order.
            WishList wl = makeWishes(mol, seq, k);
            FragmentAtomFuseStore st = new FragmentAtomFuseStore(fs, seq, wl, an, k - 1, beam);
            st.initStore(false, false);
            // molf is shared by place, relax and the checks in select; relax writes its coordinate
            // rows.
            myMolecule molf = new myMolecule(mol, st.getFinalCoordArrayAtoms());
            boolean closure = false;
            for (int i = 0; i < wl.getSize(); ++i) {
                // closure becomes true when a non-torsion wish after the bond wish targets an atom
                // bonded to the new one, meaning a second bond closes a ring; index 0 is skipped
                // because it always targets the parent.
                closure |= i > 0 && !wl.getWish(i).isTorsion() && mol.bonds[an][wl.getWish(i).getTargetAtom()] >= 0;
            }
            if (tr != null) {
                tr.incDetail(Tracer.TIDS.FUSE_STARTPLACE, k);
            }
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.println("Place atom " + an + " with " + wl.getSize() + " wishes in " + st.conformers + " conformers");
            }
            // Every conformer node is placed; a node that yields no final simply drops out of this
            // step.
            for (int i = 0; i < st.getSize(); ++i) {
                place(st, i, wl, closure, molf, debug);
            }
            // The placement pictures are recorded only with both tracer and debug output active
            // and at least one node present.
            if (tr != null && debug != null && st.getSize() > 0 && tr.getVisualisationStateWithNotification(1)) {
                CleanDebug.MolAppletRecorder rec = new CleanDebug.MolAppletRecorder();
                for (int i = 0; i < st.getSize(); ++i) {
                    st.writeFusingConformerApplet(debug, st.get(i), null, "" + an, "Placing atom " + an, null, null, rec);
                }
                rec.place("All placements of atom " + an, "Show all placements", debug);
            }
            if (tr != null) {
                tr.decDetail();
                tr.incDetail(Tracer.TIDS.FUSE_START_SELECTION, k);
            }
            boolean ok = select(st, molf, beam);
            if (tr != null) {
                tr.decDetail();
            }
            // Only after a successful merge are the new atom's conformers turned to principal
            // axes, counted by the new atom's conformer entry.
            if (ok) {
                for (int c = 0; c < fs.confs[an]; ++c) {
                    align(fs, c, st.getFinalCoordArrayAtoms());
                }
            }
            return ok;
        }

        /** The wishes of atom order[k]: bond and angles to its placed neighbours, or a torsion. */
        private WishList makeWishes(myMolecule mol, FuseCommandSequence seq, int k) {
            // b is the parent from the depth-first walk, so it is already placed at a position
            // below k.
            int an = seq.order[k], b = seq.parent[an];
            // placed marks the atoms at positions 0 to k-1, which is the fragment before this
            // step.
            boolean[] placed = new boolean[mol.a];
            for (int i = 0; i < k; ++i) {
                placed[seq.order[i]] = true;
            }
            WishList wl = new WishList();
            double dab = Opt3D.idealBondLength(mol, mol.bonds[an][b]);
            wl.add(new WishListItem(b, dab));
            int c = -1, nc = 0;
            for (int j = 0; j < mol.ctab[b].length; ++j) {
                int x = mol.ctab[b][j];
                if (placed[x]) {
                    // Each placed neighbour x of the parent gives an angle wish x-b-an with bond
                    // length dab and the ideal angle at b; c keeps the last such x and nc their
                    // count.
                    wl.add(new WishListItem(x, b, dab, Opt3D.idealAngle(mol, b)));
                    c = x;
                    nc++;
                }
            }
            boolean closure = false;
            for (int j = 0; j < mol.ctab[an].length; ++j) {
                int e = mol.ctab[an][j];
                // A placed neighbour other than the parent closes a ring: it adds a distance wish
                // and angle wishes to its own placed neighbours.
                if (e != b && placed[e]) {
                    closure = true;
                    double dae = Opt3D.idealBondLength(mol, mol.bonds[an][e]);
                    wl.add(new WishListItem(e, dae));
                    for (int l = 0; l < mol.ctab[e].length; ++l) {
                        int f = mol.ctab[e][l];
                        if (f != an && placed[f]) {
                            wl.add(new WishListItem(f, e, dae, Opt3D.idealAngle(mol, e)));
                        }
                    }
                }
            }
            // A torsion is added only when the parent has exactly one placed neighbour and no ring
            // closes; otherwise the angle wishes already bound the place. c is never -1 here
            // because nc is 1, and the first fitting d defines the dihedral.
            if (nc == 1 && !closure) {
                for (int j = 0; j < mol.ctab[c].length; ++j) {
                    int d = mol.ctab[c][j];
                    if (d != b && placed[d]) {
                        int t = mol.btype[mol.bonds[b][c]];
                        // Choices in degrees: bond type 2 or 4, or hyb 2 at both b and c, gives 0
                        // and 180; otherwise hyb 1 at either end gives 180 alone; otherwise 60,
                        // 180 and 300.
                        double[] tors = t == 2 || t == 4 || (mol.hyb[b] == 2 && mol.hyb[c] == 2)
                                ? new double[] {0, 180} : mol.hyb[b] == 1 || mol.hyb[c] == 1
                                ? new double[] {180} : new double[] {60, 180, 300};
                        wl.add(new WishListItem(d, c, b, dab, Opt3D.idealAngle(mol, b), tors));
                        break;
                    }
                }
            }
            return wl;
        }

        /** Places the new atom in one conformer (node i) and finalizes its places. */
        private void place(FragmentAtomFuseStore st, int i, WishList wl, boolean closure,
                myMolecule molf, debugPrintout debug) {
            FragmentAtomFuseItem node = st.get(i);
            // cc holds this node's source conformer, with rows indexed by molecule atom.
            multiDim cc = st.frags.coords[node.confNo];
            WishListItem torsion = null;
            java.util.Vector tv = new java.util.Vector(), dv = new java.util.Vector();
            // Non-torsion wishes fill tv and dv in the same order, so index 0 is the parent bond;
            // the torsion is kept aside for the circle case.
            for (int w = 0; w < wl.getSize(); ++w) {
                WishListItem wi = wl.getWish(w);
                if (wi.isTorsion()) {
                    torsion = wi;
                } else {
                    tv.add(cc.getV(wi.getTargetAtom()).clone());
                    // These distances enter as squares, since they are compared below with V.dot
                    // of a vector with itself.
                    dv.add(Double.valueOf(st.getDistanceM(wi, 0, node)));
                    node.addProcessedWish(w, 0);
                }
            }
            double[] t0 = (double[]) tv.get(0);
            double d0 = ((Double) dv.get(0)).doubleValue();
            double[][] e = new double[3][];
            int r = 0;
            // Gram-Schmidt over the directions from t0 to the other targets gives up to three
            // orthonormal axes e; r is their count.
            for (int j = 1; j < tv.size() && r < 3; ++j) {
                double[] v = V.minus((double[]) tv.get(j), t0);
                for (int l = 0; l < r; ++l) {
                    v = V.minus(v, V.dot(V.dot(v, e[l]), e[l]));
                }
                // A direction whose remainder has squared length 0.01 or less is nearly dependent
                // on earlier ones and is dropped.
                if (V.dot(v) > 0.01) {
                    e[r++] = V.unit(new double[] {v[0], v[1], v[2]});
                }
            }
            // ata is the augmented normal-equation matrix of a least-squares fit over the r axes,
            // with one equation per extra target; with r 0 it is empty and f stays at t0.
            double[][] ata = new double[r][r + 1];
            for (int j = 1; j < tv.size(); ++j) {
                double[] v = V.minus((double[]) tv.get(j), t0);
                // From |x-t0|^2 = d0 and |x-tj|^2 = dj follows 2(x-t0)·v = d0 - dj + |v|^2; rhs is
                // half the right side.
                double rhs = (d0 - ((Double) dv.get(j)).doubleValue() + V.dot(v)) / 2;
                double[] row = new double[r];
                for (int l = 0; l < r; ++l) {
                    row[l] = V.dot(v, e[l]);
                }
                for (int l = 0; l < r; ++l) {
                    for (int m = 0; m < r; ++m) {
                        ata[l][m] += row[l] * row[m];
                    }
                    ata[l][r] += row[l] * rhs;
                }
            }
            double[] y = solve(ata, r);
            double[] f = {t0[0], t0[1], t0[2]};
            for (int l = 0; l < r; ++l) {
                f = V.plus(f, V.dot(y[l], e[l]));
            }
            // mres is the squared parent distance still missing: positive leaves room for a circle
            // or mirror pair, negative means the wishes overshoot. Example: parent only, r 0, bond
            // 1.5 gives mres 2.25.
            double mres = d0 - V.dot(V.minus(f, t0));
            node.d2res = mres;
            // fd is the highest coordinate axis with a nonzero value in any fragment atom, which
            // works because align snaps tiny values to exactly 0.
            int fd = 0;
            for (int a = 0; a < st.fragmentAtomList.length; ++a) {
                double[] p = cc.getV(st.fragmentAtomList[a]);
                for (int j = 0; j < 3; ++j) {
                    fd = p[j] != 0.0 ? Math.max(fd, j + 1) : fd;
                }
            }
            FragmentAtomFinalItem fin = null;
            // The placement stays flat when neither the targets' rank nor the fragment's extent
            // goes further: a line (r up to 1 and fd up to 1) or a plane (r 2 and fd 2).
            boolean flat = (r <= 1 && fd <= 1) || (r == 2 && fd == 2);
            // f is used as is when the targets span 3D, when it meets the parent distance within
            // 0.0025, or when the wishes overshoot in a non-flat fragment, where f is the
            // least-squares compromise.
            if (r == 3 || Math.abs(mres) <= 0.0025 || (mres < 0 && !flat)) {
                node.coord = f;
                // The final is kept when the proximity result has none of the bits of mask 5 set,
                // or for any ring closure, whose geometry is relaxed afterwards.
                if ((st.proximityCheck(node, f, 0, wl, null, null, null, null, debug) & 5) == 0 || closure) {
                    fin = st.finalizeAtom(i);
                }
            } else if (flat) {
                int nf = st.fragmentAtomList.length;
                // The node gets dimension 2 with only f's first two components; mPlace1D turns
                // mres into the extra coordinate data handed to finalizeAtom.
                node.dim = 2;
                node.coord = new double[] {f[0], f[1]};
                node.base = new multiDim(1, 2);
                if (mres > 0) {
                    multiDim extrac = new multiDim(nf, 1);
                    double[] ac = new double[1];
                    FragmentAtomFuseStore.mPlace1D(mres, nf, null, extrac, ac);
                    if ((st.proximityCheck(node, node.coord, mres, wl, null, null, null, null, debug) & 5) == 0) {
                        fin = st.finalizeAtom(i, extrac, ac, r == 2);
                    }
                } else {
                    // the wishes cannot be met in real space: they are met in two pseudo-Euclidean
                    // dimensions (metric 1, -1), and the final is optimized to 3D
                    multiDim ex2 = new multiDim(nf, 2);
                    double[] ac2 = new double[2];
                    FragmentAtomFuseStore.mPlace2D(mres, nf, new double[nf], ex2, ac2);
                    relax(st, st.finalizeAtom(i, ex2, ac2, false), molf);
                }
            } else {
                // With room left in a non-flat case, rho = sqrt(mres) is a radius around f: a
                // circle perpendicular to e[0] when r is 1, or the two mirror points off the plane
                // of e[0] and e[1].
                node.coord = f;
                double rho = Math.sqrt(mres);
                multiDim base = new multiDim(r == 1 ? 2 : 1, 3);
                java.util.Vector rows = new java.util.Vector();
                if (r == 1) {
                    // The helper axis is x unless e[0] lies nearly along x, which keeps the cross
                    // product from vanishing.
                    double[] u = V.vectProd(e[0], Math.abs(e[0][0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0});
                    u = V.unit(u);
                    double[] w = V.vectProd(e[0], u);
                    base.putV(0, u);
                    base.putV(1, w);
                    // Without a torsion, three points at 0, 120 and 240 degrees around the circle
                    // are tried.
                    int nch = torsion != null ? torsion.getChoices() : 3;
                    for (int ch = 0; ch < nch; ++ch) {
                        if (torsion != null) {
                            // Each torsion choice's place relative to f is projected onto u and w;
                            // the row is not rescaled to rho.
                            double[] p = V.minus(torsion.place(ch, cc), f);
                            rows.add(new double[] {V.dot(p, u), V.dot(p, w)});
                        } else {
                            double fi = Math.toRadians(120 * ch);
                            rows.add(new double[] {rho * Math.cos(fi), rho * Math.sin(fi)});
                        }
                    }
                } else {
                    base.putV(0, V.unit(V.vectProd(e[0], e[1])));
                    rows.add(new double[] {rho});
                    rows.add(new double[] {-rho});
                }
                java.util.Vector kept = new java.util.Vector();
                // Each candidate point is checked against the fragment, and only points that clear
                // the proximity mask are kept.
                for (int j = 0; j < rows.size(); ++j) {
                    double[] p = V.plus(f, base.linearCombine((double[]) rows.get(j)));
                    if ((st.proximityCheck(node, p, 0, wl, null, null, null, null, debug) & 5) == 0) {
                        kept.add(rows.get(j));
                    }
                }
                // If every candidate collides, this conformer gives no final.
                if (kept.size() > 0) {
                    multiDim oc = new multiDim(kept.size(), r == 1 ? 2 : 1);
                    for (int j = 0; j < kept.size(); ++j) {
                        oc.putV(j, (double[]) kept.get(j));
                    }
                    fin = st.finalizeAtom(i, base, oc);
                }
            }
            // Ring-closing finals are additionally relaxed with the force field.
            if (fin != null && closure) {
                relax(st, fin, molf);
            }
        }

        /** Adds optimized (state 5) finals for the selections of a ring-closing final. */
        private void relax(FragmentAtomFuseStore st, FragmentAtomFinalItem fin, myMolecule molf) {
            Opt3D.Dreiding ff = new Opt3D.Dreiding(molf, null);
            // Each selection of the final is optimized on its own.
            for (int s = 0; s < fin.getSelections(); ++s) {
                double[][] full = st.getFinalCoordArray(fin, s);
                double[][] c = new double[full.length][3];
                for (int j = 0; j < c.length; ++j) {
                    V.copyV(c[j], full[j]);
                    // c's rows are both the force field's coordinate rows and the stored
                    // optimizedC.
                    molf.coord[j] = c[j];
                }
                ff.optimize(200);
                // Each optimized selection becomes an extra final of the same node, with state 5
                // and unit metric, next to the unoptimized one.
                FragmentAtomFinalItem f5 = st.finalizeAtom(fin.no);
                f5.state = 5;
                f5.optimizedC = c;
                f5.optimizedM = new double[] {1, 1, 1};
            }
        }

        /** Ranks the finals and merges the best ones into the fragment store. */
        private boolean select(FragmentAtomFuseStore st, myMolecule molf, int beam) {
            debugPrintout debug = CleanArgs.getDebug();
            if (st.getFinalSize() == 0) {
                return false;
            }
            FragmentAtomFuseStore.FinalDescriptorArray fda = new FragmentAtomFuseStore.FinalDescriptorArray(st);
            for (int i = 0; i < fda.getn(); ++i) {
                // Finals whose atom dimension is not 3 are only marked here and removed together
                // by compactRemoveds.
                if (st.getFinalAtomDim(st.getFinal(fda.fda[i].fn)) != 3) {
                    fda.removeStructure(i);
                }
            }
            fda.compactRemoveds();
            fda.fillStereoOk(st, molf, debug);
            // With skipStereo set, every final counts as stereo-correct.
            for (int i = 0; skipStereo && i < fda.getn(); ++i) {
                fda.fda[i].stereook = true;
            }
            fda.fillProxOK(st, molf, debug);
            fda.removeNANs(st, molf, debug);
            fda.removeDuplicates(st, molf, debug, "", true);
            if (fda.getn() == 0) {
                return false;
            }
            // Stereo-correct finals come first, so clipping the incorrect ones keeps the
            // best-ranked ones.
            fda.SortByStereoOK();
            fda.ClipStereoNOK(false);
            int n = fda.getn();
            if (n > 0) {
                fda.ClipProxNOK();
                // If the proximity clip leaves nothing, valids records the count from before it.
                fda.valids = fda.getn() > 0 ? fda.getn() : n;
            }
            if (debug != null) {
                debug.Tstart();
                fda.printout(debug);
                debug.Tstop();
                Tracer tr = CleanArgs.getTracer();
                if (tr != null && tr.getVisualisationStateWithNotification(1)) {
                    st.writeFinalConformersApplet(debug, "" + st.atomNo, "Finals of atom " + st.atomNo);
                }
            }
            // Example: 30 ranked finals with beam 8 merge 8 conformers into the store.
            n = Math.min(fda.getn(), beam);
            if (n == 0) {
                return false;
            }
            st.mergeFinalAtoms(n, fda.getSelA(), fda.getSelC(), fda.getDreidingE(), debug);
            return true;
        }

        /**
         * Moves a conformer's placed atoms to their principal axes (centroid at the origin,
         * largest spread along x), so that a flat fragment has zero coordinates beyond its
         * dimension.
         */
        private static void align(FragmentStore fs, int c, int[] atoms) {
            // The centroid is the mean of the placed atoms' first three coordinates.
            double[] cen = new double[3];
            for (int i = 0; i < atoms.length; ++i) {
                cen = V.plus(cen, V.dot(1.0 / atoms.length, fs.getCoordinate(c, atoms[i])));
            }
            // The unnormalized covariance is enough, since only the eigenvector directions and
            // their order are used.
            double[][] cov = new double[3][3];
            for (int i = 0; i < atoms.length; ++i) {
                double[] p = V.minus(fs.getCoordinate(c, atoms[i]), cen);
                for (int j = 0; j < 3; ++j) {
                    for (int l = 0; l < 3; ++l) {
                        cov[j][l] += p[j] * p[l];
                    }
                }
            }
            double[][] ev = eigenvectors(cov);
            // If the axes form a left-handed frame, the third is flipped so the turn is a proper
            // rotation and keeps the fragment's chirality.
            if (V.dot(ev[0], V.vectProd(ev[1], ev[2])) < 0) {
                ev[2] = V.dot(-1, ev[2]);
            }
            for (int i = 0; i < atoms.length; ++i) {
                double[] p = V.minus(fs.getCoordinate(c, atoms[i]), cen);
                for (int j = 0; j < 3; ++j) {
                    double x = V.dot(p, ev[j]);
                    // Values below 1e-7 are snapped to exactly 0, which the fd test in place
                    // relies on; for example, a straight three-atom chain ends with zero y and z.
                    fs.coords[c].putV(atoms[i], j, Math.abs(x) < 1e-7 ? 0.0 : x);
                }
            }
        }

        /** Eigenvectors of a symmetric 3x3 matrix (Jacobi), by decreasing eigenvalue. */
        private static double[][] eigenvectors(double[][] a) {
            double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
            // Cyclic Jacobi with a fixed 50 sweeps; a rotation is skipped when its off-diagonal
            // entry is already below 1e-15. The input matrix is overwritten.
            for (int sweep = 0; sweep < 50; ++sweep) {
                for (int p = 0; p < 3; ++p) {
                    for (int q = p + 1; q < 3; ++q) {
                        if (Math.abs(a[p][q]) < 1e-15) {
                            continue;
                        }
                        // The angle is chosen so that the rotation makes a[p][q] zero.
                        double th = 0.5 * Math.atan2(2 * a[p][q], a[q][q] - a[p][p]);
                        double c = Math.cos(th), s = Math.sin(th);
                        for (int k = 0; k < 3; ++k) {
                            double akp = a[k][p], akq = a[k][q];
                            a[k][p] = c * akp - s * akq;
                            a[k][q] = s * akp + c * akq;
                        }
                        for (int k = 0; k < 3; ++k) {
                            double apk = a[p][k], aqk = a[q][k];
                            a[p][k] = c * apk - s * aqk;
                            a[q][k] = s * apk + c * aqk;
                        }
                        for (int k = 0; k < 3; ++k) {
                            double vkp = v[k][p], vkq = v[k][q];
                            v[k][p] = c * vkp - s * vkq;
                            v[k][q] = s * vkp + c * vkq;
                        }
                    }
                }
            }
            // Indices are sorted by diagonal value, largest first; for example, diagonal (1, 5, 2)
            // yields rows for the axes y, z, x.
            Integer[] idx = {Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)};
            final double[] d = {a[0][0], a[1][1], a[2][2]};
            java.util.Arrays.sort(idx, new java.util.Comparator<Integer>() {
                public int compare(Integer x, Integer y) {
                    return Double.compare(d[y.intValue()], d[x.intValue()]);
                }
            });
            double[][] r = new double[3][3];
            for (int i = 0; i < 3; ++i) {
                for (int k = 0; k < 3; ++k) {
                    r[i][k] = v[k][idx[i].intValue()];
                }
            }
            return r;
        }

        /** Solves an r x r system given as augmented rows (Gaussian elimination). */
        private static double[] solve(double[][] m, int r) {
            // Gauss-Jordan elimination with partial pivoting, clearing column c in every other
            // row; m is changed in place.
            for (int c = 0; c < r; ++c) {
                int p = c;
                for (int i = c + 1; i < r; ++i) {
                    p = Math.abs(m[i][c]) > Math.abs(m[p][c]) ? i : p;
                }
                double[] t = m[c];
                m[c] = m[p];
                m[p] = t;
                for (int i = 0; i < r; ++i) {
                    // A zero pivot leaves its column uneliminated instead of dividing by zero.
                    if (i != c && m[c][c] != 0) {
                        double q = m[i][c] / m[c][c];
                        for (int j = c; j <= r; ++j) {
                            m[i][j] -= q * m[c][j];
                        }
                    }
                }
            }
            double[] y = new double[r];
            for (int i = 0; i < r; ++i) {
                // A zero diagonal gives a component of 0, so a singular system still returns a
                // vector of length r.
                y[i] = m[i][i] == 0 ? 0 : m[i][r] / m[i][i];
            }
            return y;
        }
    }
}
