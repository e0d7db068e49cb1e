package beldetia.drugdesign.fragment;

import beldetia.util.IntVector;

/**
 * Enumerates fragment indices of a FragmentDB.
 */
public abstract class FragmentEnumeration {
    /** The fragment library enumerated. */
    protected FragmentDB fdb;

    /** Creates an enumeration over a fragment library. */
    protected FragmentEnumeration(FragmentDB fdb) {
        this.fdb = fdb;
    }

    /** Tells whether there are more fragments. */
    public abstract boolean hasMoreElements();

    /**
     * Gets the index of the next fragment.
     *
     * @throws java.util.NoSuchElementException when there are no more
     */
    public abstract int nextElement();

    /**
     * Gets the next fragment.
     *
     * @param clone true for a copy, false for the fragment stored in the library
     */
    public FragmentedMolecule nextMolecule(boolean clone) {
        int i = nextElement();
        return clone ? fdb.getFragmentClone(i) : fdb.getFragment(i);
    }

    /**
     * Gets the indices of all remaining fragments, and uses the enumeration up.
     */
    public IntVector getAllRemaining() {
        IntVector v = new IntVector();
        while (hasMoreElements())
            v.add(nextElement());
        return v;
    }
}
