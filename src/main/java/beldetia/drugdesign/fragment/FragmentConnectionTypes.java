package beldetia.drugdesign.fragment;

import beldetia.reaction.FragmenterConfig;
import beldetia.sss.search.SearchException;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * The attachment (connection) types of fragments, taken from the reactions of a Fragmenter
 * configuration: each end of a cut bond of a reaction is a type named "reactionID:atomMap",
 * the form of the Fragmenter's atom data. The two ends of a cut bond are compatible with each
 * other.
 */
public class FragmentConnectionTypes {
    private final Vector records = new Vector();

    /**
     * Reads the types from a Fragmenter configuration.
     *
     * @param xml the configuration file
     */
    public FragmentConnectionTypes(File xml) throws IOException {
        FragmenterConfig fc = new FragmenterConfig(xml);
        String[] ids = fc.getReactionIDs();
        int[][][] maps;
        try {
            maps = fc.getCutMaps();
        } catch (SearchException e) {
            throw new IOException(e.getMessage(), e);
        }
        for (int r = 0; r < maps.length; r++) {
            for (int k = 0; k < maps[r].length; k++) {
                FCTRecord a = getOrAdd(ids[r] + ":" + maps[r][k][0]);
                FCTRecord b = getOrAdd(ids[r] + ":" + maps[r][k][1]);
                a.addCompatible(b);
                b.addCompatible(a);
            }
        }
    }

    private FCTRecord getOrAdd(String name) {
        FCTRecord t = getRecord(name);
        if (t == null) {
            t = new FCTRecord(records.size(), name);
            records.addElement(t);
        }
        return t;
    }

    /** Gets the number of types. */
    public int getCount() {
        return records.size();
    }

    /** Gets the name of a type. */
    public String getName(int index) {
        return ((FCTRecord) records.elementAt(index)).getName();
    }

    /** Gets a type by its name, null if there is none. */
    public FCTRecord getRecord(String name) {
        for (int i = 0; i < records.size(); i++)
            if (((FCTRecord) records.elementAt(i)).getName().equals(name))
                return (FCTRecord) records.elementAt(i);
        return null;
    }

    /** Lists the types, one a line, as "index name -> compatible names". */
    public String toString() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            FCTRecord t = (FCTRecord) records.elementAt(i);
            s.append("  " + i + " " + t.getName() + " ->");
            for (int j = 0; j < t.compatible.size(); j++)
                s.append(" " + ((FCTRecord) t.compatible.elementAt(j)).getName());
            s.append("\n");
        }
        return s.toString();
    }

    /**
     * An attachment type.
     */
    public static class FCTRecord {
        private final int index;
        private final String name;
        private final Vector compatible = new Vector();

        FCTRecord(int index, String name) {
            this.index = index;
            this.name = name;
        }

        private void addCompatible(FCTRecord t) {
            if (!compatible.contains(t))
                compatible.addElement(t);
        }

        /** Gets the index of the type. */
        public int getIndex() {
            return index;
        }

        /** Gets the name of the type, "reactionID:atomMap". */
        public String getName() {
            return name;
        }

        /** Gets the types that this one may connect to, as FCTRecord elements. */
        public Vector getCompatibleConnectionTypes() {
            return compatible;
        }
    }
}
