package beldetia.marvin.modules.nameexport;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * One ring system: a monocycle (cycloalkane, benzene) or a fused system with a retained name
 * (indene). Its numberings are the matches of the name's template, written in locant order.
 * In a spiro system it also records the systems it shares spiro atoms with.
 */
class RingSystem extends SimplePart {
	/** Template of indene, atoms in locant order 1, 2, 3, 3a, 4, 5, 6, 7, 7a. */
	private static final String INDENE = "*1~*~*~*2~*~*~*~*~*~2~1";
	private static final int[] INDENE_LOCANTS = { 1, 2, 3, -3, 4, 5, 6, 7, -7 };

	/** Indices (in RingTree.ringSystems) of the systems sharing a spiro atom with this one. */
	IntVector connections = new IntVector();
	/** The spiro atom of each connection, as an atom index of the spiro system's molecule. */
	IntVector spiroAtoms = new IntVector();
	private int[][] all = new int[0][];
	private String name;
	private String problem;
	/** Local atom of the indicated hydrogen, or -1. */
	private int hydrogen = -1;
	private final boolean monocycle;
	private boolean saturated = true;

	RingSystem(Molecule local, int[] atomIndexMap) {
		originalMolecule = local;
		this.atomIndexMap = atomIndexMap;
		int n = local.getAtomCount();
		monocycle = local.getBondCount() == n;
		boolean carbocyclic = true;
		int sp3 = 0;
		for(int i = 0; i < n; i++) {
			MolAtom a = local.getAtom(i);
			carbocyclic &= a.getAtno() == 6 && a.getCharge() == 0;
			boolean unsaturated = false;
			for(int j = a.getEdgeCount(); --j >= 0; )
				unsaturated |= a.getEdge(j).getType() == 2 || a.getEdge(j).getType() == 4;
			if(!unsaturated) {
				sp3++;
				hydrogen = i;
			}
		}
		for(int i = local.getBondCount(); --i >= 0; )
			saturated &= local.getBond(i).getType() == 1;
		problem = "cannot name: ring system of " + n + " atoms";
		if(monocycle) {
			StringBuffer s = new StringBuffer("*1");
			int[] locants = new int[n];
			for(int i = 0; i < n; i++) {
				locants[i] = i + 1;
				if(i > 0)
					s.append("~*");
			}
			all = match(s.append("~1").toString(), locants);
			hydrogen = -1;
			if(!carbocyclic)
				problem = "cannot name: heteromonocycle";
			else if(saturated)
				name = "cyclo" + Chem.alkane(n);
			else if(n == 6 && sp3 == 0)
				name = "benzene";
			else
				problem = "cannot name: partly unsaturated ring";
		} else if(n == 9 && local.getBondCount() == 10) {
			all = match(INDENE, INDENE_LOCANTS);
			if(all.length > 0 && carbocyclic && sp3 == 1)
				name = "indene";
		}
		if(name == null)
			hydrogen = -1;
	}

	private int[][] match(String template, int[] locants) {
		try {
			MolSearch s = new MolSearch();
			s.setQuery(MolImporter.importMol(template, "smarts"));
			s.setTarget(originalMolecule);
			s.setOrderSensitiveSearch(true);
			s.setHitIncludesRNodes(true);
			int[][] hits = s.findAll();
			int[][] res = new int[hits.length][originalMolecule.getAtomCount()];
			for(int h = 0; h < hits.length; h++)
				for(int q = 0; q < hits[h].length; q++)
					res[h][hits[h][q]] = locants[q];
			return res;
		} catch(Exception e) {
			throw new IllegalArgumentException("cannot name: " + e.getMessage(), e);
		}
	}

	boolean isMonocycle() {
		return monocycle;
	}

	boolean isSaturated() {
		return saturated;
	}

	String stem() {
		if(name == null)
			throw new IllegalArgumentException(problem);
		return name;
	}

	/** The numberings that give the indicated hydrogen its lowest locant. */
	int[][] numberings() {
		if(hydrogen < 0)
			return all;
		ArrayList res = new ArrayList();
		int best = Integer.MAX_VALUE;
		for(int i = 0; i < all.length; i++) {
			int key = Util.locantKey(all[i][hydrogen], 0);
			if(key < best)
				res.clear();
			if(key <= best) {
				best = key;
				res.add(all[i]);
			}
		}
		return (int[][]) res.toArray(new int[res.size()][]);
	}

	boolean canOmitLocant(int n) {
		return monocycle && n + (modifiers.getEnding() != null ? 1 : 0) <= 1;
	}

	/** Indicated hydrogen ("1H-"), left out in a spiro component, where the spiro atom holds it. */
	void namePrefix(Object descriptor, int[] numbering, boolean inSpiro, boolean b, StringBuffer name) {
		if(inSpiro || hydrogen < 0)
			return;
		Util.appendDash(name);
		name.append(Util.locant(numbering[hydrogen], 0)).append("H-");
	}
}
