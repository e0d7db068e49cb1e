package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/** The known one-atom substituents: halogens, OH, =O, NH2. */
class SimpleGroup {
	/**
	 * The group that <tt>start</tt> forms on <tt>root</tt>, or null (carbon, or an atom that
	 * is no known group).
	 */
	static Part lookup(MolAtom root, MolAtom start) {
		MolBond b = root.getEdgeTo(start);
		// a group is a terminal atom of the analysed molecule (an O between two parts is no OH)
		if(b == null || start.getCharge() != 0 || start.getRadical() != 0
			|| SubmoleculeBuilder.originalAtom(start).getEdgeCount() != 1)
			return null;
		int type = b.getType();
		switch(start.getAtno()) {
			case 9: return type == 1 ? new CharacteristicGroup("fluoro", null, 0) : null;
			case 17: return type == 1 ? new CharacteristicGroup("chloro", null, 0) : null;
			case 35: return type == 1 ? new CharacteristicGroup("bromo", null, 0) : null;
			case 53: return type == 1 ? new CharacteristicGroup("iodo", null, 0) : null;
			case 7: return type == 1 ? new CharacteristicGroup("amino", "amine", 1) : null;
			case 8:
				if(type == 1)
					return new CharacteristicGroup("hydroxy", "ol", 2);
				// a ketone needs a carbon with two carbon neighbours
				if(type == 2 && root.getAtno() == 6 && carbons(root) >= 2)
					return new CharacteristicGroup("oxo", "one", 3);
				return null;
			default: return null;
		}
	}

	private static int carbons(MolAtom a) {
		int n = 0;
		for(int i = a.getEdgeCount(); --i >= 0; )
			if(a.getLigand(i).getAtno() == 6)
				n++;
		return n;
	}
}
