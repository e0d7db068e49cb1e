/*
 * Builds an in-memory HSQLDB structure table with one row, reads two fingerprint definitions from
 * an SQL query into MdParams, creates a descriptor table from each, and reads the descriptors back
 * through MDDBReader. The query's three columns give name, settings and comment, and a NULL
 * comment is accepted. The array keeps the query's ORDER BY order, so index 0 is fp1 and index 1
 * is fp2, whose settings element ChemicalFingerprint comes back as the full type
 * beldetia.descriptors.ChemicalFingerprint.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import beldetia.descriptors.MDDBReader;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

public class MdParamsTest {
    @Test
    public void createsTablesFromDefinitions() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:mdparams", "SA", "");
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        UpdateHandler.createStructureTable(ch, "mols", 0, null, null);
        UpdateHandler uh = new UpdateHandler(ch, "mols", null);
        // The row exists before the descriptor tables are created, and it is the row the reader
        // returns below, so the tables must hold values for rows already present.
        uh.insert("CCO", null);
        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE defs (n VARCHAR(20), s VARCHAR(200), c VARCHAR(20))");
        st.executeUpdate("INSERT INTO defs VALUES ('fp1', '<ChemicalFingerprint/>', 'a')");
        st.executeUpdate("INSERT INTO defs VALUES ('fp2', '<ChemicalFingerprint Length=\"64\"/>',"
                + " NULL)");
        MdParams[] p = MdParams.instanceArrayFromFullSql(con, "SELECT n, s, c FROM defs ORDER BY n");
        assertEquals(2, p.length);
        assertEquals("beldetia.descriptors.ChemicalFingerprint", p[1].getMdType());
        assertEquals("a", p[0].getMdComment());
        MDTableHandler h = new MDTableHandler(ch, "mols");
        for (int i = 0; i < p.length; ++i) {
            p[i].createMdTable(h);
        }
        MDDBReader r = new MDDBReader("mols", ch, new String[] {"fp1", "fp2"}, "", null);
        // Index 1 is fp2, the definition with Length 64; the test expects its data to have 8
        // elements.
        assertEquals(8, r.next().getDescriptor(1).toData().length);
        r.close();
        // SHUTDOWN drops the named in-memory database, so another run on the same URL starts
        // empty.
        st.execute("SHUTDOWN");
    }
}
