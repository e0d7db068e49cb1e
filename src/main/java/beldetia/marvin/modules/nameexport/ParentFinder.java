package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Chooses the parent among the parts not yet used: a part with a free valence first, then the
 * part with the most senior principal characteristic groups (most of them), then ring systems
 * before chains, and the senior ring system: more rings, more ring atoms, more unsaturated
 * atoms. Ties go to the lower index.
 */
class ParentFinder {
	static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
		int best = -1;
		int[] bestRank = null;
		for(int i = 0; i < parts.length; i++) {
			if(parts[i] == null)
				continue;
			int[] rank = rank(parts, neighbours, i);
			if(best == -1 || Util.compareKeys(rank, bestRank) > 0) {
				best = i;
				bestRank = rank;
			}
		}
		if(best == -1)
			return null;
		Part parent = parts[best];
		// The most senior groups on the parent are its suffix.
		TopologyAnalyser.Neighbour[] n = neighbours[best];
		for(int i = 0; n != null && bestRank[1] > 0 && i < n.length; i++)
			if(groupSeniority(parts[n[i].neighbourIndex]) == bestRank[1])
				n[i].isSuffixOf = parent;
		return parent;
	}

	private static boolean isRing(Part p) {
		return p instanceof RingSystem || p instanceof GeneralSpiroNamer;
	}

	private static int groupSeniority(Part p) {
		return p instanceof CharacteristicGroup ? ((CharacteristicGroup) p).seniority() : 0;
	}

	/**
	 * { free valence, principal group seniority, number of such groups, ring 2 / chain 1,
	 * rings, ring atoms, unsaturated atoms }.
	 */
	private static int[] rank(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours, int i) {
		Part p = parts[i];
		int[] rank = new int[7];
		for(int a = p.getAtomCount(); --a >= 0; )
			if(Chem.isRadical(SubmoleculeBuilder.originalAtom(p.getAtom(a))))
				rank[0] = 1;
		TopologyAnalyser.Neighbour[] n = neighbours[i];
		for(int k = 0; n != null && k < n.length; k++) {
			Part q = parts[n[k].neighbourIndex];
			if(isRing(p) && isRing(q))
				throw new IllegalArgumentException("cannot name: ring assembly");
			count(rank, groupSeniority(q));
		}
		if(p instanceof Chain) {
			// groups inside the tree: one-atom heteroatoms on a carbon, in the analysed molecule
			Molecule m = ((Chain) p).completeMolecule;
			for(int a = 0; a < m.getAtomCount(); a++) {
				MolAtom at = SubmoleculeBuilder.originalAtom(m.getAtom(a));
				if(at.getAtno() != 6 && at.getEdgeCount() == 1) {
					Part g = SimpleGroup.lookup(at.getLigand(0), at);
					count(rank, groupSeniority(g));
				}
			}
		}
		rank[3] = isRing(p) ? 2 : p instanceof SimplePart ? 1 : 0;
		if(rank[3] == 2) {
			Molecule m = p.originalMolecule;
			rank[4] = m.getBondCount() - m.getAtomCount() + 1;
			rank[5] = m.getAtomCount();
			for(int a = 0; a < m.getAtomCount(); a++)
				for(int b = m.getAtom(a).getEdgeCount(); --b >= 0; )
					if(m.getAtom(a).getEdge(b).getType() > 1) {
						rank[6]++;
						break;
					}
		}
		return rank;
	}

	private static void count(int[] rank, int seniority) {
		if(seniority > rank[1]) {
			rank[1] = seniority;
			rank[2] = 0;
		}
		if(seniority > 0 && seniority == rank[1])
			rank[2]++;
	}
}
