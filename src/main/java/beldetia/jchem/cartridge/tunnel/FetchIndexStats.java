/*
 * Describes an index statistics request: the index schema, name, partition, index table, property
 * table and user. It adds a flag telling whether the table is a jchem table.
 */
package beldetia.jchem.cartridge.tunnel;

public class FetchIndexStats extends TableOpInfo {
    
    
    /**
     * jchem or non-jchem table?
     */
    private boolean jchemTable;

    public FetchIndexStats(String indexSchemaName,
                           String indexName,
                           String indexPartition,
                           String indexTblName,
                           String jcpropTableName,
                           UserInfo userInfo,
                           boolean jchemTable) {
        // The first two TableOpInfo arguments are always null here; only the index-related values
        // and the user are filled in.
        super(null, 
              null, 
              indexSchemaName, 
              indexName, 
              indexPartition, 
              indexTblName, 
              jcpropTableName, 
              userInfo);
        this.jchemTable = jchemTable;
    }

    public synchronized boolean isJchemTable() {
        return jchemTable;
    }

    public synchronized void setJchemTable(boolean jchemTable) {
        this.jchemTable = jchemTable;
    }
}
