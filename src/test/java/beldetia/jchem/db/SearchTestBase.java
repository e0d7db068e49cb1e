package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;

import beldetia.util.ConnectionHandler;

/**
 * A structure table "mols" of the molecules below (cd_id = index + 1) in an in-process
 * database, and searches on it.
 */
public abstract class SearchTestBase {
    static final String[] SMILES = {"c1ccccc1O", "c1ccccc1N", "CCO", "CC(=O)O",
        "c1ccccc1C(=O)O", "CCN", "c1ccccc1[NH3+]", "[13CH3]CO", "CC(C)=O", "Oc1ccccc1O", "CO"};
    private static int dbCount;
    Connection con;
    ConnectionHandler ch = new ConnectionHandler();

    @Before
    public void setUp() throws Exception {
        con = DriverManager.getConnection("jdbc:hsqldb:mem:search" + (dbCount++), "SA", "");
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        fill("mols", 0, SMILES);
        // each test starts with no searches counted in the last minute, and no cache
        JChemSearch.eventCounter = null;
        JChemSearch.clearCache();
    }

    @After
    public void tearDown() throws Exception {
        con.createStatement().execute("SHUTDOWN");
    }

    /** Creates a structure table of the given type and inserts the structures. */
    void fill(String table, int type, String[] smiles) throws Exception {
        UpdateHandler.createStructureTable(ch, table, type, null, null);
        UpdateHandler uh = new UpdateHandler(ch, table, null);
        for (int i = 0; i < smiles.length; ++i) {
            uh.insert(smiles[i], null);
        }
        uh.close();
    }

    JChemSearch searcher(String query, int type) {
        JChemSearch s = new JChemSearch();
        s.setConnectionHandler(ch);
        s.setStructureTable("mols");
        s.setQueryStructure(query);
        s.setSearchType(type);
        s.setWaitingForResult(true);
        return s;
    }

    static int[] run(JChemSearch s) throws Exception {
        s.run();
        return s.getResults();
    }

    int[] search(String query, int type) throws Exception {
        return run(searcher(query, type));
    }
}
