package beldetia.struc;

import java.util.ArrayList;

/**
 * A reaction: reactant, agent and product molecules.
 */
public class RxnMolecule extends Molecule {
    /** Component flag: reactants. */
    public static final int REACTANTS = 4;
    /** Component flag: agents. */
    public static final int AGENTS = 8;
    /** Component flag: products. */
    public static final int PRODUCTS = 16;

    private ArrayList<Molecule> reactants = new ArrayList<Molecule>();
    private ArrayList<Molecule> agents = new ArrayList<Molecule>();
    private ArrayList<Molecule> products = new ArrayList<Molecule>();

    /** Creates an empty reaction. */
    public RxnMolecule() {
    }

    private ArrayList<Molecule> list(int flags) {
        return flags == REACTANTS ? reactants : flags == AGENTS ? agents : products;
    }

    /** Adds a component: REACTANTS, AGENTS or PRODUCTS. */
    public void addComponent(Molecule m, int flags) {
        list(flags).add(m);
    }

    /** Gets a component of the given kind. */
    public Molecule getComponent(int flags, int i) {
        return list(flags).get(i);
    }

    /** Gets the number of components of the given kind. */
    public int getComponentCount(int flags) {
        return list(flags).size();
    }

    public int getReactantCount() { return reactants.size(); }
    public int getAgentCount() { return agents.size(); }
    public int getProductCount() { return products.size(); }
    public Molecule getReactant(int i) { return reactants.get(i); }
    public Molecule getAgent(int i) { return agents.get(i); }
    public Molecule getProduct(int i) { return products.get(i); }

    /** Gets the number of atoms of all components, so that a reaction is not an empty query. */
    public int getNodeCount() {
        int n = super.getNodeCount();
        int[] kinds = {REACTANTS, AGENTS, PRODUCTS};
        for (int k = 0; k < kinds.length; ++k) {
            for (int i = 0; i < getComponentCount(kinds[k]); ++i) {
                n += getComponent(kinds[k], i).getNodeCount();
            }
        }
        return n;
    }

    /** Removes all components. */
    public void clear() {
        super.clear();
        if (reactants != null) {
            reactants.clear();
            agents.clear();
            products.clear();
        }
    }

    /** Deep copy of every component. */
    public Object clone() {
        RxnMolecule r = (RxnMolecule) super.clone();
        r.reactants = copy(reactants);
        r.agents = copy(agents);
        r.products = copy(products);
        return r;
    }

    private static ArrayList<Molecule> copy(ArrayList<Molecule> l) {
        ArrayList<Molecule> c = new ArrayList<Molecule>();
        for (int i = 0; i < l.size(); ++i) {
            c.add((Molecule) l.get(i).clone());
        }
        return c;
    }
}
