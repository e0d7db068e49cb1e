package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads column values of any storage type (binary, text, LOB).
 */
public class DatabaseTools {
    private DatabaseTools() {
    }

    /**
     * Reads a column as bytes: binary columns as they are, text columns in UTF-8.
     * @return the bytes, or null for SQL NULL
     */
    public static byte[] readBytes(ResultSet rs, int col) throws SQLException {
        int type = rs.getMetaData().getColumnType(col);
        if (type == Types.BLOB) {
            Blob b = rs.getBlob(col);
            return b == null ? null : b.getBytes(1, (int) b.length());
        }
        if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
            return rs.getBytes(col);
        }
        String s = readString(rs, col);
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a column as text: binary columns are decoded as UTF-8.
     * @return the text, or null for SQL NULL
     */
    public static String readString(ResultSet rs, int col) throws SQLException {
        int type = rs.getMetaData().getColumnType(col);
        if (type == Types.CLOB) {
            Clob c = rs.getClob(col);
            return c == null ? null : c.getSubString(1, (int) c.length());
        }
        if (type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY
                || type == Types.LONGVARBINARY) {
            byte[] b = readBytes(rs, col);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }
        return rs.getString(col);
    }
}
