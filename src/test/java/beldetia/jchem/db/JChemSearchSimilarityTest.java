package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.formats.MolImporter;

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
        assertArrayEquals(new int[] {10, 5, 1}, run(s));
        assertEquals(0f, s.getDissimilarity(2), 0f);
        assertTrue(s.getDissimilarity(0) < s.getDissimilarity(1));
        // a searcher turned from substructure to similarity search reads its query anew
        s = searcher("c1ccccc1O", 2);
        run(s);
        s.setSearchType(3);
        s.setDissimilarityThreshold(0.6f);
        assertArrayEquals(new int[] {1, 10, 5}, run(s));
        JChemSearch.DissimilarityMetrics m = JChemSearch.getDissimilarityMetrics(ch, "mols");
        assertEquals("Default", m.metricNames[0]);
    }

    @Test
    public void descriptorSimilarity() throws Exception {
        new MDTableHandler(ch, "mols").createMDTable("cfp",
                "beldetia.descriptors.ChemicalFingerprint",
                "<ChemicalFingerprint Length=\"256\" BondCount=\"5\"/>", "", true);
        JChemSearch s = searcher("Oc1ccccc1", 3);
        s.setDescriptorName("cfp");
        s.setDissimilarityThreshold(0.2f);
        int[] ids = run(s);
        assertEquals(1, ids[0]);
        assertEquals(ids.length, s.getDissimilarity().length);
        assertTrue(ids.length > 1 && ids.length < SMILES.length);
        // with a chemical terms filter and no cache, run twice
        s.setStructureCaching(false);
        s.setFilter("ringCount() == 1");
        ids = run(s);
        assertArrayEquals(ids, run(s));
        assertTrue(ids.length > 1);
    }

    @Test
    public void reactionFingerprint() throws Exception {
        String[] rxn = {"CC=O>>CCO", "CCC=O>>CCCO", "c1ccccc1Br>>c1ccccc1O"};
        UpdateHandler.createStructureTable(ch, "rxns", null, null);
        new DatabaseProperties(ch).setProperty("table.rxns.tableType", "1");
        RFParameters p = new RFParameters();
        p.setLength(512);
        p.setBondCount(6);
        p.setBitCount(2);
        StringBuffer sql = new StringBuffer("INSERT INTO rxns (cd_id, cd_structure, cd_fp1");
        for (int i = 2; i <= 16; ++i) {
            sql.append(", cd_fp" + i);
        }
        PreparedStatement ps = con.prepareStatement(sql + ") VALUES (?, ?" + ", ?".repeat(16) + ")");
        for (int r = 0; r < rxn.length; ++r) {
            ReactionFingerprint f = new ReactionFingerprint();
            f.setParameters(p);
            f.generate(MolImporter.importMol(rxn[r]));
            byte[] b = f.toData();
            ps.setInt(1, r + 1);
            ps.setString(2, rxn[r]);
            for (int i = 0; i < 16; ++i) {
                ps.setInt(3 + i, (b[4 * i] & 0xff) | (b[4 * i + 1] & 0xff) << 8
                        | (b[4 * i + 2] & 0xff) << 16 | (b[4 * i + 3] & 0xff) << 24);
            }
            ps.executeUpdate();
        }
        JChemSearch.DissimilarityMetrics m = JChemSearch.getDissimilarityMetrics(ch, "rxns");
        assertEquals("Reaction center", m.metricNames[3]);
        JChemSearch s = searcher("CC=O>>CCO", 3);
        s.setStructureTable("rxns");
        s.setDissimilarityMetric("Reaction center");
        s.setDissimilarityThreshold(0.5f);
        assertArrayEquals(new int[] {1, 2}, run(s));
        assertEquals(0f, s.getDissimilarity(0), 0f);
    }

    @Test
    public void resultTable() throws Exception {
        JChemSearch s = searcher("c1ccccc1O", 3);
        s.setResultTable("res");
        s.setResultTableMode(JChemSearch.CREATE_OR_REPLACE_RESULT_TABLE);
        s.run();
        s.setSearchType(2);
        s.setResultTable("res2");
        s.run();
        s.run();
        assertEquals(2, count("res2"));
        s.setResultTableMode(JChemSearch.APPEND_TO_RESULT_TABLE);
        s.setQueryStructure("CCN");
        s.run();
        assertEquals(3, count("res2"));
        ResultSet rs = con.createStatement().executeQuery(
                "SELECT cd_id, similarity FROM res ORDER BY similarity, cd_id");
        rs.next();
        assertEquals(1, rs.getInt(1));
        assertEquals(0f, rs.getFloat(2), 0f);
    }

    private int count(String table) throws Exception {
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        rs.next();
        return rs.getInt(1);
    }
}
