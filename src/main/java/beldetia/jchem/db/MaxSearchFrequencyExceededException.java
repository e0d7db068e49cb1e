package beldetia.jchem.db;

/**
 * Thrown when more searches were started in the last minute than the registration code of the
 * database allows.
 */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {
    /** Creates the exception. */
    public MaxSearchFrequencyExceededException() {
        super("Too many searches in the last minute.");
    }
}
