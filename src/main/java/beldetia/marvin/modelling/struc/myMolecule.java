package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The array form of a molecule that the 3D builder works on.
 */
public class myMolecule implements java.io.Serializable {
    /** Atom count. */
    public int a;
    /** Bond count. */
    public int b;
    /** Bond atoms: bat[0][i] and bat[1][i] are the atoms of bond i. */
    public int[][] bat;
    /** Bond types (1, 2, 3, 4 = aromatic). */
    public int[] btype;
    /** Neighbour lists. */
    public int[][] ctab;
    /** Bond index of each atom pair, -1 where there is no bond. */
    public int[][] bonds;
    /** Atomic numbers. */
    public int[] anum;
    /** Hybridization: 1 sp, 2 sp2, 3 sp3. */
    public int[] hyb;
    /** Graph invariants: equal for topologically equivalent atoms. */
    public int[] grinv;
    /** Coordinates [a][3]. */
    public double[][] coord;
    /** Stereo requirements. */
    public StereoCriteriaList stereo;
    /** Index of each atom in the molecule this one was cut from (identity for a whole one). */
    public int[] parentIndex;
    private Molecule orig;

    /** Reads a fragment with its stereo requirements. */
    public myMolecule(SelectionMolecule m, debugPrintout debug) {
        orig = (Molecule) m.clone();
        orig.calcHybridization();
        a = orig.getAtomCount();
        anum = new int[a];
        hyb = new int[a];
        coord = new double[a][3];
        parentIndex = new int[a];
        for (int i = 0; i < a; ++i) {
            MolAtom at = orig.getAtom(i);
            anum[i] = at.getAtno();
            hyb[i] = at.getHybridizationState();
            parentIndex[i] = i;
        }
        b = orig.getBondCount();
        bat = new int[2][b];
        btype = new int[b];
        for (int i = 0; i < b; ++i) {
            MolBond bd = orig.getBond(i);
            bat[0][i] = orig.indexOf(bd.getAtom1());
            bat[1][i] = orig.indexOf(bd.getAtom2());
            btype[i] = bd.getType();
        }
        fillTables();
        for (int i = 0; i < a; ++i) {
            if (hyb[i] == 0) {
                hyb[i] = 3;
                for (int j = 0; j < ctab[i].length; ++j) {
                    int t = btype[bonds[i][ctab[i][j]]];
                    hyb[i] = Math.min(hyb[i], t == 3 ? 1 : t == 2 || t == 4 ? 2 : 3);
                }
            }
        }
        grinv = new int[a];
        orig.getGrinv(grinv);
        stereo = new StereoCriteriaList(orig);
        if (debug != null) {
            debug.println("Molecule of " + a + " atoms, " + b + " bonds, " + stereo.getSize()
                    + " stereo requirements");
        }
    }

    /**
     * Cuts the given atoms (in this order) out of a molecule, with coordinates; the atoms keep
     * the graph invariants of the whole molecule.
     */
    public myMolecule(myMolecule m, int[] atoms) {
        a = atoms.length;
        int[] newIndex = new int[m.a];
        java.util.Arrays.fill(newIndex, -1);
        anum = new int[a];
        hyb = new int[a];
        coord = new double[a][3];
        parentIndex = atoms.clone();
        for (int i = 0; i < a; ++i) {
            newIndex[atoms[i]] = i;
            anum[i] = m.anum[atoms[i]];
            hyb[i] = m.hyb[atoms[i]];
            coord[i] = m.coord[atoms[i]].clone();
        }
        int n = 0;
        for (int i = 0; i < m.b; ++i) {
            n += newIndex[m.bat[0][i]] >= 0 && newIndex[m.bat[1][i]] >= 0 ? 1 : 0;
        }
        b = n;
        bat = new int[2][b];
        btype = new int[b];
        n = 0;
        for (int i = 0; i < m.b; ++i) {
            if (newIndex[m.bat[0][i]] >= 0 && newIndex[m.bat[1][i]] >= 0) {
                bat[0][n] = newIndex[m.bat[0][i]];
                bat[1][n] = newIndex[m.bat[1][i]];
                btype[n++] = m.btype[i];
            }
        }
        fillTables();
        orig = constructMolecule(this);
        grinv = new int[a];
        for (int i = 0; i < a; ++i) {
            grinv[i] = m.grinv[atoms[i]];
        }
        stereo = m.stereo.subList(newIndex);
    }

    private void fillTables() {
        bonds = new int[a][a];
        int[] deg = new int[a];
        for (int i = 0; i < a; ++i) {
            java.util.Arrays.fill(bonds[i], -1);
        }
        for (int i = 0; i < b; ++i) {
            bonds[bat[0][i]][bat[1][i]] = i;
            bonds[bat[1][i]][bat[0][i]] = i;
            deg[bat[0][i]]++;
            deg[bat[1][i]]++;
        }
        ctab = new int[a][];
        for (int i = 0; i < a; ++i) {
            ctab[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int i = 0; i < b; ++i) {
            ctab[bat[0][i]][deg[bat[0][i]]++] = bat[1][i];
            ctab[bat[1][i]][deg[bat[1][i]]++] = bat[0][i];
        }
    }

    /** Gets a copy of the molecule, atoms in the same order. */
    public Molecule getOriginalMolCopy() {
        return (Molecule) orig.clone();
    }

    /** Gets the neighbour lists. */
    public int[][] getCtab() {
        return ctab;
    }

    /** Builds a 3D molecule of the atoms, bonds and coordinates. */
    public static Molecule constructMolecule(myMolecule m) {
        Molecule r = new Molecule();
        for (int i = 0; i < m.a; ++i) {
            r.add(new MolAtom(m.anum[i], m.coord[i][0], m.coord[i][1], m.coord[i][2]));
        }
        for (int i = 0; i < m.b; ++i) {
            r.add(new MolBond(r.getAtom(m.bat[0][i]), r.getAtom(m.bat[1][i]), m.btype[i]));
        }
        r.setDim(3);
        return r;
    }

    /** Prints the atoms and bonds as tables. */
    public void printout(debugPrintout debug) {
        if (debug == null || !debug.getWillPrint()) {
            return;
        }
        debug.Tstart();
        debug.Trow();
        debug.TprintBC("Atom");
        debug.TprintBC("Z");
        debug.TprintBC("Hybr.");
        debug.TprintBC("Grinv");
        debug.TprintBC("Neighbours");
        for (int i = 0; i < a; ++i) {
            debug.Trow();
            debug.TprintC("" + i);
            debug.TprintC("" + anum[i]);
            debug.TprintC("sp" + hyb[i]);
            debug.TprintC("" + grinv[i]);
            String s = "";
            for (int j = 0; j < ctab[i].length; ++j) {
                s += ctab[i][j] + " ";
            }
            debug.Tprint(s);
        }
        debug.Tstop();
        for (int i = 0; i < stereo.getSize(); ++i) {
            debug.println(stereo.get(i).toString());
        }
    }

    /** Places a viewer button of the molecule with its current coordinates in the trace. */
    public void placeApplet(String label) {
        writeMoleculeApplet(constructMolecule(this), CleanArgs.getDebug(), null, label, label, null);
    }

    /** Writes a molecule under DEBUG/struc and places a viewer button of it in the trace. */
    public void writeMoleculeApplet(Molecule m, debugPrintout debug, String prefix,
            String buttonLabel, String msg, String sel) {
        if (debug == null || !debug.getWillPrint()) {
            return;
        }
        String name = (prefix == null ? CleanDebug.getNewStringID() : prefix) + ".mol";
        try {
            PrintStream ps = new PrintStream(new FileOutputStream("DEBUG/struc/" + name));
            ps.print(m.toFormat("mol"));
            ps.close();
        } catch (Exception e) {
            debug.reportError("Cannot write " + name + ": " + e.getMessage());
        }
        Printouts.placeApplet(new String[] {name}, msg, new String[] {msg}, new String[] {sel}, 1,
                buttonLabel, debug);
    }

    /** Checks the stereo requirements on the current coordinates, all atoms placed. */
    public boolean checkStereo() {
        return stereo.checkStereo(new StereoCriteriaList.coordinateQuery() {
            public double[] get(int i) {
                return coord[i];
            }

            public boolean isPlaced(int i) {
                return true;
            }
        }, null);
    }
}
