package beldetia.sss.screen;

/**
 * Similarity of fingerprints.
 */
public class Similarity {
    /**
     * Gets the Tanimoto coefficient of two fingerprints: common bits / bits set in either.
     * @param a the first fingerprint
     * @param b the second fingerprint
     * @param n the number of bytes compared
     * @return 1 for identical fingerprints, 0 for two empty ones
     */
    public static float getTanimoto(byte[] a, byte[] b, int n) {
        int and = 0, or = 0;
        for (int i = 0; i < n; ++i) {
            and += Integer.bitCount((a[i] & b[i]) & 0xff);
            or += Integer.bitCount((a[i] | b[i]) & 0xff);
        }
        return or == 0 ? 0f : (float) and / or;
    }
}
