package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base of the table outputs of the calculator plugins: a header line, then one row a molecule.
 */
public abstract class CalculatorPluginOutput {
    /** The plugin that computes the results. */
    protected CalculatorPlugin plugin;
    /** The column separator. */
    protected String separator = "\t";
    /** Whether the last calculation succeeded. */
    protected boolean ok;

    /**
     * Sets the plugin whose results are written.
     * @param plugin the plugin
     */
    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sets the parameters: they are handed on to the plugin, which takes its result types
     * from them.
     * @param params the parameters by name
     * @throws PluginException if a parameter is wrong
     */
    public void setParameters(Properties params) throws PluginException {
        plugin.setParameters(params);
    }

    /**
     * Gets the header line.
     * @return the column names joined by the separator
     */
    public abstract String getHeader();

    /**
     * Computes the row of a molecule.
     * @param target the molecule
     * @return the row, its cells joined by the separator
     * @throws PluginException if the plugin cannot take the molecule
     */
    public abstract String getResult(Molecule target) throws PluginException;

    /**
     * Computes one value for a molecule.
     * @param target the molecule
     * @param arg which value
     * @return the value
     * @throws PluginException if the plugin cannot take the molecule or the argument
     */
    public abstract double getSpecResult(Molecule target, String arg) throws PluginException;
}
