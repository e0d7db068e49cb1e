package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of floats.
 */
public class FloatVector implements java.io.Serializable {
    /** The elements; only the first size() are used. */
    public float[] elementData;
    private int size;

    /** Creates an empty vector. */
    public FloatVector() {
        this(10);
    }

    /** Creates an empty vector with the given capacity. */
    public FloatVector(int capacity) {
        elementData = new float[Math.max(capacity, 1)];
    }

    /** Gets the number of elements. */
    public int size() {
        return size;
    }

    /** Gets an element. */
    public float elementAt(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return elementData[i];
    }

    /** Appends an element. */
    public void addElement(float v) {
        if (size == elementData.length) {
            elementData = Arrays.copyOf(elementData, 2 * size);
        }
        elementData[size++] = v;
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
}
