package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

/**
 * Inserts each product, written in the output format, with its id into a structure table.
 */
public class StructureTableInsertConsumer extends DbInsertConsumer {
    private UpdateHandler updateHandler;

    /**
     * Opens the structure table.
     * @param productIdColName the column of the table that takes the product ids
     */
    public StructureTableInsertConsumer(ConnectionHandler ch, String userId, String tableName,
            String outFormat, String productIdColName, SynthCodeInfo synthCodeInfo)
            throws Exception {
        super(userId, tableName, outFormat, productIdColName, synthCodeInfo);
        this.ch = ch;
        updateHandler = new UpdateHandler(ch, tableName, productIdColName);
    }

    /** Inserts a product with its id. */
    public void insertProduct(Molecule product, String productId) throws Exception {
        updateHandler.insert(product.toFormat(outFormat), new Object[] {productId});
    }

    /** Closes the table. */
    public void close() throws Exception {
        updateHandler.close();
    }
}
