package beldetia.jchem.cluster.util;

import java.util.logging.Logger;

/**
 * Debug trace of the node cluster, written to the "beldetia.jchem.cluster" logger at level FINE.
 */
public class Trace {
    private static final Logger LOG = Logger.getLogger("beldetia.jchem.cluster");

    private Trace() {
    }

    /**
     * Logs a debug message.
     */
    public static void debug(String s) {
        LOG.fine(s);
    }
}
