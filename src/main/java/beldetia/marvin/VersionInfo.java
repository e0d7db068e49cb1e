package beldetia.marvin;

/**
 * Version numbers of the Marvin part.
 */
public class VersionInfo {
    /** The version of Marvin, used in the address of the online documentation. */
    public static final String MARVIN_VERSION = "1.0";
}
