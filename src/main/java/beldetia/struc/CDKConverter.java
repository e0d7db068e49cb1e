/*
 * Converts between the own molecule graph (MolAtom, MolBond) and CDK's IAtomContainer, keeping
 * atom i and bond i at the same index on both sides. toCDK builds a QueryAtomContainer as soon as
 * one atom or bond is a query, otherwise a plain container, and adds stereo elements after atoms
 * and bonds exist. fromCDK clears the target, rebuilds atoms and bonds, fills in missing hydrogens
 * with valenceCheck, then reads stereo back. aromatize, layout, hybridize and symmetry convert to
 * CDK, run CDK code and copy results back by index, so they rely on toCDK keeping atom and bond
 * order. Query expressions are cached in the atom's or bond's query field and parsed from querystr
 * on first use.
 */
package beldetia.struc;

import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The converter between the own molecule graph and CDK's IAtomContainer, both ways, and the
 * chemistry that CDK does on it. Atom i of one is atom i of the other.
 */
public class CDKConverter {
    /** The CDK object builder. */
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    /**
     * Each row is an atomic number followed by its allowed valences in ascending order;
     * valenceCheck takes the first valence, shifted by charge, that reaches the bond sum, so
     * nitrogen gets 3 before 5.
     */
    private static final int[][] VALENCES = {
        {5, 3}, {6, 4}, {7, 3, 5}, {8, 2}, {15, 3, 5}, {16, 2, 4, 6}, {9, 1}, {17, 1}, {35, 1},
        {53, 1}, {1, 1}};

    /**
     * Converts to CDK for chemistry: every atom is a real element (aliases are not written).
     */
    public static IAtomContainer toCDK(Molecule m) {
        // Without labels an aliased atom that has an element stays a real atom of that element.
        return toCDK(m, false);
    }

    /**
     * Converts to CDK.
     * @param labels write aliased atoms as pseudo atoms with the alias as label (for output)
     */
    public static IAtomContainer toCDK(Molecule m, boolean labels) {
        // One query atom or bond is enough to make the whole container a query container, in which
        // plain atoms and bonds then become simple expressions too.
        boolean query = false;
        for (int i = 0; i < m.getAtomCount() && !query; ++i) {
            query = m.getAtom(i).isQuery();
        }
        for (int i = 0; i < m.getBondCount() && !query; ++i) {
            query = m.getBond(i).isQuery();
        }
        IAtomContainer ac = query ? new QueryAtomContainer(BUILDER) : BUILDER.newAtomContainer();
        for (int i = 0; i < m.getAtomCount(); ++i) {
            ac.addAtom(toCDKAtom(m, m.getAtom(i), labels, query));
            // Relies on the atom having just been added at index i; fromCDKAtom reads the count
            // back from the single electrons.
            for (int j = 0; j < m.getAtom(i).getRadical(); ++j) {
                ac.addSingleElectron(i);
            }
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            // Bond ends are looked up by index, which works because atoms were added in the
            // molecule's order.
            IAtom a1 = ac.getAtom(m.indexOf(b.getAtom1()));
            IAtom a2 = ac.getAtom(m.indexOf(b.getAtom2()));
            IBond cb;
            if (query) {
                // A plain bond in a query container matches by type: 4 only aromatic bonds, 0 any
                // bond, others the aliphatic bond of that order, so type 2 does not match an
                // aromatic bond.
                Expr e = b.isQuery() ? bondExpr(b) : b.getType() == 4 ? new Expr(Expr.Type.IS_AROMATIC)
                        : b.getType() == 0 ? new Expr(Expr.Type.TRUE)
                        : new Expr(Expr.Type.ALIPHATIC_ORDER, b.getType());
                cb = new QueryBond(a1, a2, e);
            } else {
                // Type 4 gets order UNSET, so the aromatic flag on the bond and both atoms is what
                // carries it; type 0 becomes a single bond here.
                cb = BUILDER.newInstance(IBond.class, a1, a2, order(b.getType()));
                if (b.getType() == 4) {
                    cb.setIsAromatic(true);
                    a1.setIsAromatic(true);
                    a2.setIsAromatic(true);
                }
                // Wedges are only written in the plain path; query bonds carry none.
                if (b.getFlags() == MolBond.UP) {
                    cb.setStereo(IBond.Stereo.UP);
                } else if (b.getFlags() == MolBond.DOWN) {
                    cb.setStereo(IBond.Stereo.DOWN);
                }
            }
            ac.addBond(cb);
        }
        // Must follow the atoms and bonds, because stereo elements refer to the CDK atoms and
        // bonds by index.
        addStereo(m, ac);
        ac.setTitle(m.getName());
        for (int i = 0; i < m.getPropertyCount(); ++i) {
            String k = m.getPropertyKey(i);
            ac.setProperty(k, m.getProperty(k));
        }
        return ac;
    }

    private static IAtom toCDKAtom(Molecule m, MolAtom a, boolean labels, boolean query) {
        IAtom ca;
        if (query) {
            // Atomic number 0 becomes a TRUE expression that matches any atom, and the atomic
            // number is only set on the query atom when it is positive.
            Expr e = a.isQuery() ? atomExpr(a) : a.getAtno() == 0 ? new Expr(Expr.Type.TRUE)
                    : new Expr(Expr.Type.ELEMENT, a.getAtno());
            ca = new QueryAtom(e);
            ca.setSymbol(a.getSymbol());
            if (a.getAtno() > 0) {
                ca.setAtomicNumber(a.getAtno());
            }
        } else if (a.getAtno() == 0 || (labels && a.getAliasstr() != null && a.getAliasstr().length() > 0)) {
            IPseudoAtom p = BUILDER.newInstance(IPseudoAtom.class,
                    a.getAliasstr() != null ? a.getAliasstr() : "*");
            p.setAtomicNumber(0);
            p.setImplicitHydrogenCount(0);
            ca = p;
        } else {
            // Plain atoms carry their own implicit hydrogen count, so no valence model is applied
            // on this side.
            ca = BUILDER.newInstance(IAtom.class, a.getSymbol());
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
        }
        ca.setFormalCharge(a.getCharge());
        // A mass number of 0 means unset and is not written.
        if (a.getMassno() > 0) {
            ca.setMassNumber(a.getMassno());
        }
        if (a.getAtomMap() != 0) {
            ca.setMapIdx(a.getAtomMap());
        }
        // Coordinates follow the molecule's dimension; a molecule of dimension 0 gets no points.
        if (m.getDim() == 3) {
            ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
        } else if (m.getDim() == 2) {
            ca.setPoint2d(new Point2d(a.getX(), a.getY()));
        }
        return ca;
    }

    /** Makes an atom a query atom of a CDK expression; its element and hydrogens stay. */
    public static void setQuery(MolAtom a, Expr e) {
        // Keeps cache and text in step, so atomExpr returns this expression without parsing
        // querystr.
        a.query = e;
        a.querystr = smarts(e, true);
    }

    /**
     * On first use the atom's SMARTS text is parsed as a one-atom pattern and the expression
     * cached in a.query; later calls return the cache.
     */
    private static Expr atomExpr(MolAtom a) {
        if (a.query == null) {
            QueryAtomContainer q = new QueryAtomContainer(BUILDER);
            Smarts.parse(q, a.querystr);
            a.query = ((QueryAtom) q.getAtom(0)).getExpression();
        }
        return (Expr) a.query;
    }

    private static Expr bondExpr(MolBond b) {
        if (b.query == null) {
            QueryAtomContainer q = new QueryAtomContainer(BUILDER);
            // The bond text is put between two any-atoms so it parses as a bond, e.g. "=" becomes
            // "*=*".
            Smarts.parse(q, "*" + b.querystr + "*");
            b.query = ((QueryBond) q.getBond(0)).getExpression();
        }
        return (Expr) b.query;
    }

    /** The wedge flag of a CDK bond: MolBond.UP, MolBond.DOWN or 0. */
    private static int wedge(IBond b) {
        return b.getStereo() == IBond.Stereo.UP ? MolBond.UP
                : b.getStereo() == IBond.Stereo.DOWN ? MolBond.DOWN : 0;
    }

    /**
     * Type 1, type 0 and any unknown type give a single bond; type 4 gives UNSET.
     */
    private static IBond.Order order(int type) {
        return type == 2 ? IBond.Order.DOUBLE : type == 3 ? IBond.Order.TRIPLE
                : type == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE;
    }

    /** Converts from CDK into a new molecule. */
    public static Molecule fromCDK(IAtomContainer ac) {
        Molecule m = new Molecule();
        fromCDK(ac, m);
        return m;
    }

    /**
     * Converts from CDK into the given molecule, which is cleared first. Pseudo atoms labelled
     * "Sym_{...}" get the element Sym and the label as alias.
     */
    public static void fromCDK(IAtomContainer ac, Molecule m) {
        m.clear();
        // Any atom with a 3D point makes the molecule 3D whatever the atom order; 2D is chosen
        // only when no 3D point was seen.
        int dim = 0;
        for (IAtom ca : ac.atoms()) {
            if (ca.getPoint3d() != null) {
                dim = 3;
            } else if (ca.getPoint2d() != null && dim == 0) {
                dim = 2;
            }
        }
        m.setDim(dim);
        for (IAtom ca : ac.atoms()) {
            m.add(fromCDKAtom(ca, dim));
        }
        for (IBond cb : ac.bonds()) {
            MolAtom a1 = m.getAtom(ac.indexOf(cb.getBegin()));
            MolAtom a2 = m.getAtom(ac.indexOf(cb.getEnd()));
            int type;
            // The aromatic flag wins over the order; a missing or UNSET order gives type 0, and
            // orders above triple are capped at 3.
            if (cb.isAromatic()) {
                type = 4;
            } else if (cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET) {
                type = 0;
            } else {
                type = Math.min(cb.getOrder().numeric(), 3);
            }
            MolBond b = new MolBond(a1, a2, type);
            // A query bond keeps its expression and SMARTS text, and its type is recomputed from
            // the expression, e.g. IS_AROMATIC gives 4.
            if (cb instanceof QueryBond && ((QueryBond) cb).getExpression() != null) {
                Expr e = ((QueryBond) cb).getExpression();
                b.query = e;
                b.querystr = smarts(e, false);
                b.setType(bondTypeOf(e));
            }
            b.setFlags(wedge(cb));
            m.add(b);
        }
        // CDK atoms without a hydrogen count, and pseudo atoms whose label named an element
        // (written with 0 hydrogens), get hydrogens from valenceCheck.
        for (int i = 0; i < ac.getAtomCount(); ++i) {
            // labelled atoms come as pseudo atoms without hydrogens: their element's are computed
            if (ac.getAtom(i).getImplicitHydrogenCount() == null
                    || (ac.getAtom(i) instanceof IPseudoAtom && m.getAtom(i).getAtno() > 0)) {
                valenceCheck(m.getAtom(i));
            }
        }
        // Runs after all bonds exist, as stereo references are resolved through bond and atom
        // indices.
        readStereo(ac, m);
        if (ac.getTitle() != null) {
            m.setName(ac.getTitle());
        }
        // Only string keys with non-null values are copied, as text; keys starting with "cdk:" are
        // skipped.
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            if (e.getKey() instanceof String && e.getValue() != null
                    && !((String) e.getKey()).startsWith("cdk:")) {
                m.setProperty((String) e.getKey(), e.getValue().toString());
            }
        }
    }

    private static MolAtom fromCDKAtom(IAtom ca, int dim) {
        // A missing atomic number gives 0, the any-atom.
        MolAtom a = new MolAtom(ca.getAtomicNumber() == null ? 0 : ca.getAtomicNumber());
        // The element of a query atom comes from its expression through elementOf, so an OR of
        // elements gives 0.
        if (ca instanceof QueryAtom && ((QueryAtom) ca).getExpression() != null) {
            Expr e = ((QueryAtom) ca).getExpression();
            a.query = e;
            a.querystr = smarts(e, true);
            a.setAtno(elementOf(e));
        } else if (ca instanceof IPseudoAtom) {
            String label = ((IPseudoAtom) ca).getLabel();
            // For a label such as "N_{R1}" the part before "_{" is taken as the element symbol; a
            // label starting with "_{" gets no element.
            int i = label == null ? -1 : label.indexOf("_{");
            if (i > 0) {
                a.setAtno(MolAtom.numOf(label.substring(0, i)));
            }
            // "*" and "R" are generic labels and are not kept as aliases; every other label is.
            if (label != null && !label.equals("*") && !label.equals("R")) {
                a.setAliasstr(label);
            }
        }
        if (ca.getFormalCharge() != null) {
            a.setCharge(ca.getFormalCharge());
        }
        if (ca.getMassNumber() != null) {
            a.setMassno(ca.getMassNumber());
        }
        if (ca.getImplicitHydrogenCount() != null) {
            a.setImplicitHcount(ca.getImplicitHydrogenCount());
        }
        a.setAtomMap(ca.getMapIdx());
        // Radicals can only be counted through the atom's container; an atom without one keeps the
        // default.
        IAtomContainer c = ca.getContainer();
        if (c != null) {
            a.setRadical(c.getConnectedSingleElectronsCount(ca));
        }
        if (dim == 3 && ca.getPoint3d() != null) {
            a.setX(ca.getPoint3d().x);
            a.setY(ca.getPoint3d().y);
            a.setZ(ca.getPoint3d().z);
        } else if (dim == 2 && ca.getPoint2d() != null) {
            a.setX(ca.getPoint2d().x);
            a.setY(ca.getPoint2d().y);
        }
        return a;
    }

    /**
     * Element, aliphatic element and aromatic element give their value; an AND returns the left
     * side's element if nonzero, else the right's; any other expression, OR included, gives 0.
     */
    private static int elementOf(Expr e) {
        switch (e.type()) {
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                return e.value();
            case AND:
                int l = elementOf(e.left());
                return l != 0 ? l : elementOf(e.right());
            default:
                return 0;
        }
    }

    /**
     * Order expressions give their value, IS_AROMATIC 4, SINGLE_OR_AROMATIC 1, AND the first
     * nonzero side; anything else gives 0, the any-bond type.
     */
    private static int bondTypeOf(Expr e) {
        switch (e.type()) {
            case ORDER:
            case ALIPHATIC_ORDER:
                return e.value();
            case IS_AROMATIC:
                return 4;
            case AND:
                int l = bondTypeOf(e.left());
                return l != 0 ? l : bondTypeOf(e.right());
            case SINGLE_OR_AROMATIC:
                return 1;
            default:
                return 0;
        }
    }

    /** Converts a reaction to CDK. */
    public static IReaction toCDK(RxnMolecule r) {
        // Components are written with labels, so aliased atoms become pseudo atoms carrying the
        // alias.
        IReaction cr = BUILDER.newInstance(IReaction.class);
        for (int i = 0; i < r.getReactantCount(); ++i) {
            cr.addReactant(toCDK(r.getReactant(i), true));
        }
        for (int i = 0; i < r.getAgentCount(); ++i) {
            cr.addAgent(toCDK(r.getAgent(i), true));
        }
        for (int i = 0; i < r.getProductCount(); ++i) {
            cr.addProduct(toCDK(r.getProduct(i), true));
        }
        return cr;
    }

    /** Converts a reaction from CDK into the given reaction molecule, cleared first. */
    public static void fromCDK(IReaction cr, RxnMolecule r) {
        // Each CDK component is converted into a new molecule and added under its role, reactants
        // first.
        r.clear();
        for (IAtomContainer ac : cr.getReactants().atomContainers()) {
            r.addComponent(fromCDK(ac), RxnMolecule.REACTANTS);
        }
        for (IAtomContainer ac : cr.getAgents().atomContainers()) {
            r.addComponent(fromCDK(ac), RxnMolecule.AGENTS);
        }
        for (IAtomContainer ac : cr.getProducts().atomContainers()) {
            r.addComponent(fromCDK(ac), RxnMolecule.PRODUCTS);
        }
    }

    /** Aromaticity perception (Daylight model): aromatic bonds get type 4. */
    public static void aromatize(Molecule m) {
        // Empty molecules and query molecules are left unchanged.
        if (m.getAtomCount() == 0) {
            return;
        }
        IAtomContainer ac = toCDK(m);
        if (ac instanceof QueryAtomContainer) {
            return;
        }
        try {
            for (IBond b : ac.bonds()) {
                // UNSET orders, which is how toCDK writes type 4 bonds, are set to single so atom
                // typing has an order to work with.
                if (b.getOrder() == IBond.Order.UNSET) {
                    b.setOrder(IBond.Order.SINGLE);
                }
            }
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(ac);
            // Cycles.or falls back to rings up to size 6 when all cycles cannot be computed.
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
        } catch (CDKException e) {
            // A CDK failure leaves the molecule as it was.
            return;
        }
        // Bonds found aromatic become type 4; bonds not found aromatic keep their type, so type 4
        // is never removed here.
        for (int i = 0; i < ac.getBondCount(); ++i) {
            if (ac.getBond(i).isAromatic()) {
                m.getBond(i).setType(4);
            }
        }
    }

    /** 2D layout. */
    public static void layout(Molecule m) {
        if (m.getAtomCount() == 0) {
            return;
        }
        IAtomContainer ac = toCDK(m);
        try {
            // Layout failures surface as IllegalArgumentException with CDK's message.
            new StructureDiagramGenerator().generateCoordinates(ac);
        } catch (CDKException e) {
            throw new IllegalArgumentException("2D layout failed: " + e.getMessage(), e);
        }
        // Every atom gets the new 2D point with z set to 0, and every bond's flags are replaced
        // from CDK's bond stereo, 0 where it has none.
        for (int i = 0; i < ac.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            a.setX(ac.getAtom(i).getPoint2d().x);
            a.setY(ac.getAtom(i).getPoint2d().y);
            a.setZ(0);
        }
        for (int i = 0; i < ac.getBondCount(); ++i) {
            m.getBond(i).setFlags(wedge(ac.getBond(i)));
        }
        m.setDim(2);
    }

    /** Sets each atom's hybridization state from CDK's atom typing. */
    public static void hybridize(Molecule m) {
        IAtomContainer ac = toCDK(m);
        try {
            // Kekulization first gives aromatic bonds real orders for atom typing; if either step
            // fails the states stay as they were.
            Kekulization.kekulize(ac);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < ac.getAtomCount(); ++i) {
            IAtom.Hybridization h = ac.getAtom(i).getHybridization();
            // 1 for SP1, 2 for SP2 or PLANAR3, 3 for any state whose name starts with SP3, 0
            // otherwise, including a missing state.
            int s = 0;
            if (h == IAtom.Hybridization.SP1) {
                s = 1;
            } else if (h == IAtom.Hybridization.SP2 || h == IAtom.Hybridization.PLANAR3) {
                s = 2;
            } else if (h != null && h.name().startsWith("SP3")) {
                s = 3;
            }
            m.getAtom(i).setHybridizationState(s);
        }
    }

    /** Graph invariants: equal for symmetry-equivalent atoms, independent of atom order. */
    public static long[] symmetry(CGraph g) {
        // Any other graph is copied into a new Molecule first so it can be converted.
        Molecule m = g instanceof Molecule ? (Molecule) g : new Molecule();
        if (m != g) {
            g.copyGraphTo(m);
        }
        IAtomContainer ac = toCDK(m);
        return Canon.symmetry(ac, GraphUtil.toAdjList(ac));
    }

    /**
     * Sets the implicit hydrogen count of an atom from its default valences (the SMILES
     * organic subset); other atoms are left as they are.
     */
    public static void valenceCheck(MolAtom a) {
        // Atoms not in the table, query atoms and radicals are left unchanged.
        int[] vals = null;
        for (int i = 0; i < VALENCES.length; ++i) {
            if (VALENCES[i][0] == a.getAtno()) {
                vals = VALENCES[i];
            }
        }
        if (vals == null || a.isQuery() || a.getRadical() != 0) {
            return;
        }
        int sum = 0;
        boolean arom = false;
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            int t = a.getEdge(i).getType();
            arom |= t == 4;
            // An aromatic bond counts 1 and a type 0 bond counts as single.
            sum += t == 4 ? 1 : Math.max(t, 1);
        }
        int c = a.getCharge();
        // an aromatic atom adds its double bond, unless it gives a lone pair (pyrrole-type):
        // neutral O, S, or N, P with three neighbours counting H ([nH], n-C, ring fusion N)
        int z = a.getAtno();
        boolean lonePair = c == 0 && (z == 8 || z == 16
                || ((z == 7 || z == 15) && a.getEdgeCount() + a.getImplicitHcount() >= 3));
        // Worked cases: benzene carbon, two aromatic bonds, sum 2+1=3, valence 4, one H; pyridine
        // n, sum 3, valence 3, no H; pyrrole n with 2 edges and 1 H has a lone pair, sum 2, so one
        // H.
        if (arom && !lonePair) {
            ++sum;
        }
        // charged N, O, S gain a bond (N+: 4), charged C, B lose one
        int shift = (a.getAtno() == 6 || a.getAtno() == 5) ? -Math.abs(c) : c;
        int h = 0;
        // The first valence reaching the sum wins, e.g. N+ with four single bonds: 3+1=4, no H; if
        // none reaches it the count is 0.
        for (int i = 1; i < vals.length; ++i) {
            int v = vals[i] + shift;
            if (v >= sum) {
                h = v - sum;
                break;
            }
        }
        // an aromatic atom keeps the hydrogen that its ring needs ([nH] of pyrrole)
        a.setImplicitHcount(arom ? Math.max(h, a.getImplicitHcount()) : h);
    }

    /** Adds the tetrahedral parities and cis/trans bonds whose atoms are all bonded here. */
    private static void addStereo(Molecule m, IAtomContainer ac) {
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            // Atoms with parity 0 carry no tetrahedral centre.
            if (a.parity == 0) {
                continue;
            }
            IAtom[] l = new IAtom[4];
            for (int k = 0; k < 4; ++k) {
                MolAtom r = a.parityRefs[k];
                // A reference equal to the centre itself stands for its implicit hydrogen; any
                // other reference must be a bonded neighbour present in the molecule, or the
                // centre is dropped.
                if (r != a && (a.getEdgeTo(r) == null || m.indexOf(r) < 0)) {
                    l = null;
                    break;
                }
                l[k] = ac.getAtom(m.indexOf(r));
            }
            if (l != null) {
                // Parity 1 maps to clockwise and any other parity to anticlockwise, matching
                // readStereo's reading.
                ac.addStereoElement(new TetrahedralChirality(ac.getAtom(i), l, a.parity == 1
                        ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            // Only type 2 bonds with a cis/trans value are written, so aromatic double bonds lose
            // it.
            if (b.cisTrans == 0 || b.getType() != 2) {
                continue;
            }
            // The references are neighbours of atom1 and atom2 in that order; the bonds to them
            // define the CDK configuration.
            MolBond b1 = b.getAtom1().getEdgeTo(b.cisTransRefs[0]);
            MolBond b2 = b.getAtom2().getEdgeTo(b.cisTransRefs[1]);
            if (b1 != null && b2 != null && m.indexOf(b1) >= 0 && m.indexOf(b2) >= 0) {
                ac.addStereoElement(new DoubleBondStereochemistry(ac.getBond(i),
                        new IBond[] {ac.getBond(m.indexOf(b1)), ac.getBond(m.indexOf(b2))},
                        b.cisTrans == 1 ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                : IDoubleBondStereochemistry.Conformation.OPPOSITE));
            }
        }
    }

    /** Reads CDK's tetrahedral and double bond stereo elements into the atoms and bonds. */
    private static void readStereo(IAtomContainer ac, Molecule m) {
        for (IStereoElement se : ac.stereoElements()) {
            // SMARTS centres have configuration order 0 and keep their configuration in the atom
            // or bond expression instead.
            int config = se.getConfigOrder();
            if (config == 0 && se.getFocus() instanceof QueryAtom) {
                // a SMARTS centre keeps its configuration in the atom's expression
                config = stereoOf(((QueryAtom) se.getFocus()).getExpression());
            } else if (config == 0 && se.getFocus() instanceof QueryBond) {
                config = stereoOf(((QueryBond) se.getFocus()).getExpression());
            }
            if (config == 0) {
                continue;
            }
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                MolAtom a = m.getAtom(ac.indexOf(tc.getChiralAtom()));
                a.parityRefs = new MolAtom[4];
                for (int k = 0; k < 4; ++k) {
                    a.parityRefs[k] = m.getAtom(ac.indexOf(tc.getLigands()[k]));
                }
                // RIGHT gives parity 1, anything else 2, the reverse of addStereo's mapping.
                a.parity = config == IStereoElement.RIGHT ? 1 : 2;
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond sb = db.getStereoBond();
                MolBond b = m.getBond(ac.indexOf(sb));
                IBond[] l = db.getBonds();
                // The ligand bond touching the begin atom is chosen first, so cisTransRefs[0] is a
                // neighbour of atom1, as addStereo expects.
                boolean first = l[0].contains(sb.getBegin());
                b.cisTransRefs = new MolAtom[] {
                    m.getAtom(ac.indexOf((first ? l[0] : l[1]).getOther(sb.getBegin()))),
                    m.getAtom(ac.indexOf((first ? l[1] : l[0]).getOther(sb.getEnd())))};
                b.cisTrans = config == IStereoElement.TOGETHER ? 1 : 2;
            }
        }
    }

    /** The SMARTS text of a query expression (its Expr text where SMARTS cannot say it). */
    private static String smarts(Expr e, boolean atom) {
        try {
            // If SMARTS generation throws, the expression's own text is kept, which SMARTS parsing
            // may not read back.
            return atom ? Smarts.generateAtom(e) : Smarts.generateBond(e);
        } catch (RuntimeException ex) {
            return e.toString();
        }
    }

    private static int stereoOf(Expr e) {
        if (e.type() == Expr.Type.STEREOCHEMISTRY) {
            return e.value();
        }
        // Through ANDs the larger configuration wins; an OR or any other expression gives 0, no
        // stereo.
        return e.type() == Expr.Type.AND ? Math.max(stereoOf(e.left()), stereoOf(e.right())) : 0;
    }
}
