/*
 * Lets an implementation receive the ConnectionHandler to use; setting it may throw SQLException.
 */
package beldetia.jchem.interop.core;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

public interface InteropConnectionFactory {

    public void setConnection(ConnectionHandler connectionHandler) throws SQLException;
}
