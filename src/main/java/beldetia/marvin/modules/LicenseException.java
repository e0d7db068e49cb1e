package beldetia.marvin.modules;

/**
 * Thrown when a licensed function is called without a valid licence.
 */
public class LicenseException extends RuntimeException {
    /** Creates the exception with a message. */
    public LicenseException(String msg) {
        super(msg);
    }
}
