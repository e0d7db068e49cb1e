package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public class IntVector implements java.io.Serializable {
    /** The elements; only the first size() are used. */
    public int[] elementData;
    private int size;

    /** Creates an empty vector. */
    public IntVector() {
        this(10);
    }

    /** Creates an empty vector with the given capacity. */
    public IntVector(int capacity) {
        elementData = new int[Math.max(capacity, 1)];
    }

    /** Gets the number of elements. */
    public int size() {
        return size;
    }

    /** Gets an element. */
    public int get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return elementData[i];
    }

    /** Gets an element. */
    public int elementAt(int i) {
        return get(i);
    }

    /** Appends an element. */
    public void add(int v) {
        if (size == elementData.length) {
            elementData = Arrays.copyOf(elementData, 2 * size);
        }
        elementData[size++] = v;
    }

    /** Appends an element. */
    public void addElement(int v) {
        add(v);
    }

    /** Appends all elements of another vector. */
    public void addAll(IntVector v) {
        for (int i = 0; i < v.size; ++i) {
            add(v.elementData[i]);
        }
    }

    /** Sets the size: truncates, or pads with zeros. */
    public void setSize(int n) {
        if (n > elementData.length) {
            elementData = Arrays.copyOf(elementData, n);
        }
        for (int i = size; i < n; ++i) {
            elementData[i] = 0;
        }
        size = n;
    }

    /** Sorts the elements in ascending order. */
    public void sort() {
        Arrays.sort(elementData, 0, size);
    }

    /** Reverses the order of the elements. */
    public void reverse() {
        for (int i = 0, j = size - 1; i < j; ++i, --j) {
            int t = elementData[i];
            elementData[i] = elementData[j];
            elementData[j] = t;
        }
    }

    /** Gets the elements as an array of length size(). */
    public int[] toArray() {
        return Arrays.copyOf(elementData, size);
    }

    /**
     * Gets the index of a value in the sorted vector.
     * @return the index, or -1 if absent
     */
    public int indexOfWithBinarySearch(int v) {
        int i = Arrays.binarySearch(elementData, 0, size, v);
        return i < 0 ? -1 : i;
    }
}
