package beldetia.jchem.db;

/**
 * Indicates that a required property has not been set.
 */
public class PropertyNotSetException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public PropertyNotSetException() {
    }


    public PropertyNotSetException(String s) {
        super(s);
    }
}
