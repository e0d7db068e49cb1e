package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The fragments of a molecule and the conformers built for each of them.
 */
public class ConformersDescriptor {
    /** Name of the property object that holds the conformers stored in the source molecule. */
    public static final String CONFORMERS = "conformers";
    /** Name of the property of a stored conformer that holds its energy. */
    public static final String ENERGY = "energy";

    private Molecule mol;
    private SelectionMolecule[] frags;
    private double[][][][] coords;
    private double[][] energies;

    /** Splits a molecule into its connected fragments. */
    public ConformersDescriptor(Molecule m) {
        mol = m;
        Molecule[] f = m.convertToFrags();
        frags = new SelectionMolecule[f.length];
        for (int i = 0; i < f.length; ++i) {
            frags[i] = new SelectionMolecule(f[i]);
        }
        coords = new double[f.length][][][];
        energies = new double[f.length][];
    }

    /** Gets the fragments. */
    public SelectionMolecule[] getFrags() {
        return frags;
    }

    /** Drops the conformers stored in a molecule. */
    public static void invalidate(Molecule m) {
        m.setPropertyObject(CONFORMERS, null);
    }

    /** Stores the conformers [conf][atom][3] of a fragment, best first, with their energies. */
    public void storeResults(int frag, double[][][] c, double[] e) {
        coords[frag] = c;
        energies[frag] = e;
    }

    /** Moves the fragments apart along x, 3 A between their boxes, in every conformer. */
    public void placeFragments() {
        double next = 0;
        for (int f = 0; f < frags.length; ++f) {
            if (coords[f] == null) {
                continue;
            }
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int c = 0; c < coords[f].length; ++c) {
                for (int i = 0; i < coords[f][c].length; ++i) {
                    min = Math.min(min, coords[f][c][i][0]);
                    max = Math.max(max, coords[f][c][i][0]);
                }
            }
            double shift = f == 0 ? 0 : next - min;
            for (int c = 0; c < coords[f].length; ++c) {
                for (int i = 0; i < coords[f][c].length; ++i) {
                    coords[f][c][i][0] += shift;
                }
            }
            next = max + shift + 3.0;
        }
    }

    private void setCoords(Molecule target, int conf) {
        for (int f = 0; f < frags.length; ++f) {
            if (coords[f] == null) {
                continue;
            }
            double[][] c = coords[f][Math.min(conf, coords[f].length - 1)];
            for (int i = 0; i < c.length; ++i) {
                MolAtom a = target.getAtom(mol.indexOf(frags[f].getAtom(i)));
                a.setX(c[i][0]);
                a.setY(c[i][1]);
                a.setZ(c[i][2]);
            }
        }
    }

    /**
     * Writes the best conformer into a molecule.
     * @param target molecule of the same atom order, null for the source molecule
     * @param killflags clears the wedge flags of the bonds
     * @param keepDim leaves the dimension of the molecule as it is instead of setting 3
     */
    public void writeCoordsBack(Molecule target, boolean killflags, boolean keepDim) {
        Molecule t = target == null ? mol : target;
        setCoords(t, 0);
        if (killflags) {
            for (int i = 0; i < t.getBondCount(); ++i) {
                t.getBond(i).setFlags(0);
            }
        }
        if (!keepDim) {
            t.setDim(3);
        }
    }

    /**
     * Stores the conformers in the source molecule as the property object CONFORMERS: an array
     * of molecules, best first, each with its energy (sum over the fragments) as property ENERGY.
     */
    public void storeInSourceStructure() {
        int n = 0;
        for (int f = 0; f < frags.length; ++f) {
            n = Math.max(n, coords[f] == null ? 0 : coords[f].length);
        }
        Molecule[] confs = new Molecule[n];
        for (int c = 0; c < n; ++c) {
            Molecule m = (Molecule) mol.clone();
            m.setPropertyObject(CONFORMERS, null);
            setCoords(m, c);
            m.setDim(3);
            double e = 0;
            for (int f = 0; f < frags.length; ++f) {
                e += energies[f] == null ? 0 : energies[f][Math.min(c, energies[f].length - 1)];
            }
            m.setProperty(ENERGY, "" + e);
            confs[c] = m;
        }
        mol.setPropertyObject(CONFORMERS, confs);
    }

    /** Writes conformers of a fragment to an SDF file; conf -1 writes all of them. */
    public void writeConformer(String fileName, int frag, int conf) {
        try {
            PrintStream ps = new PrintStream(new FileOutputStream(fileName));
            for (int c = 0; coords[frag] != null && c < coords[frag].length; ++c) {
                if (conf != -1 && c != conf) {
                    continue;
                }
                Molecule m = (Molecule) frags[frag].clone();
                for (int i = 0; i < m.getAtomCount(); ++i) {
                    m.getAtom(i).setX(coords[frag][c][i][0]);
                    m.getAtom(i).setY(coords[frag][c][i][1]);
                    m.getAtom(i).setZ(coords[frag][c][i][2]);
                }
                for (int i = 0; i < m.getBondCount(); ++i) {
                    m.getBond(i).setFlags(0);
                }
                m.setDim(3);
                m.setProperty(ENERGY, "" + energies[frag][c]);
                ps.print(m.toFormat("sdf") + "\n");
            }
            ps.close();
        } catch (IOException e) {
            System.err.println("Cannot write " + fileName + ": " + e.getMessage());
        }
    }
}
