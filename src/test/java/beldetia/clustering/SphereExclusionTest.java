/*
 * Checks sphere-exclusion clustering of seven SMILES structures. cluster configures, imports and
 * runs a SphereExclusion. clusters reduces its graph to a sorted string of member index lists, so
 * results compare regardless of cluster or member order. The tests cover the three root selection
 * modes and the threshold, the properties and molecules on graph nodes, file, gzip, zip and URL
 * input, molecules added one by one, and imports that must throw IOException. Each expected
 * clustering follows from the distances listed on SMILES.
 */
package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class SphereExclusionTest {

    /**
     * Tanimoto distances of the default fingerprint: 0-1 0.27, 2-3 0.18, 2-4 0.32, 3-4 0.37,
     * 1-3 0.46, 0-2 0.52; all others above 0.5.
     */
    public static final String SMILES = "c1ccccc1\nc1ccc2ccccc2c1\nCc1ccccc1\nCc1ccc2ccccc2c1\n"
            + "CCc1ccccc1\nCCCCCCCCCC\nCCCCC(=O)O\n";

    /** Clusters the structures of a path, a URL or inline data. */
    public static SphereExclusion cluster(String path, int mode, float threshold) throws Exception {
        SphereExclusion se = new SphereExclusion();
        se.setSelectionMode(mode);
        se.setTanimotoThreshold(threshold);
        // The returned object has already run, so callers can go straight to buildGraph.
        se.importStructures(path);
        se.run();
        return se;
    }

    /** Gives the graph as sorted lists of the members' input indices. */
    static String clusters(SphereExclusion se) {
        MGraph g = se.buildGraph();
        ArrayList all = new ArrayList();
        for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
            ArrayList members = new ArrayList();
            for (int j = 0; j < g.getTopLevelCluster(i).getChildCount(); j++) {
                // The "ID" property holds the input index as text. It is parsed to Integer so that
                // sorting is numeric, which would put an index 10 after 9 rather than after 1.
                members.add(Integer.valueOf(g.getTopLevelCluster(i).getChild(j).getProperty("ID")));
            }
            Collections.sort(members);
            all.add(members.toString());
        }
        // The whole cluster strings are sorted as text, so the result does not depend on the order
        // in which the graph lists its clusters.
        Collections.sort(all);
        return all.toString();
    }

    @Test
    public void selectionModesAndThreshold() throws Exception {
        // smallest: roots 0, 2 (0.52 from 0), 5, 6
        assertEquals("[[0, 1], [2, 3, 4], [5], [6]]", clusters(cluster(SMILES, SphereExclusion.SELECT_SMALLEST_DISTANCE, 0.35f)));
        // largest: roots 0, 6 (0.89 from 0), 3 (0.90 from 6), 4, 5
        assertEquals("[[0, 1], [2, 3], [4], [5], [6]]", clusters(cluster(SMILES, SphereExclusion.SELECT_LARGEST_DISTANCE, 0.35f)));
        // The smallest listed distance is 2-3 at 0.18, which is above 0.15, so no structure falls
        // inside another's sphere and all seven stay alone.
        assertEquals("[[0], [1], [2], [3], [4], [5], [6]]", clusters(cluster(SMILES, SphereExclusion.SELECT_SMALLEST_DISTANCE, 0.15f)));
        // Tanimoto distances cannot exceed 1, so the first root takes every structure.
        assertEquals("[[0, 1, 2, 3, 4, 5, 6]]", clusters(cluster(SMILES, SphereExclusion.SELECT_LARGEST_DISTANCE, 1f)));
        // random: round 1 roots at 0; the rest depends on which of 2, 3, 4 is picked first
        for (int i = 0; i < 6; i++) {
            // Each of the six runs may pick differently, so any of three outcomes is accepted.
            String c = clusters(cluster(SMILES, SphereExclusion.SELECT_RANDOMLY, 0.35f));
            // Traced with 0.35: 0 takes 1 (0.27). If 2 is picked next, it takes 3 (0.18) and 4
            // (0.32). If 3 is picked, it takes 2 (0.18) but not 4 (0.37). If 4 is picked, it takes
            // 2 (0.32) but not 3 (0.37). Structures 5 and 6 lie above 0.5 from every other
            // structure.
            assertTrue(c, Arrays.asList("[[0, 1], [2, 3, 4], [5], [6]]", "[[0, 1], [2, 3], [4], [5], [6]]",
                    "[[0, 1], [2, 4], [3], [5], [6]]").contains(c));
        }
    }

    @Test
    public void graph() throws Exception {
        MGraph g = cluster(SMILES, SphereExclusion.SELECT_SMALLEST_DISTANCE, 0.35f).buildGraph();
        assertEquals(4, g.getTopLevelClusterCount());
        for (int i = 0; i < 4; i++) {
            // the cluster node is its root's node, and the root is its first member
            MBaseNode c = g.getTopLevelCluster(i);
            assertEquals(c.getProperty("ID"), c.getChild(0).getProperty("ID"));
            // Child and leaf counts must agree for each cluster node.
            assertEquals(c.getChildCount(), c.getLeafNodeCount());
            ChemicalFingerprint root = (ChemicalFingerprint) c.getPropertyObject("CF");
            for (int j = 0; j < c.getChildCount(); j++) {
                MBaseNode m = c.getChild(j);
                // A member's getID is the position of its cluster in the graph, not its input
                // index.
                assertEquals(i, m.getID());
                // The value is compared as a distance: every member lies within the 0.35 threshold
                // of the root's fingerprint.
                assertTrue(root.getTanimoto((ChemicalFingerprint) m.getPropertyObject("CF")) <= 0.35f);
                Molecule mol = ((SimpleMoleculeNode) m).getMolecule();
                // The input SMILES carry no coordinates, yet each node's molecule must be
                // two-dimensional.
                assertEquals(2, mol.getDim());
                // The atom count ties each node back to the input line named by its ID.
                assertEquals(MolImporter.importMol(SMILES.split("\n")[Integer.parseInt(m.getProperty("ID"))]).getAtomCount(), mol.getAtomCount());
            }
        }
    }

    @Test
    public void inputForms() throws Exception {
        File dir = Files.createTempDirectory("spex").toFile();
        File sdf = new File(dir, "in.sdf");
        // One SDF is written from the SMILES. The gzip copy and the file URI both point at its
        // content, so three of the four inputs read the same records.
        MolExporter ex = new MolExporter(new FileOutputStream(sdf), "sdf");
        String[] smiles = SMILES.split("\n");
        for (int i = 0; i < smiles.length; i++) {
            ex.write(MolImporter.importMol(smiles[i]));
        }
        ex.close();
        File gz = new File(dir, "in.sdf.gz");
        OutputStream os = new GZIPOutputStream(new FileOutputStream(gz));
        // The gzip file holds the SDF bytes unchanged.
        os.write(Files.readAllBytes(sdf.toPath()));
        os.close();
        File zip = new File(dir, "in.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("in.smi"));
        // The zip entry holds SMILES text, not SDF, so the archive case also reads a second
        // format.
        zos.write(SMILES.getBytes());
        zos.close();
        // All four paths must cluster exactly as the inline text does.
        String[] paths = {sdf.getPath(), gz.getPath(), zip.getPath(), sdf.toURI().toString()};
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], "[[0, 1], [2, 3, 4], [5], [6]]", clusters(cluster(paths[i], SphereExclusion.SELECT_SMALLEST_DISTANCE, 0.35f)));
        }
    }

    @Test
    public void addedMoleculesAndFailingImports() throws Exception {
        // The selection mode is left at its default here. The result must still equal the
        // smallest-distance clustering above.
        SphereExclusion se = new SphereExclusion();
        se.setTanimotoThreshold(0.35f);
        String[] smiles = SMILES.split("\n");
        for (int i = 0; i < smiles.length; i++) {
            se.addMolecule(MolImporter.importMol(smiles[i]));
        }
        se.run();
        assertEquals("[[0, 1], [2, 3, 4], [5], [6]]", clusters(se));
        // a missing file is read as data; a structure that fails to parse ends the import
        String[] failing = {"no/such/dir/in.sdf", "c1ccccc1\nCC(C\nCCO\n"};
        for (int i = 0; i < failing.length; i++) {
            try {
                // fail throws AssertionError, not IOException, so it is not swallowed by the catch
                // and the test fails if an import succeeds.
                new SphereExclusion().importStructures(failing[i]);
                fail(failing[i]);
            } catch (IOException e) {
                // expected
            }
        }
    }
}
