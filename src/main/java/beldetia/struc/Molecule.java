package beldetia.struc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * A molecule: atoms, bonds, string properties (SDF data fields) and property objects.
 */
public class Molecule extends CGraph {
    private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    private Hashtable<String, Object> propertyObjects = new Hashtable<String, Object>();
    private int dim;
    private boolean absStereo;
    private String name = "";

    /** Creates an empty molecule. */
    public Molecule() {
    }

    /** Gets the number of atoms. */
    public int getAtomCount() {
        return atoms.size();
    }

    /** Gets an atom. */
    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** Gets the number of bonds. */
    public int getBondCount() {
        return bonds.size();
    }

    /** Gets a bond. */
    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** Gets the index of an atom, -1 if absent. */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /** Gets the index of a bond, -1 if absent. */
    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    /** Adds an atom. */
    public void add(MolAtom a) {
        atoms.add(a);
    }

    /** Adds a bond between two atoms of this molecule. */
    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    /** Removes an atom with its bonds. */
    public void removeAtom(MolAtom a) {
        while (a.getEdgeCount() > 0) {
            removeEdge(a.getEdge(0));
        }
        atoms.remove(a);
    }

    /** Removes all atoms, bonds and properties. */
    public void clear() {
        atoms.clear();
        bonds.clear();
        properties.clear();
        propertyObjects.clear();
        dim = 0;
        absStereo = false;
        name = "";
    }

    /** Gets a string property, null if absent or the key is null. */
    public String getProperty(String key) {
        return key == null ? null : properties.get(key);
    }

    /** Sets a string property; null removes it. */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /** Gets the number of string properties. */
    public int getPropertyCount() {
        return properties.size();
    }

    /** Gets the name of the i-th string property. */
    public String getPropertyKey(int i) {
        return new ArrayList<String>(properties.keySet()).get(i);
    }

    /** Gets a property object. */
    public Object getPropertyObject(String key) {
        return propertyObjects.get(key);
    }

    /** Sets a property object. */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            propertyObjects.remove(key);
        } else {
            propertyObjects.put(key, value);
        }
    }

    /** Gets the molecule name. */
    public String getName() {
        return name;
    }

    /** Sets the molecule name. */
    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** Gets the dimension of the coordinates: 0, 2 or 3. */
    public int getDim() {
        return dim;
    }

    /** Sets the dimension of the coordinates. */
    public void setDim(int d) {
        dim = d;
    }

    /** Tells whether the stereo centres are absolute (chiral flag). */
    public boolean isAbsStereo() {
        return absStereo;
    }

    /** Sets the chiral flag. */
    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    /** Deep copy: new atoms and bonds in the same order, with properties. */
    public Object clone() {
        Molecule m = (Molecule) super.clone();
        m.properties = new LinkedHashMap<String, String>(properties);
        m.propertyObjects = new Hashtable<String, Object>(propertyObjects);
        return m;
    }

    /** Copies this molecule into another one, replacing its content. */
    public void clonecopy(Molecule target) {
        target.clear();
        copyGraphTo(target);
        target.properties.putAll(properties);
        target.propertyObjects.putAll(propertyObjects);
        target.dim = dim;
        target.absStereo = absStereo;
        target.name = name;
    }

    /** Aromaticity perception: bonds of aromatic rings get type 4. */
    public void aromatize() {
        CDKConverter.aromatize(this);
    }

    /**
     * Calculates coordinates.
     * @param d 2 for a 2D layout, 3 for the 3D clean module
     * @param opts options of the clean
     */
    public void clean(int d, String opts) {
        if (d == 3) {
            try {
                Class.forName("beldetia.marvin.modules.Clean3D").getMethod("clean", Molecule.class,
                        String.class).invoke(null, this, opts);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable t = e.getCause();
                throw t instanceof RuntimeException ? (RuntimeException) t
                        : new RuntimeException(t);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("3D clean module not available: " + e);
            }
        } else {
            CDKConverter.layout(this);
        }
    }

    /** Calculates the hybridization state of each atom. */
    public void calcHybridization() {
        CDKConverter.hybridize(this);
    }

    /** Recomputes the implicit hydrogen counts from the default valences. */
    public void valenceCheck() {
        for (int i = 0; i < atoms.size(); ++i) {
            CDKConverter.valenceCheck(atoms.get(i));
        }
    }

    /** Gets the number of connected fragments. */
    public int getFragCount() {
        return convertToFrags().length;
    }

    /**
     * Splits the molecule into its connected fragments. The fragments hold the very same atom
     * and bond objects, in their original order; this molecule is left as it is.
     */
    public Molecule[] convertToFrags() {
        ArrayList<Molecule> frags = new ArrayList<Molecule>();
        java.util.IdentityHashMap<MolAtom, Molecule> seen = new java.util.IdentityHashMap<MolAtom, Molecule>();
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom start = atoms.get(i);
            if (seen.containsKey(start)) {
                continue;
            }
            Molecule f = newFragment();
            frags.add(f);
            ArrayList<MolAtom> stack = new ArrayList<MolAtom>();
            stack.add(start);
            seen.put(start, f);
            while (!stack.isEmpty()) {
                MolAtom a = stack.remove(stack.size() - 1);
                for (int j = 0; j < a.getEdgeCount(); ++j) {
                    MolAtom b = a.getLigand(j);
                    if (!seen.containsKey(b)) {
                        seen.put(b, f);
                        stack.add(b);
                    }
                }
            }
        }
        for (int i = 0; i < atoms.size(); ++i) {
            seen.get(atoms.get(i)).atoms.add(atoms.get(i));
        }
        for (int i = 0; i < bonds.size(); ++i) {
            seen.get(bonds.get(i).getAtom1()).bonds.add(bonds.get(i));
        }
        return frags.toArray(new Molecule[frags.size()]);
    }

    private Molecule newFragment() {
        Molecule f = new Molecule();
        f.dim = dim;
        f.absStereo = absStereo;
        return f;
    }

    /**
     * Writes the molecule in a format, e.g. "smiles", "cxsmiles", "smarts", "mol", "sdf",
     * "name"; options may follow after a colon.
     */
    public String toFormat(String fmt) {
        try {
            return beldetia.formats.MolExporter.exportToFormat(this, fmt);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String toString() {
        return toFormat("smiles");
    }

    /** Removes the extra labels of all atoms. */
    public void clearExtraLabels() {
        for (int i = 0; i < atoms.size(); ++i) {
            atoms.get(i).setExtraLabel(null);
        }
    }
}
