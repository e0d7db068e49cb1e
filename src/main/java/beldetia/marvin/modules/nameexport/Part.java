package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A named part of a molecule: a ring system, a chain, a group. Parts compare by identity.
 */
abstract class Part {
	/** The part's own (local) molecule; its atoms map back through SubmoleculeBuilder. */
	Molecule originalMolecule;
	/** Atom of the analysed molecule, in the parent part, that this part hangs on. */
	MolAtom root;

	int getAtomCount() {
		return originalMolecule == null ? 0 : originalMolecule.getAtomCount();
	}

	MolAtom getAtom(int i) {
		return originalMolecule.getAtom(i);
	}

	/** Another part that should carry <tt>sub</tt> instead of this one, or null. */
	Part getRealParent(Part sub) {
		return null;
	}

	/** Attaches a substituent that has no particular root atom. */
	void addSubstituent(Part sub) {
		throw new IllegalArgumentException("cannot name: " + getClass().getName() + " takes no substituent");
	}

	/** Writes the name of this part (the prefix form if it is a substituent). */
	protected abstract void computeName(StringBuffer name);

	/** Gets the name of this part. */
	String getName() {
		StringBuffer sb = new StringBuffer();
		computeName(sb);
		return sb.toString();
	}
}
