/*
 * Formats pKa plugin results as one separator-joined row: na acidic value columns, nb basic value
 * columns, then an atoms column of matching atom indices. setParameters fixes na and nb, and
 * getHeader and getResult both build their columns from them, so the header and each row have the
 * same column count. getSpecResult instead returns a single value picked by type and index.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * The output format for the <code>pKaPlugin</code>.
 *
 */
public class pKaPluginOutput extends CalculatorPluginOutput {
    /**
     * Default number of acidic ionization constants displayed.
     */
    private static int DEF_NA = 2;
    /**
     * Default number of basic ionization constants displayed.
     */
    private static int DEF_NB = 2;


    /**
     * Number of acidic ionization constants displayed.
     */
    private int na = DEF_NA;


    /**
     * Number of basic ionization constants displayed.
     */
    private int nb = DEF_NB;

    /**
     * Sets the parameters of the <code>pKaPluginOutput</code>.
     * The "na" parameter is the number of acidic ionization constants to be displayed, the "nb" parameter is the number of the basic ionization
     * constants to be displayed. If a parameter is missing, two values are used as default.
     */
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);

        // The plugin's result types choose the shown kinds, case-insensitively: acidic enables
        // acidic columns, basic enables basic ones, pKa enables both; a kind not listed gets zero
        // columns whatever na or nb says.
        Object[] types = plugin.getResultTypes();
        boolean acidic = false;
        boolean basic = false;
        String typestr;
        for (int i = 0; i < types.length; i++) {
            typestr = types[i].toString();
            if (typestr.equalsIgnoreCase("acidic")) {
                acidic = true;
            }
            if (typestr.equalsIgnoreCase("basic")) {
                basic = true;
            }
            if (typestr.equalsIgnoreCase("pKa")) {
                acidic = true;
                basic = true;
            }
        }

        if (acidic) {
            String nastr = params.getProperty("na");
            if (nastr != null) {
                na = Integer.parseInt(nastr);
            }
        } else {
            na = 0;
        }

        if (basic) {
            String nbstr = params.getProperty("nb");
            if (nbstr != null) {
                nb = Integer.parseInt(nbstr);
            }
        } else {
            nb = 0;
        }
    }


    public String getHeader() {
        StringBuffer s = new StringBuffer();

        for (int i = 1; i <= na; i++) {
            if (i > 1) {
                s.append(separator);
            }
            s.append("apKa" + i);
        }

        for (int i = 1; i <= nb; i++) {
            // na + i > 1 puts a separator before every basic column except when it is the first
            // column overall, that is, na is 0 and i is 1.
            if (na + i > 1) {
                s.append(separator);
            }
            s.append("bpKa" + i);
        }

        s.append(separator);
        s.append("atoms");

        return new String(s);
    }


    public String getResult(Molecule target) throws PluginException {
        int n;

        plugin.checkMolecule(target);
        plugin.setMolecule(target);

        ok = plugin.run();

        // Arrays are sized to the shown column counts; a NaN left in them after getSortedValues
        // marks a column with no value.
        double a[] = new double[na];
        int ai[] = new int[na];
        double b[] = new double[nb];
        int bi[] = new int[nb];

        // -1: acidic, 1: basic
        ((pKaPlugin) plugin).getSortedValues(-1, a, ai);
        ((pKaPlugin) plugin).getSortedValues(1, b, bi);

        StringBuffer s = new StringBuffer();
        StringBuffer si = new StringBuffer();
        n = na + nb;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                s.append(separator);
            }
            // Columns 0 to na-1 read the acidic arrays and the rest read the basic ones at i - na.
            // A NaN leaves an empty cell, but its separator is still written so the row lines up
            // with the header, and its atom is left out of the atoms list.
            if (i < na) {
                if (!Double.isNaN(a[i])) {
                    s.append(plugin.format(a[i]));
                    // Atom indices are shifted to 1-based and joined by commas, not the separator.
                    // Example: acidic at atom index 3 plus one NaN, basic at index 0 give cells
                    // value, empty, value and atoms text 4,1 once the trailing comma is cut.
                    si.append(ai[i] + 1);
                    si.append(",");
                }
            } else {
                if (!Double.isNaN(b[i - na])) {
                    s.append(plugin.format(b[i - na]));
                    si.append(bi[i - na] + 1);
                    si.append(",");
                }
            }
        }

        String sistr = new String(si);
        if (sistr.length() > 0) {
            sistr = sistr.substring(0, sistr.length() - 1);
        }
        s.append(separator);
        s.append(sistr);

        return new String(s);
    }


    public double getSpecResult(Molecule target, String arg) throws PluginException {
        plugin.checkMolecule(target);
        plugin.setMolecule(target);

        ok = plugin.run();

        String type = "acidic";
        // arg is type:index or just index. Example: basic:1 gives type basic and index 1; plain 2
        // gives k = -1, so the default acidic type and index 2.
        int k = arg.indexOf(":");
        if (k != -1) {
            type = arg.substring(0, k);
        }
        String index = arg.substring(k + 1);

        Object result = plugin.getResult(type, index);

        return ((Double) result).doubleValue();
    }
}
