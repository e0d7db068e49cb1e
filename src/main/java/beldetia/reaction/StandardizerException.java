package beldetia.reaction;

/**
 * Thrown when a standardizer configuration cannot be used.
 */
public class StandardizerException extends Exception {
    /** Creates the exception with a message. */
    public StandardizerException(String msg) {
        super(msg);
    }
}
