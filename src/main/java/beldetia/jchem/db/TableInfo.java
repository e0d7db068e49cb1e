package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.SQLException;

import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.cache.StandardizerCache;

/**
 * Reads what the property table says of a structure table.
 */
public class TableInfo {
    /** Key: the standardizer configuration of a table (Standardizer's syntax). */
    public static final String STANDARDIZER = "standardizerConfig";
    /** Key: "true" if the stereo centres of the table's structures are absolute. */
    public static final String ABSOLUTE_STEREO = "absoluteStereo";
    /** The configuration used when a table names none. */
    public static final String DEFAULT_STANDARDIZER = "aromatize";

    /**
     * Gets the table name as the property table keys it: a name qualified by its schema stays
     * qualified, a plain name (in the connection's current schema) stays plain.
     */
    public static String getTableNameWithSchema(Connection con, String table) throws SQLException {
        return table;
    }

    /** Gets count independent standardizers of the table's configuration. */
    public static Standardizer[] getStandardizers(ConnectionHandler ch, String table,
            boolean cartridgeMode, int count) throws StandardizerException, SQLException {
        String config = getProperty(ch, table, cartridgeMode, STANDARDIZER);
        Standardizer[] s = new Standardizer[count];
        for (int i = 0; i < count; ++i) {
            s[i] = StandardizerCache.getCreateStandardizer(config == null ? DEFAULT_STANDARDIZER
                    : config);
        }
        return s;
    }

    /**
     * Standardizes a molecule with the actions of no group and of the group "target" or
     * "query".
     */
    public static void standardize(Molecule mol, Standardizer std, boolean isTarget) {
        std.setActiveGroup(isTarget ? "target" : "query");
        try {
            std.standardize(mol);
        } catch (SearchException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Gets the layout version of the table, 0 if it has none. */
    public static int getTableVersion(ConnectionHandler ch, String table, boolean cartridgeMode)
            throws SQLException {
        String v = getProperty(ch, table, cartridgeMode, DatabaseProperties.VERSION);
        return v == null ? 0 : Integer.parseInt(v.trim());
    }

    /** Tells whether the table's stereo centres are absolute. */
    public static boolean isAbsoluteStereo(ConnectionHandler ch, String table,
            boolean cartridgeMode) throws SQLException {
        return "true".equals(getProperty(ch, table, cartridgeMode, ABSOLUTE_STEREO));
    }

    private static String getProperty(ConnectionHandler ch, String table, boolean cartridgeMode,
            String key) throws SQLException {
        return new DatabaseProperties(ch).getProperty(
                DatabaseProperties.getTableKey(table, cartridgeMode, key));
    }
}
