package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * What modifies the name of a SimplePart: its substituent prefixes, its principal
 * characteristic groups (the suffix) and, for a substituent, its ending ("yl"). Roots are atom
 * indices in the part's own molecule; a numbering maps them to locants.
 */
class Modifiers {
	ArrayList subs = new ArrayList();
	IntVector roots = new IntVector();
	ArrayList suffixes = new ArrayList();
	IntVector suffixRoots = new IntVector();
	boolean omitLocants;
	String ending;
	int endingAtom = -1;
	MolBond rootBond;

	/**
	 * Adds substituents; a root of -1 means no particular atom. The locant choice holds for
	 * the ones with a root, or for the suffix when none is left.
	 */
	void addSubstituents(boolean canOmitLocants, int[] roots, Part[] subs) {
		if(subs.length == 0)
			omitLocants = canOmitLocants;
		for(int i = 0; i < subs.length; i++) {
			this.subs.add(subs[i]);
			this.roots.add(roots[i]);
			if(roots[i] != -1)
				omitLocants = canOmitLocants;
		}
	}

	String getEnding() {
		return ending;
	}

	void setEnding(int atom, String ending) {
		this.ending = ending;
		endingAtom = atom;
	}

	void setEndingLocant(int atom) {
		endingAtom = atom;
	}

	void setRootBond(MolBond b, boolean flag) {
		rootBond = b;
	}

	/**
	 * Moves the most senior characteristic groups that can be cited as suffix from
	 * <tt>subs</tt> (and their roots) to the suffix. A substituent (with an ending) keeps them
	 * as prefixes.
	 */
	void findSuffixGroup(Molecule m, IntVector roots, ArrayList subs) {
		if(ending != null)
			return;
		int best = 0;
		for(int i = 0; i < subs.size(); i++)
			if(subs.get(i) instanceof CharacteristicGroup)
				best = Math.max(best, ((CharacteristicGroup) subs.get(i)).seniority());
		if(best == 0)
			return;
		int[] r = roots.toArray();
		ArrayList s = new ArrayList(subs);
		roots.setSize(0);
		subs.clear();
		for(int i = 0; i < s.size(); i++) {
			Object o = s.get(i);
			if(o instanceof CharacteristicGroup && ((CharacteristicGroup) o).seniority() == best) {
				suffixes.add(o);
				suffixRoots.add(r[i]);
			} else {
				subs.add(o);
				roots.add(r[i]);
			}
		}
	}

	/** Number of substituents and suffix groups with a root atom. */
	int count() {
		return subs.size() + suffixes.size();
	}

	/**
	 * Compares two numberings by lowest locants: the free valence, the suffix, all prefixes,
	 * then the prefixes in alphabetical order. &lt;0 means the first is better.
	 */
	int compare(int[] n1, int[] p1, int[] n2, int[] p2) {
		int d;
		if(endingAtom >= 0 && (d = key(n1, p1, endingAtom) - key(n2, p2, endingAtom)) != 0)
			return d;
		if((d = Util.compareKeys(keys(n1, p1, suffixRoots, true), keys(n2, p2, suffixRoots, true))) != 0)
			return d;
		if((d = Util.compareKeys(keys(n1, p1, roots, true), keys(n2, p2, roots, true))) != 0)
			return d;
		int[] order = alphabeticalRoots();
		for(int i = 0; i < order.length; i++)
			if((d = key(n1, p1, order[i]) - key(n2, p2, order[i])) != 0)
				return d;
		return 0;
	}

	private static int key(int[] n, int[] p, int atom) {
		return Util.locantKey(n[atom], p == null || p[atom] < 0 ? 0 : p[atom]);
	}

	private static int[] keys(int[] n, int[] p, IntVector roots, boolean sort) {
		IntVector v = new IntVector();
		for(int i = 0; i < roots.size(); i++)
			if(roots.get(i) >= 0)
				v.add(key(n, p, roots.get(i)));
		if(sort)
			v.sort();
		return v.toArray();
	}

	private int[] alphabeticalRoots() {
		TreeMap m = groups();
		IntVector v = new IntVector();
		for(java.util.Iterator it = m.values().iterator(); it.hasNext(); ) {
			Object[] g = (Object[]) it.next();
			v.addAll((IntVector) g[1]);
		}
		return v.toArray();
	}

	/** Prefix names by alphabetical key: { name, roots, count }. */
	private TreeMap groups() {
		TreeMap m = new TreeMap();
		for(int i = 0; i < subs.size(); i++) {
			Part sub = (Part) subs.get(i);
			String name = sub.getName();
			if(name.matches(".*[0-9].*")
				|| sub instanceof SimplePart && ((SimplePart) sub).modifiers.count() > 0)
				// enclosing marks nest as ( ), [ ( ) ], { [ ( ) ] }
				name = name.contains("[(") ? "{" + name + "}" : name.contains("(") ? "[" + name + "]"
					: "(" + name + ")";
			String key = name.replaceAll("[^a-z]", "") + " " + name;
			Object[] g = (Object[]) m.get(key);
			if(g == null)
				m.put(key, g = new Object[] { name, new IntVector(), new int[1] });
			((int[]) g[2])[0]++;
			if(roots.get(i) >= 0)
				((IntVector) g[1]).add(roots.get(i));
		}
		return m;
	}

	/** Writes the alphabetised substituent prefixes with their locants. */
	void printPrefix(int[] numbering, int[] primes, StringBuffer name) {
		TreeMap m = groups();
		int count = 0;
		for(java.util.Iterator it = m.values().iterator(); it.hasNext(); count++) {
			Object[] g = (Object[]) it.next();
			IntVector r = (IntVector) g[1];
			int n = ((int[]) g[2])[0];
			if(count > 0)
				Util.appendDash(name);
			if(!omitLocants && r.size() > 0) {
				Util.appendDash(name);
				name.append(locants(numbering, primes, r)).append('-');
			}
			String prefix = (String) g[0];
			name.append(Chem.multiplier(n, "([{".indexOf(prefix.charAt(0)) >= 0)).append(prefix);
		}
	}

	/** Writes the suffix, or for a substituent its ending, after the parent name. */
	void printSuffix(int[] numbering, int[] primes, boolean a, boolean b, StringBuffer name) {
		String s = name.toString();
		if(ending != null) {
			int atom = endingAtom < 0 ? 0 : endingAtom;
			boolean first = numbering[atom] == 1 && (primes == null || primes[atom] <= 0);
			// "-ane" becomes "-yl" for chains and monocycles; a von Baeyer spiro name keeps its locant
			if(first && s.endsWith("ane") && !s.matches(".*\\[[0-9.]+\\][a-z]*"))
				name.setLength(name.length() - 3);
			else if(s.endsWith("benzene") && ending.equals("yl"))
				name.replace(name.length() - 7, name.length(), "phen");
			else {
				elide(name);
				IntVector r = new IntVector();
				r.add(atom);
				name.append('-').append(locants(numbering, primes, r)).append('-');
			}
			name.append(ending);
		} else if(suffixes.size() > 0) {
			String text = Chem.multiplier(suffixes.size())
				+ ((CharacteristicGroup) suffixes.get(0)).suffix;
			if(s.endsWith("benzene") && text.equals("ol"))
				name.replace(name.length() - 7, name.length(), "phen");
			else {
				if("aeiouy".indexOf(text.charAt(0)) >= 0)
					elide(name);
				if(!omitLocants)
					name.append('-').append(locants(numbering, primes, suffixRoots)).append('-');
			}
			name.append(text);
		}
	}

	/** Drops the final "e" of a parent name before a vowel or a locant. */
	private static void elide(StringBuffer name) {
		int l = name.length();
		if(l > 0 && name.charAt(l - 1) == 'e')
			name.setLength(l - 1);
		else if(l > 1 && name.charAt(l - 1) == ']' && name.charAt(l - 2) == 'e')
			name.deleteCharAt(l - 2);
	}

	private static String locants(int[] numbering, int[] primes, IntVector roots) {
		int[] r = roots.toArray();
		Integer[] sorted = new Integer[r.length];
		for(int i = 0; i < r.length; i++)
			sorted[i] = Integer.valueOf(r[i]);
		final int[] n = numbering, p = primes;
		Arrays.sort(sorted, new java.util.Comparator() {
			public int compare(Object x, Object y) {
				return key(n, p, ((Integer) x).intValue()) - key(n, p, ((Integer) y).intValue());
			}
		});
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < sorted.length; i++) {
			int atom = sorted[i].intValue();
			if(i > 0)
				sb.append(',');
			sb.append(Util.locant(numbering[atom], primes == null || primes[atom] < 0 ? 0 : primes[atom]));
		}
		return sb.toString();
	}
}
