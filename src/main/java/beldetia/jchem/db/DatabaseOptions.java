package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.SQLException;

import beldetia.util.ConnectionHandler;

/**
 * The options of a database that the searches use, kept in its property table: how the
 * database ANDs bits, and the registration code. Unset options take the defaults of the
 * database's type.
 */
public class DatabaseOptions {
    /** DBMS type: unknown. */
    public static final int UNKNOWN = 0;
    /** DBMS type: Oracle. */
    public static final int ORACLE = 1;
    /** DBMS type: MySQL or MariaDB, whose bitwise AND gives unsigned 64-bit values. */
    public static final int MYSQL = 3;
    /** DBMS type: PostgreSQL. */
    public static final int POSTGRESQL = 4;
    /** DBMS type: Microsoft SQL Server. */
    public static final int SQLSERVER = 5;
    /** DBMS type: Microsoft Access, whose auto-commit mode is left as it is. */
    public static final int ACCESS = 7;
    /** DBMS type: HSQLDB. */
    public static final int HSQLDB = 8;
    /** DBMS type: H2. */
    public static final int H2 = 9;

    /** The searches a minute allowed without a valid registration code. */
    public static final int FREE_SEARCHES_PER_MINUTE = 30;

    /** Key: whether the database can AND bits. */
    public static final String BITWISE_AND = "options.existsBitwiseAND";
    /** Key: whether it has the &amp; operator. */
    public static final String BITWISE_AND_OPERATOR = "options.existsBitwiseANDOperator";
    /** Key: the name of its bitwise AND function. */
    public static final String BITWISE_AND_FUNCTION = "options.nameOfBitwiseANDFunction";
    /** Key: the registration code. */
    public static final String REGISTRATION_CODE = "options.registrationCode";

    /** The type of the database (read only). */
    public int dbmsType;
    /** Whether the database can AND bits; false: fingerprints are compared in Java. */
    public boolean existsBitwiseAND;
    /** Whether the database has the &amp; operator; false: nameOfBitwiseANDFunction is used. */
    public boolean existsBitwiseANDOperator;
    /** The name of the bitwise AND function, e.g. BITAND. */
    public String nameOfBitwiseANDFunction;
    /** The registration code, 0 if none. */
    public long registrationCode;

    /** Reads the options of the handler's database. */
    public DatabaseOptions(ConnectionHandler ch) throws SQLException {
        DatabaseProperties p = new DatabaseProperties(ch);
        dbmsType = getDBMSType(ch.getConnection());
        boolean function = dbmsType == ORACLE || dbmsType == HSQLDB || dbmsType == H2;
        boolean operator = dbmsType == MYSQL || dbmsType == POSTGRESQL
                || dbmsType == SQLSERVER;
        existsBitwiseAND = get(p, BITWISE_AND, function || operator ? "true" : "false")
                .equals("true");
        existsBitwiseANDOperator = get(p, BITWISE_AND_OPERATOR, operator ? "true" : "false")
                .equals("true");
        nameOfBitwiseANDFunction = get(p, BITWISE_AND_FUNCTION, function ? "BITAND" : null);
        registrationCode = getRegistrationCode(p);
    }

    /** Reads the options of the handler's database. */
    public static DatabaseOptions getFromDatabase(ConnectionHandler ch) throws SQLException {
        return new DatabaseOptions(ch);
    }

    /** Writes the options into the handler's property table. */
    public void save(ConnectionHandler ch) throws SQLException {
        DatabaseProperties p = new DatabaseProperties(ch);
        p.setProperty(BITWISE_AND, String.valueOf(existsBitwiseAND));
        p.setProperty(BITWISE_AND_OPERATOR, String.valueOf(existsBitwiseANDOperator));
        p.setProperty(BITWISE_AND_FUNCTION, nameOfBitwiseANDFunction);
        p.setProperty(REGISTRATION_CODE, registrationCode == 0 ? null
                : String.valueOf(registrationCode));
    }

    /** Gets the type of a database from its product name. */
    public static int getDBMSType(Connection con) {
        String name;
        try {
            name = con.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            return UNKNOWN;
        }
        String[] names = {"oracle", "mysql", "mariadb", "postgresql", "sql server", "access",
            "hsql", "h2"};
        int[] types = {ORACLE, MYSQL, MYSQL, POSTGRESQL, SQLSERVER, ACCESS, HSQLDB, H2};
        for (int i = 0; i < names.length; ++i) {
            if (name.indexOf(names[i]) >= 0) {
                return types[i];
            }
        }
        return UNKNOWN;
    }

    /** Tells whether the database takes a subselect in an IN condition. */
    public static boolean isSubselectSupported(Connection con) throws SQLException {
        return con.getMetaData().supportsSubqueriesInIns();
    }

    /** Tells whether statements of a DBMS type take a fetch size. */
    public static boolean isSetFetchSizeSupported(int rdbms) {
        return rdbms != ACCESS;
    }

    /** Gets the registration code of the database, 0 if it has none. */
    public static long getRegistrationCode(DatabaseProperties p) {
        try {
            String v = p.getProperty(REGISTRATION_CODE);
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gets the searches a minute that a registration code allows. No code is issued with
     * this program, so every code gets the free rate.
     */
    public static int getMaxSearchCountFromRegistrationCode(long code) {
        return FREE_SEARCHES_PER_MINUTE;
    }

    private static String get(DatabaseProperties p, String key, String dflt) throws SQLException {
        String v = p.getProperty(key);
        return v == null ? dflt : v;
    }
}
