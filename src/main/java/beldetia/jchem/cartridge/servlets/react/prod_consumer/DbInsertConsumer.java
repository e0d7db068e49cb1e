package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

public abstract class DbInsertConsumer
    implements ProductConsumer {

    protected String userId; // account for DB access

    protected String tableName; // name of table where the final product is inserted

    protected String outFormat; // output format of the generated product(s)

    protected SynthCodeInfo synthCodeInfo; // generates the product IDs for the products

    protected String productIdColName; // name of the DB column to put the product ID/key to

    protected ConnectionHandler ch;

    public DbInsertConsumer(String userId, String tableName, String outFormat,
                            String productIdColName, SynthCodeInfo synthCodeInfo) throws Exception {
        this.userId = userId;
        this.tableName = tableName;
        this.outFormat = outFormat;
        this.productIdColName = productIdColName;
        this.synthCodeInfo = synthCodeInfo;
    }

    public void consume(Molecule[] products) throws Exception {
        // IDs are matched to products by index, so there must be at least one per product.
        String[] productIds = synthCodeInfo.getProductIds(products);
        for (int i = 0; i < products.length; i++) {
            insertProduct(products[i], productIds[i]);
        }
    }

    /**
     * Called once per product, in array order, with that product's generated ID.
     */
    public abstract void insertProduct(Molecule product, String productId) throws Exception;

}
