import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Cleans molecules in 3D: reads SMILES (arguments, or ethanol), builds 3D coordinates with
 * the 3D clean module and prints the molfiles.
 * Run: java -cp <classes and dependencies> examples/Clean3DExample.java [SMILES...]
 * Options of the clean may follow "-o", e.g. -o "conformers:3 trace".
 */
public class Clean3DExample {
    public static void main(String[] args) throws Exception {
        String opts = "";
        java.util.ArrayList<String> smiles = new java.util.ArrayList<String>();
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-o") && i + 1 < args.length) {
                opts = args[++i];
            } else {
                smiles.add(args[i]);
            }
        }
        if (smiles.isEmpty()) {
            smiles.add("CCO");
        }
        for (String s : smiles) {
            Molecule m = MolImporter.importMol(s);
            m.clean(3, opts);
            System.out.println(m.toFormat("mol"));
        }
    }
}
