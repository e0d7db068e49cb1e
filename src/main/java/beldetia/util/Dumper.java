package beldetia.util;

import beldetia.drugdesign.fragment.FragmentDB;
import beldetia.drugdesign.fragment.FragmentEnumeration;

/**
 * Text dumps of data structures, for debugging.
 */
public class Dumper {

    /** Lists an array as "[a, b, c]"; null gives "null". */
    public static String dumpIntArray(int[] a) {
        return java.util.Arrays.toString(a);
    }

    /**
     * Lists the remaining fragments of an enumeration, each as "index:name", and uses it up.
     */
    public static String dumpFragmentEnumeration(FragmentEnumeration fe, FragmentDB fdb) {
        StringBuffer s = new StringBuffer("[");
        while (fe.hasMoreElements()) {
            int i = fe.nextElement();
            if (s.length() > 1)
                s.append(", ");
            s.append(i + ":" + fdb.getFragment(i).getName());
        }
        return s.append("]\n").toString();
    }
}
