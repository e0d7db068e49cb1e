package beldetia.descriptors;

/**
 * Parameters of the chemical (hashed path) fingerprint.
 */
public class CFParameters implements java.io.Serializable {
    private int length = 1024;
    private int bondCount = 7;
    private int bitCount = 2;

    /** Creates the default parameters: 1024 bits, paths of up to 7 bonds. */
    public CFParameters() {
    }

    /** Creates parameters. */
    public CFParameters(int length, int bondCount, int bitCount) {
        this.length = length;
        this.bondCount = bondCount;
        this.bitCount = bitCount;
    }

    /** Gets the fingerprint length in bits. */
    public int getLength() { return length; }
    /** Gets the longest path (in bonds) that is hashed. */
    public int getBondCount() { return bondCount; }
    /** Gets the number of bits set per path. */
    public int getBitCount() { return bitCount; }
    public void setLength(int l) { length = l; }
    public void setBondCount(int b) { bondCount = b; }
    public void setBitCount(int b) { bitCount = b; }
}
