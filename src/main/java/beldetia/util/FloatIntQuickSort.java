package beldetia.util;

/**
 * Sorts an array of float keys and moves an array of int values along.
 */
public class FloatIntQuickSort {
    /** Ascending order of the keys. */
    public static final int ASCENDING = 1;

    private final int mode;
    private final float[] keys;
    private final int[] values;

    /**
     * Creates the sorter.
     * @param mode ASCENDING, or anything else for descending order
     * @param keys the keys, sorted in place
     * @param values the values, moved with their keys
     */
    public FloatIntQuickSort(int mode, float[] keys, int[] values) {
        this.mode = mode;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sorts a range; equal keys keep their order.
     * @param lo the first index
     * @param hi the last index (inclusive)
     */
    public void qsort(int lo, int hi) {
        // merge sort of the two halves, which keeps equal keys in order
        if (hi - lo < 1) {
            return;
        }
        int mid = (lo + hi) >>> 1;
        qsort(lo, mid);
        qsort(mid + 1, hi);
        float[] k = new float[hi - lo + 1];
        int[] v = new int[k.length];
        int i = lo, j = mid + 1, n = 0;
        while (i <= mid || j <= hi) {
            boolean left = j > hi || (i <= mid && !before(keys[j], keys[i]));
            int from = left ? i++ : j++;
            k[n] = keys[from];
            v[n++] = values[from];
        }
        System.arraycopy(k, 0, keys, lo, n);
        System.arraycopy(v, 0, values, lo, n);
    }

    private boolean before(float a, float b) {
        return mode == ASCENDING ? a < b : a > b;
    }
}
