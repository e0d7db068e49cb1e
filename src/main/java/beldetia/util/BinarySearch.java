package beldetia.util;

/**
 * Binary search in sorted arrays.
 */
public class BinarySearch {

    /**
     * Finds the first position in a[from..to-1], sorted in ascending order, whose value is at
     * least key.
     *
     * @return that position, or to if every value is less than key
     */
    public static int intSearchInInterval(int[] a, int from, int to, int key) {
        int lo = from;
        int hi = to;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < key)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }
}
