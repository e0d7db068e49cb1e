package beldetia.jchem.db;

import java.sql.SQLException;

import beldetia.util.ConnectionHandler;

/**
 * Reads the fingerprint parameters of a structure table from the property table, and converts
 * fingerprints.
 */
public class FingerprintHandler {
    /** Key: the structural key definitions of a table. */
    public static final String STRUCTURAL_KEYS = "fp.structuralKeys";

    /** Gets the number of fingerprint bits, Integer.MIN_VALUE if the table has none. */
    public static int getNumberOfBits(ConnectionHandler ch, String table, boolean cartridgeMode)
            throws SQLException {
        return getInt(ch, table, cartridgeMode, DatabaseProperties.NUMBER_OF_BITS,
                Integer.MIN_VALUE);
    }

    /** Gets the number of ints that hold a number of bits. */
    public static int translateBitCountToIntCount(int bits) {
        return (bits + 31) / 32;
    }

    /** Gets the number of structural key columns, 0 if not set. */
    public static int getNumberOfStructuralFPColumns(ConnectionHandler ch, String table,
            boolean cartridgeMode) throws SQLException {
        return getInt(ch, table, cartridgeMode, DatabaseProperties.STRUCTURAL_KEY_COLUMNS, 0);
    }

    /** Gets the number of bits set per path. */
    public static int getNumberOfOnes(ConnectionHandler ch, String table, boolean cartridgeMode)
            throws SQLException {
        return getInt(ch, table, cartridgeMode, DatabaseProperties.NUMBER_OF_ONES, 0);
    }

    /** Gets the longest path in bonds. */
    public static int getNumberOfEdges(ConnectionHandler ch, String table, boolean cartridgeMode)
            throws SQLException {
        return getInt(ch, table, cartridgeMode, DatabaseProperties.NUMBER_OF_EDGES, 0);
    }

    /** Gets the structural key definitions, or null. */
    public static String getStructuralKeys(ConnectionHandler ch, String table,
            boolean cartridgeMode) throws SQLException {
        return new DatabaseProperties(ch).getProperty(
                DatabaseProperties.getTableKey(table, cartridgeMode, STRUCTURAL_KEYS));
    }

    /**
     * Gets a fingerprint as bytes, 4 a int, the lowest byte first: bit i of the fingerprint is
     * bit i % 8 of byte i / 8.
     */
    public static byte[] getFingerprintInBytes(int[] fp) {
        byte[] b = new byte[4 * fp.length];
        for (int i = 0; i < b.length; ++i) {
            b[i] = (byte) (fp[i / 4] >>> (8 * (i % 4)));
        }
        return b;
    }

    private static int getInt(ConnectionHandler ch, String table, boolean cartridgeMode,
            String key, int dflt) throws SQLException {
        String v = new DatabaseProperties(ch).getProperty(
                DatabaseProperties.getTableKey(table, cartridgeMode, key));
        return v == null ? dflt : Integer.parseInt(v.trim());
    }
}
