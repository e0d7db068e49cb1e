package beldetia.marvin.modules;

/**
 * Sorting helper of the 3D clean.
 */
public class Optimization {
    /** Items that can be compared and swapped by index. */
    public interface Sortable {
        /** Tells whether item i must come after item j. */
        boolean isGreater(int i, int j);

        /** Swaps two items. */
        void swap(int i, int j);
    }

    /** Sorts the items lo..hi (inclusive) in ascending order. */
    public static void quickSort(int lo, int hi, Sortable s) {
        if (lo >= hi) {
            return;
        }
        int mid = (lo + hi) >>> 1;
        s.swap(mid, hi);
        int store = lo;
        for (int i = lo; i < hi; ++i) {
            if (s.isGreater(hi, i)) {
                s.swap(i, store++);
            }
        }
        s.swap(store, hi);
        quickSort(lo, store - 1, s);
        quickSort(store + 1, hi, s);
    }
}
