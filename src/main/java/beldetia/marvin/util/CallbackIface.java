package beldetia.marvin.util;

/**
 * A module that its host drives through named callbacks.
 */
public interface CallbackIface {
    /**
     * Handles a named call.
     * @param method the name of the call
     * @param arg its argument
     * @return the result of the call, or null
     */
    Object callback(String method, Object arg);
}
