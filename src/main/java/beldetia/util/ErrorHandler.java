package beldetia.util;

/**
 * Keeps the last error of a task that may run in its own thread.
 */
public class ErrorHandler {
    /** The last error, or null. */
    protected Throwable exception;
}
