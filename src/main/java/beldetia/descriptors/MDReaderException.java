package beldetia.descriptors;

/**
 * Thrown when stored descriptors cannot be read.
 */
public class MDReaderException extends Exception {
    public MDReaderException(String message) {
        super(message);
    }

    public MDReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
