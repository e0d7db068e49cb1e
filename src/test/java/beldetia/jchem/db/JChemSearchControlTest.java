/*
 * Every test uses the SearchTestBase fixture: connection con, handler ch and a table mols whose
 * cd_ids the expected arrays name. searcher builds a JChemSearch for a query and search type, and
 * run returns the ids it hits. Many checks loop over cache values 0 and 1 so that the cached and
 * uncached search paths are held to the same results. The benzene query used throughout hits ids
 * 1, 2, 5, 7 and 10.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Id filters, limits and control, the structure cache, the chemical terms filter, query
 * enumeration, Markush tables and the searches-per-minute counter.
 */
public class JChemSearchControlTest extends SearchTestBase {
    @Test
    public void idFilters() throws Exception {
        // Pass 0 runs with the structure cache on and pass 1 with it off.
        for (int cache = 0; cache < 2; ++cache) {
            JChemSearch s = searcher("c1ccccc1", 2);
            s.setStructureCaching(cache == 0);
            s.setFilterQuery("SELECT cd_id FROM mols WHERE cd_id > 2");
            assertArrayEquals(new int[] {5, 7, 10}, run(s));
            // The hits come out in the filter query's order, here descending: 10, 7, 5, 2, 1.
            s.setFilterQuery("SELECT cd_id FROM mols ORDER BY cd_id DESC");
            assertArrayEquals(new int[] {10, 7, 5, 2, 1}, run(s));
            s.setFilterQuery(null);
            // The list {7, 1, 2} minus the not-list {2} leaves 7 and 1, and these come back in
            // ascending id order, 1 then 7, not in list order.
            s.setFilterIDList(new int[] {7, 1, 2});
            s.setFilterIDNotList(new int[] {2});
            assertArrayEquals(new int[] {1, 7}, run(s));
            s.setFilterIDList(null);
            s.setFilterIDNotList(null);
            // The table is created again on each pass, which works only because
            // setDeleteFilterTableWhenReady drops it after the search below.
            con.createStatement().executeUpdate("CREATE TABLE f (cd_id INTEGER)");
            con.createStatement().executeUpdate("INSERT INTO f VALUES (2), (3), (10)");
            s.setFilterTable("f");
            s.setDeleteFilterTableWhenReady(true);
            // Of the ids 2, 3 and 10 in f, id 3 is not a benzene hit, so 2 and 10 remain.
            assertArrayEquals(new int[] {2, 10}, run(s));
            try {
                con.createStatement().executeQuery("SELECT * FROM f");
                fail();
            } catch (java.sql.SQLException e) {
                // dropped
            }
        }
        // the full scan with the cache takes the filter query too
        JChemSearch s = searcher("c1ccccc1", 0);
        s.setFilterQuery("SELECT cd_id FROM mols WHERE cd_id > 2");
        assertArrayEquals(new int[] {5, 7, 10}, run(s));
        // a limit counts the rows that the id lists keep
        s = searcher("c1ccccc1", 1);
        s.setStructureCaching(false);
        s.setFilterIDNotList(new int[] {1});
        // The limit is applied after the not-list: the hits without 1 are 2, 5, 7, 10, and the
        // first two are kept.
        s.setMaxResultCount(2);
        assertArrayEquals(new int[] {2, 5}, run(s));
        s = searcher("c1ccccc1", 2);
        s.setStructureCaching(false);
        // The appended condition cd_id < 6 keeps 1, 2 and 5 of the five benzene hits.
        s.setStringToAppend("AND mols.cd_id < 6");
        assertArrayEquals(new int[] {1, 2, 5}, run(s));
    }

    @Test
    public void limitsAndControl() throws Exception {
        JChemSearch s = searcher("c1ccccc1", 2);
        s.setMaxResultCount(2);
        assertEquals(2, run(s).length);
        assertTrue(s.isMaxResultCountReached());
        final ArrayList<String> events = new ArrayList<String>();
        // The final check expects exactly the events of the two setters below, in call order, so
        // the run itself fires none to this listener.
        s.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                events.add(e.getPropertyName());
            }
        });
        // A limit of 0 lifts the limit: all five benzene hits are counted.
        s.setMaxResultCount(0);
        // With waiting off, run returns at once and the search goes on in its own thread, so
        // isRunning is polled.
        s.setWaitingForResult(false);
        s.run();
        while (s.isRunning()) {
            Thread.sleep(10);
        }
        assertNull(s.getException());
        assertEquals(5, s.getResultCount());
        assertEquals("Searching finished.", s.getProgressMessage());
        assertTrue(s.getCurrentId() > 0);
        assertEquals("[maxResultCount, waitingForResult]", events.toString());
        // an asynchronous search that fails
        s.setStructureTable("nothing");
        // The table nothing does not exist, so this search fails in its thread.
        s.run();
        while (s.isRunning()) {
            Thread.sleep(10);
        }
        // the search thread stores its error just after the search ends
        assertTrue(awaitException(s) != null);
        s.setWaitingForResult(true);
        // run_NE with waiting on does not throw; the error is left for getException.
        s.run_NE();
        assertTrue(s.getException() instanceof DatabaseSearchException);
        // searches held up by another session's lock on the table (no timing of the search
        // itself): one stopped, one left unpolled for longer than its timeout
        java.sql.Connection other = java.sql.DriverManager.getConnection(con.getMetaData().getURL(), "SA", "");
        other.setAutoCommit(false);
        for (int timeout = 0; timeout < 2; ++timeout) {
            JChemSearch t = searcher("c1ccccc1", 2);
            t.setStructureCaching(false);
            t.setWaitingForResult(false);
            t.setTimeout(timeout);
            // The delete matches no row but leaves the other session's transaction open, which
            // holds the lock until the commit below.
            other.createStatement().executeUpdate("DELETE FROM mols WHERE cd_id < 0");
            t.run();
            // Waits up to ten seconds for the progress message that shows the search has reached
            // the locked table.
            for (int i = 0; i < 1000 && !"Collecting fingerprints.".equals(t.getProgressMessage()); ++i) {
                Thread.sleep(10);
            }
            // With timeout 0 the search is stopped by hand; with timeout 1 the test waits 1100 ms,
            // past the one-second timeout, before releasing the lock.
            if (timeout == 0) {
                t.setRunning(false);
            } else {
                Thread.sleep(1100);
            }
            other.commit();
            assertEquals(timeout == 0 ? "Searching stopped" : "Search timed out. Timeout value: 1 seconds",
                    awaitException(t).getMessage());
        }
        other.close();
        // a table of 11264 rows, a search past its max time
        StringBuffer cols = new StringBuffer("cd_structure, cd_smiles, cd_flags, cd_hash");
        for (int i = 1; i <= 16; ++i) {
            cols.append(", cd_fp" + i);
        }
        // Each pass copies every row with its id shifted by k: the 11 rows with ids 1 to 11 double
        // ten times, k going 11, 22, up to 5632, to 11264 rows whose ids stay unique.
        for (int k = 11; k < 11264; k *= 2) {
            con.createStatement().executeUpdate("INSERT INTO mols (cd_id, " + cols + ") SELECT cd_id + "
                    + k + ", " + cols + " FROM mols");
        }
        s.setStructureTable("mols");
        s.setStructureCaching(false);
        s.setMaxTime(1);
        // A full search would find 5 hits in every 11 rows, 5 × 1024 = 5120 in all, so fewer hits
        // show that the max time ended the search early.
        assertTrue(run(s).length < 5 * 1024);
        assertTrue(s.isMaxTimeReached());
        // This listener refuses every change, so setConnection must throw PropertyVetoException.
        s.addVetoableChangeListener(new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
                throw new PropertyVetoException("no", e);
            }
        });
        try {
            s.setConnection(java.sql.DriverManager.getConnection(con.getMetaData().getURL(), "SA", ""));
            fail();
        } catch (PropertyVetoException e) {
            // vetoed
        }
    }

    @Test
    public void structureCache() throws Exception {
        assertArrayEquals(new int[] {2, 7}, search("c1ccccc1N", 2));
        // A new JChemSearch sees the table cached by the earlier search, so the cache is shared by
        // all instances.
        assertTrue(new JChemSearch().getCachedTables().containsKey("mols"));
        UpdateHandler uh = new UpdateHandler(ch, "mols", null);
        uh.insert("Nc1ccccc1N", null);
        uh.close();
        // the row added since is found
        assertArrayEquals(new int[] {2, 7, 12}, search("c1ccccc1N", 2));
        con.createStatement().executeUpdate("DELETE FROM mols WHERE cd_id = 7");
        assertArrayEquals(new int[] {2, 12}, search("c1ccccc1N", 2));
        // a recreated table is loaded anew
        con.createStatement().executeUpdate("DROP TABLE mols");
        // The table is rebuilt with two rows, and only id 2, the aniline, is a hit.
        fill("mols", 0, new String[] {"CCN", "c1ccccc1N"});
        assertArrayEquals(new int[] {2}, search("c1ccccc1N", 2));
        JChemSearch.clearCache();
        assertTrue(new JChemSearch().getCachedTables().isEmpty());
        JChemSearch s = searcher("c1ccccc1N", 2);
        s.setNumberOfProcessingThreads(1);
        // A search with caching off leaves the emptied cache empty.
        s.setStructureCaching(false);
        assertArrayEquals(new int[] {2}, run(s));
        assertTrue(new JChemSearch().getCachedTables().isEmpty());
    }

    @Test
    public void connectionSettingsWithoutLogin() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        settings.setProperty("connection.jdbcDriver", "org.hsqldb.jdbc.JDBCDriver");
        settings.setProperty("connection.jdbcUrl", con.getMetaData().getURL());
        java.util.Properties saved = new java.util.Properties();
        // Only driver and URL are given; saving back yields exactly these two keys, so no login
        // keys are added.
        ConnectionData.getFromSettings(settings).save(saved);
        assertEquals(settings, saved);
    }

    @Test
    public void chemicalTermsFilter() throws Exception {
        JChemSearch s = searcher("c1ccccc1", 2);
        s.setFilter("mass() < 100");
        // mass() < 100 keeps 1, 2 and 7 of the benzene hits 1, 2, 5, 7 and 10.
        assertArrayEquals(new int[] {1, 2, 7}, run(s));
        // With an empty query the chemical terms filter alone selects the rows.
        s.setQueryStructure("");
        s.setFilter("ringCount() == 0 && atomCount(\"O\") >= 1");
        assertArrayEquals(new int[] {3, 4, 8, 9, 11}, run(s));
        // more processing threads than the searcher was set up for
        s = searcher("", 2);
        s.setFilter("ringCount() == 0 && atomCount(\"O\") >= 1");
        // From one to six threads the hits are the same and in the same order.
        for (int t = 1; t <= 6; ++t) {
            s.setNumberOfProcessingThreads(t);
            assertArrayEquals(new int[] {3, 4, 8, 9, 11}, run(s));
        }
        File f = File.createTempFile("terms", ".properties");
        FileWriter w = new FileWriter(f);
        w.write("small=atomCount() <= 3\n");
        w.close();
        s = searcher("", 2);
        s.setFilterConfigFileName(f.getPath());
        // small is defined in the configuration file and used inside the filter expression.
        s.setFilter("small && ringCount() == 0");
        assertArrayEquals(new int[] {3, 6, 8, 11}, run(s));
        f.delete();
        // another configuration file on the same searcher
        f = File.createTempFile("terms", ".properties");
        w = new FileWriter(f);
        w.write("small=atomCount() <= 2\n");
        w.close();
        // Pointing the same searcher at the new file narrows small to two atoms, leaving only row
        // 11, so the new definition is read rather than the first one kept.
        s.setFilterConfigFileName(f.getPath());
        assertArrayEquals(new int[] {11}, run(s));
        f.delete();
        // An unknown function makes the search fail; run_NE stores a DatabaseSearchException.
        s.setFilter("nofunction()");
        s.run_NE();
        assertTrue(s.getException() instanceof DatabaseSearchException);
    }

    @Test
    public void enumerationAndMarkush() throws Exception {
        JChemSearch s = searcher("c1ccccc1[N,O]", 2);
        assertArrayEquals(new int[] {1, 2, 7, 10}, run(s));
        // a repeated run enumerates the query again
        assertArrayEquals(new int[] {1, 2, 7, 10}, run(s));
        assertArrayEquals(new int[0], search("CC(O)=C", 2));
        s = searcher("CC(O)=C", 2);
        s.setTautomerSearch(true);
        // The enol has no plain hit, while tautomer search finds row 9.
        assertArrayEquals(new int[] {9}, run(s));
        // a list member keeps its kind: C and N are aliphatic, enumerated (cache) or not
        fill("lists", 0, new String[] {"c1ccc2ccccc2c1", "Clc1ccccc1", "CCl", "Cc1ccccc1", "NCCl"});
        for (int cache = 0; cache < 2; ++cache) {
            s = searcher("c1ccccc1[C,N]", 2);
            s.setStructureTable("lists");
            s.setStructureCaching(cache == 0);
            // Only toluene, row 4, matches: the ring neighbours in naphthalene and chlorobenzene
            // are not aliphatic C or N.
            assertArrayEquals(new int[] {4}, run(s));
            s.setQueryStructure("Cl[C,N]");
            // Chloromethane and NCCl, rows 3 and 5, match; the carbon of chlorobenzene is
            // aromatic, so row 2 does not.
            assertArrayEquals(new int[] {3, 5}, run(s));
        }
        fill("rg", 3, new String[] {"c1ccccc1* |$;;;;;;R1$|", "C*C |$;R1;$|"});
        s = searcher("Oc1ccccc1", 2);
        s.setStructureTable("rg");
        // Phenol hits only row 1, the ring carrying the R1 attachment; row 2 has no ring.
        assertArrayEquals(new int[] {1}, run(s));
    }

    @Test
    public void searchesPerMinute() throws Exception {
        JChemSearch s = searcher("CCO", 2);
        // Every run up to the free rate succeeds; the next one throws
        // MaxSearchFrequencyExceededException.
        for (int i = 0; i < DatabaseOptions.FREE_SEARCHES_PER_MINUTE; ++i) {
            s.run();
        }
        try {
            s.run();
            fail();
        } catch (MaxSearchFrequencyExceededException e) {
            // past the free rate
        }
        // duplicate search is not counted
        s.setSearchType(5);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // stderr is swapped for a buffer so the report printed by setInfoToStdError can be
        // checked, and the finally block restores it even if run throws.
        System.setErr(new PrintStream(out, true));
        try {
            s.setInfoToStdError(true);
            s.run();
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("Current / peak / maximum searches per minute: 30 / 30 / 30"));
    }

    /** Waits up to ten seconds for the error that an asynchronous search stores. */
    private static Throwable awaitException(JChemSearch s) throws InterruptedException {
        for (int i = 0; i < 1000 && s.getException() == null; ++i) {
            Thread.sleep(10);
        }
        return s.getException();
    }
}
