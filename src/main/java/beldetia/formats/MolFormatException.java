package beldetia.formats;

/**
 * Thrown when a molecule cannot be read from its source.
 */
public class MolFormatException extends java.io.IOException {
    /** Creates the exception with a message. */
    public MolFormatException(String msg) {
        super(msg);
    }
}
