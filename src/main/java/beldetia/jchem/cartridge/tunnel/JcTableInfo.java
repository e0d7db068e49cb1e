package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Serializable request; operation holds one of the codes below (0 to 4).
 */
public class JcTableInfo implements Serializable {

    /**
     * operation - create JcPropTable
     */
    public final static int CREATE_JCPROPTABLE = 0;

    /**
     * operation - create JcTable
     */
    public final static int CREATE = 1;

    /**
     * operation - regenerate JcTable
     */
    public final static int REGENERATE = 2;

    /**
     * operation - drop JcTable
     */
    public final static int DROP = 3;
    
    /**
     * list - get list of JcTables
     */
    public final static int LIST = 4;

    /**
     * Name of the JcPropTable used by the operation.
     */
    public String jcPropTableName;

    /**
     * JcTable name
     */
    public String tableName;

    /**
     * array with fingerprint properties to create
     */
    public int[] fpProps;

    /**
     * column definitions
     */
    public String colDefs;

    /**
     * standardization lib config
     */
    public String standardizerConfig;

    /**
     * absolute or relative stereo aware fp
     */
    public boolean absoluteStereo;

    /**
     * options
     */
    public String options;

    /**
     * Account on whose behalf the operation runs.
     */
    public UserInfo userInfo;

    /**
     * operation - create JcPropTable/regenerate JcTable/drop JcTable
     */
    public int operation;
}
