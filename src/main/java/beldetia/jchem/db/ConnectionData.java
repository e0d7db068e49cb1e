/*
 * Holds JDBC connection settings, loads and stores them under connection.* keys of a Properties
 * object, and opens a Connection from them.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

public class ConnectionData {
    public String driver;
    public String url;
    public String login;
    public String password;
    public boolean rememberPassword;

    public Connection connect() throws Exception {
        java.lang.Class driverClass;
        Driver drv;
        // driver must name a JDBC Driver class with a public no-argument constructor; otherwise
        // forName or newInstance throws before any connection attempt.
        driverClass = java.lang.Class.forName(driver);
        drv = (Driver) driverClass.newInstance();
        DriverManager.registerDriver(drv);
        Properties prop = System.getProperties();
        // Changes the JVM-wide system properties, so the jdbc.drivers value is visible
        // process-wide, not just to this object.
        prop.put("jdbc.drivers", driver);
        System.setProperties(prop);
        return DriverManager.getConnection(url, login, password);
    }


    public static ConnectionData getFromSettings(Properties settings) {
        ConnectionData conData = new ConnectionData();
        conData.driver = settings.getProperty("connection.jdbcDriver");
        conData.url = settings.getProperty("connection.jdbcUrl");
        conData.login = settings.getProperty("connection.login");
        conData.password = settings.getProperty("connection.password");
        // A stored password alone sets rememberPassword, so a load followed by save keeps the
        // password only when one was loaded; with none, save removes the key.
        conData.rememberPassword = conData.password != null;
        // Only driver and url are required; login and password may be absent.
        if (conData.driver == null || conData.url == null) {
            return null;
        }
        return conData;
    }


    public void save(Properties settings) {
        // Properties rejects null values, so driver and url must be non-null here; a missing login
        // is removed rather than kept.
        settings.put("connection.jdbcDriver", driver);
        settings.put("connection.jdbcUrl", url);
        if (login != null) {
            settings.put("connection.login", login);
        } else {
            settings.remove("connection.login");
        }
        if (rememberPassword) {
            settings.put("connection.password", password);
        } else {
            settings.remove("connection.password");
        }
    }
}
