/*
 * Splits a molecule into ring assemblies and builds one named part for each. A depth-first search
 * per undiscovered atom fills disc, low, time and the bond stack, and cuts the graph into
 * biconnected blocks; only blocks of more than one bond are kept. Blocks that share an atom are
 * then merged by relabelling, and each assembly gets a RingSystem, or, for several blocks, a spiro
 * namer. Before returning, the namer is given the atom map, then its part names, then its
 * numbering, in that order.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Finds the ring assemblies of a molecule: ring systems (the blocks of the molecule graph
 * that hold a cycle) joined by spiro atoms count as one. A single ring system becomes a
 * RingSystem part, a spiro assembly a spiro namer.
 */
class RingSystemRecognizer {
	/** The ring systems of a spiro assembly and how they are joined. */
	static class RingTree {
		/**
		 * Indexed in member order; the connections of each RingSystem refer to these indices.
		 */
		RingSystem[] ringSystems;
		/** Spiro atoms shared by three ring systems. */
		IntVector threeRingSpiroAtoms = new IntVector();
	}

	/**
	 * A disc of 0 marks an atom not yet reached; time starts at 0, so the first atom reached gets
	 * 1.
	 */
	private final Molecule m;
	private final int[] disc, low;
	private int time;
	private final ArrayList stack = new ArrayList();
	/** Ring blocks, each an ArrayList of bonds. */
	private final ArrayList blocks = new ArrayList();

	private RingSystemRecognizer(Molecule m) {
		this.m = m;
		disc = new int[m.getAtomCount()];
		low = new int[m.getAtomCount()];
	}

	/** One part per ring assembly, in order of their lowest atom index. */
	static Part[] separateRingsSystems(Molecule m) {
		RingSystemRecognizer r = new RingSystemRecognizer(m);
		// Each new start covers one more disconnected fragment.
		for(int i = 0; i < m.getAtomCount(); i++)
			if(r.disc[i] == 0)
				r.blocks(m.getAtom(i), null);
		int nb = r.blocks.size();
		int[] assembly = new int[nb];
		for(int i = 0; i < nb; i++)
			assembly[i] = i;
		// blocks that share an atom are one assembly
		for(int i = 0; i < nb; i++)
			for(int j = 0; j < i; j++)
				if(r.shared(i, j) != null) {
					// Every block with the old label takes the new one. Example: block 2 shares
					// atoms with blocks 0 and 1; at i=2, j=0 it takes label 0; at i=2, j=1 blocks
					// 0 and 2 both take label 1.
					int from = assembly[i], to = assembly[j];
					for(int k = 0; k < nb; k++)
						if(assembly[k] == from)
							assembly[k] = to;
				}
		ArrayList parts = new ArrayList();
		for(int a = 0; a < nb; a++) {
			IntVector members = new IntVector();
			for(int i = 0; i < nb; i++)
				if(assembly[i] == a)
					members.add(i);
			// Labels are always block indices, so this scan finds each assembly; an index no block
			// carries any more is skipped.
			if(members.size() > 0)
				parts.add(r.assemblyPart(members));
		}
		return (Part[]) parts.toArray(new Part[parts.size()]);
	}

	/** Tarjan's biconnected components; blocks of more than one bond hold rings. */
	private void blocks(MolAtom u, MolBond parentBond) {
		int iu = m.indexOf(u);
		disc[iu] = low[iu] = ++time;
		for(int i = 0; i < u.getEdgeCount(); i++) {
			MolBond e = u.getEdge(i);
			// Only the tree bond itself is skipped, compared by identity.
			if(e == parentBond)
				continue;
			MolAtom v = e.getOtherAtom(u);
			int iv = m.indexOf(v);
			if(disc[iv] == 0) {
				// The bond is pushed before recursing, so the bonds of the subtree's block lie
				// above it on the stack.
				stack.add(e);
				blocks(v, e);
				low[iu] = Math.min(low[iu], low[iv]);
				// Nothing below v reaches above u, so the bonds down to e form one block; a block
				// of one bond is a bridge and holds no ring.
				if(low[iv] >= disc[iu]) {
					ArrayList block = new ArrayList();
					Object b;
					do {
						b = stack.remove(stack.size() - 1);
						block.add(b);
					} while(b != e);
					if(block.size() > 1)
						blocks.add(block);
				}
			} else if(disc[iv] < disc[iu]) {
				stack.add(e);
				low[iu] = Math.min(low[iu], disc[iv]);
			}
		}
	}

	/** The atom two blocks share, or null. */
	private MolAtom shared(int i, int j) {
		ArrayList a = (ArrayList) blocks.get(i), b = (ArrayList) blocks.get(j);
		for(int x = 0; x < a.size(); x++)
			for(int y = 0; y < b.size(); y++) {
				MolBond p = (MolBond) a.get(x), q = (MolBond) b.get(y);
				if(p.getAtom1() == q.getAtom1() || p.getAtom1() == q.getAtom2())
					return p.getAtom1();
				if(p.getAtom2() == q.getAtom1() || p.getAtom2() == q.getAtom2())
					return p.getAtom2();
			}
		return null;
	}

	private static SubmoleculeBuilder copy(Molecule source, ArrayList bonds, Molecule local) {
		SubmoleculeBuilder b = new SubmoleculeBuilder(source);
		for(int i = 0; i < bonds.size(); i++) {
			MolBond bond = (MolBond) bonds.get(i);
			MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
			if(local != null) {
				a1 = SubmoleculeBuilder.localAtom(a1, local);
				a2 = SubmoleculeBuilder.localAtom(a2, local);
			}
			b.addBond(a1, a2);
		}
		return b;
	}

	private Part assemblyPart(IntVector members) {
		ArrayList bonds = new ArrayList();
		for(int i = 0; i < members.size(); i++)
			bonds.addAll((ArrayList) blocks.get(members.get(i)));
		SubmoleculeBuilder b = copy(m, bonds, null);
		Molecule local = b.getMolecule();
		int[] map = b.atomIndexMap.toArray();
		if(members.size() == 1)
			return new RingSystem(local, map);
		RingTree tree = new RingTree();
		int n = members.size();
		tree.ringSystems = new RingSystem[n];
		for(int i = 0; i < n; i++) {
			SubmoleculeBuilder c = copy(local, (ArrayList) blocks.get(members.get(i)), local);
			tree.ringSystems[i] = new RingSystem(c.getMolecule(), c.atomIndexMap.toArray());
		}
		int[] systems = new int[local.getAtomCount()];
		int spiroCount = 0;
		boolean allMonocycles = true, chain = true;
		for(int i = 0; i < n; i++) {
			allMonocycles &= tree.ringSystems[i].isMonocycle();
			for(int j = 0; j < i; j++) {
				MolAtom s = shared(members.get(i), members.get(j));
				if(s == null)
					continue;
				int spiro = local.indexOf(SubmoleculeBuilder.localAtom(s, local));
				tree.ringSystems[i].connections.add(j);
				tree.ringSystems[i].spiroAtoms.add(spiro);
				tree.ringSystems[j].connections.add(i);
				tree.ringSystems[j].spiroAtoms.add(spiro);
				// The first pair sharing an atom counts it as a spiro atom; the second marks it as
				// shared by three systems. For three systems on one atom the count runs 1, 2, 3.
				if(systems[spiro]++ == 0)
					spiroCount++;
				else if(systems[spiro] == 2)
					tree.threeRingSpiroAtoms.add(spiro);
			}
		}
		boolean terminal = false;
		for(int i = 0; i < n; i++) {
			// chain: no system has more than two connections; terminal: at least one has exactly
			// one.
			chain &= tree.ringSystems[i].connections.size() <= 2;
			terminal |= tree.ringSystems[i].connections.size() == 1;
		}
		GeneralSpiroNamer namer;
		if(allMonocycles)
			namer = new GeneralSpiroNamer(tree, local);
		else if(spiroCount == 1)
			namer = new MonoSpiroNamer(tree, local);
		else if(chain && terminal && tree.threeRingSpiroAtoms.size() == 0)
			namer = new UnbranchedSpiroNamer(tree, local);
		else
			namer = new GeneralSpiroNamer(tree, local);
		namer.atomIndexMap = map;
		namer.computePartNames();
		namer.computeNumbering();
		return namer;
	}
}
