/*
 * Opens an in-memory HSQLDB database from connection settings and fills a structure table with six
 * SMILES. It then runs two searches on one JChemSearch object: a substructure search for phenol
 * and a similarity search with threshold 0.8. The second run reuses the handler, table and query
 * set for the first, changing only the search type and adding the threshold.
 */
import java.sql.Connection;
import java.util.Properties;

import beldetia.jchem.db.ConnectionData;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

/**
 * Database structure search on an in-process HSQLDB database: opens it through ConnectionData
 * (driver, url and login from settings), creates a structure table, inserts a few structures,
 * and prints the hits of a substructure and of a similarity search.
 */
public class SearchExample {
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("connection.jdbcDriver", "org.hsqldb.jdbc.JDBCDriver");
        settings.setProperty("connection.jdbcUrl", "jdbc:hsqldb:mem:example");
        settings.setProperty("connection.login", "SA");
        settings.setProperty("connection.password", "");
        // ConnectionData takes the driver, URL and login from the "connection." keys set above.
        Connection con = ConnectionData.getFromSettings(settings).connect();
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);

        UpdateHandler.createStructureTable(ch, "mols", 0, null, null);
        UpdateHandler uh = new UpdateHandler(ch, "mols", null);
        String[] smiles = {"c1ccccc1O", "c1ccccc1N", "Cc1ccccc1O", "CCCCO", "OC(=O)c1ccccc1",
            "Oc1ccccc1O"};
        for (int i = 0; i < smiles.length; ++i) {
            // insert returns the id of the new row, printed beside its SMILES.
            System.out.println(uh.insert(smiles[i], null) + "  " + smiles[i]);
        }
        uh.close();

        JChemSearch s = new JChemSearch();
        s.setConnectionHandler(ch);
        s.setStructureTable("mols");
        // Set so that the results can be read straight after each run() call.
        s.setWaitingForResult(true);
        s.setQueryStructure("c1ccccc1O");
        s.setSearchType(2);
        s.run();
        System.out.println("Substructure c1ccccc1O: " + java.util.Arrays.toString(s.getResults()));

        // The query structure and table stay as set for the first search.
        s.setSearchType(3);
        s.setSimilarityThreshold(0.8f);
        s.run();
        System.out.println("Similar to c1ccccc1O (similarity >= 0.8):");
        // getResult(i) and getSimilarity(i) share the index i, so each hit prints with its own
        // similarity.
        for (int i = 0; i < s.getResultCount(); ++i) {
            System.out.println("  " + s.getResult(i) + "  " + s.getSimilarity(i));
        }
        con.close();
    }
}
