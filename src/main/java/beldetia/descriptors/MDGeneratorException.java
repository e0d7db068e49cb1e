package beldetia.descriptors;

/**
 * Thrown when a descriptor cannot be generated from a molecule.
 */
public class MDGeneratorException extends Exception {
    public MDGeneratorException(String message) {
        super(message);
    }

    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
