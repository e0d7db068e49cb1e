package beldetia.descriptors;

/**
 * Parameters of the reaction fingerprint: its length in bits (four equal parts), the longest
 * path in bonds and the bits set per path.
 */
public class RFParameters extends CFParameters {
    /** Creates the default parameters. */
    public RFParameters() {
    }
}
