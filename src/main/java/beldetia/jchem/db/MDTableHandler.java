package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

/**
 * The descriptor tables of a structure table. Descriptor "name" of table T lives in the table
 * T_md_name (cd_id, cd_md: the descriptor data in Base64); its class name, settings and comment
 * are the properties table.T.md.name.type, .settings and .comment.
 */
public class MDTableHandler {
    private ConnectionHandler ch;
    private String structureTable;

    /** Creates the handler of the descriptor tables of a structure table. */
    public MDTableHandler(ConnectionHandler ch, String structureTable) {
        this.ch = ch;
        this.structureTable = structureTable;
    }

    /** Gets the name of the table of a descriptor of a structure table. */
    public static String getMDTableName(String structureTable, String name) {
        return structureTable + "_md_" + name;
    }

    private String key(String name, String what) {
        return DatabaseProperties.getTableKey(structureTable, false, "md." + name + "." + what);
    }

    /**
     * Creates a descriptor table and records its settings.
     * @param type the class name of the descriptor
     * @param generate whether to compute the descriptor of every structure now
     * @throws SQLException also when a structure cannot be read or its descriptor computed
     */
    public void createMDTable(String name, String type, String settings, String comment,
            boolean generate) throws SQLException {
        MolecularDescriptor md = MolecularDescriptor.newInstanceFromXML(settings);
        Statement st = ch.getConnection().createStatement();
        st.executeUpdate("CREATE TABLE " + getMDTableName(structureTable, name)
                + " (cd_id INTEGER NOT NULL PRIMARY KEY, cd_md VARCHAR(100000))");
        st.close();
        DatabaseProperties prop = new DatabaseProperties(ch);
        prop.setProperty(key(name, "type"), type);
        prop.setProperty(key(name, "settings"), settings);
        prop.setProperty(key(name, "comment"), comment);
        if (!generate) {
            return;
        }
        PreparedStatement ins = ch.getConnection().prepareStatement("INSERT INTO "
                + getMDTableName(structureTable, name) + " (cd_id, cd_md) VALUES (?, ?)");
        st = ch.getConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT cd_id, cd_structure FROM " + structureTable);
            while (rs.next()) {
                md.generate(MolImporter.importMol(DatabaseTools.readString(rs, 2)));
                ins.setInt(1, rs.getInt(1));
                ins.setString(2, Base64.getEncoder().encodeToString(md.toData()));
                ins.executeUpdate();
            }
        } catch (MolFormatException e) {
            throw new SQLException(e.getMessage(), e);
        } catch (MDGeneratorException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            st.close();
            ins.close();
        }
    }

    /**
     * Creates a descriptor as configured for a descriptor table.
     * @throws MDReaderException if the structure table has no such descriptor
     */
    public MolecularDescriptor createMD(String name) throws SQLException, MDReaderException {
        String settings = new DatabaseProperties(ch).getProperty(key(name, "settings"));
        if (settings == null) {
            throw new MDReaderException("No molecular descriptor " + name + " for "
                    + structureTable);
        }
        return MolecularDescriptor.newInstanceFromXML(settings);
    }
}
