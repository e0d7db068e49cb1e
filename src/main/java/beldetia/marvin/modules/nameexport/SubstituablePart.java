package beldetia.marvin.modules.nameexport;

/** A parent part that is not a SimplePart but takes substituents. */
interface SubstituablePart {
	void setSubstituents(Part[] subs);
}
