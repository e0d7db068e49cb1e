package beldetia.marvin.plugin;

/**
 * Thrown when a calculator plugin cannot take its input or compute its result.
 */
public class PluginException extends Exception {
    /**
     * Creates an exception.
     * @param msg the message
     */
    public PluginException(String msg) {
        super(msg);
    }
}
