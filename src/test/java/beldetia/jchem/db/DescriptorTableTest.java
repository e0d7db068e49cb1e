/*
 * Each test gets a fresh in-memory database holding a structure table mols with three rows, ids 1
 * to 3 and names m0 to m2, and SHUTDOWN removes it afterwards. One test checks the table's
 * recorded properties and the columns stored for a row. The other builds a ChemicalFingerprint
 * descriptor table on mols and reads it back through MDDBReader, without and with row filters.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.sss.screen.HashCode;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

public class DescriptorTableTest {
    private static final String CFP = "<ChemicalFingerprint Length=\"256\" BondCount=\"5\"/>";
    private Connection con;
    private ConnectionHandler ch = new ConnectionHandler();

    @Before
    public void setUp() throws Exception {
        con = DriverManager.getConnection("jdbc:hsqldb:mem:mdtest", "SA", "");
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        UpdateHandler.createStructureTable(ch, "mols", 0, null, "name VARCHAR(20)");
        UpdateHandler uh = new UpdateHandler(ch, "mols", "name");
        String[] smiles = {"c1ccccc1O", "C1=CC=CC=C1N", "CCCCO"};
        for (int i = 0; i < smiles.length; ++i) {
            // insert returns the new cd_id, so the loop proves the ids run 1, 2, 3 in insertion
            // order.
            assertEquals(i + 1, uh.insert(smiles[i], new Object[] {"m" + i}));
        }
        uh.close();
    }

    @After
    public void tearDown() throws Exception {
        // Without this, setUp on the same in-memory URL would find the table from the previous
        // test.
        con.createStatement().execute("SHUTDOWN");
    }

    @Test
    public void structureTable() throws Exception {
        DatabaseProperties p = new DatabaseProperties(ch);
        // Type 0 is the value passed to createStructureTable; a table that does not exist gives
        // -1.
        assertEquals(0, p.getTableType("mols"));
        assertEquals(-1, p.getTableType("none"));
        assertEquals("" + VersionInfo.JCHEM_TABLE_VERSION, p.getProperty("table.mols.version"));
        assertTrue(p.getProperty("table.mols.creationTime") != null);
        ResultSet rs = con.createStatement().executeQuery(
                "SELECT cd_id, cd_structure, cd_smiles, cd_hash, cd_fp1, cd_fp16, name FROM mols"
                + " ORDER BY cd_id");
        // Two calls to next reach the second row, cd_id 2, the aniline given in Kekule form.
        rs.next();
        rs.next();
        // the row holds the structure as given and the standardized (aromatic) SMILES
        assertEquals("C1=CC=CC=C1N", rs.getString(2));
        // cd_smiles equals the SMILES of the same input after standardization, which std
        // reproduces.
        assertEquals(rs.getString(3), UpdateHandler.getSmiles(std("C1=CC=CC=C1N")));
        assertTrue(rs.getString(3).contains("c"));
        Molecule query = MolImporter.importMol("c1ccccc1N", "smarts");
        // The stored hash equals the HashCode of aniline read as an aromatic SMARTS query, so a
        // row's hash and a query's hash can be compared directly.
        assertEquals(rs.getInt(4), new HashCode().getHashCode(query, null));
        assertEquals("m1", rs.getString(7));
        try {
            // The property table is not a structure table, so the constructor must reject it with
            // UpdateHandlerException.
            new UpdateHandler(ch, "JChemProperties", null);
            fail();
        } catch (UpdateHandlerException e) {
            // not a structure table
        }
    }

    /**
     * Imports a SMILES and standardizes the molecule in place, the form whose SMILES the table
     * stores.
     */
    private static Molecule std(String s) throws Exception {
        Molecule m = MolImporter.importMol(s);
        UpdateHandler.standardize(m);
        return m;
    }

    @Test
    public void descriptorTable() throws Exception {
        MDTableHandler h = new MDTableHandler(ch, "mols");
        h.createMDTable("cfp", "beldetia.descriptors.ChemicalFingerprint", CFP, "test", true);
        MolecularDescriptor q = h.createMD("cfp");
        q.generate(MolImporter.importMol("Oc1ccccc1"));
        MDDBReader r = new MDDBReader("mols", ch, new String[] {"cfp"}, null, null);
        MDSet s = r.next();
        assertEquals(1, s.getId());
        // Row 1 holds phenol, the query's own structure, so its dissimilarity is exactly 0.
        assertEquals(0f, q.getDissimilarity(s.getDescriptor(0), 0), 0f);
        s = r.next();
        assertTrue(q.getDissimilarity(s.getDescriptor(0), 0) > 0);
        // the Kekule row and an aromatic query of aniline are the same
        MolecularDescriptor aniline = h.createMD("cfp");
        aniline.generate(MolImporter.importMol("Nc1ccccc1"));
        assertEquals(0f, aniline.getDissimilarity(s.getDescriptor(0), 0), 0f);
        // Row 3 is the last one; after it the reader returns null.
        assertEquals(3, r.next().getId());
        assertNull(r.next());
        r.close();
        // the filter query and the filter ids both restrict the rows
        r = new MDDBReader("mols", ch, new String[] {"cfp"},
                "SELECT cd_id FROM mols WHERE name <> 'm0'", new int[] {3, 1});
        // With generated ids, the returned set is numbered 1 while getLastID still reports the
        // table id 3.
        r.setGenerateId(true);
        s = r.next();
        assertEquals(1, s.getId());
        assertEquals(3, r.getLastID());
        assertNull(r.next());
        r.close();
        try {
            h.createMD("none");
            fail();
        } catch (MDReaderException e) {
            // no such descriptor table
        }
    }
}
