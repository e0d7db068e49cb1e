package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * POJO to hold profiling information about a search operation
 * 
 */
public class SearchProfile implements Serializable {

    // ID of the search, and ID of the session
    public int id;

    public int sessionId;

    public String tableName;

    public int tableSize;

    // Search operation type
    public String opType;

    // The query structure
    public String queryStructure;

    // Query parameters
    public String queryParams;

    // Time of search request
    public long startTime;

    // Time the request was sent from Oracle
    public long sentFromOracle;

    // Time the request was received from Oracle
    public long receivedFromOracle;

    // Start and end time of the search
    public long startSearch;

    public long endSearch;

    // Screening time and counts of the search
    public long screeningTime;   
    /**
     * Counts only; no time unit applies.
     */
    public int screenedCount;
    public int hitCount;      
    
    // Time the result was sent to Oracle
    public long sentToOracle;
    
    // Time the result was received by Oracle
    public long receivedByOracle;

    /**
     * Start and end of the Cdid2Rowid step; the difference gives its duration.
     */
    public long startCdid2Rowid;

    public long endCdid2Rowid;

    public long startFetch;

    public long endFetch;

    /**
     * Time the whole request finished; endTime minus startTime is the total.
     */
    public long endTime;
}
