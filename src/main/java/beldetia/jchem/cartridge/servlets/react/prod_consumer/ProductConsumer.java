package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.struc.Molecule;

/**
 * Takes the products of a reaction enumeration.
 */
public interface ProductConsumer {
    /** Takes a batch of products. */
    public void consume(Molecule[] products) throws Exception;
}
