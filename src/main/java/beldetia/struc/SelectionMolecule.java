package beldetia.struc;

/**
 * A selection of the atoms and bonds of a molecule: it holds the very same atom and bond
 * objects, so changing an atom of the selection changes the molecule.
 */
public class SelectionMolecule extends Molecule {
    /** Selects all atoms and bonds of a molecule (e.g. a fragment of Molecule.convertToFrags). */
    public SelectionMolecule(Molecule m) {
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
        setDim(m.getDim());
        setAbsStereo(m.isAbsStereo());
    }
}
