/*
 * Tests how pKaPluginOutput turns pKaPlugin results into tab-separated columns. The plugin is set
 * up through the type, na and nb properties that output builds. The tests cover the header, result
 * rows, single values picked by a spec string, and the refusal of inputs the plugin cannot take.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

import org.junit.Test;

public class pKaPluginOutputTest {
    private static pKaPluginOutput output(String type, String na, String nb) throws Exception {
        pKaPluginOutput out = new pKaPluginOutput();
        out.setPlugin(new pKaPlugin());
        Properties params = new Properties();
        params.setProperty("type", type);
        params.setProperty("na", na);
        params.setProperty("nb", nb);
        out.setParameters(params);
        return out;
    }

    @Test
    public void columnsFollowTheResultTypes() throws Exception {
        // The type is read without regard to case. "pKa" gives na acidic then nb basic columns.
        // "BASIC" uses only nb, and "acidic" uses only na, each followed by an atoms column.
        assertEquals("apKa1\tapKa2\tbpKa1\tatoms", output("pKa", "2", "1").getHeader());
        assertEquals("bpKa1\tbpKa2\tatoms", output("BASIC", "3", "2").getHeader());
        assertEquals("apKa1\tatoms", output("acidic", "1", "2").getHeader());
    }

    @Test
    public void rowsHoldValuesEmptyCellsAndAtomNumbers() throws Exception {
        // With na=2 and nb=2 a row has four value cells and then the atoms. Glycine fills apKa1
        // with 2.20 and bpKa1 with 9.60, leaves the others empty and lists atoms 5,1. Ethane
        // leaves all five cells empty, which gives four tabs.
        pKaPluginOutput out = output("pKa", "2", "2");
        // Glycine: the carboxylic O-H (atom 5) and the amine N (atom 1).
        assertEquals("2.20\t\t9.60\t\t5,1", out.getResult(MolImporter.importMol("NCC(=O)O")));
        assertEquals("\t\t\t\t", out.getResult(MolImporter.importMol("CC")));
    }

    @Test
    public void specResultGivesOneValue() throws Exception {
        pKaPluginOutput out = output("pKa", "2", "2");
        // "basic:1" selects the first basic value, and a bare "1" the first acidic one. An absent
        // second acidic value gives NaN rather than an error.
        assertEquals(9.6, out.getSpecResult(MolImporter.importMol("NCC(=O)O"), "basic:1"), 1e-9);
        assertEquals(2.2, out.getSpecResult(MolImporter.importMol("NCC(=O)O"), "1"), 1e-9);
        assertTrue(Double.isNaN(out.getSpecResult(MolImporter.importMol("NCC(=O)O"), "acidic:2")));
    }

    @Test
    public void moleculesThePluginCannotTakeAreRefused() throws Exception {
        pKaPluginOutput out = output("pKa", "2", "2");
        // A reaction and a query with an atom list are both refused with a PluginException.
        String[] bad = { "CC(=O)O>>CC(=O)OC", "[C,N]C(=O)O" };
        for (int i = 0; i < bad.length; ++i) {
            try {
                out.getResult(MolImporter.importMol(bad[i]));
                fail(bad[i]);
            } catch (PluginException ex) {
                // refused
            }
        }
        try {
            // An unknown spec type is refused too, and its message names the spec.
            out.getSpecResult(MolImporter.importMol("CO"), "neutral:1");
            fail();
        } catch (PluginException ex) {
            assertTrue(ex.getMessage().contains("neutral:1"));
        }
    }
}
