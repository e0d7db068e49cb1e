package beldetia.jchem.cartridge.servlets.react;

import beldetia.struc.Molecule;

/**
 * Gives the products of a reaction enumeration their ids: the synthesis code followed by the
 * number of the product in the enumeration, e.g. "AMIDE-1", "AMIDE-2".
 */
public class SynthCodeInfo {
    private String synthCode;
    private int count;

    /** Creates the id source of an enumeration. */
    public SynthCodeInfo(String synthCode) {
        this.synthCode = synthCode;
    }

    /** Gets the ids of products, one per product in their order. */
    public synchronized String[] getProductIds(Molecule[] products) {
        String[] ids = new String[products.length];
        for (int i = 0; i < products.length; ++i) {
            ids[i] = synthCode + "-" + (++count);
        }
        return ids;
    }
}
