/*
 * Serializable request naming a table, its index (schema, name, partition and index table), a
 * property table, and the account it runs for. All fields are public and set only by the
 * constructor, with no checks, so null names pass through unchanged.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * A request for an operation on a table and its index.
 */
public class TableOpInfo implements Serializable {
    public String schemaName;
    public String tableName;
    public String indexSchemaName;
    public String indexName;
    public String indexPartition;
    public String indexTblName;
    public String jcpropTableName;
    /**
     * UserInfo is itself Serializable, so the whole request can be serialized along with it.
     */
    public UserInfo userInfo;

    /** Creates a request. */
    public TableOpInfo(String schemaName, String tableName, String indexSchemaName,
            String indexName, String indexPartition, String indexTblName, String jcpropTableName,
            UserInfo userInfo) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexSchemaName = indexSchemaName;
        this.indexName = indexName;
        this.indexPartition = indexPartition;
        this.indexTblName = indexTblName;
        this.jcpropTableName = jcpropTableName;
        this.userInfo = userInfo;
    }
}
