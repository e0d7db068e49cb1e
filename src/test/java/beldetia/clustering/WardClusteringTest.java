/*
 * Writes seven SMILES with a logP column once for the whole class, then checks Ward clustering on
 * spaces built from that file with 1024-bit chemical fingerprints. cluster builds a space with
 * given descriptor weights and passes it, with a cluster count, a merge level and a fingerprint
 * weight, to WardClustering.cluster. members renders a result as one line per cluster. The tests
 * cover the license exception from loadSpace, members, centroids and printed rows of a
 * three-cluster run, and how weights and level change the result.
 */
package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ward clustering of a file, from behind the JKlustor license key check.
 */
public class WardClusteringTest {
    private static FileSpaceLoader loader;

    @BeforeClass
    public static void writeFile() throws Exception {
        File f = File.createTempFile("ward", ".smi");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // After the header line, rows are compounds 0 to 6: three aromatics, three short alcohols
        // and octanol.
        w.write("#smiles\tlogp\nc1ccccc1\t2.1\nCc1ccccc1\t2.7\nCCc1ccccc1\t3.1\nCCO\t-0.3\nCCCO\t0.3\nCCCCO\t0.9\n"
                + "CCCCCCCCO\t3.0\n");
        w.close();
        // The loader is shared by every test, and each test builds its own space from it.
        loader = new FileSpaceLoader(f.getPath());
    }

    private static String members(WardCluster[] clusters) {
        String s = "";
        for (int i = 0; i < clusters.length; i++) {
            s += clusters[i].toString() + "\n";
        }
        return s;
    }

    private static WardCluster[] cluster(float[] weights, int count, double level, float fpWeight)
            throws Exception {
        ChemicalSpace space = loader.buildSpace(ChemicalSpace.CHEMICAL_FINGERPRINT, 1024, weights, false);
        return WardClustering.cluster(space, count, level, fpWeight);
    }

    @Test
    public void clustersFileAndPrintsRows() throws Exception {
        try {
            loader.loadSpace(ChemicalSpace.CHEMICAL_FINGERPRINT, 1024, new float[0], false);
            fail("no license key, yet the space was loaded");
        } catch (InvalidLicenseKeyException e) {
            // the program's own start ends here
        }
        ChemicalSpace space = loader.buildSpace(ChemicalSpace.CHEMICAL_FINGERPRINT, 1024, new float[0], false);
        // With the level at Double.MAX_VALUE, the count of 3 decides the final clusters.
        WardCluster[] clusters = WardClustering.cluster(space, 3, Double.MAX_VALUE, 1f);
        assertEquals("Cluster 0 : 0, 1, 2, \nCluster 1 : 3, 4, 5, \nCluster 2 : 6, \n", members(clusters));
        // assertSame requires the centroid to be the space's own compound object, here the middle
        // of the three aromatics.
        assertSame(space.getCompound(1), clusters[0].getCentroid(1f));
        assertSame(space.getCompound(4), clusters[1].getCentroid(1f));
        assertSame(clusters[2], space.getCompound(6).getCluster());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WardClustering.print(space, 1f, new VerboseResultPrintStream(new PrintStream(bytes, true)));
        String[] rows = bytes.toString().split("\n");
        assertEquals("idx\tid\tclid\ttc\tcentr\tneigh", rows[0]);
        // idx counts from 1 while id counts from 0. tc matches the cluster sizes 3, 3 and 1, and
        // "@" in centr marks a centroid row.
        assertEquals("1\t0\t0\t3\t\t2", rows[1]);
        assertEquals("5\t4\t1\t3\t@\t2", rows[5]);
        assertEquals("7\t6\t2\t1\t@\t0", rows[8]);
        bytes.reset();
        WardClustering.print(space, 1f, new ResultPrintStream(new PrintStream(bytes, true)));
        // ResultPrintStream prints the row for compound 4 as the verbose row without its leading
        // idx column.
        assertEquals("4\t1\t3\t@\t2", bytes.toString().split("\n")[5]);
    }

    @Test
    public void stopsAtLevelAndWeighsDescriptors() throws Exception {
        // fingerprints alone put octanol with the alcohols, logP alone with the aromatics
        assertEquals("Cluster 0 : 0, 1, 2, \nCluster 1 : 3, 4, 5, 6, \n",
                members(cluster(new float[0], 2, Double.MAX_VALUE, 1f)));
        // With fingerprint weight 0 and the single descriptor weighted 1, logP alone decides.
        // Octanol's 3.0 lies among the aromatics' 2.1 to 3.1, not the alcohols' -0.3 to 0.9.
        assertEquals("Cluster 0 : 0, 1, 2, 6, \nCluster 1 : 3, 4, 5, \n",
                members(cluster(new float[] {1f}, 2, Double.MAX_VALUE, 0f)));
        // only the two cheapest merges lie below the level
        assertEquals("Cluster 0 : 0, \nCluster 1 : 1, 2, \nCluster 2 : 3, \nCluster 3 : 4, 5, \nCluster 4 : 6, \n",
                members(cluster(new float[0], 1, 0.2, 1f)));
    }
}
