package beldetia.drugdesign.fragment;

/**
 * Thrown when fragments cannot be read or used.
 */
public class FragmentationException extends Exception {
    /** Creates the exception with a message. */
    public FragmentationException(String msg) {
        super(msg);
    }
}
