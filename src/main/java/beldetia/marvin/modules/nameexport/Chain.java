package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * An acyclic tree next to other parts, whose direction is not fixed yet. When a neighbour
 * becomes the parent it is rebuilt as a substituent from the atom it is attached by; as the
 * parent itself it is named as a whole tree carrying its neighbours.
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

	private Acyclic.Tree tree() {
		return (Acyclic.Tree) Acyclic.create(completeMolecule);
	}

	String stem() {
		return tree().stem();
	}

	int[][] numberings() {
		return tree().numberings();
	}

	boolean canOmitLocant(int n) {
		return tree().canOmitLocant(n);
	}

	/** The tree named as parent, with the substituents attached to this chain. */
	protected void computeName(StringBuffer name) {
		Acyclic.Tree t = tree();
		int[] roots = modifiers.roots.toArray();
		for(int i = 0; i < roots.length; i++)
			if(roots[i] >= 0 && (Util.indexOf(roots[i], t.path) < 0
				|| completeMolecule.getAtom(roots[i]).getAtno() != 6))
				throw new IllegalArgumentException("cannot name: substituent off the principal chain");
		t.modifiers.addSubstituents(t.canOmitLocant(t.modifiers.count() + roots.length), roots,
			(Part[]) modifiers.subs.toArray(new Part[roots.length]));
		t.computeName(name);
	}
}
