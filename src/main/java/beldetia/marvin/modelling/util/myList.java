package beldetia.marvin.modelling.util;

/**
 * An untyped growable list.
 */
public class myList implements java.io.Serializable {
    private Object[] items;
    private int n = 0;

    /** Creates an empty list. */
    public myList() {
        this(10);
    }

    /** Creates an empty list with the given initial capacity. */
    public myList(int initialCapacity) {
        items = new Object[Math.max(initialCapacity, 1)];
    }

    /** Appends an element. */
    public void add(Object o) {
        if (n == items.length) {
            Object[] t = new Object[n * 2];
            System.arraycopy(items, 0, t, 0, n);
            items = t;
        }
        items[n++] = o;
    }

    /** Gets an element. */
    public Object get(int i) {
        if (i < 0 || i >= n) {
            throw new IndexOutOfBoundsException("index " + i + ", size " + n);
        }
        return items[i];
    }

    /** Gets the number of elements. */
    public int size() {
        return n;
    }
}
