package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

/** Chemical word stock of the names. */
class Chem {
	/** Ending of a substituent by the bond type to its parent (4: aromatic counts as single). */
	static String[] substituentEnding = { "yl", "yl", "ylidene", "ylidyne", "yl" };

	private static final String[] stems = { "meth", "eth", "prop", "but", "pent", "hex", "hept",
		"oct", "non", "dec", "undec", "dodec", "tridec", "tetradec", "pentadec", "hexadec",
		"heptadec", "octadec", "nonadec", "icos" };

	private static final String[] multipliers = { "", "", "di", "tri", "tetra", "penta", "hexa",
		"hepta", "octa", "nona", "deca" };

	/** The atom carries unpaired electrons. */
	static boolean isRadical(MolAtom a) {
		return a.getRadical() != 0;
	}

	/** Saturated hydrocarbon name of n carbons: "butane". */
	static String alkane(int n) {
		if(n < 1 || n > stems.length)
			throw new IllegalArgumentException("cannot name: chain of " + n + " atoms");
		return stems[n - 1] + "ane";
	}

	/** Multiplying prefix: "", "di", "tri" ... */
	static String multiplier(int n) {
		return multiplier(n, false);
	}

	/** Multiplying prefix; for a compound (parenthesised) prefix "bis", "tris", "tetrakis" ... */
	static String multiplier(int n, boolean compound) {
		if(n >= multipliers.length)
			throw new IllegalArgumentException("cannot name: " + n + " identical prefixes");
		if(!compound || n < 2)
			return multipliers[n];
		return n == 2 ? "bis" : n == 3 ? "tris" : multipliers[n] + "kis";
	}
}
