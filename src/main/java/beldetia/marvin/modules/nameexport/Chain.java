package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * An acyclic tree next to other parts, whose direction is not fixed yet. When a neighbour
 * becomes the parent it is rebuilt as a substituent from the atom it is attached by.
 */
class Chain extends SimplePart {
	/** The whole tree. */
	Molecule completeMolecule;
	/** Local atom index to index in the analysed molecule. */
	int[] completeAtomIndexMap;

	Chain(Molecule m, int[] atomIndexMap) {
		originalMolecule = completeMolecule = m;
		this.atomIndexMap = completeAtomIndexMap = atomIndexMap;
	}

	String stem() {
		throw new IllegalArgumentException("cannot name: a chain next to a ring as parent");
	}

	int[][] numberings() {
		return new int[0][];
	}
}
