package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Builds the parts of an acyclic tree: the principal chain with its branches (alkyl, alkoxy
 * and one-atom groups), a substituent from a start atom, or a characteristic group.
 */
class Acyclic {
	/** The tree's molecule. */
	private final Molecule m;
	/** Local start atom of a substituent, or null. */
	private final MolAtom start;
	/** Bond of the analysed molecule to the part this tree hangs on, or null. */
	private final MolBond rootBond;
	private final int[] atomIndexMap;

	/** A tree next to other parts; <tt>substituted</tt> holds its atoms bonded to them. */
	Acyclic(Molecule m, MolAtom start, MolBond rootBond, int[] atomIndexMap, ArrayList parts,
		IntVector substituted, TopologyAnalyser ta) {
		this.m = m;
		this.start = start;
		this.rootBond = rootBond;
		this.atomIndexMap = atomIndexMap;
		for(int i = 0; i < m.getBondCount(); i++) {
			MolBond b = m.getBond(i);
			if(b.getType() != 1 && b.getAtom1().getAtno() == 6 && b.getAtom2().getAtno() == 6)
				throw new IllegalArgumentException("cannot name: unsaturated chain");
		}
	}

	/** A substituent or branch from <tt>start</tt> of a tree with <tt>numSubs</tt> neighbours. */
	Acyclic(Molecule m, MolAtom start, MolBond rootBond, int[] atomIndexMap, ArrayList subs,
		int numSubs, TopologyAnalyser ta) {
		this(m, start, rootBond, atomIndexMap, subs, (IntVector) null, ta);
	}

	/** Names a whole acyclic molecule or fragment. */
	static Part create(Molecule m) {
		return new Acyclic(m, null, null, null, null, 0, null).build(null, null, null);
	}

	/**
	 * The part of a tree next to a ring: a characteristic group that may become a suffix, or a
	 * Chain whose direction is fixed once its parent is known.
	 */
	Part create(boolean a, boolean b) {
		if(m.getAtomCount() == 1 && rootBond != null) {
			MolAtom s = SubmoleculeBuilder.originalAtom(m.getAtom(0));
			Part g = SimpleGroup.lookup(rootBond.getOtherAtom(s), s);
			if(g instanceof CharacteristicGroup && ((CharacteristicGroup) g).seniority() > 0) {
				g.originalMolecule = m;
				return g;
			}
		}
		return new Chain(m, atomIndexMap);
	}

	/** The substituent that starts at the start atom. */
	Part create() {
		return build(start, null, rootBond);
	}

	/** A characteristic group cited as a prefix. */
	Part branch() {
		MolAtom s = SubmoleculeBuilder.originalAtom(start);
		Part g = SimpleGroup.lookup(rootBond.getOtherAtom(s), s);
		if(!(g instanceof CharacteristicGroup))
			throw new IllegalArgumentException("cannot name: group " + s);
		g = ((CharacteristicGroup) g).asPrefix();
		g.originalMolecule = m;
		return g;
	}

	/**
	 * Builds the part from <tt>s</tt> (null: the whole tree) away from the local atom
	 * <tt>from</tt>; <tt>bond</tt> joins it to its parent.
	 */
	private Part build(MolAtom s, MolAtom from, MolBond bond) {
		boolean substituent = s != null;
		if(substituent && s.getAtno() != 6) {
			MolAtom c = null;
			for(int i = 0; i < s.getEdgeCount(); i++)
				if(s.getLigand(i) != from)
					c = c == null ? s.getLigand(i) : s;
			if(s.getAtno() == 8 && s.getCharge() == 0 && c != null && c != s && c.getAtno() == 6
				&& s.getEdgeTo(c).getType() == 1 && (bond == null || bond.getType() == 1))
				return new EtherSubstituent(m, s, build(c, s, s.getEdgeTo(c)));
			if(from != null && c == null) {
				Part g = SimpleGroup.lookup(from, s);
				if(g != null)
					return g;
			}
			throw new IllegalArgumentException("cannot name: substituent at " + s);
		}
		boolean[] carbon = new boolean[m.getAtomCount()];
		int count = 0;
		for(int i = 0; i < carbon.length; i++)
			if(s == null && m.getAtom(i).getAtno() == 6) {
				carbon[i] = true;
				count++;
			}
		if(s != null)
			count = markCarbons(s, from, carbon);
		if(count == 0)
			throw new IllegalArgumentException("cannot name: no carbon chain");
		int[] path = choosePath(carbon, s, from, !substituent);
		boolean[] onPath = new boolean[carbon.length];
		boolean ether = false;
		for(int i = 0; i < path.length; i++)
			onPath[path[i]] = true;
		for(int i = 0; i < path.length; i++)
			for(int j = m.getAtom(path[i]).getEdgeCount(); --j >= 0; ) {
				MolAtom n = m.getAtom(path[i]).getLigand(j);
				ether |= n.getAtno() == 8 && n.getEdgeCount() == 2 && n != from;
			}
		Tree t = ether && !substituent ? new EtherParent() : new Tree();
		t.originalMolecule = m;
		t.atomIndexMap = atomIndexMap;
		t.path = path;
		if(substituent) {
			t.radical = s;
			t.modifiers.setEnding(m.indexOf(s), Chem.substituentEnding[bond == null ? 1 : bond.getType()]);
			t.modifiers.setRootBond(bond, false);
		}
		ArrayList subs = new ArrayList();
		IntVector roots = new IntVector();
		for(int i = 0; i < path.length; i++) {
			MolAtom p = m.getAtom(path[i]);
			for(int j = 0; j < p.getEdgeCount(); j++) {
				MolAtom n = p.getLigand(j);
				if(n == from || onPath[m.indexOf(n)])
					continue;
				Part sub = build(n, p, p.getEdgeTo(n));
				if(sub instanceof EtherSubstituent && t instanceof EtherParent)
					((EtherParent) t).substituent = (EtherSubstituent) sub;
				roots.add(path[i]);
				subs.add(sub);
			}
		}
		boolean canOmit = t.canOmitLocant(subs.size());
		t.modifiers.findSuffixGroup(m, roots, subs);
		t.modifiers.addSubstituents(canOmit, roots.toArray(), (Part[]) subs.toArray(new Part[subs.size()]));
		return t;
	}

	/** Marks the carbons reached from <tt>s</tt> over C-C bonds, not through <tt>from</tt>. */
	private int markCarbons(MolAtom s, MolAtom from, boolean[] carbon) {
		int i = m.indexOf(s), count = 1;
		carbon[i] = true;
		for(int j = 0; j < s.getEdgeCount(); j++) {
			MolAtom n = s.getLigand(j);
			if(n != from && n.getAtno() == 6 && !carbon[m.indexOf(n)])
				count += markCarbons(n, s, carbon);
		}
		return count;
	}

	/**
	 * The principal chain among the marked carbons (through <tt>s</tt> if given): most
	 * suffix groups, then longest, then most branches; the first one found on a tie.
	 */
	private int[] choosePath(boolean[] carbon, MolAtom s, MolAtom from, boolean suffixes) {
		int[] best = null;
		int[] bestScore = null;
		int n = carbon.length;
		for(int i = 0; i < n; i++) {
			if(!carbon[i])
				continue;
			int[] prev = new int[n];
			java.util.Arrays.fill(prev, -2);
			prev[i] = -1;
			IntVector queue = new IntVector();
			queue.add(i);
			for(int q = 0; q < queue.size(); q++) {
				MolAtom a = m.getAtom(queue.get(q));
				for(int k = 0; k < a.getEdgeCount(); k++) {
					int b = m.indexOf(a.getLigand(k));
					if(carbon[b] && prev[b] == -2) {
						prev[b] = queue.get(q);
						queue.add(b);
					}
				}
			}
			for(int j = i; j < n; j++) {
				if(prev[j] == -2)
					continue;
				IntVector p = new IntVector();
				for(int k = j; k != -1; k = prev[k])
					p.add(k);
				int[] path = p.toArray();
				if(s != null && Util.indexOf(m.indexOf(s), path) < 0)
					continue;
				int[] score = score(path, from, suffixes);
				if(best == null || Util.compareKeys(score, bestScore) > 0) {
					best = path;
					bestScore = score;
				}
			}
		}
		return best;
	}

	private int[] score(int[] path, MolAtom from, boolean suffixes) {
		int groups = 0, branches = 0;
		for(int i = 0; i < path.length; i++) {
			MolAtom a = m.getAtom(path[i]);
			for(int j = 0; j < a.getEdgeCount(); j++) {
				MolAtom n = a.getLigand(j);
				if(n == from || Util.indexOf(m.indexOf(n), path) >= 0)
					continue;
				branches++;
				Part g = n.getEdgeCount() == 1 ? SimpleGroup.lookup(a, n) : null;
				if(suffixes && g instanceof CharacteristicGroup && ((CharacteristicGroup) g).seniority() > 0)
					groups++;
			}
		}
		return new int[] { groups, path.length, branches };
	}

	/** A chain part with a fixed principal chain: a parent alkane or an alkyl substituent. */
	static class Tree extends SimplePart {
		/** Local atom indices of the principal chain, in order. */
		int[] path;

		String stem() {
			return Chem.alkane(path.length);
		}

		int[][] numberings() {
			int n = originalMolecule.getAtomCount();
			int[] forward = new int[n], backward = new int[n];
			for(int i = 0; i < path.length; i++) {
				forward[path[i]] = i + 1;
				backward[path[path.length - 1 - i]] = i + 1;
			}
			return new int[][] { forward, backward };
		}

		boolean canOmitLocant(int n) {
			return path.length == 1 || path.length == 2 && n + (modifiers.getEnding() != null ? 1 : 0) <= 1;
		}
	}
}
