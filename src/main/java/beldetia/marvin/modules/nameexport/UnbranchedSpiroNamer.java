/*
 * Names a spiro assembly whose ring systems form an unbranched chain. computePartNames walks from
 * a terminal ring system to the other end, naming each system and recording the spiro atoms it
 * shares with its neighbours, then orients the chain. The chain is oriented by comparing mirrored
 * components, then spiro locants, then heteroatom ranking. computeName renumbers once substituents
 * are known and resolves any remaining tie of direction. When every component matches and there
 * are at most three, it prints a spirobi, spiroter or dispiroter name; otherwise it defers to the
 * superclass.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Collections;
import java.util.Iterator;

class UnbranchedSpiroNamer extends GeneralSpiroNamer {

	UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
		super(tree, m);
	}

	void computePartNames() {
		// start from a terminal element
		int terminal = findTerminal(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
		getAllNames(terminal, new boolean[tree.ringSystems.length], -1);
		sortChain();
	}

	/**
	 * Depth-first walk that follows the first unvisited connection until it reaches a ring system
	 * with exactly one connection; if a walk ends with no unvisited neighbour, it throws an Error.
	 */
	private int findTerminal(int node, RingSystem[] ringSystems, boolean[] visited) {
		visited[node] = true;
		RingSystem rs = ringSystems[node];
		IntVector neighbours = rs.connections;
		if(neighbours.size() == 1)
			return node;
		for(int i = 0; i < neighbours.size(); i++)
			if(!visited[neighbours.get(i)])
				return findTerminal(neighbours.get(i), ringSystems, visited);
		throw new Error("Impossible, there must be a terminal ring system");
	}

	/**
	 * Only the first unvisited neighbour is followed, so each component gets its incoming spiro
	 * atom first and its outgoing one second. The starting terminal has only an outgoing atom.
	 */
	private void getAllNames(int node, boolean[] visited, int spiroAtom) {
		if(visited[node])
			return;
		visited[node] = true;
		RingSystem rs = tree.ringSystems[node];
		NameComponent component = nameRingSystem(node, rs);
		if(spiroAtom != -1)
			component.addSpiroAtom(spiroAtom);
		components.add(component);
		IntVector neighbours = rs.connections;
		for(int i = 0; i < neighbours.size(); i++) {
			int n = neighbours.get(i);
			if(!visited[n]) {
				int outgoingSpiroAtom = rs.spiroAtoms.get(i);
				component.addSpiroAtom(outgoingSpiroAtom);
				getAllNames(n, visited, outgoingSpiroAtom);
				break;
			}
		}
	}

	/**
	 * A positive result from mustReverse reverses the chain and a negative one keeps it. Zero
	 * means the chain is symmetric, so the heteroatom ranking of the two numberings decides.
	 */
	private void sortChain() {
		int diff = mustReverse();
		if(diff < 0)
			return;
		else if(diff > 0) {
			this.reverse();
			return;
		}
		// the chain has bilateral symmetry, now
		// arrange is so that it looks like the following in heteroatom ranking:
		// ___**___
		computeNumbering();
		HeteroAnalyser.HeteroAtom[] initialHA =
			HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);
		// reverse numbering
		reverse();
		computeNumbering();
		HeteroAnalyser.HeteroAtom[] currentHA =
			HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);
		// A positive comparison restores the first direction. A tie is left for chooseDirection to
		// settle once substituents are known.
		if((diff = HeteroAnalyser.compareHeteroAtoms(currentHA, initialHA)) > 0)
			reverse();
		else if(diff == 0)
			mustTryBothDirections = true;
	}
	private boolean mustTryBothDirections = false;

	/**
	 * Components, their spiro atom lists and primes must be reversed together. For example, with
	 * three components a prime index of 0 becomes 2, while -1 entries stay untouched.
	 */
	private void reverse() {
		Collections.reverse(components);
		for(Iterator it = components.iterator(); it.hasNext(); )
			((NameComponent) it.next()).localSpiroAtoms.reverse();
		for(int i = 0; i < primes.length; i++)
			if(primes[i] != -1)
				primes[i] = components.size() - primes[i] - 1;
	}

	/**
	 * Pairs the component at i with its mirror at size-1-i. For size 3, the first loop checks only
	 * pair (0,2), and the second loop also pairs the middle component with itself. The mirror's
	 * incoming locant is read from its last spiro atom because it is traversed backwards.
	 */
	private int mustReverse() {
		int size = components.size();
		for(int i = 0; i < size / 2; i++) {
			NameComponent c1 = (NameComponent) components.get(i);
			NameComponent c2 = (NameComponent) components.get(size - 1 - i);
			int diff = c1.compareTo(c2);
			if(diff > 0)
				return 1;
			else if(diff < 0)
				return -1;
		}
		for(int i = 0; i < (size + 1) / 2; i++) {
			NameComponent c1 = (NameComponent) components.get(i);
			NameComponent c2 = (NameComponent) components.get(size - 1 - i);
			int incoming1 = locant(c1, 0);
			int incoming2 = locant(c2, c2.localSpiroAtoms.size() - 1);
			if(incoming1 < incoming2)
				return -1;
			else if(incoming2 < incoming1)
				return 1;
			int outgoing1 = locant(c1, c1.localSpiroAtoms.size() - 1);
			int outgoing2 = locant(c2, 0);
			if(outgoing1 < outgoing2)
				return -1;
			else if(outgoing2 < outgoing1)
				return 1;
		}
		return 0;
	}

	/**
	 * Returns the locant only when every numbering result agrees on it; a disagreement or a
	 * missing spiro atom gives -1.
	 */
	int locant(NameComponent component, int spiroIndex) {
		if(spiroIndex >= component.localSpiroAtoms.size())
			return -1; // rank the ends as low as possible
		int spiroAtom = component.localSpiroAtoms.get(spiroIndex);
		int[][][] results = component.results;
		int res = results[0][1][spiroAtom];
		for(int i = 1; i < results.length; i++)
			if(results[i][1][spiroAtom] != res)
				return -1;
		return res;
	}

	/**
	 * The first component uses its only spiro atom, and later components use index 1, their
	 * outgoing atom. The second locant is always the incoming one, at index 0.
	 */
	int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
		return numbering[localSpiroAtoms.get(rank == 0 ? 0 : 1)];
	}

	int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
		return numbering[localSpiroAtoms.get(0)];
	}

	/**
	 * With two components, c1 and cN are the same object, so only the first comparison matters.
	 */
	private boolean spiroBiOrTer() {
		int size = components.size();
		if(size > 3)
			return false;
		NameComponent c0 = component(0);
		NameComponent c1 = component(1);
		NameComponent cN = component(size - 1);
		if(c0.compareTo(c1) != 0) // first and second must be the same
			return false;
		if(c1.compareTo(cN) != 0)
			return false;
		return true;
	}

	/**
	 * The original numbering and primes are cloned because reverse changes primes in place. If the
	 * comparison is negative, or tied and a random coin flip succeeds, the chain is reversed back
	 * and renumbered.
	 */
	private void chooseDirection() {
		int[] numberingOrig = this.numbering.clone();
		int[] primesOrig = this.primes.clone();
		this.reverse();
		this.computeNumbering();
		int[] numberingNew = this.numbering;
		int[] primesNew = this.primes;
		int diff = modifiers.compare(numberingOrig, primesOrig, numberingNew, primesNew);
		if(diff < 0 || (diff == 0 && Util.randomBoolean())) {
			this.reverse();
			this.computeNumbering();
		}
	}

	/**
	 * For three components with no mono-spiro type, the locants come out as a first locant and its
	 * prime plus ',', then the second locant with ' and ':', then the first locant again, and
	 * finally the second locant with '' and '-'.
	 */
	protected void computeName(StringBuffer name) {
		computeNumbering(); // the substituents are known now
		if(mustTryBothDirections)
			chooseDirection();
		int size = components.size();
		if(!spiroBiOrTer()) {
			super.computeName(name);
			return;
		}
		modifiers.printPrefix(this.numbering, this.primes, name);
		HeteroAnalyser.nameHeteroAtoms(originalMolecule, this.numbering, this.primes, false, name);
		if(name.length() > 0)
			// ends with heteroatom
			Util.appendDash(name);
		NameComponent component = null;
		int i = 0;
		String primes = "";
		boolean monoSpiro = this instanceof MonoSpiroNamer;
		for(Iterator it = components.iterator(); it.hasNext(); ) {
			component = (NameComponent) it.next();
			int[] numbering = component.getNumbering();
			if(i > 0) {
				// add the primes to all but the first component
				primes += "'";
				name.append(getSecondSpiroLocant(i, component.localSpiroAtoms, numbering));
				name.append(primes);
				name.append(it.hasNext() ? (monoSpiro ? ',' : ':') : '-');
			}
			if(it.hasNext()) {
				// add all the first locants, except the last element
				if(i == 0 || !monoSpiro) {
					name.append(getFirstSpiroLocant(i, component.localSpiroAtoms, numbering));
					name.append(getFirstPrime(i, primes)).append(',');
				}
			}
			i++;
		}
		if(size == 3)
			// spiroter or dispiroter
			if(tree.threeRingSpiroAtoms.size() == 1)
				name.append("spiroter[");
			else
				name.append("dispiroter[");
		else
			// spirobi
			name.append("spirobi[");
		// The prefix of the last component is combined with the name of component 0, because
		// spiroBiOrTer has already shown that all components compare equal.
		component.part.namePrefix(component.getDescriptor(), component.getNumbering(), true, false, name);
		name.append(component(0).name);
		name.append(']');
		modifiers.printSuffix(this.numbering, this.primes, true, false, name);
	}
}
