/*
 * Builds the name of a spiro ring system: for all-monocycle systems it finds the von Baeyer
 * numbering itself, otherwise it gathers one NameComponent per ring system, lets each pick its
 * numbering, then joins their names with spiro locants. In the component form, computePartNames
 * must run before computeNumbering, and computeName reads the numbering and primes those calls
 * leave behind. In the von Baeyer form, computeName recomputes the numbering on each call. The
 * recursive walk shares cycles, visited, current, counter and run through fields, so one instance
 * must not number two systems at once.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Names a spiro system. Monocycles only get the von Baeyer form ("spiro[4.5]decane"); other
 * systems cite their components in chain order ("spiro[cyclohexane-1,1'-indene]"), in the order
 * a subclass puts them. The pipeline is computePartNames, computeNumbering, computeName.
 */
class GeneralSpiroNamer extends SimplePart {
	RingSystemRecognizer.RingTree tree;
	/** NameComponents in citation order. */
	List components = new ArrayList();
	/** Atom of originalMolecule to locant. */
	int[] numbering;
	/** Atom to component index (the number of primes); -1: no prime. */
	int[] primes;
	private final boolean vonBaeyer;
	/** Von Baeyer: the ring atom counts between spiro atoms, in numbering order. */
	private IntVector brackets;

	GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
		this.tree = tree;
		originalMolecule = m;
		numbering = new int[m.getAtomCount()];
		primes = new int[m.getAtomCount()];
		Arrays.fill(primes, -1);
		// A single non-monocyclic ring system switches the whole system to the component form.
		boolean mono = true;
		for(int i = 0; i < tree.ringSystems.length; i++)
			mono &= tree.ringSystems[i].isMonocycle();
		vonBaeyer = mono;
	}

	/** Names each ring system with all its spiro atoms, in index order. */
	void computePartNames() {
		if(vonBaeyer)
			return;
		for(int i = 0; i < tree.ringSystems.length; i++) {
			RingSystem rs = tree.ringSystems[i];
			NameComponent c = nameRingSystem(i, rs);
			// The spiro atoms are added in the order the ring system holds them, so the first one
			// is the incoming spiro atom and the last the outgoing one.
			for(int j = 0; j < rs.spiroAtoms.size(); j++)
				c.addSpiroAtom(rs.spiroAtoms.get(j));
			components.add(c);
		}
	}

	NameComponent nameRingSystem(int index, RingSystem rs) {
		return new NameComponent(rs);
	}

	/** Fills numbering and primes from the components in their current order. */
	void computeNumbering() {
		if(vonBaeyer) {
			vonBaeyerNumbering();
			return;
		}
		// Reset first so atoms claimed under an earlier component order do not keep stale prime
		// counts.
		Arrays.fill(primes, -1);
		for(int k = 0; k < components.size(); k++) {
			int[] map = component(k).results[0][0];
			for(int j = 0; j < map.length; j++)
				if(primes[map[j]] == -1)
					primes[map[j]] = k;
			component(k).choose(modifiers, numbering, primes, k);
		}
	}

	NameComponent component(int i) {
		return (NameComponent) components.get(i);
	}

	String getFirstPrime(int rank, String primes) {
		return rank == 0 ? "" : primes;
	}

	int locant(NameComponent c, int i) {
		return c.getNumbering()[c.localSpiroAtoms.get(i)];
	}

	/** The outgoing spiro atom's locant. */
	int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
		return numbering[localSpiroAtoms.get(localSpiroAtoms.size() - 1)];
	}

	/** The incoming spiro atom's locant. */
	int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
		return numbering[localSpiroAtoms.get(0)];
	}

	String stem() {
		return "spiro";
	}

	int[][] numberings() {
		return new int[][] { numbering };
	}

	protected void computeName(StringBuffer name) {
		if(vonBaeyer) {
			vonBaeyerNumbering();
			modifiers.printPrefix(numbering, null, name);
			HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, null, false, name);
			// brackets gets two counts per spiro atom, so size / 2 is the number of spiro atoms:
			// {4,5} gives "" and "spiro[4.5]", and four counts give "dispiro".
			name.append(Chem.multiplier(brackets.size() / 2)).append("spiro[");
			for(int i = 0; i < brackets.size(); i++)
				name.append(i > 0 ? "." : "").append(brackets.get(i));
			// The alkane stem counts every atom of the system, which Chem.alkane limits to 1 to
			// 20.
			name.append(']').append(Chem.alkane(originalMolecule.getAtomCount()));
			modifiers.printSuffix(numbering, null, false, false, name);
			label(numbering, null);
			return;
		}
		// The base class only sets the order in which components are cited, so a component system
		// can only be named by a subclass.
		if(getClass() == GeneralSpiroNamer.class)
			throw new IllegalArgumentException("cannot name: branched spiro system");
		if(HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes).length > 0)
			throw new IllegalArgumentException("cannot name: heteroatoms in a spiro component");
		modifiers.printPrefix(numbering, primes, name);
		int size = components.size();
		// With two components the prefix is empty: cyclohexane gets "-1," appended and indene gets
		// "1'-" in front, giving "spiro[cyclohexane-1,1'-indene]".
		name.append(Chem.multiplier(size - 1)).append("spiro[");
		for(int k = 0; k < size; k++) {
			NameComponent c = component(k);
			int[] num = c.getNumbering();
			if(k > 0)
				name.append(Util.locant(getSecondSpiroLocant(k, c.localSpiroAtoms, num), k)).append('-');
			c.part.namePrefix(c.getDescriptor(), num, true, false, name);
			name.append(c.name);
			if(k < size - 1)
				name.append('-').append(Util.locant(getFirstSpiroLocant(k, c.localSpiroAtoms, num), k)).append(',');
		}
		name.append(']');
		modifiers.printSuffix(numbering, primes, true, false, name);
		label(numbering, primes);
	}

	// von Baeyer numbering of monocycles: start in a smallest terminal ring next to its spiro
	// atom, go round each ring, entering every other ring at its spiro atom.
	private int[][] cycles;
	private boolean[] visited;
	private int[] current;
	private int counter, run;

	private void vonBaeyerNumbering() {
		RingSystem[] rs = tree.ringSystems;
		cycles = new int[rs.length][];
		int smallest = Integer.MAX_VALUE;
		for(int r = 0; r < rs.length; r++) {
			if(!rs[r].isSaturated())
				throw new IllegalArgumentException("cannot name: unsaturated spiro system");
			cycles[r] = cycle(rs[r]);
			if(rs[r].connections.size() == 1)
				smallest = Math.min(smallest, cycles[r].length);
		}
		// Bounding the ring count caps the direction masks at 4096 per start ring.
		if(smallest == Integer.MAX_VALUE || rs.length > 12)
			throw new IllegalArgumentException("cannot name: spiro system without a terminal ring");
		int[] best = null, bestSpiro = null;
		HeteroAnalyser.HeteroAtom[] bestHetero = null;
		for(int t = 0; t < rs.length; t++) {
			if(rs[t].connections.size() != 1 || cycles[t].length != smallest)
				continue;
			// Bit r of mask reverses the walking direction in ring r, so every combination of
			// directions is tried.
			for(int mask = 0; mask < 1 << rs.length; mask++) {
				current = new int[originalMolecule.getAtomCount()];
				visited = new boolean[rs.length];
				counter = run = 0;
				IntVector b = new IntVector();
				walk(t, rs[t].spiroAtoms.get(0), mask, true, b);
				int[] spiro = spiroKeys(current);
				HeteroAnalyser.HeteroAtom[] hetero = HeteroAnalyser.findHeteroAtoms(originalMolecule, current, null);
				// Candidates are ranked by lowest spiro locants, then heteroatom locants, then
				// substituent locants; d is -1 for the first candidate, and an exact tie keeps the
				// earlier one.
				int d = best == null ? -1 : Util.compareKeys(spiro, bestSpiro);
				if(d == 0)
					d = HeteroAnalyser.compareHeteroAtoms(hetero, bestHetero);
				if(d == 0)
					d = modifiers.compare(current, null, best, null);
				if(d < 0) {
					best = current;
					bestSpiro = spiro;
					bestHetero = hetero;
					brackets = b;
				}
			}
		}
		numbering = best;
	}

	private void walk(int r, int entry, int mask, boolean first, IntVector b) {
		visited[r] = true;
		int[] cyc = cycles[r];
		int len = cyc.length, pos = Util.indexOf(entry, cyc), dir = (mask >> r & 1) == 0 ? 1 : -1;
		// Only the starting ring is walked all the way round back to its entry atom; an entered
		// ring stops one atom short of the spiro atom it was entered by.
		for(int k = 1; k <= (first ? len : len - 1); k++) {
			int a = cyc[((pos + dir * k) % len + len) % len];
			// A spiro atom can be reached twice, and only its first visit numbers it.
			if(current[a] == 0)
				current[a] = ++counter;
			if(!isSpiro(a)) {
				run++;
				continue;
			}
			// run holds the non-spiro atoms passed since the last spiro atom: for
			// spiro[4.5]decane, starting in the five-membered ring, 4 is added here, then 5 after
			// the six-membered ring returns, giving brackets {4,5}.
			b.add(run);
			run = 0;
			// A ring met at this spiro atom is walked completely before the current ring goes on,
			// and its trailing count is added as a bracket right after it returns.
			for(int r2 = 0; r2 < cycles.length; r2++)
				if(!visited[r2] && Util.indexOf(a, cycles[r2]) >= 0) {
					walk(r2, a, mask, false, b);
					b.add(run);
					run = 0;
				}
		}
	}

	private boolean isSpiro(int atom) {
		int n = 0;
		for(int r = 0; r < cycles.length; r++)
			if(Util.indexOf(atom, cycles[r]) >= 0)
				n++;
		// An atom is spiro when it lies in two or more of the rings.
		return n > 1;
	}

	private int[] spiroKeys(int[] num) {
		IntVector v = new IntVector();
		for(int a = 0; a < num.length; a++)
			if(isSpiro(a))
				v.add(num[a]);
		v.sort();
		return v.toArray();
	}

	/** The ring's atoms in ring order, as atom indices of the spiro molecule. */
	private static int[] cycle(RingSystem rs) {
		Molecule m = rs.originalMolecule;
		int[] res = new int[m.getAtomCount()];
		beldetia.struc.MolAtom prev = null, a = m.getAtom(0);
		for(int i = 0; i < res.length; i++) {
			res[i] = rs.atomIndexMap[m.indexOf(a)];
			// Each ring atom has two ligands in the monocycle, and stepping to the one that is not
			// the previous atom keeps the walk going in one direction.
			beldetia.struc.MolAtom next = a.getLigand(0) == prev ? a.getLigand(1) : a.getLigand(0);
			prev = a;
			a = next;
		}
		return res;
	}
}
