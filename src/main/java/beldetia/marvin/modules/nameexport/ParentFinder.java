package beldetia.marvin.modules.nameexport;

/**
 * Chooses the parent among the parts not yet used: a part with a free valence first, then
 * ring systems, then other parent hydrides. Ties go to the lower index.
 */
class ParentFinder {
	static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
		int best = -1, bestRank = -1;
		for(int i = 0; i < parts.length; i++) {
			if(parts[i] == null)
				continue;
			int rank = rank(parts[i]);
			if(rank > bestRank) {
				best = i;
				bestRank = rank;
			}
		}
		if(best == -1)
			return null;
		Part parent = parts[best];
		// The most senior groups on the parent are its suffix.
		TopologyAnalyser.Neighbour[] n = neighbours[best];
		if(n != null && parent instanceof SimplePart) {
			int seniority = 0;
			for(int i = 0; i < n.length; i++)
				seniority = Math.max(seniority, groupSeniority(parts[n[i].neighbourIndex]));
			for(int i = 0; seniority > 0 && i < n.length; i++)
				if(groupSeniority(parts[n[i].neighbourIndex]) == seniority)
					n[i].isSuffixOf = parent;
		}
		return parent;
	}

	private static int groupSeniority(Part p) {
		return p instanceof CharacteristicGroup ? ((CharacteristicGroup) p).seniority() : 0;
	}

	private static int rank(Part p) {
		int rank = 0;
		for(int i = p.getAtomCount(); --i >= 0; )
			if(Chem.isRadical(SubmoleculeBuilder.originalAtom(p.getAtom(i))))
				rank = 4;
		if(p instanceof RingSystem || p instanceof GeneralSpiroNamer)
			return rank + 2;
		return p instanceof SimplePart ? rank + 1 : rank;
	}
}
