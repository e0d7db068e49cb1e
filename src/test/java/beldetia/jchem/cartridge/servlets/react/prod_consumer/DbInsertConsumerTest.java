/*
 * Checks that StructureTableInsertConsumer writes each molecule it is handed into a structure
 * table and fills an extra id column from a SynthCodeInfo prefix. The consumer is driven through
 * its ProductConsumer interface in two batches, then closed before the table is read back in cd_id
 * order. The ids keep counting across batches: the third product becomes AMIDE-3 although it
 * arrived alone in the second call.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

public class DbInsertConsumerTest {
    @Test
    public void insertsProductsWithTheirIds() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:products", "SA", "");
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        // The last argument adds the prod_id column that the consumer is told to fill.
        UpdateHandler.createStructureTable(ch, "products", 0, null, "prod_id VARCHAR(40)");
        StructureTableInsertConsumer c = new StructureTableInsertConsumer(ch, "sa", "products",
                "smiles", "prod_id", new SynthCodeInfo("AMIDE"));
        ProductConsumer consumer = c;
        consumer.consume(new Molecule[] {MolImporter.importMol("CC(=O)NC"),
            MolImporter.importMol("CC(=O)NCC")});
        consumer.consume(new Molecule[] {MolImporter.importMol("CC(=O)N(C)C")});
        // The table is queried only after close, so the test does not depend on rows being written
        // before the consumer is closed.
        c.close();
        ResultSet rs = con.createStatement().executeQuery(
                "SELECT prod_id, cd_structure FROM products ORDER BY cd_id");
        String[][] expected = {{"AMIDE-1", "CC(=O)NC"}, {"AMIDE-2", "CC(=O)NCC"},
            {"AMIDE-3", "CC(=O)N(C)C"}};
        for (int i = 0; i < expected.length; ++i) {
            rs.next();
            assertEquals(expected[i][0], rs.getString(1));
            assertEquals(expected[i][1], rs.getString(2));
        }
        // No fourth row may exist.
        assertFalse(rs.next());
        con.createStatement().execute("SHUTDOWN");
    }
}
