/*
 * Tests Molecule.clean(3, opts) on several structures. Cleaned geometry is checked against
 * expected bond lengths, angles, spacing, ring torsions and planarity. Stereo must survive a round
 * trip through the CDK's molfile and SMILES code. Conformer ranking and the conformers file, the
 * trace help, the HTML log and nested tracing are tested too. Two
 * FragmentAtomFuseStore.FinalDescriptorArray routines, sorting and the dihedral comparison, are
 * tested directly. Tests that write a DEBUG directory remove it only if it did not exist before.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/** The 3D clean through Molecule.clean(3, opts). */
public class Clean3DTest {
    /**
     * A shared CDK parser used to build reference molecules and molfiles.
     */
    private static final SmilesParser SP = new SmilesParser(SilentChemObjectBuilder.getInstance());

    /**
     * Every clean must leave the molecule three-dimensional.
     */
    private static Molecule clean(String smiles, String opts) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, opts);
        assertEquals(3, m.getDim());
        return m;
    }

    private static double dist(MolAtom a, MolAtom b) {
        double x = a.getX() - b.getX(), y = a.getY() - b.getY(), z = a.getZ() - b.getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * The angle at c by the law of cosines. For a=(1,0,0), c at the origin and b=(0,1,0): ac=bc=1
     * and ab=√2, so the cosine is 0 and the angle 90°.
     */
    private static double angle(MolAtom a, MolAtom c, MolAtom b) {
        double ac = dist(a, c), bc = dist(b, c), ab = dist(a, b);
        return Math.toDegrees(Math.acos((ac * ac + bc * bc - ab * ab) / (2 * ac * bc)));
    }

    /** Bonds within 0.03 A of the expected length, angles within 4 degrees, no clash. */
    private static void checkGeometry(Molecule m, double angle) {
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            boolean o = b.getAtom1().getAtno() == 8 || b.getAtom2().getAtno() == 8;
            // Type 4 means aromatic, 1.39. A bond to oxygen is 1.23 if double, else 1.43. Any
            // other bond is 1.54.
            double ideal = t == 4 ? 1.39 : o ? (t == 2 ? 1.23 : 1.43) : 1.54;
            assertEquals("bond " + i, ideal, dist(b.getAtom1(), b.getAtom2()), 0.03);
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom c = m.getAtom(i);
            for (int j = 0; j < c.getEdgeCount(); ++j) {
                for (int k = j + 1; k < c.getEdgeCount(); ++k) {
                    double a = angle(c.getLigand(j), c, c.getLigand(k));
                    // A positive angle applies to every atom. With 0 the angle depends on each
                    // atom: 120 at hybridization state 2, else 109.47. Two ligands bonded to each
                    // other form a three-membered ring, which expects 60.
                    double ideal = angle > 0 ? angle : c.getHybridizationState() == 2 ? 120 : 109.47;
                    assertEquals("angle at " + i, c.getLigand(j).getEdgeTo(c.getLigand(k)) != null ? 60 : ideal, a, 4);
                }
            }
            // Atoms one or two bonds apart are exempt. Every other pair must be more than 2.5
            // apart.
            for (int j = i + 1; j < m.getAtomCount(); ++j) {
                MolAtom d = m.getAtom(j);
                boolean near = c.getEdgeTo(d) != null;
                for (int k = 0; k < c.getEdgeCount(); ++k) {
                    near |= c.getLigand(k).getEdgeTo(d) != null;
                }
                assertTrue("clash " + i + "-" + j, near || dist(c, d) > 2.5);
            }
        }
    }

    @Test
    public void coordinatesOfAcyclicRingAromaticAndSalt() throws Exception {
        Molecule m = clean("CCO", "");
        checkGeometry(m, 109.47);

        m = clean("C1CCCCC1", "");
        checkGeometry(m, 109.47);
        // In a chair the six ring torsions alternate in sign from the first one and each lies
        // within 6° of 55°.
        for (int i = 0; i < 6; ++i) {
            double fi = beldetia.marvin.modelling.build.WishListItem.calcDihedralAngle(loc(m, i), loc(m, (i + 1) % 6),
                    loc(m, (i + 2) % 6), loc(m, (i + 3) % 6));
            assertEquals("chair torsion " + i, i % 2 == 0 ? 1 : -1, Math.signum(fi) * Math.signum(first(m)), 0);
            assertEquals(55, Math.abs(fi), 6);
        }

        m = clean("C1CC1CCC", "");
        checkGeometry(m, 109.47);

        m = clean("Cc1ccccc1", "");
        m.calcHybridization();
        checkGeometry(m, 120);
        // n is normal to the plane through ring atoms 1, 3 and 5. Each atom's offset from atom 1
        // is projected on n and must stay within 0.05.
        double[] n = beldetia.marvin.modelling.linalg.V.vectProd(
                beldetia.marvin.modelling.linalg.V.minus(loc(m, 3), loc(m, 1)),
                beldetia.marvin.modelling.linalg.V.minus(loc(m, 5), loc(m, 1)));
        for (int i = 0; i < 7; ++i) {
            double h = beldetia.marvin.modelling.linalg.V.dot(beldetia.marvin.modelling.linalg.V.minus(loc(m, i), loc(m, 1)), n);
            assertEquals("out of plane " + i, 0, h / Math.sqrt(beldetia.marvin.modelling.linalg.V.dot(n)), 0.05);
        }

        m = clean("CCCCc1ccccc1.CCCCCCCCc1ccccc1", "");
        m.calcHybridization();
        // 0 lets the two fragments use per-atom ideal angles.
        checkGeometry(m, 0);

        // Atom 4 is the sodium ion, which must be kept more than 3 apart from all four acetate
        // atoms.
        m = clean("CC(=O)[O-].[Na+]", "");
        for (int i = 0; i < 4; ++i) {
            assertTrue(dist(m.getAtom(i), m.getAtom(4)) > 3);
        }
    }

    private static double[] loc(Molecule m, int i) {
        MolAtom a = m.getAtom(i);
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    /**
     * The torsion 0-1-2-3, used as the sign reference for the chair check.
     */
    private static double first(Molecule m) {
        return beldetia.marvin.modelling.build.WishListItem.calcDihedralAngle(loc(m, 0), loc(m, 1), loc(m, 2), loc(m, 3));
    }

    private static String isomeric(IAtomContainer ac) throws Exception {
        return new SmilesGenerator(SmiFlavor.Stereo).create(ac);
    }

    /** A molfile with 2D coordinates and wedges of a SMILES. */
    private static String molfile(String smiles) throws Exception {
        IAtomContainer ac = SP.parseSmiles(smiles);
        new StructureDiagramGenerator().generateCoordinates(ac);
        StringWriter sw = new StringWriter();
        MDLV2000Writer w = new MDLV2000Writer(sw);
        w.write(ac);
        w.close();
        return sw.toString();
    }

    @Test
    public void stereoIsKept() throws Exception {
        String[] smiles = {"C[C@@H](C(=O)O)N", "C/C=C\\C", "C/C=C/C", "C[C@H](C(=O)O)N",
            "OC[C@H]1O[C@H](O)[C@H](O)[C@@H](O)[C@@H]1O",
            "C[C@]12CC[C@H]3[C@@H](CC=C4C[C@@H](O)CC[C@]34C)[C@@H]1CC[C@@H]2O"};
        for (int i = 0; i < 2 * smiles.length; ++i) {
            // from molfiles with wedges, then from the SMILES themselves
            String s = smiles[i % smiles.length];
            Molecule m = MolImporter.importMol(i < smiles.length ? molfile(s) : s);
            m.clean(3, "");
            // The cleaned molecule goes out as a molfile and is read back by the CDK, so both
            // sides of the comparison are stereo SMILES from the same generator.
            IAtomContainer built = new MDLV2000Reader(new StringReader(m.toFormat("mol")))
                    .read(SilentChemObjectBuilder.getInstance().newAtomContainer());
            assertEquals(isomeric(SP.parseSmiles(s)), isomeric(built));
        }
    }

    @Test
    public void conformersRankedStoredAndWritten() throws Exception {
        // A fresh directory for the files written under the writefinals prefix.
        File dir = Files.createTempDirectory("clean3d").toFile();
        String prefix = new File(dir, "out").getPath();
        Molecule m = clean("CCCCC", "conformers:4 writefinals:" + prefix);
        Molecule[] confs = (Molecule[]) m.getPropertyObject("conformers");
        // "conformers:4" allows at most four, and at least two are expected for pentane.
        assertTrue(confs.length >= 2 && confs.length <= 4);
        // Conformers are in ascending order of energy.
        for (int i = 1; i < confs.length; ++i) {
            assertTrue(Double.parseDouble(confs[i - 1].getProperty("energy"))
                    <= Double.parseDouble(confs[i].getProperty("energy")));
        }
        for (int i = 0; i < confs.length; ++i) {
            for (int j = 0; j < 2; ++j) {
                // staggered (gauche or anti), not eclipsed
                double fi = beldetia.marvin.modelling.build.WishListItem.calcDihedralAngle(loc(confs[i], j),
                        loc(confs[i], j + 1), loc(confs[i], j + 2), loc(confs[i], j + 3));
                // cos 3φ < −0.5 keeps φ within 20° of 60°, 180° or 300°. For example, φ=180 gives
                // cos 540° = −1 and passes, while an eclipsed φ=0 gives 1 and fails.
                assertTrue("conformer " + i + " torsion " + fi, Math.cos(Math.toRadians(3 * fi)) < -0.5);
            }
        }
        // The molecule keeps the lowest-energy conformer's coordinates.
        for (int i = 0; i < 5; ++i) {
            assertEquals(confs[0].getAtom(i).getX(), m.getAtom(i).getX(), 1e-9);
        }
        String sdf = new String(Files.readAllBytes(new File(prefix + ".0.sdf").toPath()), "UTF-8");
        // The file ends in "$$$$" plus a newline, so the split gives one piece more than the
        // number of records.
        assertEquals(confs.length, sdf.split("\\$\\$\\$\\$").length - 1);
        assertTrue(sdf.contains("> <energy>"));
        // A clean without the option removes the conformers property.
        m.clean(3, "");
        assertEquals(null, m.getPropertyObject("conformers"));
    }

    @Test
    public void traceHelpAndHtmlLog() throws Exception {
        // stderr is captured and then restored in finally, even if clean fails.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            clean("CCO", "tracehelp");
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().contains("Detailed help on [trace] feature for Clean3D"));
        assertTrue(buf.toString().contains("label:      Tracer.TIDS.FUSESTEP"));
        File debug = new File("DEBUG");
        // DEBUG is deleted afterwards only when this test created it.
        boolean existed = debug.exists();
        try {
            clean("CC(C)Cc1ccccc1", "trace:L3:L7:_1");
            String html = new String(Files.readAllBytes(new File("DEBUG/htmls/index.html").toPath()), "UTF-8");
            assertTrue(html.contains("makeCoord()"));
            assertTrue(html.contains("start selection 3"));
            assertTrue(html.contains("Final descriptors"));
            assertFalse(html.contains("<B>start placement"));
            assertTrue(html.contains("incDetail-notFollow.gif\" title=\"incDetail to ID 6"));
            // Every opened TABLE tag must be closed.
            assertEquals(html.split("<TABLE").length, html.split("</TABLE>").length);
            assertTrue(html.contains("../popup/") && new File("DEBUG/popup").list().length > 0);
            File[] mols = new File("DEBUG/struc").listFiles();
            assertTrue(mols.length > 0);
            for (int i = 0; i < mols.length; ++i) {
                assertTrue(mols[i].getName(), mols[i].length() > 0);
            }
            assertTrue(new File("DEBUG/htmls/img/incDetail-notFollow.gif").length() > 0);
        } finally {
            if (!existed) {
                delete(debug);
            }
        }
    }

    @Test
    public void tracerNestsDeepAndPrintsBeforeOptions() throws Exception {
        File debug = new File("DEBUG");
        boolean existed = debug.exists();
        try {
            beldetia.marvin.modelling.debug.Tracer t = new beldetia.marvin.modelling.debug.Tracer();
            t.printout(t.getDebug());
            // 45 nested levels must all be accepted, then unwound as many times before close.
            for (int i = 0; i < 45; ++i) {
                assertTrue(t.incDetail());
            }
            for (int i = 0; i < 45; ++i) {
                t.decDetail();
            }
            t.close();
        } finally {
            if (!existed) {
                delete(debug);
            }
        }
    }

    @Test
    public void finalsSortStereoFirstAndInvalidEnergyLast() {
        // There are three descriptors: one only proximity-OK, one stereo-OK with a NaN energy, and
        // one stereo-OK with energy 5. The sort puts fn 2 first and fn 1 second.
        FragmentAtomFuseStore.FinalDescriptorArray a = new FragmentAtomFuseStore.FinalDescriptorArray(
                3, new int[] {0, 1, 2}, new int[3], null);
        a.fda[0].proximityOK = true;
        a.fda[1].stereook = true;
        a.fda[1].denergy = Double.NaN;
        a.fda[2].stereook = true;
        a.fda[2].denergy = 5;
        a.SortByStereoOK();
        assertEquals(2, a.fda[0].fn);
        assertEquals(1, a.fda[1].fn);
    }

    @Test
    public void duplicateDihedralCheckCoversEveryBondAndSign() {
        // Coordinates for a four-atom chain: anti with the end atoms on opposite sides, gauche
        // with the last atom lifted out of the plane. ctab lists each atom's neighbours.
        double[][] anti = {{1, 1, 0}, {0, 0, 0}, {1.5, 0, 0}, {0.5, -1, 0}};
        double[][] gauche = {{1, 1, 0}, {0, 0, 0}, {1.5, 0, 0}, {2.5, 0.5, 0.87}};
        int[][] ctab = {{1}, {0, 2}, {1, 3}, {2}};
        FragmentAtomFuseStore.FinalDescriptorArray a = new FragmentAtomFuseStore.FinalDescriptorArray(0, null, null, null);
        // The gauche and anti torsions differ, so the check gives false whichever set comes first.
        assertFalse(a.checkDihedrals(gauche, anti, new int[][] {{0, 1, 2}, {1, 2, 3}}, ctab, null));
        assertFalse(a.checkDihedrals(anti, gauche, new int[][] {{0, 2, 1}, {1, 3, 2}}, ctab, null));
        // Identical coordinates give true.
        assertTrue(a.checkDihedrals(anti, anti, new int[][] {{0}, {1}}, ctab, null));
        double[][] moved = new double[4][];
        for (int i = 0; i < 4; ++i) {
            // A rotation about z with cosine 0.6 and sine 0.8 keeps every distance and dihedral
            // unchanged.
            moved[i] = new double[] {0.6 * anti[i][0] - 0.8 * anti[i][1], 0.8 * anti[i][0] + 0.6 * anti[i][1], 0};
        }
        // the same structure turned: no dihedral differs
        assertTrue(a.checkDihedrals(anti, moved, new int[][] {{0, 1, 2}, {1, 2, 3}}, ctab, null));
    }

    /**
     * Children are deleted first, because File.delete fails on a directory that is not empty.
     */
    private static void delete(File f) {
        File[] c = f.listFiles();
        for (int i = 0; c != null && i < c.length; ++i) {
            delete(c[i]);
        }
        f.delete();
    }
}
