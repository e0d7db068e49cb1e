package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import beldetia.util.ConnectionHandler;

/**
 * The property table of a database: name and value pairs that describe the structure tables.
 * The properties of a structure table are named <code>table.&lt;name&gt;.&lt;key&gt;</code>
 * (<code>idxtable.</code> in cartridge mode), with the keys below.
 */
public class DatabaseProperties {
    /** The name of the property table, unless the connection handler names another one. */
    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    /** Key: table type, 0 for molecules, 1 reactions, 2 other molecule-like, 3 Markush. */
    public static final String TABLE_TYPE = "tableType";
    /** Key: version of the table layout, VersionInfo.JCHEM_TABLE_VERSION. */
    public static final String VERSION = "version";
    /** Key: the number of fingerprint bits. */
    public static final String NUMBER_OF_BITS = "fp.numberOfBits";
    /** Key: the number of bits set per path. */
    public static final String NUMBER_OF_ONES = "fp.numberOfOnes";
    /** Key: the longest path in bonds. */
    public static final String NUMBER_OF_EDGES = "fp.numberOfEdges";
    /** Key: the number of structural key columns after the fingerprint columns. */
    public static final String STRUCTURAL_KEY_COLUMNS = "fp.numberOfStructuralKeyColumns";
    /** Key: the time the table was created. */
    public static final String CREATION_TIME = "creationTime";

    private ConnectionHandler ch;

    /** Creates the reader of the handler's property table. */
    public DatabaseProperties(ConnectionHandler ch) {
        this.ch = ch;
    }

    /** Gets the name of the property table. */
    public String getPropertyTable() {
        String t = ch.getPropertyTable();
        return t == null ? DEFAULT_PROPERTY_TABLE : t;
    }

    /** Gets the full name of a property of a structure table. */
    public static String getTableKey(String table, boolean cartridgeMode, String key) {
        return (cartridgeMode ? "idxtable." : "table.") + table + "." + key;
    }

    /**
     * Gets a property.
     * @return the value, or null if it is not set
     */
    public String getProperty(String key) throws SQLException {
        PreparedStatement ps = ch.getConnection().prepareStatement(
                "SELECT prop_value FROM " + getPropertyTable() + " WHERE prop_name = ?");
        try {
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            ps.close();
        }
    }

    /** Sets a property; null removes it. */
    public void setProperty(String key, String value) throws SQLException {
        PreparedStatement ps = ch.getConnection().prepareStatement(
                "DELETE FROM " + getPropertyTable() + " WHERE prop_name = ?");
        try {
            ps.setString(1, key);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        if (value != null) {
            ps = ch.getConnection().prepareStatement("INSERT INTO " + getPropertyTable()
                    + " (prop_name, prop_value) VALUES (?, ?)");
            try {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }

    /** Gets the type of a structure table, -1 if it has none. */
    public int getTableType(String table) throws SQLException {
        return getTableType(table, false);
    }

    /** Gets the type of a structure table or, in cartridge mode, index table; -1 if none. */
    public int getTableType(String table, boolean cartridgeMode) throws SQLException {
        String t = getProperty(getTableKey(table, cartridgeMode, TABLE_TYPE));
        return t == null ? -1 : Integer.parseInt(t);
    }

    /** Creates the property table if it does not exist yet. */
    public void createPropertyTable() throws SQLException {
        Connection con = ch.getConnection();
        try {
            con.createStatement().executeQuery("SELECT prop_name FROM " + getPropertyTable()
                    + " WHERE 1=2").close();
        } catch (SQLException e) {
            java.sql.Statement st = con.createStatement();
            st.executeUpdate("CREATE TABLE " + getPropertyTable()
                    + " (prop_name VARCHAR(400) NOT NULL PRIMARY KEY, prop_value VARCHAR(16000))");
            st.close();
        }
    }
}
