package beldetia.struc;

/**
 * A snapshot of a molecule that does not change.
 */
public class StaticMolecule implements java.io.Serializable {
    private final Molecule mol;

    /** Takes a snapshot of a molecule. */
    public StaticMolecule(Molecule m) {
        mol = (Molecule) m.clone();
    }

    /** Gives a modifiable copy of the molecule back. */
    public Molecule toMolecule() {
        return (Molecule) mol.clone();
    }
}
