package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

/**
 * A part named as a parent hydride (a chain, a ring system) with prefixes, suffix and, as a
 * substituent, an ending. Subclasses give the name stem and the candidate numberings.
 */
abstract class SimplePart extends Part {
	Modifiers modifiers = new Modifiers();
	/** Local atom index to index in the analysed molecule, or null. */
	int[] atomIndexMap;
	/** The local atom with the free valence, or null. */
	MolAtom radical;

	/** Makes a local atom the free valence of this part. */
	void setRadical(MolAtom a, int n) {
		radical = a;
		modifiers.setEnding(originalMolecule.indexOf(a), Chem.substituentEnding[a.getRadical() > 1 ? 2 : 1]);
	}

	/** Attaches a substituent that has no particular root atom. */
	void addSubstituent(Part sub) {
		modifiers.addSubstituents(false, new int[] { -1 }, new Part[] { sub });
	}

	/** Locants can be left out with <tt>n</tt> substituents. */
	boolean canOmitLocant(int n) {
		return false;
	}

	/** Writes the part's own prefixes (indicated hydrogen); <tt>inSpiro</tt> for a spiro component. */
	void namePrefix(Object descriptor, int[] numbering, boolean inSpiro, boolean b, StringBuffer name) {
	}

	/** The parent hydride name, e.g. "cyclohexane". */
	abstract String stem();

	/** Candidate numberings: local atom index to locant (0: not numbered). */
	abstract int[][] numberings();

	protected void computeName(StringBuffer name) {
		int[][] cands = numberings();
		int[] best = null;
		for(int i = 0; i < cands.length; i++)
			if(best == null || modifiers.compare(cands[i], null, best, null) < 0)
				best = cands[i];
		if(best == null)
			throw new IllegalArgumentException("cannot name: no numbering of " + stem());
		modifiers.printPrefix(best, null, name);
		namePrefix(null, best, false, false, name);
		name.append(stem());
		modifiers.printSuffix(best, null, false, false, name);
		label(best, null);
	}

	/**
	 * Writes the chosen locants as extra labels of the part's numbered atoms (substituents that
	 * share the molecule label their own atoms).
	 */
	void label(int[] numbering, int[] primes) {
		for(int i = 0; i < numbering.length && i < originalMolecule.getAtomCount(); i++)
			if(numbering[i] != 0)
				originalMolecule.getAtom(i).setExtraLabel(
					Util.locant(numbering[i], primes == null || primes[i] < 0 ? 0 : primes[i]));
	}
}
