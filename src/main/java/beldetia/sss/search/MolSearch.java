package beldetia.sss.search;

import java.util.ArrayList;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

/**
 * Substructure and exact search of a query in a target molecule. A hit gives, for each query
 * atom, the index of the target atom it matches. Atom maps of the query are ignored.
 */
public class MolSearch {
    /** Search type: substructure. */
    public static final int SUBSTRUCTURE = 2;
    /** Search type: exact (whole structure). */
    public static final int EXACT = 4;

    protected Molecule query;
    protected Molecule target;
    private boolean subgraph = true;
    private boolean orderSensitive;
    private boolean hitIncludesRNodes;
    private int searchType = SUBSTRUCTURE;
    private int[][] hits;
    private int hitIndex;

    /** Creates a substructure search. */
    public MolSearch() {
    }

    /** Sets the query. */
    public void setQuery(Molecule q) {
        query = q;
        hits = null;
    }

    /** Sets the target. */
    public void setTarget(Molecule t) {
        target = t;
        hits = null;
    }

    /** Gets the query. */
    public Molecule getQuery() {
        return query;
    }

    /** Gets the target. */
    public Molecule getTarget() {
        return target;
    }

    /** Sets the search type (SUBSTRUCTURE or EXACT). */
    public void setSearchType(int t) {
        searchType = t;
        subgraph = t != EXACT;
        hits = null;
    }

    /** Gets the search type. */
    public int getSearchType() {
        return searchType;
    }

    /** false: the query must match the whole target. */
    public void setSubgraphSearch(boolean b) {
        subgraph = b;
        hits = null;
    }

    /** true: every mapping is a hit, automorphic permutations included. */
    public void setOrderSensitiveSearch(boolean b) {
        orderSensitive = b;
        hits = null;
    }

    /** true: hits cover R and any-atom nodes too. */
    public void setHitIncludesRNodes(boolean b) {
        hitIncludesRNodes = b;
    }

    /** Tells whether the query matches the target. */
    public boolean isMatching() throws SearchException {
        return findAllHits().length > 0;
    }

    /** Gets the number of (unique) hits. */
    public int getMatchCount() throws SearchException {
        return findAllHits().length;
    }

    /**
     * Gets the next hit: the target atom index for each query atom; null when done.
     */
    public int[] findNext() throws SearchException {
        int[][] all = findAllHits();
        return hitIndex < all.length ? all[hitIndex++] : null;
    }

    /** Gets every hit. */
    public int[][] findAll() throws SearchException {
        return findAllHits().clone();
    }

    protected int[][] findAllHits() throws SearchException {
        if (hits == null) {
            if (query == null || target == null) {
                throw new SearchException("query or target not set");
            }
            hitIndex = 0;
            hits = match(CDKConverter.toCDK(target));
        }
        return hits;
    }

    private int[][] match(IAtomContainer t) throws SearchException {
        if (query.getAtomCount() == 0) {
            return new int[0][];
        }
        if (!subgraph && query.getAtomCount() != target.getAtomCount()) {
            return new int[0][];
        }
        Cycles.markRingAtomsAndBonds(t);
        IAtomContainer q = CDKConverter.toCDK(query);
        QueryAtomContainer qc = q instanceof QueryAtomContainer ? (QueryAtomContainer) q
                : QueryAtomContainer.create(q, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                        Expr.Type.ALIPHATIC_ORDER, Expr.Type.FORMAL_CHARGE, Expr.Type.ISOTOPE);
        Pattern p = subgraph ? Pattern.findSubstructure(qc) : Pattern.findIdentical(qc);
        ArrayList<int[]> l = new ArrayList<int[]>();
        Iterable<int[]> it = orderSensitive ? p.matchAll(t) : p.matchAll(t).uniqueAtoms();
        for (int[] h : it) {
            l.add(h.clone());
        }
        return l.toArray(new int[l.size()][]);
    }
}
