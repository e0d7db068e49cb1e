package beldetia.sss.search;

import java.util.ArrayList;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.stereo.TetrahedralChirality;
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
    private int searchType = SUBSTRUCTURE;
    private int[][] hits;
    private int hitIndex;
    /** The query's pattern and its mirror image's (null without tetrahedral centres). */
    private Pattern pattern, mirrorPattern;

    /** Creates a substructure search. */
    public MolSearch() {
    }

    /** Sets the query. */
    public void setQuery(Molecule q) {
        query = q;
        reset();
    }

    /** Sets the target. */
    public void setTarget(Molecule t) {
        target = t;
        hits = null;
    }

    /** Sets the search type (SUBSTRUCTURE or EXACT). */
    public void setSearchType(int t) {
        searchType = t;
        subgraph = t != EXACT;
        reset();
    }

    /** Gets the search type. */
    public int getSearchType() {
        return searchType;
    }

    /** false: the query must match the whole target. */
    public void setSubgraphSearch(boolean b) {
        subgraph = b;
        reset();
    }

    /** true: every mapping is a hit, automorphic permutations included. */
    public void setOrderSensitiveSearch(boolean b) {
        orderSensitive = b;
        reset();
    }

    /** true: hits cover R and any-atom nodes too; they always do, every query atom is mapped. */
    public void setHitIncludesRNodes(boolean b) {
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
            if (hits.length > 0 && !passesFilter()) {
                hits = new int[0][];
            }
        }
        return hits;
    }

    private int[][] match(IAtomContainer t) throws SearchException {
        stopped = false;
        if (searchType == SUPERSTRUCTURE) {
            return superstructureMatch(t);
        }
        boolean sub = subgraph && searchType != DUPLICATE;
        if (query.getAtomCount() == 0) {
            return new int[0][];
        }
        if (!sub && query.getAtomCount() != target.getAtomCount()) {
            return new int[0][];
        }
        Cycles.markRingAtomsAndBonds(t);
        if (pattern == null) {
            // prepared once per query and options, not once per target
            pattern = pattern(CDKConverter.toCDK(query), sub);
            IAtomContainer mq = CDKConverter.toCDK(query);
            mirrorPattern = mirror(mq) ? pattern(mq, sub) : null;
        }
        ArrayList<int[]> l = match(pattern, t);
        if (l.isEmpty() && stereoSearch && !queryAbsoluteStereo && !targetAbsoluteStereo
                && mirrorPattern != null) {
            // relative stereo: the mirror image of the query's centres matches too
            l = match(mirrorPattern, t);
        }
        return l.toArray(new int[l.size()][]);
    }

    /** Search type: duplicate (the whole structure, as exact). */
    public static final int DUPLICATE = 5;
    /** Search type: superstructure (the target is a substructure of the query). */
    public static final int SUPERSTRUCTURE = 6;

    /**
     * Options by number: 3 tautomer, 4 isotope, 5 charge, 7 radical (1 = exact, 0 = a query
     * atom without the feature matches any), 8 Markush target (1: target atoms of atomic number
     * 0 match any query atom), 9 vague bond level. -1 = not set: charge and isotope are
     * matched as the query is read (exactly for plain molecules), radicals not.
     */
    private int[] options = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private boolean exactStereoMatching;
    private boolean exactQueryAtomMatching;
    private boolean stereoSearch = true;
    private boolean queryAbsoluteStereo;
    private boolean targetAbsoluteStereo;
    private int hCountMatching;
    private int doubleBondStereoMatchingMode;
    private String filter;
    private java.io.File filterConfig;
    private beldetia.reaction.Standardizer standardizer;
    private beldetia.jep.ChemJEP filterJep;
    private volatile boolean stopped;

    /** Sets an option (see the options field); unknown numbers are kept too. */
    public void setOption(int option, int value) {
        if (option >= options.length) {
            options = java.util.Arrays.copyOf(options, option + 1);
        }
        options[option] = value;
        reset();
    }

    /** Gets an option, -1 if not set. */
    public int getOption(int option) {
        return option < options.length ? options[option] : -1;
    }

    /** Tells whether stereo features must match exactly. */
    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

    /** Sets whether stereo features must match exactly. */
    public void setExactStereoMatching(boolean b) {
        exactStereoMatching = b;
    }

    /** Tells whether query atom lists are matched as written (not enumerated). */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /** Sets whether query atom lists are matched as written (not enumerated). */
    public void setExactQueryAtomMatching(boolean b) {
        exactQueryAtomMatching = b;
    }

    /** Tells whether query bond lists are matched as written: false, they may be enumerated. */
    public boolean isExactBondMatching() {
        return false;
    }

    /** Sets whether stereo is searched. */
    public void setStereoSearch(boolean b) {
        stereoSearch = b;
        reset();
    }

    /** Gets the hydrogen count matching: 0 off, 1 equal, 2 at least the query's. */
    public int getHCountMatching() {
        return hCountMatching;
    }

    /** Sets the hydrogen count matching: 0 off, 1 equal, 2 at least the query's. */
    public void setHCountMatching(int mode) {
        hCountMatching = mode;
        hits = null;
    }

    /** Gets the double bond stereo matching mode. */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    /**
     * Sets the double bond stereo matching mode: 0 the cis/trans bonds of the query must
     * match, any other value: double bond stereo is not compared.
     */
    public void setDoubleBondStereoMatchingMode(int mode) {
        doubleBondStereoMatchingMode = mode;
        reset();
    }

    /** Sets whether the query's stereo centres are absolute. */
    public void setQueryAbsoluteStereo(boolean b) {
        queryAbsoluteStereo = b;
    }

    /** Sets whether the target's stereo centres are absolute. */
    public void setTargetAbsoluteStereo(boolean b) {
        targetAbsoluteStereo = b;
    }

    /**
     * Sets a chemical terms expression that a target must also satisfy to match; null: none.
     */
    public void setFilter(String expression) throws SearchException {
        filter = expression;
        compileFilter();
    }

    /** Sets the chemical terms configuration file, or null. */
    public void setFilterConfig(java.io.File config) throws SearchException {
        filterConfig = config;
        compileFilter();
    }

    /**
     * Sets the standardizer of the chemical terms filter; the molecules searched are
     * standardized already.
     */
    public void setStandardizer(beldetia.reaction.Standardizer s, boolean standardizeQuery,
            boolean standardizeTarget) throws SearchException {
        standardizer = s;
        compileFilter();
    }

    /** Stops a matching that is running. */
    public void stop() {
        stopped = true;
    }

    /**
     * Tells whether the number of matches lies between two limits.
     */
    public boolean isMatchCountBetween(int low, boolean lowIncluded, int high,
            boolean highIncluded) throws SearchException {
        int c = getMatchCount();
        return (lowIncluded ? c >= low : c > low) && (highIncluded ? c <= high : c < high);
    }

    /**
     * Tells whether the number of matches is in a relation ("=", "<", ">", "<=", ">=") with a
     * number.
     */
    public boolean isMatchCountInRelation(String relation, int n) throws SearchException {
        int c = getMatchCount();
        if (relation.equals("=")) {
            return c == n;
        } else if (relation.equals("<")) {
            return c < n;
        } else if (relation.equals(">")) {
            return c > n;
        } else if (relation.equals("<=")) {
            return c <= n;
        } else if (relation.equals(">=")) {
            return c >= n;
        }
        throw new SearchException("unknown relation: " + relation);
    }

    private void compileFilter() throws SearchException {
        filterJep = null;
        hits = null;
        if (filter != null) {
            try {
                filterJep = new beldetia.jep.Evaluator(filterConfig, standardizer).compile(filter,
                        beldetia.jep.context.MolContext.class);
            } catch (org.nfunk.jep.ParseException e) {
                throw new SearchException("Chemical terms expression: " + e.getMessage(), e);
            }
        }
    }

    private boolean passesFilter() throws SearchException {
        if (filterJep == null) {
            return true;
        }
        beldetia.jep.context.MolContext c = new beldetia.jep.context.MolContext();
        c.setMolecule(target);
        try {
            return filterJep.evaluate_boolean(c);
        } catch (org.nfunk.jep.ParseException e) {
            throw new SearchException("Chemical terms expression: " + e.getMessage(), e);
        }
    }

    /**
     * Makes the CDK query: SMARTS atoms as written, plain atoms by element, aromaticity, bond
     * order, and charge and isotope unless their options are set (then accepts decides); with
     * option 8 every atom also matches target atoms of atomic number 0.
     */
    private QueryAtomContainer queryContainer(IAtomContainer q) {
        QueryAtomContainer qc;
        ArrayList<IStereoElement> st = new ArrayList<IStereoElement>();
        for (IStereoElement se : q.stereoElements()) {
            if (stereoSearch && (doubleBondStereoMatchingMode == 0
                    || !(se instanceof IDoubleBondStereochemistry))) {
                st.add(se);
            }
        }
        q.setStereoElements(st);
        if (q instanceof QueryAtomContainer) {
            qc = (QueryAtomContainer) q;
        } else {
            ArrayList<Expr.Type> types = new ArrayList<Expr.Type>(java.util.Arrays.asList(
                    Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                    Expr.Type.ALIPHATIC_ORDER));
            if (getOption(5) < 0) {
                types.add(Expr.Type.FORMAL_CHARGE);
            }
            if (getOption(4) < 0) {
                types.add(Expr.Type.ISOTOPE);
            }
            if (!st.isEmpty()) {
                types.add(Expr.Type.STEREOCHEMISTRY);
            }
            qc = QueryAtomContainer.create(q, types.toArray(new Expr.Type[types.size()]));
        }
        if (getOption(8) == 1) {
            for (int i = 0; i < qc.getAtomCount(); ++i) {
                org.openscience.cdk.isomorphism.matchers.QueryAtom a =
                        (org.openscience.cdk.isomorphism.matchers.QueryAtom) qc.getAtom(i);
                a.setExpression(new Expr(Expr.Type.OR, a.getExpression(),
                        new Expr(Expr.Type.ELEMENT, 0)));
            }
        }
        return qc;
    }

    /** Tells whether a mapping satisfies the charge, isotope, radical and H count options. */
    private boolean accepts(Molecule q, Molecule t, int[] h) {
        for (int i = 0; i < h.length; ++i) {
            beldetia.struc.MolAtom a = q.getAtom(i), b = t.getAtom(h[i]);
            if (b.getAtno() == 0 && getOption(8) == 1) {
                continue;
            }
            // an exact or duplicate hit is the same structure: charge, isotope and radical too
            boolean whole = (searchType == EXACT || searchType == DUPLICATE) && !a.isQuery();
            if (whole && (a.getCharge() != b.getCharge() || a.getMassno() != b.getMassno()
                    || a.getRadical() != b.getRadical())) {
                return false;
            }
            if (!feature(5, a.getCharge(), b.getCharge())
                    || !feature(4, a.getMassno(), b.getMassno())
                    || !feature(7, a.getRadical(), b.getRadical())
                    || (hCountMatching == 1 && a.getImplicitHcount() != b.getImplicitHcount())
                    || (hCountMatching == 2 && a.getImplicitHcount() > b.getImplicitHcount())
                    || (exactStereoMatching && stereoSearch && a.getParity() == 0
                    && b.getParity() != 0)) {
                return false;
            }
        }
        for (int i = 0; exactStereoMatching && stereoSearch && i < q.getBondCount(); ++i) {
            beldetia.struc.MolBond qb = q.getBond(i);
            beldetia.struc.MolBond tb = t.getAtom(h[q.indexOf(qb.getAtom1())])
                    .getEdgeTo(t.getAtom(h[q.indexOf(qb.getAtom2())]));
            if (qb.getCisTrans() == 0 && tb != null && tb.getCisTrans() != 0
                    && doubleBondStereoMatchingMode == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean feature(int option, int queryValue, int targetValue) {
        int o = getOption(option);
        return o == 1 ? queryValue == targetValue : o != 0 || queryValue == 0
                || queryValue == targetValue;
    }

    /** Superstructure search: the target is searched in the query. */
    private int[][] superstructureMatch(IAtomContainer t) throws SearchException {
        if (target.getAtomCount() == 0 || target.getAtomCount() > query.getAtomCount()) {
            return new int[0][];
        }
        IAtomContainer q = CDKConverter.toCDK(query);
        Cycles.markRingAtomsAndBonds(q);
        Pattern p = Pattern.findSubstructure(queryContainer(t));
        ArrayList<int[]> l = new ArrayList<int[]>();
        for (int[] h : p.matchAll(q).uniqueAtoms()) {
            if (accepts(target, query, h)) {
                l.add(h.clone());
            }
        }
        return l.toArray(new int[l.size()][]);
    }

    private Pattern pattern(IAtomContainer q, boolean sub) {
        QueryAtomContainer qc = queryContainer(q);
        return sub ? Pattern.findSubstructure(qc) : Pattern.findIdentical(qc);
    }

    /** Drops the hits and the patterns prepared from the query and the options. */
    private void reset() {
        hits = null;
        pattern = null;
        mirrorPattern = null;
    }

    private ArrayList<int[]> match(Pattern p, IAtomContainer t) {
        ArrayList<int[]> l = new ArrayList<int[]>();
        Iterable<int[]> it = orderSensitive ? p.matchAll(t) : p.matchAll(t).uniqueAtoms();
        for (int[] h : it) {
            if (stopped) {
                break;
            }
            if (accepts(query, target, h)) {
                l.add(h.clone());
            }
        }
        return l;
    }

    /** Inverts the tetrahedral centres of a query; false if it has none. */
    private static boolean mirror(IAtomContainer q) {
        ArrayList<IStereoElement> st = new ArrayList<IStereoElement>();
        boolean any = false;
        for (IStereoElement se : q.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                st.add(new TetrahedralChirality(tc.getChiralAtom(), tc.getLigands(),
                        tc.getStereo().invert()));
                if (tc.getChiralAtom() instanceof org.openscience.cdk.isomorphism.matchers.QueryAtom) {
                    org.openscience.cdk.isomorphism.matchers.QueryAtom qa =
                            (org.openscience.cdk.isomorphism.matchers.QueryAtom) tc.getChiralAtom();
                    qa.setExpression(invert(qa.getExpression()));
                }
                any = true;
            } else {
                st.add(se);
            }
        }
        q.setStereoElements(st);
        return any;
    }

    /** A SMARTS atom expression with its tetrahedral configuration inverted. */
    private static Expr invert(Expr e) {
        if (e.type() == Expr.Type.STEREOCHEMISTRY) {
            return new Expr(Expr.Type.STEREOCHEMISTRY, 3 - e.value());
        }
        if (e.type() == Expr.Type.AND || e.type() == Expr.Type.OR) {
            return new Expr(e.type(), invert(e.left()), invert(e.right()));
        }
        return e;
    }
}
