package beldetia.util;

import java.util.Arrays;

/**
 * Helpers for int arrays.
 */
public class ArrayTools {

    /** Sets every element to a value. */
    public static void fillArray(int[] a, int v) {
        Arrays.fill(a, v);
    }

    /**
     * Gets a zeroed array of the given length: the old one, cleared, if it has that length,
     * else a new one.
     */
    public static int[] initArray(int[] old, int length) {
        if (old == null || old.length != length)
            return new int[length];
        Arrays.fill(old, 0);
        return old;
    }

    /**
     * Gets the index of a value among the first usedLength elements, -1 if absent.
     */
    public static int indexInArray(int[] a, int usedLength, int v) {
        for (int i = 0; i < usedLength; i++)
            if (a[i] == v)
                return i;
        return -1;
    }
}
