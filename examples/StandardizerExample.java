import beldetia.formats.MolImporter;
import beldetia.jchem.interop.core.beans.StandardizerBean;
import beldetia.struc.Molecule;

/**
 * The standardizer bean: standardizes molecules with the standardizer of a configuration,
 * taken from and given back to the standardizer cache.
 */
public class StandardizerExample {
    public static void main(String[] args) throws Exception {
        StandardizerBean bean = new StandardizerBean();
        String[] configs = {"aromatize", "query:aromatize"};
        for (int i = 0; i < configs.length; ++i) {
            bean.setConfig(configs[i]);
            Molecule mol = MolImporter.importMol("OC1=CC=CC=C1");
            bean.standardize(mol);
            System.out.println(bean.getConfig() + ": OC1=CC=CC=C1 -> " + mol.toFormat("smiles"));
        }
        bean.release();
        try {
            bean.setConfig(null);
        } catch (RuntimeException e) {
            System.out.println("null configuration: " + e.getMessage());
        }
    }
}
