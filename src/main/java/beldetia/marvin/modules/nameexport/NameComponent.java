package beldetia.marvin.modules.nameexport;

import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * One component ring system of a spiro name, with the numberings of its name that give its
 * spiro atoms the lowest locants.
 */
class NameComponent implements Comparable {
	/** Spiro atoms as local atom indices, in chain order (incoming first). */
	IntVector localSpiroAtoms = new IntVector();
	/** Tied numberings: [k][0] local atom to spiro molecule atom, [k][1] local atom to locant. */
	int[][][] results;
	/** The part that names the component. */
	SimplePart part;
	String name;
	private final int[] map;
	private final int[][] all;
	private int chosen;

	NameComponent(RingSystem rs) {
		part = rs;
		name = rs.stem();
		map = rs.atomIndexMap;
		all = rs.numberings();
		filter();
	}

	/** Adds a spiro atom, given as an atom index of the spiro molecule. */
	void addSpiroAtom(int atom) {
		localSpiroAtoms.add(Util.indexOf(atom, map));
		filter();
	}

	/** Keeps the numberings with the lowest set of spiro locants. */
	private void filter() {
		ArrayList keep = new ArrayList();
		int[] best = null;
		for(int i = 0; i < all.length; i++) {
			IntVector keys = new IntVector();
			for(int j = 0; j < localSpiroAtoms.size(); j++)
				keys.add(Util.locantKey(all[i][localSpiroAtoms.get(j)], 0));
			keys.sort();
			int d = best == null ? -1 : Util.compareKeys(keys.toArray(), best);
			if(d < 0) {
				keep.clear();
				best = keys.toArray();
			}
			if(d <= 0)
				keep.add(new int[][] { map, all[i] });
		}
		results = (int[][][]) keep.toArray(new int[keep.size()][][]);
		chosen = 0;
	}

	/**
	 * Chooses the numbering with the lowest spiro locants in chain order, then the one that the
	 * modifiers rate lowest, and writes it into numbering on the atoms whose primes are k.
	 */
	void choose(Modifiers modifiers, int[] numbering, int[] primes, int k) {
		int[] best = null;
		for(int i = 0; i < results.length; i++) {
			int[] num = numbering.clone();
			for(int j = 0; j < map.length; j++)
				if(primes[map[j]] == k)
					num[map[j]] = results[i][1][j];
			int d = best == null ? -1 : Util.compareKeys(keys(i), keys(chosen));
			if(d == 0)
				d = modifiers.compare(num, primes, best, primes);
			if(d < 0) {
				chosen = i;
				best = num;
			}
		}
		System.arraycopy(best, 0, numbering, 0, best.length);
	}

	private int[] keys(int k) {
		int[] keys = new int[localSpiroAtoms.size()];
		for(int j = 0; j < keys.length; j++)
			keys[j] = Util.locantKey(results[k][1][localSpiroAtoms.get(j)], 0);
		return keys;
	}

	/** Citation order: alphanumerical by name; 0 for identical components. */
	public int compareTo(Object o) {
		return name.compareTo(((NameComponent) o).name);
	}

	int[] getNumbering() {
		return results[chosen][1];
	}

	Object getDescriptor() {
		return Integer.valueOf(chosen);
	}
}
