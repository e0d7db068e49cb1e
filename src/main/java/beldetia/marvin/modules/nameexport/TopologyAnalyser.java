package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/** This class is responsible for determining the
	fragment structure of a molecule.
	This is done by first separating all cyclic parts of the molecule,
	then building simple parenthesis substituents until the whole
	molecule is split. */

public class TopologyAnalyser {
	/** Molecule to analyse. */
	Molecule m;
	/** Record that we visited all atoms in this fragment. */
	boolean[] visited;
	/** Which part owns the atom in the molecule. */
	Part[] owner;
	/** Parts of the molecule. */
	Part[] parts;
	/** Most probable parent. */
	Part parent;
	/** Neighbouring parts and their respective connection atoms. */
	Neighbour[][] neighbours;

	/**
	 * Both arrays are indexed by atom index in m, so m must not gain or lose atoms while this
	 * analyser is in use.
	 */
	TopologyAnalyser(Molecule m) {
		this.m = m;
		visited = new boolean[m.getAtomCount()];
		owner = new Part[m.getAtomCount()];
	}

	Part[] analyse() {
		Part[] rings = RingSystemRecognizer.separateRingsSystems(m);
		// With no rings and a single fragment, the whole molecule is one acyclic part.
		if(rings.length == 0 && m.getFragCount() == 1) {
			Part p = Acyclic.create(m);
			if(p instanceof SimplePart)
				findRadical((SimplePart) p);
			return new Part[] { p };
		}
		// A ring part that spans every atom of the molecule is the whole answer.
		if(rings.length > 0 && m.getAtomCount() == rings[0].originalMolecule.getAtomCount()) {
			if(rings[0] instanceof SimplePart)
				findRadical((SimplePart) rings[0]);
			return new Part[] { rings[0] };
		}
		// Ring atoms must be owned before findAllParts runs, so that findTree treats them as
		// attach points instead of walking into them.
		for(int r = rings.length ; --r >= 0; )
			markOwner(rings[r]);
		findAllParts(rings);
		ArrayList res = new ArrayList();
		// Each parent's substituents are cleared from parts by findSubstituents, so later rounds
		// pick from the remaining fragments only.
		do {
			parent = getNextFragment();
			if(parent != null)
				res.add(parent);
		} while(parent != null);
		return (Part[]) res.toArray(new Part [res.size()]);
	}

	Part getNextFragment() {
		parent = ParentFinder.parent(parts, neighbours);
		if(parent == null)
			return null;
		if(parent instanceof SimplePart)
			findRadical((SimplePart) parent);
		findSubstituents(Util.indexOf(parent, parts));
		return parent;
	}

	/** For all atoms in <tt>rings</tt>, lookup and/or build all parts
		and the neighbour relations between all of them. */
	private void findAllParts(Part[] rings) {
		ArrayList parts = new ArrayList(); // all parts of the molecule
		ArrayList neighbours = new ArrayList(); // list of Neighbour's
		// parts and neighbours are kept the same length: the neighbour list at index i belongs to
		// parts[i]. Rings take the first slots, in reverse order.
		for(int ringIndex = rings.length ; --ringIndex >= 0; ) {
			parts.add(rings[ringIndex]);
			neighbours.add(null);
		}
		for(int ringIndex = rings.length ; --ringIndex >= 0; )
			findAcyclicParts(rings[ringIndex], parts, neighbours);
		// Atoms still unvisited lie in fragments that touch no ring; each one becomes a standalone
		// part.
		for(int atomIndex = m.getAtomCount() ; --atomIndex >= 0; )
			if(!visited[atomIndex]) {
				visited[atomIndex] = true;
				parts.add(findTree(m.getAtom(atomIndex), null, parts, true));
				neighbours.add(null);
			}
		this.parts = (Part[]) parts.toArray(new Part [parts.size()]);
		this.neighbours = new Neighbour[neighbours.size()][];
		for(int partIndex = neighbours.size() ; --partIndex >= 0; ) {
			ArrayList n = (ArrayList) neighbours.get(partIndex);
			if(n != null)
				this.neighbours[partIndex] = (Neighbour[]) n.toArray(new Neighbour [n.size()]);
		}
	}

	/** Mark all atoms in <tt>part</tt> in <tt>owner</tt>. */
	private void markOwner(Part part) {
		for(int i = part.getAtomCount(); --i >= 0; ) {
			int index = m.indexOf(SubmoleculeBuilder.originalAtom(part.getAtom(i)));
			owner[index] = part;
		}
	}

	/** If <tt>part</tt> contains a marked atom, then make that atom a radical. */
	private void findRadical(SimplePart part) {
		for(int i = part.getAtomCount(); --i >= 0; ) {
			MolAtom a = part.getAtom(i);
			if(Chem.isRadical(SubmoleculeBuilder.originalAtom(a))) {
				part.setRadical(a, 0);
				break;
			}
		}
	}

	/** For each atom in <tt>part</tt>, if it is connected to a different part,
		then look up and/or build that part and create neighbour objects. */
	private void findAcyclicParts(Part part, ArrayList parts, ArrayList neighbours) {
		int neighbourIndex;
		Part owner;
		for(int i = part.getAtomCount(); --i >= 0; ) {
			MolAtom sourceAtom = SubmoleculeBuilder.originalAtom(part.getAtom(i));
			visited[m.indexOf(sourceAtom)] = true;
			for(int n = sourceAtom.getEdgeCount(); --n >= 0; ) {
				MolAtom neighbour = sourceAtom.getLigand(n);
				int index = m.indexOf(neighbour);
				visited[index] = true;
				// This local owner shadows the field. A neighbour inside the same ring part is not
				// a connection.
				if((owner = this.owner[index]) == part)
					continue;
				if(owner == null) {
					// the neighbour is not yet visited ... find the part
					owner = findTree(neighbour, sourceAtom.getEdgeTo(neighbour), parts, false);
					// Building the tree can append group parts to parts. They get empty neighbour
					// slots, keeping both lists aligned, and are attached to the ring with root -1
					// before the new owner is appended.
					if(parts.size() > neighbours.size()) {
						int numGroupSubstituents = parts.size() - neighbours.size();
						Part[] groupSubstituents = new Part [numGroupSubstituents];
						int[] roots = new int [numGroupSubstituents];
						for(int r = numGroupSubstituents; --r >= 0; ) {
							groupSubstituents[r] = (Part) parts.get(neighbours.size());
							roots[r] = -1;
							neighbours.add(null);
						}
						((SimplePart) part).modifiers.addSubstituents(
							false, roots, groupSubstituents);
					}
					neighbourIndex = parts.size();
					parts.add(owner);
					neighbours.add(null);
				} else
					neighbourIndex = parts.indexOf(owner);


				// The link is recorded in both directions: the ring sees the tree part starting at
				// neighbour, and the tree part sees the ring starting at sourceAtom.
				addNeighbour(
					part, neighbourIndex,
					parts, neighbours,
					index, sourceAtom, neighbour);
				addNeighbour(
					owner, parts.indexOf(part),
					parts, neighbours,
					m.indexOf(sourceAtom), neighbour, sourceAtom);
			}
		}
	}

	private void addNeighbour(
		Part part, int neighbourIndex,
		ArrayList parts, ArrayList neighbours,
		int startIndex, MolAtom root, MolAtom start
	) {
		int partIndex = parts.indexOf(part);
		ArrayList partNeighbours = (ArrayList) neighbours.get(partIndex);
		// Neighbour lists are created on first use, so parts without connections keep null.
		if(partNeighbours == null)
			neighbours.set(partIndex, partNeighbours = new ArrayList());
		partNeighbours.add(new Neighbour(
			neighbourIndex, startIndex, root, start));
	}

	/** A neighbouring Part.
		The root atom is owned by the part that has this neighbour.
		<tt>neighbourIndex</tt> is the index of the neighbouring part.
		The start atom is owned by the neighbouring part. */
	static class Neighbour {
		int neighbourIndex;

		/** Index (in <tt>m</tt>) of <tt>start</tt>. */
		int startIndex;

		/** Root atom, owned by the part that has this neighbour. */
		MolAtom root;

		/** Start atom of the other part. */
		MolAtom start;

		/** Name of this part is a suffix after the other part. */
		Part isSuffixOf;

		Neighbour(int neighbourIndex, int startIndex, MolAtom root, MolAtom start) {
			this.neighbourIndex = neighbourIndex;
			this.startIndex = startIndex;
			this.root = root;
			this.start = start;
		}
	}

	/** Find all substituents starting from <tt>parts[partIndex]</tt>,
		Designate root atoms to substituents. */
	private void findSubstituents(int partIndex) {
		Part part = parts[partIndex];
		// Clearing the slot first marks this part as consumed. Every link is stored both ways, so
		// the back link from a neighbour then fails the null check below instead of recursing
		// forever.
		parts[partIndex] = null;
		Neighbour[] neighbours = this.neighbours[partIndex];
		if(neighbours == null)
			return;
		ArrayList subs = new ArrayList();
		IntVector roots = new IntVector();
		Part owner;
		SimplePart sp = null;
		if(part instanceof SimplePart)
			sp = (SimplePart) part;
		for(int i = neighbours.length; --i >= 0; ) {
			Neighbour n = neighbours[i];
			if((owner = parts[n.neighbourIndex]) == null)
				continue;
			if(owner instanceof Chain) {
				Chain chain = (Chain) owner;
				chain.completeMolecule.clearExtraLabels();
				parts[n.neighbourIndex] = owner =
					createAcyclicSubstituent(chain.completeMolecule, n.root, n.start,
					chain.completeAtomIndexMap, this.neighbours[n.neighbourIndex].length, subs);
				// The substituent built from a chain may add group parts to subs. roots is padded
				// with -1 so it stays parallel to subs.
				while(subs.size() > roots.size())
					roots.add(-1);
			} else if(owner instanceof CharacteristicGroup) {
				MolBond rootBond = n.root.getEdgeTo(n.start);
				// A characteristic group is rebuilt as a branch unless it is the suffix of the
				// current parent or has no molecule. In those cases only its root bond is set.
				if(owner.originalMolecule != null && n.isSuffixOf != parent) {
					owner.originalMolecule.clearExtraLabels();
					parts[n.neighbourIndex] = owner =
						new Acyclic(owner.originalMolecule,
						SubmoleculeBuilder.localAtom(n.start, owner.originalMolecule),
						rootBond, null, subs, this.neighbours[n.neighbourIndex].length,
						this).branch();
				} else
					((CharacteristicGroup) owner).setRootBond(rootBond);
			}
			owner.root = n.root;
			Part realParent;
			// A substituent claimed by a part other than this one is attached there and gets no
			// root entry here.
			if((realParent = part.getRealParent(owner)) != null)
				realParent.addSubstituent(owner);
			else {
				if(sp != null) {
					int rootIndex;
					// roots is filled only for a SimplePart, giving the root's index in the part's
					// own molecule.
					if(sp.atomIndexMap != null)
						rootIndex = Util.indexOf(m.indexOf(n.root), sp.atomIndexMap);
					else
						rootIndex = sp.originalMolecule.indexOf(
							SubmoleculeBuilder.localAtom(n.root, sp.originalMolecule));
					roots.add(rootIndex);
				}
				subs.add(owner);
			}
			if(owner instanceof SimplePart) {
				// An ether parent takes over this slot. Naming continues from its substituent, and
				// the generic recursion below is skipped.
				if(owner instanceof EtherParent) {
					EtherParent ether = (EtherParent) owner;
					ether.setParent(part);
					parts[n.neighbourIndex] = null;
					findSubstituents(Util.indexOf(ether.getSubstituent(), parts));
					continue;
				}
				SimplePart child = (SimplePart) owner;
				if(!(child instanceof Chain) && !(child instanceof EtherSubstituent)) {
					int radicalIndex = child.originalMolecule.indexOf(
						SubmoleculeBuilder.localAtom(n.start, child.originalMolecule));
					// The start atom, in the child's local molecule, becomes its radical. The
					// ending comes from the bond type unless an ending already exists, in which
					// case only its locant is moved.
					child.radical = child.originalMolecule.getAtom(radicalIndex);
					if(child.modifiers.getEnding() == null) {
						MolBond rootBond = n.start.getEdgeTo(n.root);
						child.modifiers.setEnding(radicalIndex,
							Chem.substituentEnding[rootBond.getType()]);
						child.modifiers.setRootBond(rootBond, false);
					} else
						child.modifiers.setEndingLocant(radicalIndex);
				}
			}
			findSubstituents(n.neighbourIndex); // recurse to the neighbours
		}
		if(subs.size() == 0)
			return;
		if(sp == null) {
			if(part instanceof SubstituablePart)
				((SubstituablePart) part).setSubstituents((Part[]) subs.toArray(new Part[subs.size()]));
			return;
		}
		// The locant decision uses the substituent count before findSuffixGroup runs.
		boolean canOmitLocants = sp.canOmitLocant(subs.size());
		sp.modifiers.findSuffixGroup(part.originalMolecule, roots, subs);
		sp.modifiers.addSubstituents(canOmitLocants, roots.toArray(),
			(Part[]) subs.toArray(new Part[subs.size()]));
	}

	private Part findTree(MolAtom radical, MolBond rootBond, ArrayList parts, boolean alone) {
		SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
		builder.add(radical).valenceCheck();
		findTree(radical, builder);
		Molecule m = builder.getMolecule();
		int[] atomIndexMap = builder.atomIndexMap.toArray();
		IntVector substituted;
		if(builder.attachPointIndex == 0)
			substituted = null;
		else {
			substituted = new IntVector();
			// attachPoints holds two atoms per point, so attachPointIndex counts twice the points.
			// For example, 6 means 3 points. Each tree-side atom is mapped to its local index.
			for(int i = 0; i < builder.attachPointIndex / 2; i++) {
				MolAtom root = builder.attachPoints[2 * i];
				MolAtom start = builder.attachPoints[2 * i + 1];
				int substitutedIndex = this.m.indexOf(start);
				substituted.add(Util.indexOf(substitutedIndex, atomIndexMap));
			}
		}
		Part res = alone ? Acyclic.create(m) :
			new Acyclic(m, null, rootBond, atomIndexMap, parts, substituted, this).create(false, true);
		// Recording the owner of every tree atom lets later lookups reuse this part instead of
		// rebuilding it.
		for(int i = m.getAtomCount(); --i >= 0; )
			owner[atomIndexMap[i]] = res;
		return res;
	}

	private Part createAcyclicSubstituent(Molecule m, MolAtom root, MolAtom start, int[] atomIndexMap, int numSubs, ArrayList parts) {
		// A single-atom chain is first looked up as a known simple group.
		if(m.getAtomCount() == 1) {
			Part res = SimpleGroup.lookup(root, start);
			if(res != null)
				return res;
		}
		MolBond bond = root.getEdgeTo(start);
		MolAtom localStart = m.getAtom(Util.indexOf(this.m.indexOf(start), atomIndexMap));
		return new Acyclic(m, localStart, bond, atomIndexMap, parts, numSubs, this).create();
	}

	/** Traverse in the molecule from <tt>atom</tt>.
		<tt>visited</tt> already visited atoms and <tt>builder</tt> builds the tree. */
	private void findTree(MolAtom atom, SubmoleculeBuilder builder) {
		for(int i = atom.getEdgeCount(); --i >= 0; ) {
			MolAtom n = atom.getLigand(i);
			int index = m.indexOf(n);
			// Atoms owned by another part end the walk and become attach points. visited keeps
			// each free atom to one bond. Recursion depth grows with chain length.
			if(owner[index] != null) {
				builder.addAttachPoint(n, atom);
				continue;
			}
			if(visited[index])
				continue;
			visited[index] = true;
			builder.addBond(atom, n);
			findTree(n, builder);
		}
	}

	/** Which part owns this atom. */
	Part getOwner(MolAtom a) {
		return owner[m.indexOf(a)];
	}

	private final boolean dbg = false;
}
