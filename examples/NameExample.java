import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Prints the names of a few molecules given as SMILES (or of the SMILES given as arguments),
 * through the name export module (format "name").
 */
public class NameExample {
    public static void main(String[] args) throws Exception {
        String[] smiles = args.length > 0 ? args : new String[] {
            "CCCC", "CC(C)C", "CCOCC", "CC1CCCCC1", "CC1CCCCC1C", "OC1CCCCC1", "ClC1CCCCC1",
            "c1ccccc1", "C1CCC2(C1)CCCCC2", "O1CCCC12CCCCC2", "C1CCC2(CC1)C=Cc1ccccc21",
            "C12(C=Cc3ccccc31)C=Cc1ccccc21", "C1CCC2(CC1)CCC1(CC2)C=Cc2ccccc21", "C1CCCCC1.CCC"
        };
        for (int i = 0; i < smiles.length; ++i) {
            Molecule m = MolImporter.importMol(smiles[i]);
            String name;
            try {
                name = m.toFormat("name");
            } catch (IllegalArgumentException e) {
                name = "(" + e.getMessage() + ")";
            }
            System.out.println(smiles[i] + "\t" + name);
        }
    }
}
