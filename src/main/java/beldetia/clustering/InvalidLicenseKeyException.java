package beldetia.clustering;

/**
 * Exceptionclass to indicate the license key for JKlustor is not valid.
 */
public class InvalidLicenseKeyException extends Exception {

    /**
     * Constructor with no arguments. The error message has default text.
     */
    public InvalidLicenseKeyException() {
        // Default message for when no details are given; it covers a missing key as well as an
        // invalid one.
        super("License key for JKlustor is not valid or doesn't exist");
    }

    /**
     * Constructor that accepts a customized error message.
     *
     * @param msg message with details
     */
    public InvalidLicenseKeyException(String msg) {
        super(msg);
    }
}
