/*
 * Breaks molecules into fragments along the bonds that a set of single-reactant reactions cleave,
 * and also runs as a command-line tool. Construction turns each reaction into a substructure
 * searcher plus the reactant bonds that no product keeps. find(Molecule) prepares the target and
 * hands control to a subclass, which marks cut bonds in a triangular atom-pair table through
 * setCutBond. create then removes those bonds from a copy, splits it into fragments, optionally
 * writes per-atom cut data into labels and SDF tags, and adds only new fragments to the output
 * list. find must run before create, since create reads the molecule and table find left behind.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.BondClassifier;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the general fragmentation machinery.
 * The fragmentation algorithm is defined by the child classes.
 */
public abstract class Fragmenter {

    private static final LicenseManager LM = LicenseManager.get();
    /**
     * Registers this class with the license manager; find passes the returned index to LM.call
     * before every search.
     */
    private static int lmIndex = LM.register(Fragmenter.fragmenterClass == null ? (Fragmenter.fragmenterClass = classForName("beldetia.reaction.Fragmenter")) : Fragmenter.fragmenterClass, "KgH90a46", 1);

    private static final String lineSep = System.getProperty("line.separator");

    private static final String helptext = lineSep +
    "Fragmenter " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2007 Sample Vendor." + lineSep +
    "Fragments molecules by predefined cleaving transformations." + lineSep +
    "Usage:" + lineSep +
    "  fragment -c <config file> [options] [input files/strings]" + lineSep +
    lineSep +
    "General options: " + lineSep +
    "  -h, --help                          this help message" + lineSep +
    "  -c, --config <filepath>             configuration XML file" + lineSep +
    "  -x, --fragment-count <count>        the maximum number of fragments" + lineSep +
    "                                      per fragment set (default: unlimited)" + lineSep +
    "  -y, --set-count <count>             the maximum number of fragment sets" + lineSep +
    "                                      per molecule (default: unlimited)" + lineSep +
    "  -e, --extensive                     include extendable cut sets" + lineSep +
    "  -i, --id <SDF tag>                  SDFile tag that stores the molecule ID" + lineSep +
    "                                      (default ID: the molecule index)" + lineSep +
    "  -s, --statistics <SDF tag>          SDFile tag that stores data used later" + lineSep +
    "                                      for making statistics (default: none)" + lineSep +
    "  -g, --ignore-error                  continue with next molecule on error" + lineSep +
    lineSep +
    "Output options: " + lineSep +
    "  -f, --format <format>               output file format (default: cxsmiles)" + lineSep +
    "  -o, --output <filepath>             output file path (default: stdout)" + lineSep +
    "  -k, --skip-unfragmented             skip unfragmented molecules in output" + lineSep +
    "  -n, --no-data <L|I|LI>              no fragment data in:" + lineSep +
    "                                      L:  atom labels" + lineSep +
    "                                      I:  fragment ID" + lineSep +
    "                                      LI: neither atom labels nor fragment ID" + lineSep +
    lineSep +
    "Examples:" + lineSep +
    "  fragment -c Fragmenter.xml in.sdf -x 3 -f sdf -o out.sdf" + lineSep +
    "  fragment -c Fragmenter.xml in.sdf -s DATA -o out.cxsmiles" + lineSep;

    /**
     * Prefix of the SDF tag that records which input molecule a fragment came from; run appends
     * the ID tag name to it.
     */
    private static final String DEF_SOURCETAG = "SOURCE";
    private static final int MAXMAPS = 1024;
    /**
     * Bit shift and mask used to pack two atom maps into one int: the higher part holds the map of
     * the lower-indexed atom and the low 10 bits hold the other.
     */
    private static final int MSHIFT = 10;
    private static final int MMASK = 1023;

    /**
     * One searcher entry per reaction, in the same order as the reactions given to init, so an
     * index into this array is the reaction index stored in cutbond.
     */
    protected CutBondSearch[] cbs = null;
    protected CutBondReviser reviser = null;
    protected BondClassifier classifier = new BondClassifier();
    private IntArrayComparator comparator = new IntArrayComparator();
    private Standardizer standardizer = null;

    /**
     * Triangular table over unordered atom pairs, addressed through getBondIndex: each slot holds
     * the index of the reaction that cuts that bond, or -1 if the bond is not cut.
     */
    private int[] cutbond = null;
    /**
     * Packed atom-map pairs in the same slots as cutbond; filled only while data collection is on.
     */
    private int[] cutbondmaps = null;
    /**
     * Maps each cut atom of the cloned molecule to a list of {reaction index, atom map} pairs;
     * null means data collection is off, and that null check gates all label and tag output.
     */
    private Hashtable cutdata = null;
    /**
     * Not read here; kept for subclasses, which read it through this protected field.
     */
    protected int maxfragmentcount = Integer.MAX_VALUE;
    private String uidTag = null;
    private String cutidsTag = null;
    private String cutcountsTag = null;
    private String cutsumTag = null;
    private String countTag = null;
    private boolean dataInLabel = false;

    private int molCount = 0;

    /**
     * This method delivers an atom data summary of the given fragment as it was stored when created by the Fragmenter.
     */
    public static String getData(Molecule fragment, int idx) {
        // Reads back the text create stored in an atom alias; e.g. alias "C_{r1:2,r3:1}" yields
        // "r1:2,r3:1", while a missing alias or missing "_{" or "}" yields "".
        final String alias = fragment.getAtom(idx).getAliasstr();
        if (alias == null)
            return "";
        int i = alias.indexOf("_{");
        if (i == -1)
            return "";
        i += 2;
        int j = alias.indexOf("}", i);
        if (j == -1)
            return "";
        return alias.substring(i, j);
    }
    
    /**
     * Default constructor.
     */
    public Fragmenter() {
    }

    /**
     * Constructor that prepares the fragmenter object
     * to produce fragmentation reactions specified by <code>reactions</code>.
     */
    public Fragmenter(final RxnMolecule[] reactions) throws SearchException {
        // With no standardizer and no reviser, init falls back to a default CutBondReviser.
        this(reactions, null, null);
    }

    /**
     * Constructor that prepares the fragmenter object
     * to produce fragmentation reactions specified by <code>reactions</code>.
     * Before actual fragmentation the target molecules will be standardized by <code>standardizer</code>.
     */
    public Fragmenter(final RxnMolecule[] reactions, final Standardizer standardizer) throws SearchException {
        this(reactions, standardizer, null);
    }

    /**
     * Constructor that prepares the fragmenter object
     * to produce fragmentation reactions specified by <code>reactions</code>.
     *
     * @param reactions an array of reactions used for cut bond finding
     * @param standardizer when not null the target molecules will be standardized
     * @param reviser when not null this reviser will be used to accept/reject found cut bonds
     */
    public Fragmenter(final RxnMolecule[] reactions, final Standardizer standardizer,
                      final CutBondReviser reviser) throws SearchException {
        // The no-argument constructor skips this call, so a subclass using it must call init
        // itself before find, which reads cbs.
        init(reactions, standardizer, reviser);
    }

    /**
     * Initializes the fragmenter object for a given set of reactions.
     */
    protected void init(final RxnMolecule[] reactions, final Standardizer standardizer,
                        final CutBondReviser reviser) throws SearchException {
        // Throws SearchException before any field is set if a reaction does not have exactly one
        // reactant.
        this.cbs = createCBS(reactions);
        this.standardizer = standardizer;
        if (reviser != null)
            this.reviser = reviser;
        else
            this.reviser = new CutBondReviser();
        // The reviser is linked back to this object so it can consult the cut bond table while
        // accepting or rejecting bonds.
        this.reviser.setFragmenter(this);
        // Pre-sizes the tables for 64 atoms; find grows them when a larger molecule arrives.
        alloc(64);
    }

    protected BondClassifier getClassifier() {
        return classifier;
    }

    /**
     * Sets the maximum number of fragments per fragment set.
     *
     * @param maxfragmentcount the limitation
     */
    public void setMaxFragmentCount(final int maxfragmentcount) {
        this.maxfragmentcount = maxfragmentcount;
    }

    /**
     * Sets the name for the MDL tag that will contain the number of occurrence of fragments.
     */
    public void setCountTag(final String countTag) {
        this.countTag = countTag;
    }

    /**
     * Same as the six-argument form with atom-label data switched on.
     */
    public void collect(final String uidTag, final String cutidsTag, final String cutcountsTag,
            final String cutsumTag, final String[] reactionIDs) {
        collect(uidTag, cutidsTag, cutcountsTag, cutsumTag, reactionIDs, true);
    }

    /**
     * Turns on fragment data collection and sets the SDF tags that will contain
     * the collected data.
     *
     * @param uidTag the unique fragment Id. Obtained by collecting the data from each atom
     * ie. the reaction index and atom map number
     * @param cutidsTag each atom data summary
     * @param cutcountsTag the number of cuttings per atom
     * @param cutsumTag the sum of cuttings per fragment
     * @param reactionIDs an array of identifiers of the reaction objects passed in the constructor;
     * its length must be equal to the reactions array length
     */
    public void collect(final String uidTag, final String cutidsTag, final String cutcountsTag,
            final String cutsumTag, final String[] reactionIDs, final boolean dataInLabel) {
        this.uidTag = uidTag;
        this.cutidsTag = cutidsTag;
        this.cutcountsTag = cutcountsTag;
        this.cutsumTag = cutsumTag;
        // reactionIDs is read index by index alongside cbs, so it must have at least as many
        // entries as there are reactions.
        for (int i = 0; i < reactionIDs.length; i++) {
            cbs[i].reactionID = reactionIDs[i];
        }
        this.dataInLabel = dataInLabel;
        // A non-null table is what switches on map storage in setCutBond and data output in
        // create.
        cutdata = new Hashtable();
    }

    /**
     * Finds cut bonds for the provided molecule <code>mol</code>.
     *
     * @throws LicenseException when no valid license is found
     */
    public void find(final Molecule mol) throws SearchException, LicenseException {
        // Order matters below: the molecule is standardized before bonds are classified, and the
        // reviser and the tables must match it before any searcher is pointed at it.
        LM.call(lmIndex);
        if (standardizer != null)
            standardizer.standardize(mol);
        classifier.classify(mol);
        reviser.setMolecule(mol);
        // Sizes and clears the table for this molecule's atoms, so cut bonds never carry over from
        // the previous molecule.
        alloc(mol.getNodeCount());
        for (int i = 0; i < cbs.length; i++)
            cbs[i].searcher.setTarget(mol);
        find();
    }

    /**
     * This method does the actual cut bond finding when called
     * by find(Molecule).
     */
    protected abstract void find() throws SearchException;

    /**
     * Works on a clone of the molecule last passed to find, so the caller's molecule keeps its
     * bonds.
     */
    public void create(final List coll) {
        final Molecule mol = (Molecule) reviser.getMolecule().clone();
        // Walks bonds from last to first so that removing bond j does not shift the indices of
        // bonds still to visit.
        for (int j = mol.getBondCount() - 1; j >= 0; j--) {
            final MolBond b = mol.getBond(j);
            final MolAtom a1 = b.getAtom1();
            final MolAtom a2 = b.getAtom2();
            final int i1 = mol.indexOf(a1);
            final int i2 = mol.indexOf(a2);
            final int i = getCutBond(i1, i2);
            if (i != -1) {
                mol.removeEdge(j);
                if (cutdata != null) {
                    // Unpacks the map pair stored by setCutBond; e.g. with atom 2 mapped 5 and
                    // atom 9 mapped 7 the stored value is 5<<10|7 = 5127, and 5127>>10 = 5,
                    // 5127&1023 = 7 go back to atoms 2 and 9 whichever order the bond lists them
                    // in.
                    final int m = getCutBondMaps(i1, i2);
                    final int m1;
                    final int m2;
                    if (i1 < i2) {
                        m1 = m >> MSHIFT;
                        m2 = m & MMASK;
                    } else {
                        m2 = m >> MSHIFT;
                        m1 = m & MMASK;
                    }
                    setCutData(a1, a2, m1, m2, i);
                }
            }
        }
        // Recomputes valences after the bonds were removed and before the graph is split into its
        // connected parts.
        mol.valenceCheck();
        final Molecule[] frags = mol.convertToFrags();
        if (cutdata != null) {
            // Cut data is keyed by the clone's atom objects, so it is stored in the fragments and
            // then cleared to free them for the next call.
            storeCutData(frags);
            cutdata.clear();
        }
        // Exact rather than subgraph matching, so a fragment is a repeat only when the whole
        // structure matches an earlier one.
        final MolSearch searcher = new MolSearch();
        searcher.setSubgraphSearch(false);
        for (int i = 0; i < frags.length; i++) {
            final Molecule currfrag = frags[i];
            // When a uid tag is set, only fragments with equal uid strings are compared
            // structurally; without one both sides are "" and every collected fragment is
            // compared.
            final String uid1 = (uidTag != null ? currfrag.getProperty(uidTag) : "");
            boolean firstsearch = true;
            boolean unique = true;
            for (int j = coll.size() - 1; j >= 0; j--) {
                final Molecule frag = (Molecule) coll.get(j);
                final String uid2 = (uidTag != null ? frag.getProperty(uidTag) : "");
                if (uid1.equals(uid2)) {
                    // The target is set once per fragment and only if some candidate needs the
                    // structural check.
                    if (firstsearch) {
                        searcher.setTarget(currfrag);
                        firstsearch = false;
                    }
                    searcher.setQuery(frag);
                    try {
                        if (searcher.isMatching()) {
                            // A repeat is not added; instead the count tag of the stored copy is
                            // raised by one.
                            setTags(frag);
                            unique = false;
                            break;
                        }
                    } catch (SearchException e) {
                        // A failed comparison is reported and treated as a non-match, so the
                        // fragment may still be added as unique.
                        System.err.println("Fragment repetition check failed: " + e);
                    }
                }
            }
            if (unique) {
                // New fragments get their absolute stereo flag set from their own structure and
                // start with a count of 1 when a count tag is configured.
                currfrag.setAbsStereo(ReactionUtil.isAbsoluteStereoRelevant(currfrag));
                setTags(currfrag);
                coll.add(currfrag);
            }
        }
    }

    /**
     * Sets the selected SDTags for the specified fragment. The set of the tags
     * can be changed in descendant classes.
     *
     */
    protected void setTags(final Molecule frag) {
        // Increments the stored count, starting at "1" when the tag is absent; an existing value
        // that is not an integer makes Integer.parseInt throw.
        if (this.countTag != null) {
            final String countStr = frag.getProperty(this.countTag);
            if (countStr != null) {
                frag.setProperty(this.countTag, String.valueOf(Integer.parseInt(countStr) + 1));
            } else {
                frag.setProperty(this.countTag, "1");
            }
        }
    }

    /**
     * Appends one {reaction index, atom map} pair to each end atom's list, creating a list sized
     * to the atom's bond count on first use; an atom cut by several bonds collects several pairs.
     */
    private void setCutData(final MolAtom a1, final MolAtom a2, final int m1, final int m2, final int i) {
        ArrayList rids1 = (ArrayList) cutdata.get(a1);
        if (rids1 == null) {
            rids1 = new ArrayList(a1.getEdgeCount());
            cutdata.put(a1, rids1);
        }
        ArrayList rids2 = (ArrayList) cutdata.get(a2);
        if (rids2 == null) {
            rids2 = new ArrayList(a2.getEdgeCount());
            cutdata.put(a2, rids2);
        }
        rids1.add(new int[] {i, m1});
        rids2.add(new int[] {i, m2});
    }

    /**
     * Builds, per fragment, one data string per atom from the lists made by setCutData and writes
     * the summaries as atom aliases and SDF properties.
     */
    private void storeCutData(final CGraph[] fragments) {
        for (int i = 0; i < fragments.length; i++) {
            final Molecule fragment = (Molecule) fragments[i];
            boolean emptyalias = true;
            int cutsum = 0;
            final ArrayList uids = new ArrayList();
            final StringBuffer cutids = new StringBuffer();
            final StringBuffer cutcounts = new StringBuffer();
            final int n = fragment.getAtomCount();
            for (int j = 0; j < n; j++) {
                final ArrayList rids = (ArrayList) cutdata.get(fragment.getAtom(j));
                // Sorting by reaction index, then map, makes the text independent of the order in
                // which bonds were visited.
                if (rids != null)
                    Collections.sort(rids, comparator);
                final int size = (rids != null ? rids.size() : 0);
                if (uidTag != null)
                    uids.add(rids);
                if (dataInLabel || cutidsTag != null) {
                    String s = "";
                    for (int k = 0; k < size; k++) {
                        if (k > 0)
                            s += ",";
                        final int[] p = (int[]) rids.get(k);
                        // Each pair is written as the reaction ID set in collect, then a colon,
                        // then the atom map, e.g. "amide:3"; pairs of one atom are joined with
                        // commas.
                        s += cbs[p[0]].reactionID + ":" + p[1];
                    }
                    if (dataInLabel && s.length() > 0) {
                        fragment.getAtom(j).setAliasstr(fragment.getAtom(j).getSymbol() +
                                "_{" + s + "}");
                        emptyalias = false;
                    }
                    if (cutidsTag != null) {
                        // Atoms are separated by ';' even when uncut, so position k in the cut ID
                        // and cut count strings always refers to atom k; uncut atoms leave an
                        // empty entry.
                        if (j > 0)
                            cutids.append(";");
                        cutids.append(s);
                    }
                }
                if (cutcountsTag != null) {
                    if (j > 0)
                        cutcounts.append(';');
                    if (size > 0)
                        cutcounts.append(size);
                }
                cutsum += size;
            }
            // When no atom received a label, atom 0 gets an empty alias.
            if (emptyalias)
                fragment.getAtom(0).setAliasstr("");

            if (uidTag != null) {
                // The graph invariants give each atom a value that does not depend on atom
                // numbering, so sorting on them makes the uid the same for equal fragments read in
                // any atom order.
                final int[] grinv = new int[n];
                fragment.getGrinv(grinv);
                final String[] u = new String[n];
                for (int j = 0; j < n; j++) {
                    final ArrayList rids = (ArrayList) uids.get(j);
                    final StringBuffer s = new StringBuffer();
                    // Each atom is keyed as "invariant|r:m,..." with numeric reaction indices;
                    // after a text sort the invariant prefix is stripped, e.g. "12|0:3" becomes
                    // "0:3" and an uncut atom "7|" becomes "".
                    s.append(grinv[j] + "|");
                    if (rids != null) {
                        final int size = rids.size();
                        for (int k = 0; k < size; k++) {
                            if (k > 0)
                                s.append(",");
                            final int[] p = (int[]) rids.get(k);
                            s.append(p[0] + ":" + p[1]);
                        }
                    }
                    u[j] = new String(s);
                }
                // Plain string sort: entries with equal invariants order by their cut text, so
                // atoms that look alike still give a stable order.
                Arrays.sort(u);
                final StringBuffer uid = new StringBuffer();
                for (int j = 0; j < n; j++) {
                    if (j > 0)
                        uid.append(";");
                    uid.append(u[j].substring(u[j].indexOf("|") + 1));
                }
                fragment.setProperty(uidTag, new String(uid));
            }
            if (cutidsTag != null)
                fragment.setProperty(cutidsTag, new String(cutids));
            if (cutcountsTag != null)
                fragment.setProperty(cutcountsTag, new String(cutcounts));
            if (cutsumTag != null)
                fragment.setProperty(cutsumTag, String.valueOf(cutsum));
        }
    }

    /**
     * Fragments the specified <code>mol</code> using the cut bond information
     * and stores the resulting fragments in <code>coll</code>.
     *
     * @param coll the list that will store the fragments of mol
     * @param mol the molecule to be fragmented
     */
    public void fragment(final List coll, final Molecule mol) throws SearchException {
        // Convenience pair: the cut table filled by find is consumed by create, and fragments are
        // appended to coll after deduplication against its current contents.
        find(mol);
        create(coll);
    }

    private CutBondSearch[] createCBS(final RxnMolecule[] reactions) throws SearchException {
        final CutBondSearch[] res = new CutBondSearch[reactions.length];
        final ArrayList bmaps = new ArrayList();
        final ArrayList bindices = new ArrayList();
        for (int i = 0; i < reactions.length; i++) {
            if (reactions[i].getReactantCount() != 1)
                throw new SearchException("Reaction check failed: reactant count for reaction " + i + " is " +
                        reactions[i].getReactantCount() + " - must be 1.");
            // Only the single reactant is used as the search query; products are read only to
            // decide which bonds survive.
            int flags = RxnMolecule.REACTANTS; // reactant components
            final Molecule reactant = reactions[i].getComponent(flags, 0);
            final MolSearch searcher = new MolSearch();
            // Order-sensitive search with R nodes included in hits keeps hit atom positions
            // aligned with reactant atom indices, which bonds and cuts refer to.
            searcher.setOrderSensitiveSearch(true);
            searcher.setHitIncludesRNodes(true);
            searcher.setQuery(reactant);
            bmaps.clear();
            bindices.clear();
            // Records every reactant bond as a pair of reactant atom indices, whether or not it is
            // cut.
            final int[][] bonds = new int[reactant.getBondCount()][];
            for (int j = reactant.getBondCount() - 1; j >= 0; j--) {
                final MolBond b = reactant.getBond(j);
                final MolAtom a1 = b.getAtom1();
                final MolAtom a2 = b.getAtom2();
                bonds[j] = new int[] {reactant.indexOf(a1), reactant.indexOf(a2)};
                final int m1 = a1.getAtomMap();
                final int m2 = a2.getAtomMap();
                // Only bonds with both atoms mapped can be matched against products, so unmapped
                // bonds are never cut candidates.
                if (m1 != 0 && m2 != 0) {
                    bmaps.add(new int[] {m1, m2});
                    bindices.add(bonds[j]);
                }
            }
            // A mapped reactant bond whose two maps are also bonded in any product, in either
            // orientation, is kept and removed from the candidates; e.g. reactant bond 1-2 with
            // product bond 2-1 is not cut.
            for (int k = reactions[i].getProductCount() - 1; k >= 0; k--) {
                final Molecule product = reactions[i].getProduct(k);
                for (int j = product.getBondCount() - 1; j >= 0; j--) {
                    final MolBond b = product.getBond(j);
                    final int m1 = b.getAtom1().getAtomMap();
                    final int m2 = b.getAtom2().getAtomMap();
                    if (m1 != 0 && m2 != 0) {
                        for (int l = bmaps.size() - 1; l >= 0; l--) {
                            final int[] p = (int[]) bmaps.get(l);
                            if ((p[0] == m1 && p[1] == m2) || (p[0] == m2 && p[1] == m1)) {
                                // bindices and bmaps are added to and removed from at the same
                                // positions, so cuts[k] and maps[k] describe the same bond.
                                bindices.remove(l);
                                bmaps.remove(l);
                            }
                        }
                    }
                }
            }
            final int[][] cuts = new int[bindices.size()][];
            bindices.toArray(cuts);
            final int[][] maps = new int[bmaps.size()][];
            bmaps.toArray(maps);
            res[i] = new CutBondSearch(searcher, bonds, cuts, maps);
        }
        return res;
    }

    /**
     * Is used by the descendant fragment methods, query the atoms of the specified bond.
     *
     * @param i atom index
     * @param j atom index
     * @return true if the (i,j) bond has been found to be fragment.
     *
     */
    public boolean isCutBond(final int i, final int j) {
        // Any negative atom index means no bond and gives false without touching the table.
        if (i < 0 || j < 0 || i == -2147483647 ||
                j == -2147483647)
            return false;
        return cutbond[getBondIndex(i, j)] != -1;
    }

    /**
     * Is used by the descendant fragment methods, query whether the specified bond has been found to be fragment.
     *
     * @param i atom index
     * @param j atom index
     * @return the index of the cut bond or -1 if not found
     *
     */
    public int getCutBond(final int i, final int j) {
        if (i < 0 || j < 0 || i == -2147483647 ||
                j == -2147483647) {
            return -1;
        }
        // Returns the reaction index stored for the pair, or -1 when the pair is not marked.
        return cutbond[getBondIndex(i, j)];
    }

    private int getCutBondMaps(final int i, final int j) {
        return cutbondmaps[getBondIndex(i, j)];
    }

    /**
     * Acts as setCutBond(i,j,r), but stores atom maps that are needed for fragment data collection.
     *
     * @param i the index of the first atom
     * @param j the index of the second atom
     * @param r the reaction index
     * @param mi atom map for atom i
     * @param mj atom map for atom j
     */
    protected final void setCutBond(final int i, final int j, final int r, final int mi, final int mj) {
        // Negative indices are ignored; a repeated call for the same pair overwrites the earlier
        // reaction index and maps.
        if (i < 0 || j < 0)
            return;
        final int k = getBondIndex(i, j);
        cutbond[k] = r;
        if (cutdata != null) {
            final int m;
            // The map of the lower-indexed atom goes into the high bits, matching how create
            // unpacks by comparing indices.
            if (i < j)
                m = (mi << MSHIFT) | mj;
            else
                m = (mj << MSHIFT) | mi;
            cutbondmaps[k] = m;
        }
    }

    /**
     * Marks the (i,j) bond as a cut bond. It is used by the descendant fragment methods.
     * The i and j arguments are atom indices.
     */
    protected final void setCutBond(final int i, final int j, final int r) {
        if (i < 0 || j < 0)
            return;
        final int k = getBondIndex(i, j);
        cutbond[k] = r;
    }

    /**
     * Marks the (i,j) bond as a non-cut bond. It is used by the descendant fragment methods.
     * The i and j arguments are atom indices.
     */
    protected final void clearCutBond(final int i, final int j) {
        if (i < 0 || j < 0)
            return;
        final int k = getBondIndex(i, j);
        cutbond[k] = -1;
    }

    /**
     * Clears all internal cut bond information. Should be used by the descendant fragment methods.
     */
    protected final void clearCutBonds() {
        Arrays.fill(cutbond, -1);
    }

    /**
     * Maps an unordered pair to a slot of a lower-triangular table: for i > j the slot is i(i-1)/2
     * + j, e.g. (3,1) gives 3*2/2 + 1 = 4 and (1,3) gives the same.
     */
    private int getBondIndex(final int i, final int j) {
        return i > j
            ? (i * (i - 1)) / 2 + j
            : (j * (j - 1)) / 2 + i;
    }

    private void alloc(final int capacity) {
        // Capacity grows by doubling from the current length, or from 1 on first use, until it
        // covers n(n-1)/2 pairs; e.g. 64 atoms need 2016 slots and get 2048.
        int n = (cutbond != null ? cutbond.length : 1);
        final int s = (capacity * (capacity - 1)) / 2;
        while (n < s)
            n <<= 1;
        // Arrays are replaced only when they must grow, so they never shrink; the clear below runs
        // on every call.
        if (cutbond == null || n > cutbond.length) {
            cutbond = new int[n];
            cutbondmaps = new int[n];
        }
        clearCutBonds();
    }

    private void run(final MolImporter[] ins, final OutputStream out, String format,
                     String molidtag, final String stattag,
                     final boolean skipUnfrag, final boolean ignoreError) throws Exception {

        // For CXSMILES output with a uid or statistics tag, the tag names are appended as a field
        // list starting with "T" and joined by ':'; e.g. "cxsmiles" with tags UID and DATA becomes
        // "cxsmiles:TUID:DATA", and a format that already has ':' gets a space before the list
        // instead.
        if (format.toLowerCase().startsWith("cxsmi") &&
                (uidTag != null || stattag != null)) {
            if (format.indexOf(":") != -1)
                format = format + " ";
            else
                format = format + ":";
            String sep = "T";
            if (uidTag != null) {
                format = format + sep + uidTag;
                sep = ":";
            }
            if (stattag != null) {
                format = format + sep + stattag;
                sep = ":";
            }
        }

        this.molCount = 0;
        String molid = null;
        String stat = null;
        // Source tag is "SOURCE" followed by the ID tag name, e.g. -i ID gives "SOURCEID", so the
        // input ID tag itself is not overwritten on fragments.
        final String sourcetag = (molidtag != null ? DEF_SOURCETAG + molidtag : DEF_SOURCETAG);
        final ArrayList list = new ArrayList();

        final MolExporter exporter = new MolExporter(out, format);
        Molecule target = null;
        try {
            for (int i = 0; i < ins.length; i++) {
                final MolImporter molimp = ins[i];
                // molCount counts every record read, including ones that fail to import, so error
                // messages and default IDs give the record's 1-based position in the input.
                while ((target = ConfigTools.readMol(molimp, ignoreError)) != null) {
                    molCount++;
                    if (ConfigTools.isReadErrorMol(target)) {
                        System.err.println("Import error when reading molecule " + molCount + ": " +
                            ConfigTools.getReadErrorMessage(target));
                        continue;
                    }

                    molid = (molidtag != null ? target.getProperty(molidtag) : null);
                    // Without an ID tag, or when a molecule lacks it, the running record number
                    // serves as its ID.
                    if (molid == null)
                        molid = String.valueOf(molCount);

                    if (stattag != null) {
                        stat = target.getProperty(stattag);
                        if (stat == null)
                            stat = "-";
                    }

                    // The list is emptied per molecule, so duplicate detection in create only
                    // merges fragments of the same input molecule.
                    list.clear();
                    try {
                        fragment(list, target);

                        int size = list.size();
                        // A result of one fragment or none counts as unfragmented and is left out
                        // of the output when -k is given.
                        if (skipUnfrag && size <= 1)
                            continue;
                        for (int j = 0; j < size; j++) {
                            final Molecule frag = (Molecule) list.get(j);
                            frag.setProperty(sourcetag, molid);
                            if (stattag != null)
                                frag.setProperty(stattag, stat);
                            ConfigTools.writeMol(frag, exporter, ignoreError);
                        }
                    } catch (LicenseException e) {
                        System.err.println(e);
                        // A license failure ends reading from the current importer; the outer loop
                        // then moves on to the next importer.
                        break;
                    } catch (Exception e) {
                        System.err.println("Error at molecule " + molCount + ": " + e);
                        // With -g the error is reported and the next molecule is processed;
                        // otherwise the exception ends the run after the finally block.
                        if (ignoreError) {
                            System.err.println(e);
                            e.printStackTrace();
                        } else
                            throw e;
                    }
                }
            }
        } finally {
            // Always flushes and closes the exporter, and closes the stream unless it is the very
            // System.out object.
            exporter.close();
            if (out != System.out)
                out.close();
        }
    }

    /**
     * This is a main method for the Fragmenter class that implements
     * a command line program. Run it without any
     * arguments to learn usage.
     */
    public static void main(final String[] args) throws Exception {
        final CLQ clq = new CLQ(args, null);
        // Prints usage and stops when there are no arguments or -h is present.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }

        final CLQ.Parameter pConfig =
                clq.lookup("-c", "--config", "", 2, true, false);
        final File config = new File(pConfig.getString());

        final CLQ.Parameter pMolIdTag =
                clq.lookup("-i", "--id", "", 2, false, false);
        final String molidtag = (pMolIdTag != null ?
                pMolIdTag.getString() : null);

        final CLQ.Parameter pStatTag =
                clq.lookup("-s", "--statistics", "", 2, false, false);
        final String stattag = (pStatTag != null ?
                pStatTag.getString() : null);

        final CLQ.Parameter pFormat =
                clq.lookup("-f", "--format", "", 2, false, false);
        final String format = (pFormat == null ? "cxsmiles" : pFormat.getString());

        final CLQ.Parameter pOutput =
                clq.lookup("-o", "--output", "", 2, false, false);

        final FragmenterConfig fc;
        try {
            fc = new FragmenterConfig(config);
        } catch (IOException e) {
            System.err.println(e);
            return;
        }

        final CutBondReviser reviser = fc.getReviser();

        final CLQ.Parameter pAlgorithm =
                clq.lookup("-a", "--algorithm", "", 2, false, false);
        // 1: greedy, 0: exhaustive
        final int algorithm = (pAlgorithm != null ?
            ("greedy".equalsIgnoreCase(pAlgorithm.getString()) ?
                1 : 0) :
            fc.getAlgorithm());
        final CLQ.Parameter pFragmentCount =
                clq.lookup("-x", "--fragment-count", "", 2, false, false);
        // Command-line values for -x, -y and -e take priority over those from the config file.
        final int count = (pFragmentCount != null ?
                pFragmentCount.getInt() : fc.getMaxFragmentCount());
        final CLQ.Parameter pSetCount =
                clq.lookup("-y", "--set-count", "", 2, false, false);
        final int limit = (pSetCount != null ?
                pSetCount.getInt() : fc.getMaxSetCount());
        final CLQ.Parameter pExtensive =
                clq.lookup("-e", "--extensive", "", 1, false, false);
        final boolean extensive = (pExtensive != null ? true : fc.isExtensive());
        final CLQ.Parameter pSkipUnfrag =
                clq.lookup("-k", "--skip-unfragmented", "", 1, false, false);
        final boolean skipUnfrag = (pSkipUnfrag != null);
        final CLQ.Parameter pNoData =
                clq.lookup("-n", "--no-data", "", 2, false, false);
        final String nodata = (pNoData != null ? pNoData.getString().toUpperCase() : "");
        final boolean dataInLabel = (nodata.indexOf("L") == -1);
        final boolean dataInUID   = (nodata.indexOf("I") == -1);

        final boolean ignoreError = (clq.lookup("-g", "--ignore-error", "", 1, false, false) != null);


        Fragmenter fragmenter = null;
        switch (algorithm) {
            case 0 : {
                final ExhaustiveFragmenter efragmenter =
                        new ExhaustiveFragmenter(fc.getReactions(),
                                fc.getStandardizer(), reviser);
                // Set count, extensive mode and the fragment sets tag are applied only in
                // exhaustive mode; the greedy mode ignores -y and -e.
                efragmenter.setFragmentSetsTag(fc.getFragmentSetsTag());
                efragmenter.setMaxSetCount(limit);
                efragmenter.setExtensive(extensive);
                fragmenter = efragmenter;
                break;
            }
            case 1 : {
                final GreedyFragmenter gfragmenter =
                    new GreedyFragmenter(fc.getReactions(), fc.getStandardizer(), reviser);
                fragmenter = gfragmenter;
                break;
            }
        }

        final String uidTag = (dataInUID ? fc.getUidTag() : null);
        fragmenter.setMaxFragmentCount(count);
        fragmenter.setCountTag(fc.getCountTag());
        // Always switches on data collection, so cutdata is non-null for every command-line run
        // even when every tag is null.
        fragmenter.collect(uidTag, fc.getCutIdsTag(), fc.getCutCountsTag(),
                fc.getCutSumTag(), fc.getReactionIDs(), dataInLabel);

        final PrintStream out = (pOutput == null ?
                    new PrintStream(new BufferedOutputStream(System.out)) :
                    new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString()))));

        // Input files or strings come from the remaining command-line arguments.
        final MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);

        fragmenter.run(ins, out, format, molidtag, stattag, skipUnfrag, ignoreError);
    }

    /**
     * Cached class object used for license registration, filled by classForName on first use.
     */
    static Class fragmenterClass;
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as NoClassDefFoundError so the static initializer needs
            // no checked exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Per-reaction search data: bonds lists every reactant bond as reactant atom indices, cuts the
     * subset the reaction breaks, and maps holds the atom-map pairs at the same positions as cuts.
     */
    static class CutBondSearch {
        MolSearch searcher = null;
        /**
         * Stays null until collect assigns it; storeCutData prints it in atom labels and cut ID
         * tags.
         */
        String reactionID = null;
        int[][] bonds = null;
        int[][] cuts = null;
        int[][] maps = null;

        public CutBondSearch(final MolSearch searcher,
                             final int[][] bonds, final int[][] cuts, final int[][] maps) {
            this.searcher = searcher;
            this.bonds = bonds;
            this.cuts = cuts;
            this.maps = maps;
        }

        public String toString() {
            // Debug text listing all bonds and then the cut bonds, one atom-index pair per line.
            final StringBuffer s = new StringBuffer();
            s.append("bonds:" + lineSep);
            for (int i = 0; i < bonds.length; i++)
                s.append(bonds[i][0] + " - " + bonds[i][1] + lineSep);
            s.append("cuts:" + lineSep);
            for (int i = 0; i < cuts.length; i++)
                s.append(cuts[i][0] + " - " + cuts[i][1] + lineSep);
            return new String(s);
        }
    }

    static class IntArrayComparator implements Comparator {
        /**
        * Orders atom data to fragmenter atom data summary.
        */
        public int compare(final Object o1, final Object o2) {
            final int[] t1 = (int[]) o1;
            final int[] t2 = (int[]) o2;
            // Orders pairs by reaction index, then by atom map, the order storeCutData uses for
            // its data strings.
            final int r = t1[0] - t2[0];
            return (r != 0 ? r : t1[1] - t2[1]);
        }
    }

}
