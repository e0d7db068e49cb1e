package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

/**
 * Plain stand-in for the Markush aromatizer (stubs/, see README): it aromatizes the real atoms
 * of the structure and leaves its R-group atoms as they are.
 */
public class MarkushAromata {
    /** Creates the aromatizer. */
    public MarkushAromata() {
    }

    /** Aromatizes the rings of the molecule. */
    public void aromatize(Molecule m) {
        m.aromatize();
    }
}
