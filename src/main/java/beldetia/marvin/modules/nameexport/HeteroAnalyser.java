package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Comparator;

/** Skeletal heteroatoms of a ring system and their replacement ("a") prefixes. */
class HeteroAnalyser {
	/** Atomic numbers in the order of seniority: O &gt; S &gt; Se &gt; Te &gt; N &gt; P ... */
	private static final int[] order = { 8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 80 };
	private static final String[] prefixes = { "oxa", "thia", "selena", "tellura", "aza", "phospha",
		"arsa", "stiba", "bisma", "sila", "germa", "stanna", "plumba", "bora", "mercura" };

	/** A heteroatom with its locant. */
	static class HeteroAtom {
		final int rank;
		final int locant;
		final int primes;

		HeteroAtom(int atno, int locant, int primes) {
			rank = Util.indexOf(atno, order);
			if(rank < 0)
				throw new IllegalArgumentException("cannot name: ring atom " + atno);
			this.locant = locant;
			this.primes = primes;
		}

		int key() {
			return Util.locantKey(locant, primes);
		}
	}

	/** The non-carbon atoms, by locant. */
	static HeteroAtom[] findHeteroAtoms(Molecule m, int[] numbering, int[] primes) {
		java.util.ArrayList l = new java.util.ArrayList();
		for(int i = 0; i < m.getAtomCount(); i++) {
			int atno = m.getAtom(i).getAtno();
			if(atno != 6 && atno != 1)
				l.add(new HeteroAtom(atno, numbering[i], primes == null || primes[i] < 0 ? 0 : primes[i]));
		}
		HeteroAtom[] res = (HeteroAtom[]) l.toArray(new HeteroAtom[l.size()]);
		Arrays.sort(res, new Comparator() {
			public int compare(Object a, Object b) {
				return ((HeteroAtom) a).key() - ((HeteroAtom) b).key();
			}
		});
		return res;
	}

	/**
	 * &gt;0 if <tt>a</tt> is worse: higher locants for all heteroatoms together, then for the
	 * heteroatoms in order of seniority.
	 */
	static int compareHeteroAtoms(HeteroAtom[] a, HeteroAtom[] b) {
		int d = Util.compareKeys(keys(a, false), keys(b, false));
		return d != 0 ? d : Util.compareKeys(keys(a, true), keys(b, true));
	}

	private static int[] keys(HeteroAtom[] h, boolean bySeniority) {
		int[] k = new int[h.length];
		for(int i = 0; i < h.length; i++)
			k[i] = (bySeniority ? h[i].rank << 16 : 0) + h[i].key();
		Arrays.sort(k);
		return k;
	}

	/** Appends the replacement prefixes, e.g. "1,4-dioxa" or "1-oxa-4-aza". */
	static void nameHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean b, StringBuffer name) {
		HeteroAtom[] h = findHeteroAtoms(m, numbering, primes);
		if(h.length == 0)
			return;
		Util.appendDash(name);
		boolean first = true;
		for(int r = 0; r < order.length; r++) {
			StringBuffer locants = new StringBuffer();
			int count = 0;
			for(int i = 0; i < h.length; i++)
				if(h[i].rank == r) {
					locants.append(count++ > 0 ? "," : "").append(Util.locant(h[i].locant, h[i].primes));
				}
			if(count == 0)
				continue;
			if(!first)
				name.append('-');
			first = false;
			name.append(locants).append('-').append(Chem.multiplier(count)).append(prefixes[r]);
		}
	}
}
