package beldetia.marvin.modelling.util;

/**
 * A mutable int holder, used as an output parameter.
 */
public class IntegerBuffer {
    /** The value. */
    public int v;

    /** Creates a holder of 0. */
    public IntegerBuffer() {
    }
}
