package beldetia.util;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Sorts the bonds of a molecule into ring bonds and chain bonds.
 */
public class BondClassifier {
    private boolean[] ring = new boolean[0];

    /**
     * Classifies the bonds of a molecule; the result holds until the next call.
     */
    public void classify(Molecule mol) {
        IAtomContainer ac = CDKConverter.toCDK(mol);
        Cycles.markRingAtomsAndBonds(ac);
        ring = new boolean[mol.getBondCount()];
        for (int i = 0; i < ring.length; i++)
            ring[i] = ac.getBond(i).isInRing();
    }

    /**
     * Tells whether a bond of the last classified molecule lies in a ring.
     *
     * @param bondIndex the index of the bond
     */
    public boolean isRingBond(int bondIndex) {
        return ring[bondIndex];
    }
}
