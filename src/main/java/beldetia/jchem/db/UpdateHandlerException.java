package beldetia.jchem.db;

/**
 * Thrown when a structure cannot be stored in a structure table.
 */
public class UpdateHandlerException extends Exception {
    public UpdateHandlerException() {
    }

    public UpdateHandlerException(String message) {
        super(message);
    }

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }
}
