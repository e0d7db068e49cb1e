/*
 * Similarity searches of type 3 with a dissimilarity threshold return ids ordered by rising
 * dissimilarity, and getDissimilarity holds the scores in the same order. An id list keeps that
 * order, while an ordered filter query reorders ids and scores together. Further tests cover
 * similarity on a molecular descriptor table, reaction metrics on a reaction table, and result
 * tables written by run.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Test;


/**
 * Similarity search: fingerprint, molecular descriptor and reaction fingerprint; result tables.
 */
public class JChemSearchSimilarityTest extends SearchTestBase {
    @Test
    public void similarity() throws Exception {
        for (int cache = 0; cache < 2; ++cache) {
            JChemSearch s = searcher("c1ccccc1O", 3);
            s.setStructureCaching(cache == 0);
            s.setDissimilarityThreshold(0.6f);
            // ordered by dissimilarity: phenol itself, catechol, benzoic acid
            assertArrayEquals(new int[] {1, 10, 5}, run(s));
            assertEquals(3, s.getDissimilarity().length);
            assertEquals(0f, s.getDissimilarity(0), 0f);
            assertTrue(s.getDissimilarity(1) > 0 && s.getDissimilarity(1) <= s.getDissimilarity(2));
            // Similarity is 1 minus dissimilarity for the same hit.
            assertEquals(1 - s.getDissimilarity(2), s.getSimilarity(2), 0f);
            assertTrue(s.getDissimilarity(2) <= 0.6f);
            // an id list keeps each hit's own score
            s.setFilterIDList(new int[] {5, 1});
            assertArrayEquals(new int[] {1, 5}, run(s));
            assertEquals(2, s.getDissimilarity().length);
            assertEquals(0f, s.getDissimilarity(0), 0f);
        }
        // an ordered filter orders the hits, their scores alike
        JChemSearch s = searcher("c1ccccc1O", 3);
        s.setDissimilarityThreshold(0.6f);
        s.setFilterQuery("SELECT cd_id FROM mols ORDER BY cd_id DESC");
        // The descending filter order wins: 10, 5, 1, and phenol's score of 0 moves to index 2
        // with it.
        assertArrayEquals(new int[] {10, 5, 1}, run(s));
        assertEquals(0f, s.getDissimilarity(2), 0f);
        assertTrue(s.getDissimilarity(0) < s.getDissimilarity(1));
        // a searcher turned from substructure to similarity search reads its query anew
        s = searcher("c1ccccc1O", 2);
        run(s);
        s.setSearchType(3);
        s.setDissimilarityThreshold(0.6f);
        // After the switch to type 3 the hits match those of a fresh similarity searcher.
        assertArrayEquals(new int[] {1, 10, 5}, run(s));
        JChemSearch.DissimilarityMetrics m = JChemSearch.getDissimilarityMetrics(ch, "mols");
        assertEquals("Default", m.metricNames[0]);
    }

    @Test
    public void descriptorSimilarity() throws Exception {
        // The descriptor table cfp must exist before setDescriptorName can use it.
        new MDTableHandler(ch, "mols").createMDTable("cfp",
                "beldetia.descriptors.ChemicalFingerprint",
                "<ChemicalFingerprint Length=\"256\" BondCount=\"5\"/>", "", true);
        JChemSearch s = searcher("Oc1ccccc1", 3);
        s.setDescriptorName("cfp");
        s.setDissimilarityThreshold(0.2f);
        int[] ids = run(s);
        assertEquals(1, ids[0]);
        assertEquals(ids.length, s.getDissimilarity().length);
        // The threshold 0.2 keeps phenol and some rows, but not the whole table.
        assertTrue(ids.length > 1 && ids.length < SMILES.length);
        // with a chemical terms filter and no cache, run twice
        s.setStructureCaching(false);
        s.setFilter("ringCount() == 1");
        ids = run(s);
        // Without the cache, two runs with the filter give the same ids.
        assertArrayEquals(ids, run(s));
        assertTrue(ids.length > 1);
    }

    @Test
    public void reactionFingerprint() throws Exception {
        fill("rxns", 1, new String[] {"CCO>>CC=O", "CC=O>>CCO", "CCCO>>CCC=O",
            "c1ccccc1Br>>c1ccccc1O", "CCO>>CCO"});
        JChemSearch.DissimilarityMetrics m = JChemSearch.getDissimilarityMetrics(ch, "rxns");
        assertEquals("Reaction center", m.metricNames[3]);
        float[][] scores = new float[2][];
        for (int cache = 0; cache < 2; ++cache) {
            JChemSearch s = searcher("CCO>>CC=O", 3);
            s.setStructureTable("rxns");
            s.setStructureCaching(cache == 0);
            s.setDissimilarityMetric("Reaction center");
            // Row 2, the reverse reaction, scores 0 under the reaction centre metric, just like
            // row 1.
            s.setDissimilarityThreshold(0.5f);
            // the centres of the oxidations and of the reduction: C-O against C=O
            assertArrayEquals(new int[] {1, 2, 3}, run(s));
            assertEquals(0f, s.getDissimilarity(1), 0f);
            assertTrue(s.getDissimilarity(2) > 0);
            s.setDissimilarityMetric(null);
            // With the default metric and threshold 0.3, hit 5 replaces hit 3.
            s.setDissimilarityThreshold(0.3f);
            // all components: ethanol left as it is lies nearer than the oxidation of propanol
            assertArrayEquals(new int[] {1, 2, 5}, run(s));
            scores[cache] = s.getDissimilarity();
        }
        // The cached and uncached searches give identical scores.
        assertArrayEquals(scores[0], scores[1], 0f);
        // reaction searches count against the searches per minute
        assertEquals(4, JChemSearch.eventCounter.getNumberOfSearchesForCurrentPeriod());
    }

    @Test
    public void resultTable() throws Exception {
        JChemSearch s = searcher("c1ccccc1O", 3);
        s.setResultTable("res");
        s.setResultTableMode(JChemSearch.CREATE_OR_REPLACE_RESULT_TABLE);
        s.run();
        s.setSearchType(2);
        s.setResultTable("res2");
        // CREATE_OR_REPLACE rebuilds res2 on each run, so two identical runs leave two rows, not
        // four.
        s.run();
        s.run();
        assertEquals(2, count("res2"));
        s.setResultTableMode(JChemSearch.APPEND_TO_RESULT_TABLE);
        s.setQueryStructure("CCN");
        // Append mode adds the single CCN hit, giving three rows.
        s.run();
        assertEquals(3, count("res2"));
        ResultSet rs = con.createStatement().executeQuery(
                "SELECT cd_id, similarity FROM res ORDER BY similarity, cd_id");
        rs.next();
        // The identical structure, id 1, sorts first, with 0 in the similarity column.
        assertEquals(1, rs.getInt(1));
        assertEquals(0f, rs.getFloat(2), 0f);
    }

    private int count(String table) throws Exception {
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        rs.next();
        return rs.getInt(1);
    }
}
