package beldetia.marvin.modules.nameexport;

/** R-O-R': the senior chain as parent, named on from its alkoxy substituent. */
class EtherParent extends Acyclic.Tree {
	/** The alkoxy substituent (R'-O). */
	EtherSubstituent substituent;
	/** The part this ether hangs on, or null. */
	Part parent;

	void setParent(Part p) {
		parent = p;
	}

	Part getSubstituent() {
		return substituent;
	}
}
