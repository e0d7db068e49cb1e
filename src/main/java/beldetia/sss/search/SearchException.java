package beldetia.sss.search;

/**
 * Thrown when a search cannot be carried out.
 */
public class SearchException extends Exception {
    /** Creates the exception with a message. */
    public SearchException(String msg) {
        super(msg);
    }

    /** Creates the exception with a message and a cause. */
    public SearchException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
