package beldetia.jchem;

/**
 * Version numbers.
 */
public class VersionInfo {
    /** The version of the toolkit. */
    public static final String JCHEM_VERSION = "1.0";
    /** The version of the structure table layout. */
    public static final int JCHEM_TABLE_VERSION = 1;
}
