/*
 * Builds an in-memory HSQLDB structure table of five SMILES and defines one chemical fingerprint
 * descriptor from a row of a plain SQL table. It creates that descriptor's table and prints the
 * dissimilarity of phenol's fingerprint to each stored structure. The connection handler set up
 * first is shared by the update handler, the descriptor table handler and the reader. Structures
 * are inserted and the update handler closed before the descriptor table is created and read.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.servlets.indexing.MdParams;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

/**
 * Descriptor tables on an in-process HSQLDB database: a structure table of a few molecules,
 * a chemical fingerprint descriptor table created through MdParams, and the dissimilarities of
 * a query to every stored structure, read back through MDDBReader.
 */
public class DescriptorTableExample {
    public static void main(String[] args) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:descriptors", "SA", "");
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);

        UpdateHandler.createStructureTable(ch, "mols", 0, null, null);
        UpdateHandler uh = new UpdateHandler(ch, "mols", null);
        String[] smiles = {"c1ccccc1O", "c1ccccc1N", "Cc1ccccc1O", "CCCCO", "OC(=O)c1ccccc1"};
        for (int i = 0; i < smiles.length; ++i) {
            // insert returns the cd_id given to the new row, which is printed beside its SMILES.
            System.out.println("inserted " + smiles[i] + " as cd_id " + uh.insert(smiles[i], null));
        }
        uh.close();

        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE md_defs (name VARCHAR(50), settings VARCHAR(1000),"
                + " comment VARCHAR(200))");
        // The settings column holds the fingerprint parameters as XML, and the name 'cfp' is the
        // key later passed to createMD and MDDBReader, so the three must match.
        st.executeUpdate("INSERT INTO md_defs VALUES ('cfp',"
                + " '<ChemicalFingerprint Length=\"512\" BondCount=\"6\" BitCount=\"2\"/>',"
                + " 'chemical fingerprint')");
        // Each row of this query becomes one MdParams, with the columns in the order name,
        // settings, comment.
        MdParams[] defs = MdParams.instanceArrayFromFullSql(con,
                "SELECT name, settings, comment FROM md_defs");
        MDTableHandler mdth = new MDTableHandler(ch, "mols");
        for (int i = 0; i < defs.length; ++i) {
            System.out.println("descriptor " + defs[i].getMdName() + ": " + defs[i].getMdType());
            defs[i].createMdTable(mdth);
        }

        String query = "c1ccccc1O";
        MolecularDescriptor q = mdth.createMD("cfp");
        q.generate(MolImporter.importMol(query));
        // The reader walks the structures of "mols" with only the "cfp" descriptor, so
        // getDescriptor(0) below is that fingerprint.
        MDDBReader reader = new MDDBReader("mols", ch, new String[] {"cfp"}, null, null);
        MDSet set;
        System.out.println("Tanimoto dissimilarity to " + query + ":");
        // next() returning null ends the walk over the stored rows.
        while ((set = reader.next()) != null) {
            // The SMILES lookup relies on cd_id values counting from 1 in insertion order, so
            // cd_id 3 prints Cc1ccccc1O.
            System.out.printf("  cd_id %d %-16s %.3f%n", set.getId(), smiles[set.getId() - 1],
                    q.getDissimilarity(set.getDescriptor(0), 0));
        }
        reader.close();
        con.close();
    }
}
