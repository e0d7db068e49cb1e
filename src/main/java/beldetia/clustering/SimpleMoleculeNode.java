package beldetia.clustering;

import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

/**
 * A graph node that holds one molecule.
 */
public class SimpleMoleculeNode extends MBaseNode {
    private StaticMolecule mol;

    /** Creates the node of a molecule. */
    public SimpleMoleculeNode(StaticMolecule mol) {
        this.mol = mol;
    }

    /** Gets a copy of the molecule. */
    public Molecule getMolecule() {
        return mol.toMolecule();
    }

    /** Copies the node with its molecule, id and properties. */
    public MBaseNode copy() {
        SimpleMoleculeNode n = new SimpleMoleculeNode(mol);
        copyTo(n);
        return n;
    }
}
