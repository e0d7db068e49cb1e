package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolBond;

/**
 * A functional group of one atom: cited as a prefix ("hydroxy") or, when it is the principal
 * group of its parent, as a suffix ("ol").
 */
class CharacteristicGroup extends Part {
	final String prefix;
	/** Suffix form, or null if the group is cited as a prefix only. */
	final String suffix;
	/** Seniority as principal group: higher is more senior. */
	private final int seniority;
	MolBond rootBond;

	CharacteristicGroup(String prefix, String suffix, int seniority) {
		this.prefix = prefix;
		this.suffix = suffix;
		this.seniority = seniority;
	}

	/** Seniority as a suffix, 0 if it cannot be one. */
	int seniority() {
		return suffix == null ? 0 : seniority;
	}

	void setRootBond(MolBond bond) {
		rootBond = bond;
	}

	/** The same group cited as a prefix only. */
	CharacteristicGroup asPrefix() {
		CharacteristicGroup g = new CharacteristicGroup(prefix, null, 0);
		g.originalMolecule = originalMolecule;
		g.rootBond = rootBond;
		return g;
	}

	protected void computeName(StringBuffer name) {
		name.append(prefix);
	}
}
