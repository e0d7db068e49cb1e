package beldetia.enumeration.supergraph;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Plain stand-in for the Markush supergraph engine (stubs/, see README): it only tells whether
 * a molecule is a Markush structure, i.e. holds R-group atoms (alias R1, R2, ...).
 */
public class Supergraph {
    /** Tells whether the molecule has an R-group atom. */
    public static boolean isMarkushMolecule(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 0 && a.getAliasstr() != null && a.getAliasstr().matches("R\\d+")) {
                return true;
            }
        }
        return false;
    }
}
