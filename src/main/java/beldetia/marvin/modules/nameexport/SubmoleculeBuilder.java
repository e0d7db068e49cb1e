package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Copies a part of a molecule into a molecule of its own. Each copied atom remembers the atom
 * it was copied from, so that a part's atoms map back to the analysed molecule.
 */
class SubmoleculeBuilder {
	/** Copy to original (atoms compare by identity). */
	private static final Map originals = Collections.synchronizedMap(new WeakHashMap());

	private final Molecule original;
	private final Molecule molecule = new Molecule();
	private final IdentityHashMap copies = new IdentityHashMap();
	/** Local atom index to index in the original molecule. */
	IntVector atomIndexMap = new IntVector();
	/** Twice the number of attach points. */
	int attachPointIndex;
	/** Pairs of (atom owned by another part, atom of the tree). */
	MolAtom[] attachPoints = new MolAtom[8];

	SubmoleculeBuilder(Molecule original) {
		this.original = original;
	}

	/** Copies an atom of the original molecule (once) and returns the copy. */
	MolAtom add(MolAtom a) {
		MolAtom c = (MolAtom) copies.get(a);
		if(c == null) {
			c = a.cloneAtom();
			copies.put(a, c);
			originals.put(c, a);
			molecule.add(c);
			atomIndexMap.add(original.indexOf(a));
		}
		return c;
	}

	/** Copies the bond between two original atoms, and the atoms not yet copied; once only. */
	void addBond(MolAtom a1, MolAtom a2) {
		MolAtom c1 = add(a1);
		MolAtom c2 = add(a2);
		if(c1.getEdgeTo(c2) == null)
			molecule.add(a1.getEdgeTo(a2).cloneBond(c1, c2));
	}

	void addAttachPoint(MolAtom owned, MolAtom tree) {
		if(attachPointIndex + 2 > attachPoints.length) {
			MolAtom[] a = new MolAtom[2 * attachPoints.length];
			System.arraycopy(attachPoints, 0, a, 0, attachPointIndex);
			attachPoints = a;
		}
		attachPoints[attachPointIndex++] = owned;
		attachPoints[attachPointIndex++] = tree;
	}

	Molecule getMolecule() {
		return molecule;
	}

	/** The atom of the first molecule a (possibly nested) copy comes from; an original itself. */
	static MolAtom originalAtom(MolAtom local) {
		MolAtom a = local, o;
		while((o = (MolAtom) originals.get(a)) != null)
			a = o;
		return a;
	}

	/** The copy of <tt>original</tt> in <tt>local</tt>, or null. */
	static MolAtom localAtom(MolAtom original, Molecule local) {
		MolAtom o = originalAtom(original);
		for(int i = 0; i < local.getAtomCount(); i++)
			if(originalAtom(local.getAtom(i)) == o)
				return local.getAtom(i);
		return null;
	}
}
