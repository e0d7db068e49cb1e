import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.calculations.pKaPluginOutput;

import java.util.Properties;

/**
 * Prints the pKa table of a few molecules, two acidic and two basic columns.
 * Run: java -cp CLASSPATH examples/PkaExample.java [SMILES ...]
 */
public class PkaExample {
    public static void main(String[] args) throws Exception {
        String[] smiles = args.length > 0 ? args
                : new String[] { "CC(=O)O", "Oc1ccccc1", "CN", "c1ccncc1", "NCC(=O)O" };
        pKaPluginOutput out = new pKaPluginOutput();
        out.setPlugin(new pKaPlugin());
        Properties params = new Properties();
        params.setProperty("na", "2");
        params.setProperty("nb", "2");
        out.setParameters(params);
        System.out.println("molecule\t" + out.getHeader());
        for (int i = 0; i < smiles.length; ++i) {
            System.out.println(smiles[i] + "\t" + out.getResult(MolImporter.importMol(smiles[i])));
        }
    }
}
