package beldetia.jchem.db;

/**
 * Thrown when a database search cannot be carried out.
 */
public class DatabaseSearchException extends Exception {
    /** Creates the exception with a message. */
    public DatabaseSearchException(String msg) {
        super(msg);
    }

    /** Creates the exception from its cause. */
    public DatabaseSearchException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /** Creates the exception with a message and a cause. */
    public DatabaseSearchException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
