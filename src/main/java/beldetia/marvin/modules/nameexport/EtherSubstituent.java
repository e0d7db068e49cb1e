package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** An alkoxy substituent: the oxygen (its free valence) and its alkyl group. */
class EtherSubstituent extends SimplePart {
	private final Part alkyl;

	EtherSubstituent(Molecule m, MolAtom oxygen, Part alkyl) {
		originalMolecule = m;
		radical = oxygen;
		this.alkyl = alkyl;
	}

	String stem() {
		return alkyl.getName();
	}

	int[][] numberings() {
		return new int[0][];
	}

	/** "ethyl" gives "ethoxy"; longer or substituted alkyls keep their name before "oxy". */
	protected void computeName(StringBuffer name) {
		String a = alkyl.getName();
		if(a.matches("(meth|eth|prop|but)yl"))
			name.append(a.substring(0, a.length() - 2)).append("oxy");
		else if(a.matches(".*[0-9].*"))
			name.append('(').append(a).append(")oxy");
		else
			name.append(a).append("oxy");
	}
}
