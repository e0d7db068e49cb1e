import java.sql.Connection;
import java.sql.DriverManager;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.gui.OptionsHandler;
import beldetia.util.ConnectionHandler;

/**
 * The database options dialog on an in-process HSQLDB database: shows the options, lets the
 * user edit them, saves them on OK, and prints what the database holds before and after.
 */
public class OptionsExample {
    public static void main(String[] args) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:options", "SA", "");
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        new DatabaseProperties(ch).createPropertyTable();

        print("before", DatabaseOptions.getFromDatabase(ch));
        DatabaseOptions edited = new OptionsHandler(null, ch).go();
        System.out.println(edited == null ? "cancelled: nothing saved" : "saved");
        print("after", DatabaseOptions.getFromDatabase(ch));
        con.close();
        System.exit(0);
    }

    private static void print(String when, DatabaseOptions o) {
        System.out.println(when + ": DBMS type " + o.dbmsType + ", bitwise AND "
                + o.existsBitwiseAND + ", operator " + o.existsBitwiseANDOperator
                + ", function " + o.nameOfBitwiseANDFunction + ", registration code "
                + o.registrationCode);
    }
}
