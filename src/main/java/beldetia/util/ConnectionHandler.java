package beldetia.util;

import java.sql.Connection;

/**
 * Holds a database connection and the name of its property table.
 */
public class ConnectionHandler {
    private Connection connection;
    private String propertyTable;

    /** Creates a handler without a connection. */
    public ConnectionHandler() {
    }

    /** Gets the connection. */
    public Connection getConnection() {
        return connection;
    }

    /** Sets the connection. */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /** Gets the name of the property table. */
    public String getPropertyTable() {
        return propertyTable;
    }

    /** Sets the name of the property table. */
    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }
}
