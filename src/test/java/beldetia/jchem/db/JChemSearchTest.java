/*
 * Runs each structure search type on the SearchTestBase table mols and checks the hit ids. Types 0
 * and 1 must agree with each other, 2 is substructure, 4 exact, 5 duplicate and 6 superstructure,
 * and options narrow or widen the hits. Rows inserted here get ids from 12 upward, after the
 * fixture's last id 11.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Substructure, screening, exact, duplicate and superstructure search, match counts and
 * non-hits.
 */
public class JChemSearchTest extends SearchTestBase {
    @Test
    public void substructureWithOptions() throws Exception {
        assertArrayEquals(new int[] {2, 7}, search("c1ccccc1N", 2));
        JChemSearch s = searcher("c1ccccc1N", 2);
        s.setExactChargeMatching(true);
        // Exact charge matching drops row 7, which the plain search accepted.
        assertArrayEquals(new int[] {2}, run(s));
        assertArrayEquals(new int[] {3, 4, 8}, search("CCO", 2));
        s = searcher("CCO", 2);
        s.setExactIsotopeMatching(true);
        // Exact isotope matching drops row 8.
        assertArrayEquals(new int[] {3, 4}, run(s));
        // methanol's carbon has three hydrogens, ethanol's two
        s = searcher("CO", 2);
        s.setQueryMode(JChemSearch.QM_ALWAYS_SMILES);
        // With the query read as SMILES, matching the hydrogen count leaves only row 11.
        s.setHCountMatching(1);
        assertArrayEquals(new int[] {11}, run(s));
        // a SMARTS query, in query mode by default
        assertArrayEquals(new int[] {1, 3, 4, 5, 8, 10, 11}, search("[#6][OX2H]", 2));
        UpdateHandler uh = new UpdateHandler(ch, "mols", null);
        // The radical CH2O becomes row 12; plain CO search hits it, and exact radical matching
        // drops it.
        uh.insert("[CH2]O |^1:0|", null);
        uh.close();
        assertArrayEquals(new int[] {3, 4, 5, 8, 11, 12}, search("CO", 2));
        s = searcher("CO", 2);
        s.setExactRadicalMatching(true);
        assertArrayEquals(new int[] {3, 4, 5, 8, 11}, run(s));
    }

    @Test
    public void stereoOptions() throws Exception {
        UpdateHandler uh = new UpdateHandler(ch, "mols", null);
        String[] st = {"N[C@@H](C)C(=O)O", "N[C@H](C)C(=O)O", "C/C=C\\C", "C/C=C/C"};
        for (int i = 0; i < st.length; ++i) {
            uh.insert(st[i], null);
        }
        uh.close();
        JChemSearch s = searcher(st[0], 2);
        s.setAbsoluteStereo(2);
        // Absolute stereo 2 keeps only the same enantiomer, row 12.
        assertArrayEquals(new int[] {12}, run(s));
        // relative stereo: the mirror image matches; without stereo search both do too
        s = searcher(st[0], 2);
        s.setAbsoluteStereo(1);
        assertArrayEquals(new int[] {12, 13}, run(s));
        s = searcher(st[0], 2);
        s.setAbsoluteStereo(2);
        s.setStereoSearch(false);
        assertArrayEquals(new int[] {12, 13}, run(s));
        s = searcher("NC(C)C(=O)O", 2);
        s.setExactStereoMatching(true);
        // Under exact stereo matching, a query without stereo marks hits neither of the alanines.
        assertArrayEquals(new int[0], run(s));
        assertArrayEquals(new int[] {14}, search(st[2], 2));
        s = searcher(st[2], 2);
        s.setDoubleBondStereoMatchingMode(1);
        // Mode 1 also accepts the trans butene, row 15, next to the cis row 14.
        assertArrayEquals(new int[] {14, 15}, run(s));
    }

    @Test
    public void screeningOnlyAndFullScan() throws Exception {
        assertArrayEquals(new int[] {1, 2, 5, 7, 10}, search("c1ccccc1", 0));
        assertArrayEquals(new int[] {1, 2, 5, 7, 10}, search("c1ccccc1", 1));
        JChemSearch s = searcher("c1ccccc1", 1);
        s.setStructureCaching(false);
        // Screening with types 0 and 1, and a search without the cache, all give the same five
        // benzene hits.
        assertArrayEquals(new int[] {1, 2, 5, 7, 10}, run(s));
    }

    @Test
    public void exactAndDuplicate() throws Exception {
        // Row 8 is an exact hit for ethanol but not a duplicate; exact isotope matching drops it
        // too.
        assertArrayEquals(new int[] {3, 8}, search("CCO", 4));
        assertArrayEquals(new int[] {4}, search("OC(C)=O", 5));
        // a duplicate is the same structure, isotopes included
        assertArrayEquals(new int[] {3}, search("CCO", 5));
        // Acetic acid written in two orders gives the same duplicate, row 4.
        assertArrayEquals(new int[] {4}, search("CC(=O)O", 5));
        assertArrayEquals(new int[] {1}, search("Oc1ccccc1", 5));
        assertArrayEquals(new int[0], search("c1ccccc1", 4));
        // an empty exact or similarity query hits nothing, with the cache or without
        for (int cache = 0; cache < 2; ++cache) {
            // Types 3 and 4 are similarity and exact search.
            for (int type = 3; type <= 4; ++type) {
                JChemSearch s = searcher("", type);
                s.setStructureCaching(cache == 0);
                assertArrayEquals(new int[0], run(s));
            }
        }
    }

    @Test
    public void superstructure() throws Exception {
        assertArrayEquals(new int[] {1, 10, 11}, search("Oc1ccccc1OC", 6));
    }

    @Test
    public void matchCounts() throws Exception {
        JChemSearch s = searcher("O", 2);
        s.setMatchCountInRelation("=", 2);
        // Exactly two oxygen matches: rows 4, 5 and 10.
        assertArrayEquals(new int[] {4, 5, 10}, run(s));
        s = searcher("O", 2);
        // From 1 inclusive to 2 exclusive leaves exactly one match, so the two-oxygen rows 4, 5
        // and 10 drop out.
        s.setMatchCountBetween(1, true, 2, false);
        assertArrayEquals(new int[] {1, 3, 8, 9, 11}, run(s));
        // zero matches: the screened-out structures are hits too, with the cache or without
        for (int cache = 0; cache < 2; ++cache) {
            s = searcher("O", 2);
            s.setStructureCaching(cache == 0);
            // Fewer than one match means no oxygen; rows 2, 6 and 7 have none and still count as
            // hits.
            s.setMatchCountInRelation("<", 1);
            assertArrayEquals(new int[] {2, 6, 7}, run(s));
        }
    }

    @Test
    public void nonHits() throws Exception {
        JChemSearch s = searcher("c1ccccc1", 2);
        s.setReturnsNonHits(true);
        // The non-hits are the ids from 1 to 11 without the benzene hits 1, 2, 5, 7 and 10.
        assertArrayEquals(new int[] {3, 4, 6, 8, 9, 11}, run(s));
    }
}
