package beldetia.marvin.plugin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plugins: a plugin takes a molecule, computes its results in
 * <code>run()</code> and gives them by result type.
 */
public abstract class CalculatorPlugin {
    /** The molecule of the calculation, a copy of the one that was set. */
    protected Molecule molecule;

    /**
     * Sets the parameters of the calculation.
     * @param params the parameters by name
     * @throws PluginException if a parameter is wrong
     */
    public abstract void setParameters(Properties params) throws PluginException;

    /**
     * Gets the result types that the parameters asked for.
     * @return the result types
     * @throws PluginException on error
     */
    public abstract Object[] getResultTypes() throws PluginException;

    /**
     * Checks that the plugin can take a molecule: a molecule with atoms, not a reaction and
     * without query features.
     * @param mol the molecule
     * @throws PluginException if the plugin cannot take it
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol instanceof RxnMolecule) {
            throw new PluginException("Reactions are not taken");
        }
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("No molecule given");
        }
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            if (a.isQuery() || a.getAtno() == 0) {
                throw new PluginException("Query atom " + (i + 1) + " is not taken");
            }
        }
        for (int i = 0; i < mol.getBondCount(); ++i) {
            if (mol.getBond(i).isQuery()) {
                throw new PluginException("Query bond " + (i + 1) + " is not taken");
            }
        }
    }

    /**
     * Sets the molecule of the calculation. The plugin works on a copy, so the molecule that
     * is given is left as it is.
     * @param mol the molecule
     * @throws PluginException on error
     */
    public void setMolecule(Molecule mol) throws PluginException {
        molecule = (Molecule) mol.clone();
    }

    /**
     * Runs the calculation.
     * @return true if the calculation succeeded
     * @throws PluginException on error
     */
    public abstract boolean run() throws PluginException;

    /**
     * Formats a result value with two decimals.
     * @param v the value
     * @return the text
     */
    public String format(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Gets one result.
     * @param type the result type
     * @param index which result of that type
     * @return the result
     * @throws PluginException if there is no such result type or index
     */
    public abstract Object getResult(Object type, Object index) throws PluginException;
}
