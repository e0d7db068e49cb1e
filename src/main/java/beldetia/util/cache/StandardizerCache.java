package beldetia.util.cache;

import java.util.Hashtable;
import java.util.Vector;

import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;

/**
 * Keeps standardizers that are no longer used, by configuration, so that a later user of the
 * same configuration takes one instead of building a new one.
 */
public class StandardizerCache {
    private static final Hashtable<String, Vector<Standardizer>> FREE =
            new Hashtable<String, Vector<Standardizer>>();

    /**
     * Gets a standardizer of a configuration: a recycled one, or a new one.
     * @param config the configuration; null throws
     */
    public static synchronized Standardizer getCreateStandardizer(String config)
            throws StandardizerException {
        Vector<Standardizer> v = FREE.get(config);
        if (v != null && !v.isEmpty()) {
            return v.remove(v.size() - 1);
        }
        return new Standardizer(config);
    }

    /** Gives back a standardizer of a configuration for later use. */
    public static synchronized void recycleStandardizer(String config, Standardizer s) {
        Vector<Standardizer> v = FREE.get(config);
        if (v == null) {
            v = new Vector<Standardizer>();
            FREE.put(config, v);
        }
        if (!v.contains(s)) {
            v.add(s);
        }
    }
}
