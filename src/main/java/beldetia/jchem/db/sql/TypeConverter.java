package beldetia.jchem.db.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Gives the database's own type names for JDBC type codes.
 */
public class TypeConverter {
    private final Hashtable<Integer, String> names = new Hashtable<Integer, String>();

    /** Reads the type names of the database. */
    public TypeConverter(Connection con) throws SQLException {
        ResultSet rs = con.getMetaData().getTypeInfo();
        try {
            while (rs.next()) {
                Integer code = Integer.valueOf(rs.getInt("DATA_TYPE"));
                // the first name given for a code is the database's preferred one
                if (!names.containsKey(code)) {
                    names.put(code, rs.getString("TYPE_NAME"));
                }
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Gets the local type name of a java.sql.Types code; FLOAT falls back to DOUBLE or REAL.
     */
    public String getLocalTypeByCode(int code) {
        String n = names.get(Integer.valueOf(code));
        if (n == null && code == java.sql.Types.FLOAT) {
            n = names.containsKey(Integer.valueOf(java.sql.Types.DOUBLE))
                    ? names.get(Integer.valueOf(java.sql.Types.DOUBLE))
                    : names.get(Integer.valueOf(java.sql.Types.REAL));
        }
        return n;
    }
}
