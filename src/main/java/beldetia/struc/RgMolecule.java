package beldetia.struc;

/**
 * A molecule that may hold R-group atoms (atoms with an alias such as "R1").
 */
public class RgMolecule extends Molecule {
    /** Creates an empty molecule. */
    public RgMolecule() {
    }
}
