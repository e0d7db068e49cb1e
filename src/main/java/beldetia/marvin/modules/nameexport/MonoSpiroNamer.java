package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

import java.util.Collections;

/** Names spiro systems with a single spiro atom: two ring systems, or three on one atom. */
class MonoSpiroNamer extends UnbranchedSpiroNamer {

	MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
		super(tree, m);
	}

	/** Three ring systems on one atom have no terminal one: they are cited by name. */
	void computePartNames() {
		if(tree.threeRingSpiroAtoms.size() == 0) {
			super.computePartNames();
			return;
		}
		for(int i = 0; i < tree.ringSystems.length; i++) {
			NameComponent c = nameRingSystem(i, tree.ringSystems[i]);
			c.addSpiroAtom(tree.threeRingSpiroAtoms.get(0));
			components.add(c);
		}
		Collections.sort(components);
	}
}
