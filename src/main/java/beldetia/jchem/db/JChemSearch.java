package beldetia.jchem.db;

import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.CombinationEnumerator;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.modules.CxsmilesImport;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import beldetia.util.FloatIntQuickSort;
import beldetia.util.FloatVector;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import oracle.jdbc.driver.OracleConnection;

/**
 * This is the searching class that performs the substructure search.
 *
 * The class implements different search types, and allows extensive control
 * over the searching process.
 */
public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants {

    // constants for setting result table creation and generation behaviour

    /** Result table will not be generated.
     *  @see #setResultTableMode
     */
    public static final int NO_RESULT_TABLE = 0;

    /** Result table will be created. If the table already exists it is
     *  dropped and created again.
     *  @see #setResultTableMode
     */
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;

    /** The results of the search will be appended to the result table.
     *  The table is created if it does not exist.
     *  @see #setResultTableMode
     */
    public static final int APPEND_TO_RESULT_TABLE = 2;

    // constants for ordering the search results

    /** No special order for result id's.
     *  @see #setOrder
     */
    public static final int NO_ORDERING = 0;

    /** Search results will be ordered by the structure ID.
     *  @see #setOrder
     */
    public static final int ORDERING_BY_ID = 1;

    /** In similarity searches the result ID's are ordered by the
     *  dissimilarity scores, in other searches by the structure ID.
     *  @see #setOrder
     */
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;

    /**
     * The per-minute search counter shared by all instances, created by checkLicense on first use.
     */
    static EventCounter eventCounter = null;

    /**
     * The highest per-minute search count seen by any instance, used in the stderr report.
     */
    static int peakSearchNum = 0;

    /**
     * One pool for the whole JVM, so every instance shares a table's cache; access is synchronized
     * on it.
     */
    private static CachePool cachePool = new CachePool();

    /**
     * The query fingerprint as bytes, used for Tanimoto similarity.
     */
    byte[] fingerprint;

    /**
     * The query fingerprint in ints, compared with the cd_fp columns during screening.
     */
    int[] fingerprintInInts;

    /**
     * Passed to cache screening together with fingerprintInInts.
     */
    int[] fingerprintNoRings;

    /** The object for combined fingerprint calculation.
     */
    CombinedFingerprint cofp = null;

    /** The order of the result id's.
     */
    int order = ORDERING_BY_ID_OR_SIMILARITY;

    /**Fingerprint length in bits.
     */
    int numberOfBits;

    /** Number of ones at fingerprint generation.
     */
    int numberOfOnes;

    /** Number of edges at fingerprint generation.
     */
    int numberOfEdges;

    /** The length of the combined fingerprint in ints.
     */
    int fpCount;

    /** The length of the actual fingerprint part in ints. This is a part of
     *  the combined fingerprint.
     */
    int cfpCount;

    /** The length of the structural key part in ints. This is a part of
     *  the combined fingerprint.
     */
    int structuralFPCount;

    /** The maximum number of ids put into one IN list when screening
     *  in pieces.
     */
    int batchSize = 500;

    /** True if the query has no nodes.
     */
    boolean emptyQuery = true;

    /** Set to true if the query is Markush structure.
     */
    boolean isMarkushQuery = false;

    /** True if screening is done by the hash code of the query.
     */
    boolean hashCodeScreeningForExact = false;

    /** Value of emptyQuery at the previous search, or null.
     */
    Boolean prevEmptyQuery = null;

    /**
     * True for table type 1; similarity then uses ReactionFingerprint.
     */
    boolean reactionTable = false;

    ReactionFingerprint reactionFingerprint = null;

    /** Whether or not the database supports bitwiseAND fonction.
     */
    boolean existsBitwiseAND = true;

    /** Whether or not the database supports the bitwise AND operator.
     */
    boolean existsBitwiseANDOperator = true;

    String nameOfBitwiseANDFunction = null;

    /**
     * The number of fingerprint columns compared in each screening pass.
     */
    int[] columnCountsAtScreenening;

    /** Tells whether this type of search is a screening search or not.
     */
    boolean isScreening;

    /** Tells whether screening is done by bitwise fingerprint comparison.
     */
    boolean isBitwiseScreening;

    /** Tells whether fingerprint screening is done in local memory
     *  instead of in the database.
     */
    boolean isBitwiseScreeningLocally;

    /** Tells whether this type of search can be done by screening molecules
     *  fingerprints in local memory based on cached fingerprint data.
     */
    boolean isBitwiseScreeningLocallyUsingCache;

    /** In case of similarity search, if similarity checking can be done based on
     *  cached fingerprint information instead of structure information, this is set
     *  to true.
     */
    boolean isSimilarityCheckingFromCache;

    /** The structure cache if table structures are cached. Null else.
     */
    StructureCache sCache = null;

    /** Number of positively screened structures.
     */
    int positiveScreenCount = 0;

    /** Number of structures that really match (not only screened positively).
     */
    int hits = 0;

    /** The current value of the id that we are analyzing while searching.
     */
    int currentId = -1;

    /** Contains the current value of the progress message. This progress normally
     *  informs about current status but may also reveal errors that occur during searching.
     */
    String message = "";

    /** Indicates whether the maximum number of results has been reached during the search.
     */
    boolean maxResultCountReached = false;

    /** Indicates whether the maximum time specified by the developer was reached during the search.
     *  
     * @see #setMaxTime
     */
    boolean maxTimeReached = false;

    /**
     * volatile because isRunning() is polled from other threads; true while no search runs.
     */
    volatile boolean stopped = true;

    /**
     * Set by setRunning(false) and checked by every search loop.
     */
    volatile boolean killed = false;

    /** The molecule id's of matching structures.
     */
    IntVector resultVector = null;

    /** The final result id's. Also holds the hits of the descriptor search.
     */
    IntVector finalResultVector = null;

    /** Dissimilarity values with same indices as id's in the result vector.
     */
    FloatVector dissimVector = null;

    /** The id's that passed screening.
     */
    IntVector screenedVector;

    /** Current time before search start.
     */
    long startTime = 0;

    /** The flag for the condition that molecules should be read in batch from
     *  the database using cd_smiles field. Default: true. When set to false they
     *  are read from cd_structure field.
     */
    boolean searchUsingSmiles = true;

    /** Tells whether screened int values should be printed into the
     *  log file (stderr).
     */
    boolean printScreenedIntoLog = false;

    /**
     * Collects the stderr report of one search; printSearchInfo flushes and clears it.
     */
    StringBuffer infoToErrBuf = new StringBuffer();

    String querySmarts = "";

    /** The time spent on screening in milliseconds.
     */
    long screeningTime = 0;

    /** The number of structures that passed screening.
     */
    int screenedCount = 0;

    /** Search time in milliseconds.
     */
    long searchTime = 0;

    /** The time spent in cache loading in millis.
     */
    long cachingTime = 0;

    /**
     * Never left at 0 after a filter query ran; see fillFilter.
     */
    long filterQueryTime = 0;

    boolean cacheLoaded = false;

    boolean cacheUpdated = false;

    private Connection con;

    private SearchThread searchThread;

    private boolean tableInitialized = false;

    private boolean tableNameInitialized = false;

    private boolean connectionInitialized = false;

    private boolean queryInitialized = false;

    private boolean filterInitialized = false;

    private boolean chemTermFilterInitialized = false;

    /** The id's returned by the filter query.
     */
    private IntVector filter = null;

    /**
     * True when the filter query contains ORDER; the results then keep the filter's order.
     */
    private boolean orderByFilter = false;

    private DatabaseProperties dbProp = null;

    /** The mode of query structure parsing. One of QM_DEFAULT, QM_ALWAYS_SMILES, QM_ALWAYS_SMARTS.
     */
    private int queryMode;

    /**
     * The parse mode derived in readQuery from queryMode and the search type.
     */
    private boolean queryModeBoolean;

    /** This is the default mode. Query strings are read in query (SMARTS)
     *  mode, except in similarity search, some other search types and
     *  tautomer search.
     */
    public static final int QM_DEFAULT = 0;

    /** Query strings are never read in query (SMARTS) mode.
     */
    public static final int QM_ALWAYS_SMILES = 1;

    /** Query strings are always read in query (SMARTS) mode.
     */
    public static final int QM_ALWAYS_SMARTS = 2;

    /**
     * An IN condition with the filter query as a subselect, or null when the filter ids are read
     * instead.
     */
    private String whereClause = null;

    private int rdbms;

    private String filterExpression = null;

    private String filterConfigFile = null;

    private boolean cartridgeMode = false;

    private String cartridgeIndexedTable;

    private String cartridgeIndexedColumn;

    private String matchCountRelation = null;

    private int matchCountHitLimit;

    private int matchCountLowLimit, matchCountHighLimit;

    private boolean matchCountLowLimitInclusive, matchCountHighLimitInclusive;

    /** Tells whether the match count condition is satisfied by zero matches.
     *  In such case screened out targets are collected as non-hits and
     *  counted as hits.
     */
    private boolean matchCountIncludesZero;

	/**
	 * Sorted ids that were screened out but still count as hits under a zero-including match count
	 * condition.
	 */
	private IntVector nonHits = null;

    /** The scores of the ids that cached similarity screened, or null. */
    private Hashtable cachedDissimById = null;

	/**
	 * The query hash code bound to the cd_hash condition.
	 */
	private int hash;

	private HashCode hc = new HashCode();

    private String cacheError;

    private int maxCacheSize = -1;

    /** The memory (MB) that should be left free when caching.
     */
    private int minNonCachedMemory = -1;

    private double cacheExpirationTime = 96.0;

    private String prevTimeStamp = null;

    private String prevTableName = null;

    private String timeStamp = null;

    private int timeout = 0;

    /** Time of last check if search has timed out.
     */
    private volatile long lastCheck = 0;

    /** The id's of all compared structures in similarity search, used
     *  when non-hits are returned.
     */
    private IntVector allDissimID = null;

    /**
     * The scores of allDissimID, at the same indices.
     */
    private FloatVector allDissimDissim = null;

    /**
     * Equal to the number of MolSearch instances created in the constructor.
     */
    private static final int MAX_THREADS = 256;

    private static final int DEFAULT_THREADS = 16;

    private int threads = DEFAULT_THREADS;

    private ABASThread[] thread;

    private CxsmilesImport[] cxsmis;

    private Molecule[] dbMols;

    MolSearch[] molSearch;

    private Evaluator[] evaluator;

    private ChemJEP[] jep;

    private MolContext[] context;

    private Standardizer[] standardizer;

    /**
     * The next index into screenedVector, taken by ABASThreads under the searcher lock.
     */
    private int currentIndex;

    private int threadPriority;

    /**
     * Prepared once by checkFilter and reused for every id.
     */
    private PreparedStatement pstmtForSmilesRead;

    private boolean stereoSearch;

    /** Whether the screening prepared statement is kept and reused.
     */
    private boolean usePreparedStatements = false;

    /** A cached screening prepared statement, reused while its SQL
     *  string is the same.
     */
    private PreparedStatement pstmtForScreening = null;

    /**
     * The SQL text of pstmtForScreening; reuse requires an exact match.
     */
    private String pstmtSQLForScreening = null;

    /** True when queryMol is a structural key.
     */
    private boolean queryIsStructuralKey;

    /** True if the query is searched by its enumerated forms.
     */
    private boolean enumeratedSearch;

    /** Registration code used for the search frequency limit.
     */
    private long regCode = 0;

    private boolean tautomerSearch = false;

    private int vagueBondLevel = 0;

    private int enumeratedFeatures = 1;

    /**
     * True for an empty query without a chemical terms filter outside search types 4, 5 and 6;
     * screening then adds no condition.
     */
    private boolean everyTargetIsHit = false;

    /** If true, the search will return every structure of the table.
     */
    private boolean returnAllStructures = false;

    int results[];

    float dissimilarityResults[];

    private PropertyChangeSupport propertySupport;

    private VetoableChangeSupport vetoableChangeSupport;

    /** This is where the query structure can be passsed to the searcher as a String
     */
    private String queryStructure;

    /** The query molecule.
     */
    private Molecule queryMol;

    /** The name of the utilized structure table in this search.
     */
    private String structureTable;

    /** Extracted table mode from table properties.
     */
    private int tableMode;

    /** The type of the search.
     */
    private int searchType;

    /** The time in miliseconds reserved for search before the search is terminated by force by itself.
     *  A search is interrupted when maximun time of the reserved time is reached.
     *  Default: 0 (Unlimited)
     */
    private long maxTime;

    /** The maximum number of records returned by the search. Default is 0 (unlimited number of rows)
     */
    private int maxResultCount;

    /** This String is simply appended at the and of the query sql.
     */
    private String stringToAppend;

    /** SQL query returning the id's to search in. Not used if null or empty String.
     */
    private String filterQuery;

    /** Similar to filterQuery, but accepts an array of id's. Preferable when
     *  the structure set to filter is not defined by an SQL select.
     */
    private int[] filterIDList;

    /** Negated version of filterIDList.
     */
    private int[] filterIDNotList;

    /**
     * Set by init after sorting filterIDList in place, and cleared by the setter.
     */
    private boolean filterIDListSorted;

    private boolean filterIDNotListSorted;

    /** Set to true if filterQuery is not null and not empty String.
     */
    private boolean filtering;

    /** Table whose cd_id values restrict the search.
     */
    private String filterTable;

    /** In a similarity search this is the dissimilarity above which a structure should be discarded.
     */
    private float dissimilarityThreshold;

    private String dissimilarityMetric;

    /** Tells whether this search instance performs the search in the main thread
     *  (true) or runs in a separate thread (false).
     */
    private boolean waitingForResult;

    /** True, if the filter table will be deleted after searching
     *  is completed (either normally or abnormally).
     */
    private boolean deleteFilterTableWhenReady;

    private String resultTable;

    private int resultTableMode;

    /** This value is true if chemical hashed fingerprints should be loaded
     *  and used for speeding up the search.
     */
    private boolean structureCaching;

    /** If true, some information during searching are written to the standard error.
     */
    private boolean infoToStdError;

    private ConnectionHandler connectionHandler;

    private String descriptorConfig = null;

    private String descriptorName = null;

    private boolean standardizationDisabled = false;

    /**
     * Supplied for the next query, then consumed once.
     */
    Integer preCalculatedHashCode;

    String preCalculatedSmiles;

    boolean preCalculatedSmilesSet;

    String smiles = null;

    /** If set, the search will return the non hits in addition 
     * to the regular hits. For further information see the
     * appropriate setter.
     */
    private boolean returnsNonHits = false;

    /**
     * 0 takes the table's setting, 1 turns absolute stereo off, and 2 turns it on.
     */
    private int absoluteStereo = 0;

    public JChemSearch() {
        // The default is one processing thread per processor, capped at MAX_THREADS. If the
        // runtime lacks availableProcessors, the DEFAULT_THREADS initial value stays.
        try {
            threads = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
        }
        if (threads > MAX_THREADS)
            threads = MAX_THREADS;

        thread = null;
        cxsmis = null;
        dbMols = null;
        molSearch = null;
        evaluator = null;
        jep = null;
        context = null;
        standardizer = null;
        currentIndex = 0;
        threadPriority = Thread.MIN_PRIORITY;
        pstmtForSmilesRead = null;
        stereoSearch = true;
        usePreparedStatements = false;
        pstmtForScreening = null;
        pstmtSQLForScreening = null;
        regCode = 0;
        tautomerSearch = false;
        vagueBondLevel = 0;
        enumeratedFeatures = 1;
        everyTargetIsHit = false;
        returnAllStructures = false;
        // All 256 MolSearch instances are created up front, whatever the thread count. That is why
        // the option setters loop to MAX_THREADS; instance x serves processing thread x.
        molSearch = new MolSearch[MAX_THREADS];
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x] = new MolSearch();
            // vague bond level 1, tautomer search off
            molSearch[x].setOption(9, 1);
            molSearch[x].setOption(3, 0);
        }

        results = null;
        dissimilarityResults = null;
        vetoableChangeSupport = new VetoableChangeSupport(this);
        queryStructure = "";
        queryMol = null;
        structureTable = "";
        tableMode = 0;
        searchType = 2;
        maxTime = 0;
        maxResultCount = 0;
        stringToAppend = "";
        filterQuery = "";
        filterIDList = null;
        filterIDNotList = null;
        filterIDListSorted = false;
        filterIDNotListSorted = false;
        filtering = false;
        filterTable = "";
        // This default equals a similarity threshold of 0.7.
        dissimilarityThreshold = .3f;
        dissimilarityMetric = null;
        waitingForResult = false;
        deleteFilterTableWhenReady = false;
        resultTable = "";
        resultTableMode = NO_RESULT_TABLE;
        structureCaching = true;
        infoToStdError = false;
        descriptorConfig = null;
        descriptorName = null;
        standardizationDisabled = false;
        smiles = null;
        returnsNonHits = false;
        absoluteStereo = 0;
        propertySupport = new PropertyChangeSupport(this);
    }

    /**
     * Sets the tables and column for cartridge search mode
     *
     * @param indexedTable cartridge's indextable name
     * @param indexedColumn name of the column holding smiles/ctab dat in the indextable
     */
    public JChemSearch(String indexedTable, String indexedColumn) {
        this();
        // Cartridge mode makes the batch SQL join the index table and read the structure from
        // indexedColumn.
        cartridgeMode = true;
        cartridgeIndexedTable = indexedTable;
        cartridgeIndexedColumn = indexedColumn;
    }

    /***********************************************************************
    ***********************  Property change handling ****************
    ************************************************************************
    */
    /**
     * Adds a PropertyChangeListener for all properties.
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered for all properties.
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a VetoableChangeListener for all properties.
     * @param l The VetoableChangeListener to be added
     */
    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetoableChangeSupport.addVetoableChangeListener(l);
    }

    /**
     * Removes a VetoableChangeListener from the listener list.
     * This removes a VetoableChangeListener that was registered for all properties.
     * @param l The VetoableChangeListener to be removed
     */
    public void removeVetoableChangeListener(VetoableChangeListener l) {
        vetoableChangeSupport.removeVetoableChangeListener(l);
    }

    /**
     * Gets the query molecule as a String
     *
     * @return the query mol as a String
     */
    public String getQueryStructure() {
        return this.queryStructure;
    }

    /**
     * Sets the query molecule from a String (for example SMILES, SMARTS or
     * molfile). An empty String is stored as null.
     *
     * @param queryStructure The query structure.
     */
    public void setQueryStructure(String queryStructure) {
        String oldQueryStructure = this.queryStructure;
        // Clearing queryMol makes readQuery parse the new string instead of reusing the previous
        // molecule.
        queryMol = null;
        this.queryStructure = queryStructure;
        if (this.queryStructure != null && this.queryStructure.equals("")) {
            this.queryStructure = null;
        }
        propertySupport.firePropertyChange("queryStructure", oldQueryStructure,
                queryStructure);
        queryInitialized = false;
    }

    /**
     * Sets the query molecule from a <code>Molecule</code> instance.
     *
     * @param queryMol The query molecule.
     */
    public void setQueryStructure(Molecule queryMol) {
        // initQuery passes this same object to the standardizer and to the MolSearch of thread 0.
        this.queryMol = queryMol;
        queryStructure = null;
        queryInitialized = false;
    }

    /**
     * Gets the name of the structure table
     *
     * @return name of the structure table
     */
    public String getStructureTable() {
        return structureTable;
    }

    /**
     * Sets the name of the structure table on which the search will be performed.
     *
     * @param structureTable name of the structure table
     */
    public void setStructureTable(String structureTable) {
        String oldStructureTable = this.structureTable;
        this.structureTable = structureTable;
        tableInitialized = false;
        tableNameInitialized = false;
        propertySupport.firePropertyChange("structureTable", oldStructureTable,
                structureTable);
    }

    /**
     * Gets the type of the search
     *
     * @return type of the search
     */
    public int getSearchType() {
        return searchType;
    }

    /**
     * Sets the type of the search.
     *
     * @param searchType type of the search
     */
    public void setSearchType(int searchType) {
        // Returning early keeps the initialized state when the type is unchanged.
        if (this.searchType == searchType) {
            return;
        }
        int oldSearchType = this.searchType;
        this.searchType = searchType;
        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setSearchType(searchType);
        }

        // The type matters in several places. initConnection reads the bitwise options only
        // outside type 5, readQuery picks the parse mode by type, and initChemTermFilter picks the
        // evaluator path for type 3.
        connectionInitialized = false;
        queryInitialized = false;
        chemTermFilterInitialized = false;
        propertySupport.firePropertyChange("searchType", new Integer(
                oldSearchType), new Integer(searchType));
    }

    /**
     * Sets a single MolSearch option for all MolSearch instances.
     */
    public void setOption(int option, int value) {
        // tautomer search
        if (option == 3) {
            if (value == 1)
                tautomerSearch = true;
            else
                tautomerSearch = false;
            return;
        }
        // vague bond level
        if (option == 9) {
            vagueBondLevel = value;
            return;
        }
        // Option 8 is set per thread from the table type in initTable; option 2 is ignored too.
        if (option == 8 || option == 2) {
            return;
        }

        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setOption(option, value);
        }
    }

    /**
     * Returns the value of a MolSearch option for the current MolSearch instance.
     */
    public int getOption(int option) {
        if (option == 3) {
            if (tautomerSearch) {
                return 1;
            }
            return 0;
        }
        if (option == 9) {
            return vagueBondLevel;
        }
        // Instance 0 is representative because every setter writes all instances alike.
        return molSearch[0].getOption(option);
    }

    /**
     * Gets last exception occured during search.
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Returns the error that happened during cache loading, or null if there 
     * was no error.
     */
    public String getCacheError() {
        return cacheError;
    }

    public Hashtable getCachedTables() {
        return cachePool.getCachedTables();
    }

    /**
     * Gets the time in miliseconds reserved for search before the search is terminated by force.
     *
     * @return The time reserved for search.
     */
    public long getMaxTime() {
        return maxTime;
    }

    /**
     * Sets the time in miliseconds reserved for search before the search is terminated by force.
     *
     * @param maxTime The time in miliseconds reserved for search.
     */
    public void setMaxTime(long maxTime) {
        long oldMaxTime = this.maxTime;
        this.maxTime = maxTime;
        propertySupport.firePropertyChange("maxTime", new Long(oldMaxTime),
                new Long(maxTime));
    }

    /**
     * Gets the maximum number of records returned by the search.
     */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    /**
     * Sets the maximum number of records that will be returned by the search.
     */
    public void setMaxResultCount(int maxResultCount) {
        int oldMaxResultCount = this.maxResultCount;
        this.maxResultCount = maxResultCount;
        propertySupport.firePropertyChange("maxResultCount", new Integer(
                oldMaxResultCount), new Integer(maxResultCount));
    }

    /**
     * Gets the String that is simply appended at the end of the query sql.
     *
     * @return the String that is simply appended at the end of the query sql
     */
    public String getStringToAppend() {
        return stringToAppend;
    }

    /**
     * Sets the String that is simply appended at the end of the query sql.
     *
     * @param stringToAppend String that is simply appended at the end of the query sql
     */
    public void setStringToAppend(String stringToAppend) {
        String oldStringToAppend = this.stringToAppend;
        this.stringToAppend = stringToAppend;
        propertySupport.firePropertyChange("stringToAppend",
                oldStringToAppend, stringToAppend);
    }

    /**
     * Gets the SQL query used as a filter.
     *
     * @return the SQL query used as a filter
     */
    public String getFilterQuery() {
        return filterQuery;
    }

    /**
     * If not null or not empty String, the search is restricted to the id's
     * returned by this SQL query.
     *
     * @param filterQuery The filter query
     */
    public void setFilterQuery(String filterQuery) {
        String oldFilterQuery = this.filterQuery;
        this.filterQuery = filterQuery;

        // filtering decides whether search1 takes the non-hit candidates from the filter; null and
        // empty both turn it off.
        if (filterQuery != null && filterQuery.length() > 0) {
            filtering = true;
        } else {
            filtering = false;
        }

        propertySupport.firePropertyChange("filterQuery", oldFilterQuery,
                filterQuery);
        filterInitialized = false;
    }

    /**
     * init later sorts this array in place.
     */
    public void setFilterIDList(int[] ids) {
        filterIDList = ids;
        filterIDListSorted = false;
    }

    /**
     * init later sorts this array in place.
     */
    public void setFilterIDNotList(int[] ids) {
        filterIDNotList = ids;
        filterIDNotListSorted = false;
    }

    /** Returns the name of the filter table.
     */
    public String getFilterTable() {
        return filterTable;
    }

    /** Sets the table whose cd_id values restrict the search.
     *  If filterTable == null or length of the filterTable == 0, no
     *  filtering will be done.
     */
    public void setFilterTable(String filterTable) {
        String oldFilterTable = this.filterTable;
        // An empty name is stored as null, so the checks elsewhere treat both alike.
        if (filterTable != null && filterTable.length() == 0) {
            filterTable = null;
        }

        this.filterTable = filterTable;
        propertySupport.firePropertyChange("filterTable",
                oldFilterTable, filterTable);
    }

    /**
     * Whether or not the filter table by setFilterTable() will be deleted after the calculations.
     */
    public boolean isDeleteFilterTableWhenReady() {
        return deleteFilterTableWhenReady;
    }

    /**
     * Set whether the filter table by setFilterTable() will be deleted
     * after the calculations.
     *
     * @param deleteFilterTableWhenReady
     */
    public void setDeleteFilterTableWhenReady(boolean deleteFilterTableWhenReady) {
        boolean oldDeleteFilterTableWhenReady = this.deleteFilterTableWhenReady;
        this.deleteFilterTableWhenReady = deleteFilterTableWhenReady;
        propertySupport.firePropertyChange("deleteFilterTableWhenReady",
                new Boolean(oldDeleteFilterTableWhenReady),
                new Boolean(deleteFilterTableWhenReady));
    }

    /**
     * Returns the similarity threshold (one minus the dissimilarity
     * threshold, but not less than zero).
     */
    public float getSimilarityThreshold() {
        // For example, a dissimilarity of 0.3 gives 0.7, while 1.2 would give -0.2 and is clamped
        // to 0.
        float result = 1.f - dissimilarityThreshold;
        return result > 0 ? result : 0;
    }

    /**
     * Gets the dissimilarity threshold above which a structure should be discarded in a similarity search.

     * @see #getSimilarityThreshold
     */
    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    /**
     * Sets the similarity threshold below which a structure should be discarded in a similarity search.
     */
    public void setSimilarityThreshold(float similarityThreshold) {
        // The old value is derived from the current dissimilarity. setDissimilarityThreshold then
        // fires its own event as well.
        float oldSimilarityThreshold = 1.f - dissimilarityThreshold;
        propertySupport.firePropertyChange("similarityThreshold", new Float(
                oldSimilarityThreshold), new Float(similarityThreshold));
        setDissimilarityThreshold(1.f - similarityThreshold);
    }

    /**
     * Sets the dissimilarity threshold above which a structure should be discarded in a similarity search.
     */
    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        float oldDissimilarityThreshold = this.dissimilarityThreshold;
        this.dissimilarityThreshold = dissimilarityThreshold;
        propertySupport.firePropertyChange("dissimilarityThreshold",
                new Float(oldDissimilarityThreshold), new Float(
                        dissimilarityThreshold));
    }

    /**
     * Sets the dissimilarity metric name used in reaction similarity search.
     * The specified metric should be an element of the
     * array returned by getDissimilarityMetrics().
     * @param dissimilarityMetric the name of the dissimilarity metric
     */
    public void setDissimilarityMetric(String dissimilarityMetric) {
        this.dissimilarityMetric = dissimilarityMetric;
    }

    /** Returns the available dissimilarity metrics of the given table,
     *  or null if the table type has none.
     */
    public static DissimilarityMetrics getDissimilarityMetrics(
            ConnectionHandler ch,
            String tableName) throws SQLException {
        tableName = TableInfo.getTableNameWithSchema(ch.getConnection(),
                tableName);

        DatabaseProperties dbProp = new DatabaseProperties(ch);
        int tableType = dbProp.getTableType(tableName);
        DissimilarityMetrics result = new DissimilarityMetrics();

        // Table type 1, the reaction type in initTable, takes its metrics from
        // ReactionFingerprint. Types 0 and 2 share one default metric with threshold 0.1, and any
        // other type yields null.
        if (tableType == 1) {
            ReactionFingerprint rfp = new ReactionFingerprint();
            result.metricNames = rfp.getDissimilarityMetrics();
            result.defaultMetricIndex = rfp.getDefaultMetricIndex();
            result.defaultDissimilarityMetricThresholds = rfp.
                    getDefaultDissimilarityMetricThresholds();
            result.name = rfp.getName();
        } else if (tableType == 0
                || tableType == 2) {
            result.metricNames = new String[] {"Default"};
            result.name = "Chemical Hashed Fingerprint";
            result.defaultDissimilarityMetricThresholds = new float[] {0.1f};
            result.defaultMetricIndex = 0;
        } else {
            return null;
        }
        return result;
    }

    /**
     * Sets the name of the molecular descriptor to use in similarity search.
     * 
     * @see #setDescriptorConfig
     */
    public void setDescriptorName(String descriptorName) {
        String oldDescriptorName = this.descriptorName;
        this.descriptorName = descriptorName;
        propertySupport.firePropertyChange("descriptorName", oldDescriptorName,
                descriptorName);
    }

    /**
     * Sets the screening configuration for the descriptor to use.
     * 
     * @see #setDescriptorName
     */
    public void setDescriptorConfig(String descriptorConfig) {
        String oldDescriptorConfig = this.descriptorConfig;
        this.descriptorConfig = descriptorConfig;
        propertySupport.firePropertyChange("descriptorConfig",
                oldDescriptorConfig, descriptorConfig);
    }

    /**
     * True only if loading chemical hashed fingerprint data into memory is 
     * requested.
     * The default setting is <code>true</code>.
     *
     * @return the boolean variable showing whether chemical hashed fingerprint
     * data will be loaded into the attached memory space.
     */
    public boolean isStructureCaching() {
        return structureCaching;
    }

    /**
     * Allows the cache to be used (loaded).
     *
     * @param structureCaching The boolean variable that shows whether 
     * chemical hashed fingerprint data will be loaded into the attached memory space.
     */
    public void setStructureCaching(boolean structureCaching) {
        boolean oldStructureCaching = this.structureCaching;
        this.structureCaching = structureCaching;
        propertySupport.firePropertyChange("structureCaching", new Boolean(
                oldStructureCaching), new Boolean(structureCaching));
    }

    /**
     * True only if information that informs about the progress of the current search is printed to the standard error by the searching classes.
     *
     * @return the boolean variable that shows whether information is printed to the standard error.
     */
    public boolean isInfoToStdError() {
        return infoToStdError;
    }

    /**
     * Allows information that informs about the progress of the current search to be printed to the standard error by the searching classes.
     *
     * @param infoToStdError The boolean variable that shows whether information is printed to the standard error.
     */
    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    /**
     * Returns the connection handler object
     *
     * @return connection handler object associated with the searcher
     */
    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Associates the connection handler object with the searcher
     *
     * @param connectionHandler 
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        ConnectionHandler oldConnectionHandler = this.connectionHandler;
        this.connectionHandler = connectionHandler;

        // The raw connection is cached in con, which the SQL methods use directly.
        this.con = connectionHandler.getConnection();
        propertySupport.firePropertyChange("connectionHandler",
                oldConnectionHandler, connectionHandler);
        connectionInitialized = false;
    }

    /**
     * Returns the database connection object
     */
    public Connection getConnection() {
        return connectionHandler.getConnection();
    }

    /**
     * Sets the database connection object
     *
     * @param connection database connection object
     */
    public void setConnection(Connection connection)
            throws PropertyVetoException {
        //Constrained property handling.
        ConnectionHandler conh = new ConnectionHandler();
        Connection oldConnection = null;
        if (connectionHandler != null)
            oldConnection = connectionHandler.getConnection();
        conh.setConnection(connection);
        conh
                .setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        vetoableChangeSupport.fireVetoableChange("connection",
                oldConnection, connection); // may throw PropertyVetoException
        setConnectionHandler(conh);
        // Not canceled
        propertySupport.firePropertyChange("connection", oldConnection,
                connection);
        connectionInitialized = false;
    }

    /**
     * Gets the flag showing whether the search is executed in the main thread (true) or runs in a separate thread.
     *
     * @return <code>true</code> if search is executed in the main thread else <code>false</code>
     */
    public boolean isWaitingForResult() {
        return waitingForResult;
    }

    /**
     * Sets the flag showing whether search should run in the main thread (true) or separate thread (false).
     *
     * In this sense <code>false</code> makes the search asynchronous.
     */
    public void setWaitingForResult(boolean waitingForResult) {
        boolean oldWaitingForResult = this.waitingForResult;
        this.waitingForResult = waitingForResult;
        propertySupport.firePropertyChange("waitingForResult", new Boolean(
                oldWaitingForResult), new Boolean(waitingForResult));
    }

	/** If set, the search returns the structures that do not match
	 * instead of the hits.
	 */
    public void setReturnsNonHits(boolean value) {
        returnsNonHits = value;
    }
    
    public int getAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(int absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    /**
     * Returns the order by option for search results.
     *
     * @return NO_ORDERING, ORDERING_BY_ID or ORDERING_BY_ID_OR_SIMILARITY
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the order by option for search results.
     *
     * @param order The order by option. Possible values: NO_ORDERING, ORDERING_BY_ID, ORDERING_BY_ID_OR_SIMILARITY.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the name of the result table.
     *
     * @return the name of the result table
     */
    public String getResultTable() {
        return resultTable;
    }

    /**
     * Sets the name of the result table the hits are written into.
     *
     * @param resultTable The name of the result table
     */
    public void setResultTable(String resultTable) {
        String oldResultTable = this.resultTable;
        this.resultTable = resultTable;
        propertySupport.firePropertyChange("resultTable", oldResultTable,
                resultTable);
    }

    /**
     * Gets the creation mode of the result table.
     * Which can be NO_RESULT_TABLE, CREATE_OR_REPLACE_RESULT_TABLE, APPEND_TO_RESULT_TABLE.
     */
    public int getResultTableMode() {
        return resultTableMode;
    }

    /**
     * Sets the creation mode of the result table.
     *
     * @param resultTableMode The creation mode of the result table
     * @see #NO_RESULT_TABLE
     * @see #CREATE_OR_REPLACE_RESULT_TABLE
     * @see #APPEND_TO_RESULT_TABLE
     */
    public void setResultTableMode(int resultTableMode) {
        int oldResultTableMode = this.resultTableMode;
        this.resultTableMode = resultTableMode;
        propertySupport.firePropertyChange("resultTableMode", new Integer(
                oldResultTableMode), new Integer(resultTableMode));
    }

    /**
     * Sets the matching mode for stereo information valid for all MolSearch instances.
     */
    public void setExactStereoMatching(boolean exactStereoMatching) {
        boolean oldExactStereoMatching = molSearch[0].isExactStereoMatching();
        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setExactStereoMatching(exactStereoMatching);
        }
        propertySupport.firePropertyChange("exactStereoMatching", new Boolean(
                oldExactStereoMatching), new Boolean(exactStereoMatching));
    }

    /**
     * Gets the matching mode for stereo information valid for all MolSearch instances.
     */
    public boolean isExactStereoMatching() {
        return molSearch[0].isExactStereoMatching();
    }

    /**
     * Sets the matching mode for atom query properties valid for all MolSearch instances.
     */
    public void setExactQueryAtomMatching(boolean exactQueryAtomMatching) {
        boolean oldExactQueryAtomMatching = molSearch[0].
                isExactQueryAtomMatching();
        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setExactQueryAtomMatching(exactQueryAtomMatching);
        }
        propertySupport.firePropertyChange("exactQueryAtomMatching",
                new Boolean(oldExactQueryAtomMatching), new Boolean(
                        exactQueryAtomMatching));
    }

    /**
     * Sets stereo search valid for all MolSearch instances.
     */
    public void setStereoSearch(boolean stereoSearch) {
        boolean oldStereoSearch = this.stereoSearch;
        this.stereoSearch = stereoSearch;
        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setStereoSearch(stereoSearch);
        }
        propertySupport.firePropertyChange("stereoSearch", new Boolean(
                oldStereoSearch), new Boolean(stereoSearch));
    }

    /**
     * Returns true if stereo search options are on.
     * @return stereoSearch parameter as boolean.
     */
    public boolean isStereoSearch() {
        return this.stereoSearch;
    }

    /**
     * Gets the matching mode for atom query properties valid for all MolSearch instances.
     */
    public boolean isExactQueryAtomMatching() {
        return molSearch[0].isExactQueryAtomMatching();
    }

    /**
     * Sets the matching mode for radical properties valid for all MolSearch instances.
     */
    public void setExactRadicalMatching(boolean exactRadicalMatching) {
        boolean oldExactRadicalMatching = isExactRadicalMatching0();
        // option 7: radical matching
        int option = molSearch[0].getOption(7);
        boolean noChange = false;

        // Disabling resets the option to 0 only when it was exactly 1. Any other value already
        // means non-exact, and noChange leaves it as it is.
        if (exactRadicalMatching) {
            option = 1;
        } else if (option == 1) {
            option = 0;
        } else {
            noChange = true;
        }

        if (!noChange) {
            for (int x = 0; x < MAX_THREADS; x++) {
                molSearch[x].setOption(7,
                        option);
            }
        }

        propertySupport.firePropertyChange("exactRadicalMatching",
                new Boolean(oldExactRadicalMatching), new Boolean(
                        exactRadicalMatching));
    }

    /**
     * Gets the matching mode for radical properties valid for all MolSearch instances.
     */
    public boolean isExactRadicalMatching() {
        return isExactRadicalMatching0();
    }

    private boolean isExactRadicalMatching0() {
        return molSearch[0].getOption(7) == 1;
    }

    /**
     * Sets the matching mode for isotope properties valid for all MolSearch instances.
     */
    public void setExactIsotopeMatching(boolean exactIsotopeMatching) {
        boolean oldExactIsotopeMatching = isExactIsotopeMatching0();
        // option 4: isotope matching
        int option = molSearch[0].getOption(4);
        boolean noChange = false;

        // As with radicals, the isotope option is reset to 0 only when it was exactly 1.
        if (exactIsotopeMatching) {
            option = 1;
        } else if (option == 1) {
            option = 0;
        } else {
            noChange = true;
        }

        if (!noChange) {
            for (int x = 0; x < MAX_THREADS; x++) {
                molSearch[x].setOption(4,
                        option);
            }
        }

        propertySupport.firePropertyChange("exactIsotopeMatching",
                new Boolean(oldExactIsotopeMatching), new Boolean(
                        exactIsotopeMatching));
    }

    /**
     * Gets the matching mode for isotope properties valid for all MolSearch instances.
     */
    public boolean isExactIsotopeMatching() {
        return isExactIsotopeMatching0();
    }

    private boolean isExactIsotopeMatching0() {
        return molSearch[0].getOption(4) == 1;
    }

    /**
     * Sets the matching mode for charge properties valid for all MolSearch instances.
     */
    public void setExactChargeMatching(boolean exactChargeMatching) {
        boolean oldExactChargeMatching = isExactChargeMatching0();
        // option 5: charge matching
        int option = molSearch[0].getOption(5);
        boolean noChange = false;

        // As with radicals, the charge option is reset to 0 only when it was exactly 1.
        if (exactChargeMatching) {
            option = 1;
        } else if (option == 1) {
            option = 0;
        } else {
            noChange = true;
        }

        if (!noChange) {
            for (int x = 0; x < MAX_THREADS; x++) {
                molSearch[x].setOption(5,
                        option);
            }
        }

        propertySupport
                .firePropertyChange("exactChargeMatching", new Boolean(
                        oldExactChargeMatching), new Boolean(
                        exactChargeMatching));
    }

    /**
     * Gets the matching mode for charge properties valid for all MolSearch instances.
     */
    public boolean isExactChargeMatching() {
        return isExactChargeMatching0();
    }

    private boolean isExactChargeMatching0() {
        return molSearch[0].getOption(5) == 1;
    }

    /**
     * Sets the implicit H atom matching mode valid for all MolSearch instances.
     */
    public void setHCountMatching(int HCountMatching) {
        int oldHCountMatching = molSearch[0].getHCountMatching();

        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setHCountMatching(HCountMatching);
        }

        propertySupport.firePropertyChange("HCountMatching", new Integer(
                oldHCountMatching), new Integer(HCountMatching));
    }

    /**
     * Gets the matching mode for matching implicit H at substructure search.
     */
    public int getHCountMatching() {
        return molSearch[0].getHCountMatching();
    }

    /**
     * Sets the matching mode for double bond stereo valid for
     * all MolSearch instances.
     */
    public void setDoubleBondStereoMatchingMode(int mode) {
        int oldDoubleBondStereoMatchingMode = molSearch[0].
                getDoubleBondStereoMatchingMode();

        for (int x = 0; x < MAX_THREADS; x++) {
            molSearch[x].setDoubleBondStereoMatchingMode(mode);
        }
        propertySupport.firePropertyChange("doubleBondStereoMatchingMode",
                new Integer(oldDoubleBondStereoMatchingMode), new Integer(mode));
    }

    /**
     * Gets the matching mode for double bond stereo.
     */
    public int getDoubleBondStereoMatchingMode() {
        return molSearch[0].getDoubleBondStereoMatchingMode();
    }

    /**
     *  Sets the filter expression that contains chemical terms. If not null,
     *  it will filter the result set with a chemical terms expression when
     *  searching.
     *
     * @param filterExpression The chemical terms filter, or null.
     */
    public void setFilter(String filterExpression) {
        this.filterExpression = filterExpression;
        chemTermFilterInitialized = false;
    }

    /**
     * Returns the filter expression.
     *
     * @return the filter expression in a String format
     */
    public String getFilter() {
        return filterExpression;
    }

    /**
     * Sets the name of the chemical terms configuration file.
     */
    public void setFilterConfigFileName(String fileName) {
        this.filterConfigFile = fileName;
        chemTermFilterInitialized = false;
        // the evaluators read the file when they are created
        evaluator = null;
    }

    /**
     * Returns the name of the chemical terms configuration file.
     * @return the name of the chemical terms configuration file.
     */
    public String getFilterConfigFileName() {
        return filterConfigFile;
    }

    /**
     *  Sets a condition on the number of matches of the query.
     *
     *   Possible relations are
     *   "=" equals
     *   ">" Greater than
     *   "<" Less than
     *   ">=" Greater than or equals to
     *   "<=" Less than or equals to
     *
     *   For example for setMatchCountInRelation(">", 2) a structure is a hit
     *   if it contains the query more than two times.
     *
     * @param relation a String with possible comparison operators
     * @param hitLimit the number of matches compared with the operator
     */
    public void setMatchCountInRelation(String relation, int hitLimit) {
        matchCountRelation = relation;
        matchCountHitLimit = hitLimit;
        // matchCountIncludesZero is true when a count of 0 satisfies the relation. For example "<"
        // with 3 and ">=" with 0 include zero, while ">" with 0 does not. Targets screened out by
        // fingerprint are then still hits: they go into nonHits, and ABASThread adds them without
        // matching. An unknown relation string leaves the previous value in place.
        if (relation.equals("=")) {
            matchCountIncludesZero = hitLimit == 0;
        } else if (relation.equals("<")) {
            matchCountIncludesZero = hitLimit > 0;
        } else if (relation.equals(">")) {
            matchCountIncludesZero = hitLimit < 0;
        } else if (relation.equals("<=")) {
            matchCountIncludesZero = hitLimit >= 0;
        } else if (relation.equals(">=")) {
            matchCountIncludesZero = hitLimit <= 0;
        }
    }

    /**
     * Sets the limits for the number of matches of the query.
     * @param hitLimitLow lower limit for number of matches
     * @param isLowerLimitIncluded
     * @param hitLimitHigh upper limit for number of matches
     * @param isHigherLimitIncluded
     */
    public void setMatchCountBetween(int hitLimitLow,
            boolean isLowerLimitIncluded, int hitLimitHigh,
            boolean isHigherLimitIncluded) {
        this.matchCountLowLimit = hitLimitLow;
        this.matchCountHighLimit = hitLimitHigh;
        this.matchCountLowLimitInclusive = isLowerLimitIncluded;
        this.matchCountHighLimitInclusive = isHigherLimitIncluded;
        this.matchCountRelation = "between_mode";

        // Exclusive bounds are turned into inclusive ones before testing for zero. Low 0 exclusive
        // gives hl 1, so zero is excluded. Low 0 inclusive with high 5 exclusive gives the range 0
        // to 4, which includes zero. A high limit of Integer.MAX_VALUE is not decremented, so it
        // acts as an open upper end.
        int hl = hitLimitLow;
        int hh = hitLimitHigh;
        if (!isLowerLimitIncluded) {
            hl = hl + 1;
        }
        if ((!isHigherLimitIncluded) && (hh != Integer.MAX_VALUE)) {
            hh = hh - 1;
        }
        matchCountIncludesZero = hl <= 0 && 0 <= hh;
    }

    /**
     * Sets tautomer search on or off.
     * @param value true for tautomer search
     */
    public void setTautomerSearch(boolean value) {
        this.tautomerSearch = value;
        // queryInitialized is reset because in QM_DEFAULT readQuery reads the query without query
        // mode when tautomer search is on.
        queryInitialized = false;
    }

    /**
     * Gets tautomer option whether it is on or off.
     */
    public boolean getTautomerSearch() {
        return tautomerSearch;
    }

    /*****************************************************
     ******************************* Options *************
     *****************************************************/

    /**
     * Sets the vague bond level.
     *
     * @param level the vague bond level
     */
    public void setVagueBondLevel(int level) {
        this.vagueBondLevel = level;
    }

    /**
     *  Gets the vague bond level.
     */
    public int getVagueBondLevel() {
        return vagueBondLevel;
    }

    /**
     * Sets the maximum allowed size of the structure cache (in MBytes).
     */
    public void setMaxCacheSize(int maxCacheSizeMB) {
        maxCacheSize = maxCacheSizeMB;
    }

    /**
     * Sets the memory (in MBytes) that should not be used by the
     * structure cache.
     */
    public void setMinNonCachedMemory(int minNonCachedMemoryMB) {
        minNonCachedMemory = minNonCachedMemoryMB;
    }

    /**
     * Sets cache expiration time in hours.
     */
    public void setCacheExpirationTime(double hours) {
        cacheExpirationTime = hours;
    }

    /**
     * Sets the number of processing threads to use. If this parameter is <=0
     * the number of available CPU cores is used.
     *
     * @param threads The number of processing threads.
     */
    public void setNumberOfProcessingThreads(int threads) {

        if (threads > 0) {
            this.threads = threads;
        } else {
            // A non-positive value falls back to the processor count, or to DEFAULT_THREADS.
            // Either way the result is capped at MAX_THREADS, the number of MolSearch instances.
            try {
                this.threads = Runtime.getRuntime().availableProcessors();
            } catch (NoSuchMethodError e) {
                this.threads = DEFAULT_THREADS;
            }
        }
        if (this.threads > MAX_THREADS) {
            this.threads = MAX_THREADS;
        }
        // Clearing thread makes initThreads rebuild the per-thread arrays with the new size on the
        // next search; the table, query and chemical terms filter are set up again for the new
        // threads (standardizers, MolSearch options and queries, evaluators).
        thread = null;
        tableInitialized = false;
        queryInitialized = false;
        chemTermFilterInitialized = false;
        evaluator = null;
    }

    /**
     * Sets the search thread's priority. It is used if the search runs in
     * a separate thread.
     * The priority value must be set between 1 and 10.
     */
    public void setThreadPriority(int priority) {
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException(
                    "Priority out of range : " + priority);
        }
        threadPriority = priority;
    }

    /**************************************************************
     ******************************  End of options **************
     **************************************************************/

    /**
     * Gets the id of a matching structure.
     *
     * @param index The index of the requested matching structure id
     * @return The id of requested matching structure
     */
    public int getResult(int index) {
        // Returns -1 when no search has produced results.
        return results == null ? -1 : results[index];
    }

    /**
     * Returns search results.
     * @return the id's of matching structures
     */
    public int[] getResults() {
        return results;
    }

    public void cleanResults() {
        finalResultVector = null;
        resultVector = null;
        results = null;
    }

    /**
     * Returns the dissimilarity scores of the retrieved hits.
     *
     * @param index The index of the requested dissimilarity score
     * @return The dissimilarity score of requested matching structure.
     */
    public float getDissimilarity(int index) {
        return dissimilarityResults[index];
    }

    public float[] getDissimilarity() {
        return dissimilarityResults;
    }

    /**
     * Returns the similarity scores of the retrieved hits.
     *
     * @param index The index of the requested similarity score
     * @return The similarity score of requested matching structure.
     */
    public float getSimilarity(int index) {
        return 1 - getDissimilarity()[index];
    }

    /**
     * Returns the status message of the substructure search.
     *
     * @return the status message
     */
    public String getProgressMessage() {
        return message;
    }

    /**
     * Returns the id identifier value of the current structure being
     * processed. In a multi-threaded environment this value is arbitrary.
     *
     * @return identifier value of the current structure being precessed
     */
    public int getCurrentId() {
        return currentId;
    }

    /**
     * Returns true if the maximum result limit has been reached.
     *
     * @return true if the maximum result limit has been reached
     */
    public boolean isMaxResultCountReached() {
        return maxResultCountReached;
    }

    /**
     * Returns true if the searching process timed out.
     *
     * @return true if the searching process timed out
     */
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

    /**
     * Returns the number of found matching structures.
     *
     * @return the number of found matching structures
     */
    public int getResultCount() {
        return hits;
    }

    /**
     * Sets the timeout for any subsequent search. If the search times out, an
     * exception is thrown.
     * @param seconds the maximum number of elapsed seconds for the search after
     *                which the search is forced to stop.
     */
    public void setTimeout(int seconds) {
        // The timeout is measured from the last isRunning() call, not from the start of the
        // search.
        timeout = seconds;
    }

    /**
     * Returns the timeout value set.
     * @return the timeout value (seconds), or 0 if no timeout.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns the running status of the search.
     *
     * @return the running status of the search.
     */
    public boolean isRunning() {
        // Each poll refreshes lastCheck, so a caller that keeps polling keeps an asynchronous
        // search from timing out.
        lastCheck = System.currentTimeMillis();
        return !stopped;
    }

    /**
     * Starts or stops the searching.
     * @throws SQLException
     * @throws MolFormatException
     * @throws IOException
     * @throws DatabaseSearchException
     * @throws PropertyNotSetException
     */
    public void setRunning(boolean run) throws SQLException,
            MolFormatException, IOException, DatabaseSearchException,
            PropertyNotSetException {
        // Stopping only sets killed, and only for a search started in its own thread. The search
        // loops check it and end with a "Searching stopped" exception.
        if (!run && this.isRunning()) {
            exception = null;
            if (searchThread != null)
                killed = true;
        } else if (run && !this.isRunning()) {
            // stopped is cleared before the thread starts, so isRunning() is true as soon as this
            // call returns.
            stopped = false;
            killed = false;
            exception = null;
            if (connectionHandler == null)
                throw new DatabaseSearchException(
                        "Connection is not set properly");
            // When waitingForResult is set, search runs in the caller's thread and its exceptions
            // reach the caller. Otherwise SearchThread stores them in exception.
            if (waitingForResult)
                search();
            else {
                searchThread = new SearchThread(this);
                searchThread.setPriority(threadPriority);
                searchThread.start();
            }
        }
    }

    public void run() throws SQLException, MolFormatException, IOException,
            DatabaseSearchException, PropertyNotSetException {
        setRunning(true);
    }

    public void run_NE() {
        // Any Throwable is kept in exception instead of being thrown; read it with getException.
        try {
            run();
        } catch (Throwable e) {
            exception = e;
        }
    }

    /**
     * Clears the cache.
     */
    public static void clearCache() {
        cachePool.clear();
    }

    /**
     * Returns the number of structures that passed screening.
     *
     * @return the number of screened structures
     */
    public int getScreenedCount() {
        return screenedCount;
    }

    /**
     * Returns the screening time in milliseconds.
     *
     * @return the screening time in milliseconds
     */
    public long getScreeningTime() {
        return screeningTime;
    }

    void setStandardizationDisabled(boolean disabled) {
        standardizationDisabled = disabled;
    }

    /**
     * Sets a precalculated hash code that is used instead of calculating it
     * for the next query.
     */
    void setPreCalculatedHashCode(int hashCode) {
        preCalculatedHashCode = new Integer(hashCode);
    }

    /**
     * Sets a precalculated SMILES that is used instead of calculating it
     * for the next query.
     */
    void setPreCalculatedSmiles(String smiles) {
        preCalculatedSmiles = smiles;
        preCalculatedSmilesSet = true;
    }

    /**
     * Returns the search time in milliseconds.
     * While the search is running, the time elapsed since its start.
     *
     * @return the time it took to finish the search
     */
    public long getSearchTime() {
        if (stopped)
            return searchTime;
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Runs the search in the current thread.
     * @throws PropertyNotSetException
     * @throws SQLException
     * @throws DatabaseSearchException
     * @throws MolFormatException
     * @throws IOException
     */
    private void search() throws SQLException, MolFormatException,
            IOException, DatabaseSearchException, PropertyNotSetException {
        stopped = false;
        killed = false;
        startTime = System.currentTimeMillis();
        screeningTime = 0;
        cachingTime = 0;
        filterQueryTime = 0;
        screenedCount = 0;
        hits = 0;
        // for repeated running of the same JChemSearch object
        results = null;
        dissimilarityResults = null;
        maxResultCountReached = false;
        maxTimeReached = false;

        float similarityThreshold = 1.f - dissimilarityThreshold;
        if (similarityThreshold < 0) {
            similarityThreshold = 0;
        }

        try {
            // readQuery runs before the enumeration check because that check needs emptyQuery and
            // queryMol.
            if (!queryInitialized) {
                readQuery();
            }
            // Enumerated -------------------------------------------------------------------------
            boolean exactQueryAtomMatching = molSearch[0].
                    isExactQueryAtomMatching();
            boolean exactBondMatching = molSearch[0].isExactBondMatching();
            enumeratedFeatures = SearchUtil.getEnumerationOption(
                    exactQueryAtomMatching, exactBondMatching, tautomerSearch,
                    vagueBondLevel);

            // enumeration needs a non-empty query and structure caching,
            // and is not used in similarity search
            enumeratedSearch = !emptyQuery
                    && structureCaching
                    && searchType != 3
                    && MolEnumerator.isEnumerable(queryMol, enumeratedFeatures);

            // End Enumerated ---------------------------------------------------------------------

            everyTargetIsHit = emptyQuery && filterExpression == null
                    && searchType != 6
                    && searchType != 4
                    && searchType != 5;
            //empty query && empty chemical filter
            returnAllStructures = everyTargetIsHit && filterQuery == null;

            // enumeratedSearch, everyTargetIsHit and returnAllStructures are set anew for each
            // search and read by screening and checkLicense. An empty query without a chemical
            // terms filter hits every target, except in search types 4, 5 and 6.
            // returnAllStructures also needs filterQuery to be null.
            search1();

            if (resultTableMode != NO_RESULT_TABLE) {
                generateResultTable();
            }

        } finally {
            // stopped is set even on failure, so isRunning() turns false and getSearchTime()
            // returns the stored time.
            stopped = true;
        }
    }

    void generateResultTable() throws SQLException {
        boolean exists = existsResultTable();

        // In append mode an existing table is kept and rows are added to it.
        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
        } else {
            createResultTable();
        }

        String sql = "INSERT INTO " + resultTable + " (" + "cd_id"
                + (searchType == 3 ? ", similarity " : "")
                + ") VALUES (?" + (searchType == 3 ? ",?"
                        : "") + ")";
        PreparedStatement pstmt = con.prepareStatement(sql);

        // The inserts are committed together when the connection was in auto-commit mode, except
        // for rdbms 7. The previous mode is restored in finally even if an insert fails.
        boolean prevAutoCommit = con.getAutoCommit();
        if (prevAutoCommit && rdbms != DatabaseOptions.ACCESS)
            con.setAutoCommit(false);
        try {
            for (int i = 0; i < getResultCount(); i++) {
                pstmt.setInt(1, results[i]);
                if (searchType == 3)
                    pstmt.setFloat(2, dissimilarityResults[i]);
                pstmt.executeUpdate();
            }
            if (prevAutoCommit && rdbms != DatabaseOptions.ACCESS)
                con.commit();
        } finally {
            if (prevAutoCommit && rdbms != DatabaseOptions.ACCESS)
                con.setAutoCommit(true);
            pstmt.close();
        }
    }

    private void createResultTable() throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        String sql = "CREATE ";

        if (rdbms == DatabaseOptions.HSQLDB) {
            sql += "CACHED ";
        }
        // Column types come from TypeConverter, so they match the database's own type names.
        sql += " TABLE " + resultTable + " (" + "cd_id" + " "
                + tc.getLocalTypeByCode(java.sql.Types.INTEGER)
                + " NOT NULL PRIMARY KEY";

        if (searchType == 3) {
            sql += ", similarity "
                    + tc.getLocalTypeByCode(java.sql.Types.FLOAT)
                    + " NOT NULL";
        }

        sql += ")";

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }

        if (searchType == 3) {
            sql = "CREATE INDEX " + resultTable + "_fp ON " + resultTable
                    + " (similarity, " + "cd_id" + ")";
            stmt = con.createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Does the actual searching process.
     * @throws PropertyNotSetException
     * @throws SQLException
     * @throws DatabaseSearchException
     * @throws MolFormatException
     * @throws IOException
     */
    private void search1() throws SQLException, MolFormatException,
            IOException, DatabaseSearchException, PropertyNotSetException {
        // init must run before checkLicense, which reads dbProp and everyTargetIsHit.
        init();
        checkLicense();

        // The timeout window starts here.
        lastCheck = System.currentTimeMillis();

        cacheLoaded = false;
        cacheUpdated = false;

        try {
            //try to force oracle to fetch 100 rows at once
            ((OracleConnection) con).setDefaultRowPrefetch(100);
        } catch (NoClassDefFoundError e1) { // thrown when no jdbc oracle
            // library in classpath
        } catch (Exception e2) { // thrown when not using oracle
        }

        if (infoToStdError) {
            infoToErrBuf.append("\n" + new Date() + "\n");

            String searchTypeName = searchType == 3
                    && descriptorName != null ? "MD " : "";
            searchTypeName += SearchConstants.SEARCH_MODE_NAMES[searchType];
            infoToErrBuf.append("Search mode: " + searchTypeName + "\n");
            infoToErrBuf.append("Structure table: " + structureTable
                    + (filterTable == null || filterTable.length() == 0 ? ""
                            : "  Filter table: " + filterTable) + "\n");
            if (querySmarts != null && querySmarts.length() > 0)
                infoToErrBuf.append("Query: " + querySmarts + "\n");
        }

        positiveScreenCount = 0;
        hits = 0;
        exception = null;
        stopped = false;
        /*
         * Empty query in search type 5, or in similarity search (nothing to compare) => no hits.
         */
        if (emptyQuery && (searchType == 5 || searchType == 3)) {
            // This path returns before the result vectors are created, so results is an empty
            // array rather than null.
            results = new int[0];
            searchTime = System.currentTimeMillis() - startTime;
            screeningTime = 0;
            if (infoToStdError) {
                printSearchInfo();
            }
            return;
        }

        // Without a result limit the vectors start at 10000 entries; with one they start at the
        // limit.
        int predictedSize = maxResultCount == 0 ? 10000 : maxResultCount;
        finalResultVector = new IntVector(predictedSize);
        dissimVector = searchType == 3 ? new FloatVector(
                predictedSize) : null;

        // In search type 3, every compared id and its score are also kept for the non-hit list.
        if (searchType == 3) {
            allDissimID = new IntVector(predictedSize);
            allDissimDissim = new FloatVector(predictedSize);
        }

        IntVector allIDs = null;

        if (emptyQuery) {
            setProgressMessage("Collecting id numbers.");
        } else {
            setProgressMessage("Collecting fingerprints.");
        }

        try {
            loadCacheIfNeeded();

            checkTimeout();

            // The searcher is removed from the cache in the finally block below.
            if (sCache != null) {
                sCache.addSearcher(this);
            }

            // Descriptor similarity uses its own reader and skips fingerprint screening. initQuery
            // runs without standardization because descriptorName is set.
            if (searchType == 3 && descriptorName != null) {
                // Descriptor searcher part
                initQuery();
                screenMD();
                hits = finalResultVector.size();
                
            } else {
                // other search type part(substructure/similarity)
                if (returnsNonHits) {
                    // The candidate set for non-hits is collected before the search. It is the
                    // filter ids when a filter query is set, and every id otherwise. The id lists
                    // are applied to it too.
                    if (filtering)
                        allIDs = filter;
                    else
                        allIDs = getAllIDs();

                    if (filterIDList != null || filterIDNotList != null)
                        allIDs = filterScreened(allIDs, filterIDList,
                                filterIDNotList);
                }

                // Without enumeration, resultVector becomes the final result. enumeratedSearch
                // merges each form's hits into finalResultVector itself.
                if (!enumeratedSearch) {
                    searchCore();
                    finalResultVector = resultVector;
                } else {
                    enumeratedSearch();
                }

            }

            checkTimeout();

            boolean idOrdered = false;
            // Non-hits are the candidates that are not among the hits. The hits are sorted first
            // so they can be looked up by binary search.
            if (returnsNonHits) {
                finalResultVector.sort();
                idOrdered = true;
                IntVector tempResultVector = new IntVector();
                
                // In search type 3, the candidates are all compared ids. dissimVector is rebuilt
                // so each non-hit keeps its score at the same index.
                if (searchType == 3) {
                    allIDs = allDissimID;
                    dissimVector = new FloatVector();
                }
                    
                for (int x = 0; x < allIDs.size(); x++) {
                    int id = allIDs.elementAt(x);
                    if (finalResultVector.indexOfWithBinarySearch(id) == -1) {
                        tempResultVector.addElement(id);
                        if (searchType == 3) {
                            float dissim = allDissimDissim.elementAt(x);
                            dissimVector.addElement(dissim);
                        }
                        // Here the result limit applies to the non-hits. The search loops do not
                        // apply it while non-hits are collected, since every hit is needed to form
                        // the complement.
                        if (maxResultCount != 0 &&
                                tempResultVector.size() >= maxResultCount) {
                            maxResultCountReached = true;
                            break;
                        }
                    }
                }
                
                finalResultVector = tempResultVector;
                hits = finalResultVector.size();
            }

            checkTimeout();

            // hits can exceed the limit when several threads add hits at once, so the vectors are
            // cut back to maxResultCount.
            if (maxResultCount != 0 && hits >= maxResultCount) {
                maxResultCountReached = true;
            }

            if (maxResultCountReached) {
                finalResultVector.setSize(maxResultCount);
                if (searchType == 3)
                    dissimVector.setSize(maxResultCount);
                hits = finalResultVector.size();
            }

            /*postprocess results
             */
            if (order != NO_ORDERING &&
                    (stringToAppend == null ||
                    stringToAppend.toUpperCase().lastIndexOf("ORDER BY") == -1)
                    && !orderByFilter) {
                // Sorting is skipped for NO_ORDERING, when stringToAppend has its own ORDER BY, or
                // when the filter query is ordered. In search type 3, scores and ids are sorted
                // together by dissimilarity over the first hits entries.
                if (order == ORDERING_BY_ID_OR_SIMILARITY &&
                        searchType == 3) {

                    FloatIntQuickSort fqs = new FloatIntQuickSort(1,
                            dissimVector.elementData,
                            finalResultVector.elementData);
                    fqs.qsort(0, hits - 1);
                } else // (order == ORDERING_BY_ID)
                {
                    if (!idOrdered)
                        finalResultVector.sort();
                }
            }

            // An ordered filter query fixes the result order, so the ids are rearranged into the
            // filter's order.
            if (orderByFilter) {
                if (dissimVector == null) {
                    finalResultVector = filterScreened(finalResultVector,
                            filter);
                } else {
                    sortResultsToFilterWithDissim();
                }
            }

            results = finalResultVector.toArray();
            dissimilarityResults = dissimVector == null ? null
                    : Arrays.copyOf(dissimVector.elementData, dissimVector.size());

            // The reported search time excludes cache loading.
            searchTime = System.currentTimeMillis() - startTime - cachingTime;

            // In search type 3 the whole search time counts as screening time.
            if (searchType == 3)
                screeningTime = searchTime;

            if (infoToStdError) {
                printSearchInfo();
            }
        } finally {
            if (sCache != null)
                sCache.removeSearcher(this);
            // sCache is cleared so the next search looks the cache up again.
            sCache = null;

            //remove this filter table if deleteFilterTableWhenReady is true
            if (deleteFilterTableWhenReady && filterTable != null &&
                    filterTable.length() > 0) {
                Statement dropStmt = con.createStatement();
                try {
                    dropStmt.executeUpdate("DROP TABLE " + filterTable);
                } finally {
                    dropStmt.close();
                }
            }

            setProgressMessage("Searching finished.");
        }
    }

    /**
     * Screens and searches for the current query.
     * @throws SQLException
     * @throws DatabaseSearchException
     * @throws IOException
     */
    private void searchCore() throws SQLException, DatabaseSearchException,
            IOException {
        initQuery();

        //-----------get screened-------------------------
        long screeningStartTime = System.currentTimeMillis();
        cachedDissimById = null;
        getScreened();
        if (searchType != 3) {
            screeningTime += System.currentTimeMillis() - screeningStartTime;
        }

        // Targets are read and matched atom by atom unless screening alone decides. Screening
        // decides for an empty query, for search type 1, for a structural key query in type 2, and
        // when similarity was already computed from the cache. A chemical terms filter always
        // requires reading the structures.
        resultVector = new IntVector();

        //------------read molecules from database (ABAS)-------
        if (!emptyQuery
                && (!queryIsStructuralKey || searchType != 2)
                && searchType != 1
                && !isSimilarityCheckingFromCache
                || filterExpression != null) {

            if (searchType == 3) {
                setProgressMessage("Similarity search.");
            } else {
                setProgressMessage("Atom-by-atom search.");
            }

            IntVector noSmiles = new IntVector(1000);

            // The cache path runs the parallel ABASThreads. Without a cache or SMILES, each id is
            // read from the database in this thread.
            if (sCache != null && searchUsingSmiles) {
                searchInCache(noSmiles);
            } else {
                searchInDB(screenedVector, noSmiles, searchUsingSmiles);
            }

            /*Structures without SMILES are searched using cd_structure.
             */
            if (noSmiles.size() > 0) {
                // Clearing this flag makes the batch SQL read the structure and fingerprint
                // columns for the retry.
                isSimilarityCheckingFromCache = false;
                searchInDB(noSmiles, null, false);
            }
        } else {
            // Here every screened id is a hit.
            hits = screenedVector.size();
            resultVector = screenedVector;
        }
        // The id filters and the chemical terms filter may have dropped ids that cached
        // similarity scored: each hit gets its own score.
        if (cachedDissimById != null) {
            dissimVector.setSize(0);
            for (int x = 0; x < resultVector.size(); x++) {
                dissimVector.addElement(((Float) cachedDissimById.get(
                        new Integer(resultVector.elementAt(x)))).floatValue());
            }
        }
    }

    private void printSearchInfo() {
        infoToErrBuf.append("Screened: " + screenedCount + "\n");
        infoToErrBuf.append("Hits: " + hits + "\n");

        if (((cachingTime != 0 && cacheLoaded) || cacheUpdated)
                && sCache != null) {
            if (cacheUpdated && cacheLoaded) {
                infoToErrBuf.append("Cache reload: ");
            } else if (cacheUpdated) {
                infoToErrBuf.append("Cache update: ");
            } else {
                infoToErrBuf.append("Cache loading: ");
            }

            infoToErrBuf.append(cachingTime + " ms\n");
            infoToErrBuf.append("Cache size (this table / total): "
                    + toMB(sCache.getEstimatedMemorySize()) + " / "
                    + toMB(cachePool.getTotalCacheSize()) + " MBytes\n");
        }

        if (filterQueryTime != 0) {
            infoToErrBuf.append("Filter query SQL executed in: "
                    + filterQueryTime + " ms\n");
        }

        infoToErrBuf.append("Total time: " + searchTime + " ms  Screening: "
                + screeningTime + " ms" + "\n");
        infoToErrBuf.append("Processing threads: " + threads + "\n");

        if (eventCounter != null) {
            int searchNum = eventCounter.getNumberOfSearchesForCurrentPeriod();
            if (searchNum > peakSearchNum)
                peakSearchNum = searchNum;

            String maxString;
            if (eventCounter.getMaxEventCount() == Integer.MAX_VALUE)
                maxString = "Unlimited";
            else
                maxString = eventCounter.getMaxEventCount() + "";

            infoToErrBuf.append("Current / peak / maximum searches per minute: "
                    + searchNum + " / " + peakSearchNum + " / " + maxString
                    + "\n");
        }

        if (infoToErrBuf.length() > 0) {
            writeToStdErr(infoToErrBuf);
            infoToErrBuf.setLength(0);
        }
    }

    /**
     * Loads the structure cache of the table if structure caching is enabled,
     * except in search type 5 and in descriptor search without chemical terms filter.
     */
    private void loadCacheIfNeeded() throws DatabaseSearchException,
            SQLException {
        if (structureCaching && searchType != 5
                && (searchType != 3 || descriptorName == null || filterExpression != null)) {
            long cacheStart = System.currentTimeMillis();

            // The pool limits are applied on every search, so the pool uses the values of the
            // searcher that loaded last.
            cachePool.setMemSize(maxCacheSize, minNonCachedMemory);
            cachePool.setExpirationTime(cacheExpirationTime);

            StructureCache cache;
            // Lookup and creation happen under the pool lock, so two searchers of one table share
            // one cache.
            synchronized (cachePool) {
                cache = cachePool.getCache(structureTable);

                if (cache != null) {
                    // A cache built from a table with a different creation time stamp is discarded
                    // and rebuilt.
                    if (!checkTimeStamp(cache.timeStamp, timeStamp)) {
                        cachePool.cacheHash.remove(structureTable);
                        cache = null;
                    }
                }

                if (cache == null) {
                    cache = new StructureCache(connectionHandler, structureTable,
                            0,
                            1000, cartridgeMode,
                            cachePool, timeStamp);
                    cachePool.put(structureTable, cache);
                }

                sCache = cache;
            }
            try {
                setProgressMessage("Loading cache");

                int status = sCache.loadIfNeeded(connectionHandler);

                // status bits: 1 loaded, 2 updated, 4 failed, 8 out of memory
                if ((status & 1) > 0) {
                    cacheLoaded = true;
                }
                if ((status & 2) > 0) {
                    cacheUpdated = true;
                }

                if ((status & 4) > 0) { //loading or updating the cache failed
                    if ((status & 8) > 0) {
                        cacheError = "Table \"" + structureTable + "\" "
                            + "could not fit into structure cache.\n"
                                +
                                "Please visit "
                                +
                                "http://www.vendor.example/jchem/FAQ.html#outofmemory\n";
                    } else {
                        cacheError = "Unknown error during loading table \""
                                + structureTable
                                + "\" into strutcure cache.";
                    }
                    System.err.println("WARNING: " + cacheError);

                    // On a failed load the search continues without the cache.
                    sCache = null;
                }

                setProgressMessage("");
            } catch (OutOfMemoryError e) {
                e.printStackTrace();

                String msg = "\nERROR: JChem has run out of memory when trying "
                    + "to cache chemical hashed fingerprint information.\n"
                        +
                        "Please visit http://www.vendor.example/jchem/FAQ.html#outofmemory\n";
                throw new DatabaseSearchException(msg);
            }

            cachingTime = System.currentTimeMillis() - cacheStart;
        }
    }

    private double toMB(long x) {
        // This rounds to two decimals: 1572864 bytes gives 1.5, and 1000000 gives 0.95.
        return (double) Math.round((x / 1024.0 / 1024.0) * 100) / 100;
    }

    void setProgressMessage(String message) {
        this.message = message;
    }

    void dropResultTable() throws SQLException {
        String sql = "DROP  TABLE " + resultTable;
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    boolean existsResultTable() throws SQLException {
        boolean success = true;
        Statement stmt = con.createStatement();
        try {
            // The WHERE 1=2 query returns no rows and only tests that the table exists. Any
            // exception, whatever its cause, counts as the table not existing.
            ResultSet rs = stmt
                    .executeQuery("SELECT cd_id FROM " + resultTable
                            + " WHERE 1=2");
            rs.close();
        } catch (Exception e) {
            success = false;
        } finally {
            stmt.close();
        }
        return success;
    }

    /**
     * Gets the information about the structure table and the screening mode from the table.
     * @throws PropertyNotSetException
     * @throws SQLException
     * @throws DatabaseSearchException
     */
    private void initTable() throws PropertyNotSetException, SQLException,
            DatabaseSearchException {
        // This runs before the tableInitialized check, so a recreated table forces
        // reinitialization.
        checkIfTableWasRecreated();

        if (tableInitialized) {
            return;
        }

        if (structureTable == null) {
            throw new PropertyNotSetException("Structure table name is missing.");
        }

        if (structureTable.length() == 0) {
            throw new PropertyNotSetException("Structure table name is empty string");
        }

        structureTable = TableInfo.getTableNameWithSchema(con, structureTable);

        numberOfBits = FingerprintHandler.getNumberOfBits(connectionHandler,
                structureTable, cartridgeMode);
        // Integer.MIN_VALUE marks a table without fingerprint information.
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new DatabaseSearchException(
                    "No fingerprint information for "
                            + structureTable
                            + "\n"
                            +
                            " Run \"jcman -t\" or check the JChemProperties table for structure tables");
        }

        tableMode = dbProp.getTableType(structureTable, cartridgeMode);
        boolean markushTable = tableMode == 3;

        for (int x = 0; x < threads; x++) {
            molSearch[x]
                    .setOption(8, markushTable ? 1
                            : 0);
        }

        try {
            // There is one standardizer per processing thread, indexed like molSearch.
            standardizer = TableInfo.getStandardizers(connectionHandler,
                    structureTable, cartridgeMode, threads);
        } catch (StandardizerException e) {
            e.printStackTrace();
            throw new DatabaseSearchException("Invalid standardizer configuration");
        }

        cfpCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
        structuralFPCount = FingerprintHandler.getNumberOfStructuralFPColumns(
                connectionHandler, structureTable, cartridgeMode);
        // The combined fingerprint is the hashed part followed by the structural key columns.
        // Tanimoto similarity compares only the first cfpCount ints, as 4 * cfpCount bytes.
        fpCount = cfpCount + structuralFPCount;

        // fingerprint generation parameters of the table
        numberOfOnes = FingerprintHandler.getNumberOfOnes(connectionHandler,
                structureTable, cartridgeMode);
        numberOfEdges = FingerprintHandler.getNumberOfEdges(connectionHandler,
                structureTable, cartridgeMode);

        reactionTable = (dbProp.getTableType(structureTable, cartridgeMode) ==
                         1);

        int fpInts = reactionTable ? cfpCount / 4 : cfpCount;

        String keys = FingerprintHandler.getStructuralKeys(connectionHandler,
                structureTable, cartridgeMode);
        try {
            standardizer[0].setActiveGroup("query");
            cofp = new CombinedFingerprint(structuralFPCount,
                    keys, standardizer[0], fpInts, numberOfEdges, numberOfOnes);
        } catch (IOException e) {
            e.printStackTrace();
            cofp = null;
        }

        if (reactionTable) {
            reactionFingerprint = new ReactionFingerprint();
            RFParameters params = new RFParameters();
            params.setBitCount(numberOfOnes);
            params.setBondCount(numberOfEdges);
            params.setLength(numberOfBits);
            reactionFingerprint.setParameters(params);
            // initQuery generates the query's reaction fingerprint with these parameters
            queryInitialized = false;
        }

        int version = TableInfo.getTableVersion(connectionHandler,
                structureTable, cartridgeMode);
        int currentVersion = VersionInfo.JCHEM_TABLE_VERSION;
        // The table version must equal the current version exactly; both older and newer tables
        // are rejected.
        if (version < currentVersion) {
            throw new DatabaseSearchException("The structure table contains obsolete data. Please regenerate the table.");
        }
        if (version > currentVersion) {
            throw new DatabaseSearchException("The structure table contains newer data version that this program version can handle. Please use a later version.");
        }

        boolean absStereo = false;
        // absoluteStereo 2 forces absolute stereo, 1 turns it off, and any other value takes the
        // table's setting. Query and target use the same value.
        if (absoluteStereo == 2) {
            absStereo = true;
        } else if (absoluteStereo == 1) {
            absStereo = false;
        } else {
            absStereo = TableInfo.isAbsoluteStereo(connectionHandler,
                    structureTable, cartridgeMode);
        }
        for (int x = 0; x < threads; x++) {
            molSearch[x].setQueryAbsoluteStereo(absStereo);
            molSearch[x].setTargetAbsoluteStereo(absStereo);
        }
        
        // This reset makes loadCacheIfNeeded look up the cache for the table again.
        sCache = null;
        tableInitialized = true;
    }

    /**
     * Reads the database properties and options of the connection.
     * @throws SQLException
     */
    private void initConnection() throws SQLException {
        if (connectionInitialized)
            return;

        dbProp = new DatabaseProperties(connectionHandler);

        // The bitwise options are not needed in search type 5, which screens by hash code.
        if (searchType != 5) {
            DatabaseOptions dbOptions = new DatabaseOptions(connectionHandler);

            existsBitwiseAND = dbOptions.existsBitwiseAND;
            existsBitwiseANDOperator = dbOptions.existsBitwiseANDOperator;
            nameOfBitwiseANDFunction = dbOptions.nameOfBitwiseANDFunction;
        }

        // rdbms selects SQL variants elsewhere, such as the CACHED table and fetch sizes.
        rdbms = DatabaseOptions.getDBMSType(con);

        connectionInitialized = true;
    }

    /**
     * Gets the prescreen condition for filter.
     * @throws SQLException
     */
    private void initFilter() throws SQLException {
        if (filterInitialized)
            return;

        if ((filterQuery == null) || filterQuery.length() == 0) {
            whereClause = null;
            filter = null;
            orderByFilter = false;
        } else {
            // determining if the actual RDBMS supports subselect
            boolean subselect = DatabaseOptions.isSubselectSupported(con);
            // Any ORDER in the filter query makes the results follow the filter's order, which a
            // subselect cannot keep, so the ids are read instead.
            orderByFilter = filterQuery.toUpperCase().indexOf("ORDER") != -1;

            if (orderByFilter)
                subselect = false;

            /*subselect is not used with structure cache or when non-hits
             * are returned; the filter id's are read then.
             */
            if (subselect && !structureCaching &&
                    !returnsNonHits) {
                // The subselect is added to the screening SQL as an IN condition.
                filter = null;
                whereClause = structureTable + "." + "cd_id" + " in (" +
                        filterQuery + ")";
            } else {
                whereClause = null;
                fillFilter();
            }
        }
        filterInitialized = true;
    }

    /**
     * Gets the ID's for which the filter query must be applied before the search.
     * @throws SQLException
     */
    private void fillFilter() throws SQLException {
        long l = System.currentTimeMillis();
        filter = new IntVector();
        Statement stmt = con.createStatement();

        try {
            if (DatabaseOptions.isSetFetchSizeSupported(rdbms)) {
                stmt.setFetchSize(2000);
            }
            ResultSet rs = stmt.executeQuery(filterQuery);

            while (rs.next()) {
                filter.addElement(rs.getInt(1));
            }

            rs.close();
        } finally {
            stmt.close();
        }
        filterQueryTime = System.currentTimeMillis() - l;
        // The time is bumped to 1 ms so that printSearchInfo, which tests for 0, still reports a
        // filter query that ran in under a millisecond.
        if (filterQueryTime == 0) {
            filterQueryTime += 1;
        }
    }
    
    public int getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(int queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Sets the registration code. The number of maximum allowed searches
     * per minute depends on this number.
     */
    public void setRegCode(long code) {
        regCode = code;
    }

    /**
     * Converts the query from String to Molecule.
     * @throws MolFormatException
     */
    private void readQuery() throws MolFormatException {
        MolHandler mh = new MolHandler();
        if (queryMode == QM_DEFAULT) {
            if (searchType != 5
                    && searchType != 3
                    && searchType != 6
                    && !tautomerSearch) {
                queryModeBoolean = true;
            } else {
                queryModeBoolean = false;
            }
        } else if (queryMode == QM_ALWAYS_SMILES) {
            queryModeBoolean = false;
        } else if (queryMode == QM_ALWAYS_SMARTS) {
            queryModeBoolean = true;
        }
        // queryModeBoolean is kept for getFingerprint, which passes it to the fingerprint
        // generator.
        mh.setQueryMode(queryModeBoolean);
        
        // A molecule given directly is reused; a query string is read anew in the mode of the
        // current search type, as setSearchType and setTautomerSearch expect.
        if (queryMol != null && queryStructure == null) {
            mh.setMolecule(queryMol);
        } else if (queryStructure != null) {
            mh.setMolecule(queryStructure);
            queryMol = mh.getMolecule(); // just to have it for later use 
        } else { //no query string set at all
            // Without any query an empty molecule is used, which makes emptyQuery true.
            queryMol = new Molecule();
        }
        emptyQuery = queryMol.getNodeCount() == 0;

        // querySmarts is built only for the stderr report.
        if (infoToStdError) {
            try {
                if (!emptyQuery)
                    querySmarts = queryMol.toFormat("smarts");
                else
                    querySmarts = "<Empty query>";
            } catch (Exception e) {
                querySmarts = "<Cannot display query in SMARTS format>";
            }
        } else {
            querySmarts = null;
        }
    }

    /** Prepares the query: standardization, MolSearch queries,
     * fingerprint, hash code and SMILES.
     */
    private void initQuery() {
        if (queryInitialized)
            return;

        hashCodeScreeningForExact = false;
        isMarkushQuery = false;
        // Hash screening is used in search type 4 only when every atom and bond passes
        // hashCodeApplicable.
        hashCodeScreeningForExact = searchType == 4
                && hashCodeApplicable(queryMol);

        if (!emptyQuery) {
            isMarkushQuery = Supergraph.isMarkushMolecule(queryMol);
            // Standardization is skipped when disabled, in an enumerated search (the enumerator
            // receives standardizer[0]), and in descriptor search.
            if (!standardizationDisabled &&
                    !enumeratedSearch &&
                    descriptorName == null) {
                if (isMarkushQuery && searchType == 5) {
                    // Markush queries are aromatized by MarkushAromata
                    // instead of the standardizer.
                    MarkushAromata ma = new MarkushAromata();
                    ma.aromatize(queryMol);
                } else {
                    TableInfo.standardize(queryMol, standardizer[0], false);
                }
            }

            if (searchType != 1) {
                molSearch[0].setQuery(queryMol);
                // Thread 0 gets queryMol itself and every other thread a clone, so no two threads
                // share a query object.
                for (int x = 1; x < threads; x++) {
                    molSearch[x].setQuery((Molecule) queryMol.clone());
                }
            }
        }

        getFingerprint(queryMol);

        // Search type 5 and hash screening both compare the hash code, so it is computed only for
        // them.
        if (searchType == 5 || hashCodeScreeningForExact) {
            hash = getHashCode(queryMol, fingerprintInInts);
        }

        if (searchType == 5) {
            smiles = getSmiles(queryMol);
        }
        queryInitialized = true;
    }

    private void initThreads() {
        // The arrays are built once per thread count; setNumberOfProcessingThreads clears thread
        // so they are rebuilt.
        if (thread == null) {
            thread = new ABASThread[threads];
            cxsmis = new CxsmilesImport[threads];
            dbMols = new Molecule[threads];
            for (int x = 0; x < threads; x++) {
                cxsmis[x] = new CxsmilesImport();
                dbMols[x] = new RgMolecule();
            }
        }
    }

    /** Completes the structure table name with the schema once.
     */
    private void initTableName() throws SQLException {
        if (tableNameInitialized)
            return;

        structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
        tableNameInitialized = true;
    }

    private void checkIfTableWasRecreated() throws SQLException {
        // The time stamp is read in every search except type 5, once the table was initialized or
        // caching is on. loadCacheIfNeeded compares it with the cache's own stamp.
        if (searchType != 5
                && (tableInitialized || structureCaching)) {
            String prefix = cartridgeMode ? "idxtable." : "table.";
            timeStamp = dbProp.getProperty(prefix + structureTable
                    + ".creationTime");
            if (tableWasRecreated()) {
                tableInitialized = false;
            }
        }

        // prevTableName is updated even when the check is skipped, so switching tables is not
        // taken as recreation.
        prevTableName = structureTable;
    }

    void init() throws SQLException, DatabaseSearchException,
            MolFormatException, IOException, PropertyNotSetException {
        /*The threads are initialized first since thread, cxsmis and dbMols
         * are created there.
         */
        initThreads();
        // initConnection must precede initTable, which uses dbProp.
        initConnection();
        initTableName();
        initTable();
        initFilter();

        // The id lists are sorted once, in place, because filterScreened searches them by binary
        // search. The caller's arrays are sorted directly.
        if (filterIDList != null && !filterIDListSorted) {
            Arrays.sort(filterIDList);
            filterIDListSorted = true;
        }
        if (filterIDNotList != null && !filterIDNotListSorted) {
            Arrays.sort(filterIDNotList);
            filterIDNotListSorted = true;
        }
        // This comes after initTable because the chemical terms setup uses its per-thread
        // standardizers.
        initChemTermFilter();

        // The first screening pass compares half the fingerprint columns, at least one: 16 columns
        // give 8, and 1 column gives 1.
        columnCountsAtScreenening = new int[] {fpCount / 2 > 0 ? fpCount / 2 : 1};
    }

    private void initChemTermFilter()
            throws DatabaseSearchException {
        boolean emptyStateChanged = false;
        // The filter is set up again when the query switches between empty and non-empty, since
        // that choice picks the evaluator path or the MolSearch path.
        if (prevEmptyQuery != null) {
            if (prevEmptyQuery.booleanValue() != emptyQuery) {
                emptyStateChanged = true;
            }
        }
        prevEmptyQuery = new Boolean(emptyQuery);

        if (chemTermFilterInitialized) {
            if (!emptyStateChanged) {
                return;
            } else {
                chemTermFilterInitialized = false;
            }
        }
        try {
            if (emptyQuery || searchType == 3) {
                // no MolSearch query: the filter is evaluated by the evaluators
                initChemTermFilterForEvaluators();
            } else {
                setChemTermFilterForMolSearches();
            }
        } catch (ParseException e) {

            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());

        } catch (SearchException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());

        }
        chemTermFilterInitialized = true;
    }

    private void setChemTermFilterForMolSearches() throws SearchException {
        // Each thread's MolSearch gets the expression, the optional config file and its own
        // standardizer. An empty config name means no file.
        for (int x = 0; x < threads; x++) {
            molSearch[x].setFilter(filterExpression);
            File config = null;
            if (filterConfigFile != null && filterConfigFile.length() > 0) {
                config = new File(filterConfigFile);
            }

            standardizer[x].setActiveGroup("query");
            molSearch[x].setFilterConfig(config);
            molSearch[x].setStandardizer(standardizer[x], false, false);
        }
    }

    private void initChemTermFilterForEvaluators() throws ParseException {
        if (filterExpression != null) {
            // Evaluators and contexts are created once per instance; the expression is compiled
            // again on every call.
            if (evaluator == null) {
                evaluator = new Evaluator[threads];
                context = new MolContext[threads];
                jep = new ChemJEP[threads];

                File config = null;
                if (filterConfigFile != null && filterConfigFile.length() > 0) {
                    config = new File(filterConfigFile);
                }

                for (int x = 0; x < threads; x++) {
                    evaluator[x] = new Evaluator(config, standardizer[x]);
                    context[x] = new MolContext();
                }
            }
            for (int x = 0; x < threads; x++) {
                jep[x] = evaluator[x]
                        .compile(
                                filterExpression,
                                MolContext.class);
            }
        }
    }

    private boolean tableWasRecreated() {
        boolean result = false;
        // A different table name never counts as recreation. prevTimeStamp is updated either way.
        if (prevTableName != null && prevTableName.equals(structureTable)) {
            result = !checkTimeStamp(prevTimeStamp, timeStamp);
        } else {
            result = false;
        }
        prevTimeStamp = timeStamp;

        return result;
    }

    private boolean checkTimeStamp(String s1, String s2) {
        // Two nulls count as equal; a null differs from any string.
        if (s1 == null) {
            if (s2 == null)
                return true;
            return false;
        }
        if (s2 == null)
            return false;
        return s1.equals(s2);
    }

    private IntVector getAllIDs() throws SQLException {
        // In search type 3 this list is filled while comparing, and search1 takes allDissimID
        // again after the search.
        if (searchType == 3) {
            return allDissimID;
        } else if (sCache != null) {
            return sCache.getAllIDs();
        } else {
            IntVector vector = new IntVector();
            String sql = "SELECT " + "cd_id" + " FROM " + structureTable;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next())
                vector.addElement(rs.getInt(1));

            rs.close();
            stmt.close();
            return vector;
        }
    }

    /**
     * Calculates the query fingerprint.
     */
    final void getFingerprint(Molecule mol) {
        queryIsStructuralKey = false;
        if (preCalculatedHashCode != null) {
            return; //the fingerprint is not needed if the hash code
        } //has already been calculated
        // Without structure caching, enumeratedSearch is off. An enumerable query is then screened
        // with a fingerprint merged over its forms.
        if (!structureCaching
                && !enumeratedSearch
                && MolEnumerator.isEnumerable(mol)
        ) {

            getEnumeratedFingerprint(mol);

            return;
        }

        // structural keys are not checked for Markush and enumerated queries
        boolean checkForStructuralKey = !enumeratedSearch && !isMarkushQuery;
        int[][] fingerprints = cofp.getCombinedFingerprints(mol, queryStructure,
                queryModeBoolean, checkForStructuralKey);
        queryIsStructuralKey = cofp.queryIsKey();
        // Index 1 holds the full fingerprint used for screening. Index 0 is passed to cache
        // screening as fingerprintNoRings.
        fingerprintInInts = fingerprints[1];
        fingerprintNoRings = fingerprints[0];
        fingerprint = FingerprintHandler
                .getFingerprintInBytes(fingerprintInInts);

        if (reactionTable && searchType == 3) {
            try {
                reactionFingerprint.generate(queryMol);
            } catch (MDGeneratorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For every type except 6, a target passes screening when it contains every query bit. The
     * forms are therefore ANDed: a target that contains any one form also contains the
     * intersection. In type 6, a target passes when all its bits lie within the query's, so the
     * union keeps every target that any form would pass. Example: forms 1100 and 0110 give 0100 by
     * AND and 1110 by OR.
     */
    final void getEnumeratedFingerprint(Molecule mol) {
        int[] enumFp = new int[fpCount];
        if (searchType != 6) {
            //the fp starts with all ones, so that it can be ANDed
            Arrays.fill(enumFp, -1);
        }
        CombinationEnumerator enumerator = new CombinationEnumerator(mol);

        while (enumerator.hasMoreElements()) {
            Molecule eMol = (Molecule) enumerator.nextElement();
            int[] singleFP = cofp.getCombinedFingerprint(
                    new MolHandler(eMol), null, false, false);

            for (int y = 0; y < fpCount; y++) {
                if (searchType != 6) {
                    enumFp[y] &= singleFP[y]; //queries ANDed
                } else {
                    enumFp[y] |= singleFP[y]; //queries ORed
                }

            }
        }
        fingerprintInInts = enumFp;
        fingerprint = FingerprintHandler
                .getFingerprintInBytes(fingerprintInInts);
    }

    /**
     * Calculates the hash code of the query, or returns the precalculated one.
     */
    final int getHashCode(Molecule mol, int[] fp) {
        // A precalculated hash code is used for one query and then cleared.
        if (preCalculatedHashCode != null) {
            int hc = preCalculatedHashCode.intValue();
            preCalculatedHashCode = null;
            return hc;
        }

        return hc.getHashCode(mol, fp);
    }

    /**
     * Calculates the SMILES of the query, or returns the precalculated one.
     */
    final String getSmiles(Molecule mol) {
        if (preCalculatedSmilesSet) {
            preCalculatedSmilesSet = false;
            return preCalculatedSmiles;
        }

        // Markush queries get no SMILES, so the identical-SMILES shortcut in
        // retrieveBatchAndSearch never fires for them.
        if (isMarkushQuery)
            return null;

        return UpdateHandler.getSmiles(mol);
    }

    /**
     * Gets the ID's for which the ABAS screening must be performed.
     */
    void getScreened() throws SQLException, DatabaseSearchException {
        // The flags build on each other. Screening happens for all types but 0 and 3. It is
        // bitwise unless type 5 or hash screening is used. It is local when the database has no
        // bitwise AND function or a cache exists. Cached similarity needs the cache column count
        // to equal fpCount.
        isScreening = searchType != 0
                && searchType != 3;
        isBitwiseScreening = isScreening && searchType != 5
                && !hashCodeScreeningForExact;
        isBitwiseScreeningLocally = isBitwiseScreening
                && (!existsBitwiseAND || sCache != null);
        isBitwiseScreeningLocallyUsingCache = (isBitwiseScreening || hashCodeScreeningForExact)
                && sCache != null;
        isSimilarityCheckingFromCache = searchType == 3
                && sCache != null && fpCount == sCache.getColumnCount();

        // With the cache and an empty query, every cache entry is taken except ids of -1.
        if (sCache != null && returnAllStructures) {
            int num = sCache.getMoleculeCount();
            screenedVector = new IntVector();
            for (int x = 0; x < num; x++) {
                int id = sCache.getId(x);
                if (id != -1) {
                    screenedVector.addElement(id);
                }
            }
        } else {
            // nonHits collects screened-out ids only when zero matches satisfy the match count
            // condition.
            nonHits = matchCountIncludesZero ? new IntVector() : null;
            // Screening passes more ids than there are hits, so twice the result limit is
            // reserved.
            int predictedSize = searchType == 3 ? 10000
                    : (maxResultCount == 0 ? 10000 : 2 * maxResultCount);
            screenedVector = new IntVector(predictedSize);

            if (isBitwiseScreeningLocallyUsingCache) {
                screenFromCache();
            } else if (isSimilarityCheckingFromCache) {
                checkSimilarityFromCache(screenedVector);
                // searchCore gives the ids that the filters keep their own scores back
                cachedDissimById = returnsNonHits ? null
                        : getDissimById(screenedVector, dissimVector);
            } else if (isBitwiseScreeningLocally) {
                int firstColumn = 0;
                int columnCount = columnCountsAtScreenening[0];
                getScreenedInBatch(firstColumn, columnCount, null, 0, 0,
                        screenedVector);

                // Later entries of columnCountsAtScreenening check further columns, but only for
                // ids that passed so far. The ids go in IN lists of at most batchSize: 1200 ids
                // give pieces of 500, 500 and 200.
                for (int i = 1; i < columnCountsAtScreenening.length; i++) {
                    IntVector oldScreenedVector = screenedVector;

                    // the next columns are checked for the previously screened id's in pieces
                    screenedVector = new IntVector(predictedSize);

                    firstColumn += columnCount;
                    columnCount = columnCountsAtScreenening[i];

                    int sizeAhead, sizeOfNextPiece;
                    int nextIndexInOldVector = 0;
                    while (nextIndexInOldVector < oldScreenedVector.size()) {
                        sizeAhead = oldScreenedVector.size()
                                - nextIndexInOldVector;
                        sizeOfNextPiece = sizeAhead > batchSize ? batchSize
                                : sizeAhead;
                        getScreenedInBatch(firstColumn, columnCount,
                                oldScreenedVector, nextIndexInOldVector,
                                sizeOfNextPiece, screenedVector);
                        nextIndexInOldVector += sizeOfNextPiece;
                    }
                }

            } else {
                //screening in the database with the whole fingerprint
                getScreenedInBatch(1, fpCount, null, -1, -1, screenedVector);
            }
            // Without the cache the ids that screening dropped have no match, so they are added
            // as non-hits here (StructureCache.getScreened adds them otherwise). With a filter
            // table or a filter subselect in the SQL they are left out.
            if (nonHits != null && sCache == null && (filterTable == null || filterTable.length() == 0)
                    && (filter != null || filterQuery == null || filterQuery.trim().length() == 0)) {
                IntVector passed = new IntVector();
                passed.addAll(screenedVector);
                passed.sort();
                IntVector all = getAllIDs();
                for (int x = 0; x < all.size(); x++) {
                    if (passed.indexOfWithBinarySearch(all.elementAt(x)) == -1) {
                        screenedVector.addElement(all.elementAt(x));
                        nonHits.addElement(all.elementAt(x));
                    }
                }
            }
		    // nonHits is sorted because ABASThread looks ids up in it by binary search.
		    if (nonHits != null)
			    nonHits.sort();
        }

        // Without the cache, the screening SQL joins the filter table itself, so it is applied
        // here only with the cache or an empty query.
        if (filterTable != null && filterTable.length() > 0
                && (sCache != null || emptyQuery)) {
            screenedVector = filterScreened(screenedVector, filterTable);
        }

        if (filterIDList != null || filterIDNotList != null) {
            screenedVector = filterScreened(screenedVector, filterIDList, filterIDNotList);
        }

        if (filter != null && (sCache == null
                || !isBitwiseScreeningLocallyUsingCache && !isSimilarityCheckingFromCache)) {
            //when the structure cache screens, the filter is applied at screening
            screenedVector = filterScreened(screenedVector, filter);
        }
        // screenedCount adds up over the forms of an enumerated search.
        screenedCount += screenedVector.size();
    }

    /**
     * Builds and runs the screening SQL and collects the screened id's.
     * If screening is done locally, the fingerprint columns are read and
     * compared with the query fingerprint.
     *
     * @param firstColumn the first fingerprint column to check.
     * @param columnCount the number of fingerprint columns to check.
     * @param oldScreenedVector the id's screened with the previous columns.
     * @param nextIndexInOldVector the first index in oldScreenedVector to check.
     * @param sizeOfNextPiece the number of id's to check from oldScreenedVector.
     * @param screenedVector the vector the screened id's are added to.
     */
    void getScreenedInBatch(int firstColumn, int columnCount,
            IntVector oldScreenedVector, int nextIndexInOldVector,
            int sizeOfNextPiece, IntVector screenedVector)
            throws SQLException, DatabaseSearchException {
        // An empty filter table name counts as none.
        String filterTable = (this.filterTable != null && this.filterTable.length() <= 0) ? null
                : this.filterTable;
        String strTable = structureTable;

        StringBuffer sb = new StringBuffer(64);
        sb.append("SELECT ");
        sb.append(strTable);
        sb.append(".");
        sb.append("cd_id");
        
        // For local screening, the fingerprint columns are fetched as well. Zero-based column i is
        // cd_fp(i+1), so the first one lands in result set column 2, right after cd_id.
        if (isBitwiseScreeningLocally) {
            for (int i = firstColumn; i < firstColumn + columnCount; i++) {
                sb.append(", ");
                sb.append(strTable);
                sb.append(".");
                sb.append("cd_fp");
                sb.append(i + 1);
            }
        }

        sb.append("\nFROM ");
        // The filter table is joined only without the cache; with the cache, getScreened filters
        // afterwards.
        sb.append(filterTable != null && sCache == null ?
                filterTable + ", " : "");
        sb.append(strTable);

        boolean thereIsCondition = false;

        // When every target is a hit, no condition is added.
        if (!everyTargetIsHit) {
            if (filterTable != null && sCache == null) {
                sb.append(" WHERE\n");
                thereIsCondition = true;
                sb.append(filterTable);
                sb.append(".");
                sb.append("cd_id");
                sb.append("=");
                sb.append(strTable);
                sb.append(".");
                sb.append("cd_id");
            }

            if (isScreening) {
                if (isBitwiseScreeningLocally) {
                    // The first pass reads every row. Later passes restrict the rows to the
                    // current piece of ids that passed the earlier columns.
                    if (firstColumn > 0) {
                        // restricting to the id's screened with the previous columns
                        if (!thereIsCondition) {
                            sb.append(" WHERE\n");
                        } else {
                            sb.append(" AND\n");
                        }
                        thereIsCondition = true;
                        sb.append(strTable);
                        sb.append(".");
                        sb.append("cd_id");
                        sb.append(" IN (");
                        sb
                                .append(oldScreenedVector
                                        .elementAt(nextIndexInOldVector));
                        int last = nextIndexInOldVector + sizeOfNextPiece - 1;
                        for (int i = nextIndexInOldVector + 1; i <= last; i++) {
                            sb.append(",");
                            sb.append(oldScreenedVector.elementAt(i));
                        }
                        sb.append(")");
                    }
                } else {
                    if (!thereIsCondition) {
                        sb.append(" WHERE\n");
                    } else {
                        sb.append(" AND\n");
                    }
                    // Type 5 and hash screening compare cd_hash through one parameter. Otherwise
                    // each fingerprint column gets a bitwise condition.
                    thereIsCondition = true;

                    /*
                     * Setting hash code or bitwise fingerprint condition
                     */
                    if (searchType == 5
                            || hashCodeScreeningForExact) {
                        sb.append("\n\t");
                        sb.append(strTable);
                        sb.append(".");
                        sb.append("cd_hash");
                        sb.append("=?");
                    } else {

                        for (int i = 1; i <= fpCount; i++) {
                            if (i > 1)
                                sb.append(" AND ");
                            // With the & operator, the query int is a bind parameter. It is bound
                            // twice, as mask and as expected value, or once in type 6, where the
                            // column itself is the expected value.
                            if (existsBitwiseANDOperator) {
                                /* (target fp & query fp) must equal the query fp,
                                 * or the target fp in search type 6.
                                 */
                                sb.append("\n\t(");
                                sb.append(strTable);
                                sb.append(".");
                                sb.append("cd_fp");
                                sb.append(i);
                                sb.append(" & ?) = ");
                                if (rdbms != DatabaseOptions.MYSQL) {
                                    if (searchType == 6) {
                                        sb.append("cd_fp" + i);
                                    } else {
                                        sb.append("?");
                                    }
                                } else {
                                    if (searchType == 6) {
                                        sb.append("(" + "cd_fp" + i + " | 0)");
                                    } else {
                                        sb.append("(? | 0)");
                                    }
                                }
                            } else {
                                // With a bitwise AND function, the query ints are written into the
                                // SQL as literals, so no parameters are bound for them below.
                                int part = fingerprintInInts[i - 1];
                                sb.append("\n\t");
                                sb.append(nameOfBitwiseANDFunction);
                                sb.append("(");
                                sb.append(strTable);
                                sb.append(".");
                                sb.append("cd_fp");
                                sb.append(i);
                                if (searchType == 6)
                                    sb.append("," + part + ") = " + "cd_fp"
                                            + i);
                                else
                                    sb.append("," + part + ") = " + part);
                            }
                        }
                    }
                }
            }
        }

        // The filter subselect from initFilter is ANDed on.
        if (whereClause != null && whereClause.length() > 0) {
            if (!thereIsCondition) {
                sb.append(" WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append(whereClause);
        }

        sb.append("\n");
        // stringToAppend goes verbatim after the conditions, for example an ORDER BY.
        sb.append(stringToAppend);
        String sql = sb.toString();

        PreparedStatement pstmt = null;
        // A statement is reused only when its SQL text is identical. Since the operator form takes
        // the query ints as parameters, screening with a new query can reuse it, while the
        // function form cannot.
        if (usePreparedStatements && pstmtForScreening != null
                && pstmtSQLForScreening.equals(sql)) {
            pstmt = pstmtForScreening;
        } else {
            pstmt = con.prepareStatement(sql);

            if (DatabaseOptions.isSetFetchSizeSupported(rdbms)) {
                pstmt.setFetchSize(2000);
            }
            pstmtForScreening = pstmt;
            pstmtSQLForScreening = sql;
        }

        // Parameters follow the placeholder order built above: one for the hash, or two per
        // fingerprint column (one in type 6). Nothing is bound when every target is a hit, because
        // then no condition was added.
        if (!everyTargetIsHit) {
            if (searchType == 5 || hashCodeScreeningForExact) {
                pstmt.setInt(1, hash);
            } else if (isScreening && !isBitwiseScreeningLocally) {
                if (existsBitwiseANDOperator) {
                    int j = 1;
                    for (int i = 0; i < fpCount; i++) {
                        int part = fingerprintInInts[i];
                        pstmt.setInt(j++, part);

                        if (searchType != 6) {
                            pstmt.setInt(j++, part);
                        }
                    }
                }
            }
        }

        // When every screened row is a hit (type 1 or an empty query), the database stops after
        // maxResultCount rows. A value of 0 means no limit in JDBC. Not when local screening or
        // a filter applied after the SQL may still drop rows: search1 cuts the hits then.
        if ((searchType == 1 || emptyQuery) && !isBitwiseScreeningLocally
                && filterIDList == null && filterIDNotList == null && filter == null
                && (filterTable == null || filterTable.length() == 0
                        || sCache == null && !everyTargetIsHit)) {
            pstmt.setMaxRows(maxResultCount);
        }

        ResultSet rs = pstmt.executeQuery();

        try {
            if (isBitwiseScreeningLocally) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    if (dbFPMatchesQueryFP(rs, 2, firstColumn, columnCount)) {
                        screenedVector.addElement(id);
                    }
                    if (killed) {
                        throw new DatabaseSearchException("Searching stopped");
                    }
                }
            } else {
                while (rs.next()) {
                    screenedVector.addElement(rs.getInt(1));
                    if (killed) {
                        throw new DatabaseSearchException("Searching stopped");
                    }
                }
            }
        } finally {
            rs.close();
            // A kept statement stays open until close().
            if (!usePreparedStatements) {
                pstmt.close();
            }
        }
    }

    /**
     * Compares fingerprint columns of the current result set row with the
     * query fingerprint.
     *
     * @param rs the result set positioned on the current row.
     * @param fpStartInRS the first fingerprint column in the result set.
     * @param firstColumn the index of the first compared query fingerprint column.
     * @param columnCount the number of compared columns.
     * @return true if the fingerprint columns match.
     */
    final boolean dbFPMatchesQueryFP(ResultSet rs, int fpStartInRS,
            int firstColumn, int columnCount) throws SQLException {
        // In type 6, the target must lie within the query; otherwise the query must lie within the
        // target. Example: query 0110 and target 1110 give an AND of 0110. That equals the query,
        // so it passes, but it is not equal to the target, so it fails in type 6.
        for (int i = 0; i < columnCount; i++) {
            int dbCol = rs.getInt(fpStartInRS + i);
            int queryCol = fingerprintInInts[firstColumn + i];
            int expectedResult = 0;

            if (searchType == 6) {
                expectedResult = dbCol;
            } else {
                expectedResult = queryCol;
            }

            if ((dbCol & queryCol) != expectedResult) {
                return false;
            }
        }
        return true;
    }

    /** Screens the table by the dissimilarity of molecular descriptors.
     */
    private void screenMD() throws SQLException, DatabaseSearchException {
        MDDBReader reader = null;
        try {
            setProgressMessage("Molecular Descriptor screening");
            hits = 0;
            MDTableHandler mdth = new MDTableHandler(connectionHandler,
                    structureTable);
            MolecularDescriptor queryDesc = mdth.createMD(descriptorName);

            if (descriptorConfig != null) {
                queryDesc.setScreeningConfiguration(descriptorConfig);
            }

            queryDesc.generate(queryMol);

            reader = new MDDBReader(structureTable, connectionHandler,
                    new String[] {descriptorName}, filterQuery, filterIDList);

            reader.setGenerateId(false);
            reader.setCloneResult(false);

            maxTimeReached = false;
            MDSet mdSet = null;

            // Reading stops once maxTime is reached. The inclusive threshold decides a hit before
            // the chemical terms filter is applied.
            while ((mdSet = reader.next()) != null
                && !maxTimeReached) {

                float dissim = queryDesc.getDissimilarity(mdSet.getDescriptor(0), 0);
                boolean hit = dissim <= dissimilarityThreshold;

                int id = mdSet.getId();

                if (hit && filterExpression != null) {
                    hit = hit & checkFilter(reader.getLastID());
                }

                if (hit) {
                    finalResultVector.addElement(id);
                    dissimVector.addElement(dissim);

                    hits++;

                    // The limit is not set while non-hits are collected, since every hit is needed
                    // to form the complement.
                    maxResultCountReached = maxResultCount != 0
                            && hits >= maxResultCount && !returnsNonHits;

                    if (maxResultCountReached)
                        break;
                }

                // Every compared id and its score are kept for the non-hit list.
                if (returnsNonHits) {
                    allDissimID.addElement(id);
                    allDissimDissim.addElement(dissim);
                }

                if (maxTime > 0) {
                    long timePassed = System.currentTimeMillis() - startTime;
                    maxTimeReached = maxTime != 0 && timePassed >= maxTime;
                }
            }

            setProgressMessage("");

        } catch (MDGeneratorException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());
        } catch (MDReaderException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());
        } catch (SearchException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e.getMessage());
        } finally {
            if (pstmtForSmilesRead != null)
                pstmtForSmilesRead.close();
            // the next search prepares it anew
            pstmtForSmilesRead = null;
            if (reader != null)
                reader.close();
        }

    }

    /**
     * Reads the structure and checks the chemical terms filter.
     * @param id identifier value of the structure.
     */
    private final boolean checkFilter(int id) throws SQLException,
            SearchException {
        String dbMol = null;
        boolean isSmiles = true; // flag of SMILES type data

        // The structure comes from the cache, else from cd_smiles, else from cd_structure. Data
        // from cd_structure is standardized by isMatching because isSmiles is false.
        if (sCache != null) {
            int idx = sCache.find(id);
            if (idx != -1) {
                byte[] data = sCache.getStructureStringInBytes(idx);
                if (data != null) {
                    try {
                        dbMol = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException e) { // will
                        // not
                        // happen
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (pstmtForSmilesRead == null) {
                String sql = "select " + "cd_smiles" + " from "
                        + structureTable + " where " + "cd_id" + " = ?";
                pstmtForSmilesRead = con.prepareStatement(sql);
            }
            pstmtForSmilesRead.setInt(1, id);
            ResultSet rs = pstmtForSmilesRead.executeQuery();

            if (rs.next()) {
                dbMol = rs.getString(1);
            }

            rs.close();
        }

        if (dbMol == null) {
            String sql = "select " + "cd_structure" + " from "
                    + structureTable + " where " + "cd_id" + " = " + id;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                byte[] data = DatabaseTools.readBytes(rs, 1);
                if (data != null) {
                    try {
                        dbMol = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException e) { // will
                        // not
                        // happen
                        e.printStackTrace();
                    }
                    isSmiles = false;
                }
            }

            rs.close();
            stmt.close();
        }

        // An id without any structure data is not a hit.
        if (dbMol == null) {
            return false;
        }

        Molecule mol = new RgMolecule();
        try {
            // The importer of thread 0 is used; checkFilter is called only from screenMD, outside
            // the ABAS threads.
            cxsmis[0].readMol(dbMol, mol);
        } catch (IOException e) { //unreadable structure
            return false;
        }

        return isMatching(mol, 0, isSmiles, id);
    }

    void screenFromCache() {
        sCache.getScreened(fingerprintInInts, fingerprintNoRings,
                screenedVector, filter, searchType == 6,
                hashCodeScreeningForExact, nonHits);

        // In an enumerated search, ids already found by earlier forms are dropped.
        // enumeratedSearch keeps finalResultVector sorted for this binary search.
        if (enumeratedSearch) {
            IntVector newScreenedVector = new IntVector();
            int count = screenedVector.size();
            int cd_id;
            for (int x = 0; x < count; x++) {
                cd_id = screenedVector.elementAt(x);
                if (finalResultVector.indexOfWithBinarySearch(cd_id) == -1) { //if not a hit yet, then it is included
                    newScreenedVector.addElement(cd_id);
                }
            }
            screenedVector = newScreenedVector;
        }
    }

    private void searchInDB(IntVector screened, IntVector noSmiles,
            boolean searchUsingSmiles) throws SQLException,
            MolFormatException, IOException, DatabaseSearchException {
        Molecule dbMol = new RgMolecule();
        retrieveBatchAndSearch(searchUsingSmiles, screened, noSmiles, dbMol);
    }

    private void retrieveBatchAndSearch(boolean searchUsingSmiles,
            IntVector screened, IntVector noSmiles, Molecule dbMol)
            throws SQLException, IOException, DatabaseSearchException {
        // One query runs per screened id, which is bound as the only parameter.
        String sql = createSqlForBatchReading(searchUsingSmiles);
        PreparedStatement pstmt = con.prepareStatement(sql);
        CxsmilesImport cxsmi = new CxsmilesImport();
        int count = 0;

        try {
            int cd_id;
            String strData;
            String chiralFlag;
            int screenedCount = screened.size();

            // The loop stops at the result limit or the max time. positiveScreenCount counts each
            // id tried.
            for (int i = 0; !maxResultCountReached && !maxTimeReached
                    && i < screenedCount; i++) {
                positiveScreenCount++;
                cd_id = screened.elementData[i];

                pstmt.setInt(1, cd_id);

                ResultSet rs = pstmt.executeQuery();

                try {
                    while (rs.next()) {
                        // The timeout is checked every 100 rows.
                        if (count++ % 100 == 0) {
                            checkTimeout();
                        }

                        int idRs = rs.getInt(1);
                        currentId = idRs;
                        if (printScreenedIntoLog) {
                            System.err.println(idRs);
                        }

                        boolean found = true;
                        int offset = 1;
                        strData = null;
                        chiralFlag = null;

                        // Structure data is read unless this is a plain similarity search. Column
                        // 1 is cd_id and column 2 is cd_smiles or cd_structure. Column 3 is
                        // cd_flags when cd_structure is read outside cartridge mode. offset is the
                        // last structure column, and fingerprints follow it.
                        if (searchType != 3 ||
                                filterExpression != null) {
                            // getting structure data from resultset rs

                            byte[] data = DatabaseTools.readBytes(rs, 2);

                            // A missing SMILES defers the id to the cd_structure pass in
                            // searchCore.
                            if (data == null && searchUsingSmiles) {
                                noSmiles.addElement(idRs);
                                continue;
                            }
                            strData = new String(data, "ASCII");

                            if (searchUsingSmiles) {
                                offset = 2;
                            } else {
                                offset = 3;
                                if (!cartridgeMode) {
                                    // the third column is cd_flags
                                    chiralFlag = rs.getString(3);
                                } else {
                                    chiralFlag = null;
                                }
                            }
                        }

                        // Similarity search part --------------------------------
                        float dissimilarity = 0;
                        if (searchType == 3) {
                            double similarity = getSimilarityFromRS(rs,
                                    offset);

                            dissimilarity = 1 - (float) similarity;

                            // The threshold is inclusive: dissimilarity 0.3 with threshold 0.3 is
                            // a hit.
                            boolean hit = dissimilarity <= dissimilarityThreshold;

                            if (!hit)
                                found = false;

                            if (returnsNonHits) {
                                allDissimID.addElement(idRs);
                                allDissimDissim.addElement(dissimilarity);
                            }
                        }
                        // end Similarity search part --------------------------------

                        // atom-by-atom search part ----------------------------------
                        if (searchType != 3
                                || filterExpression != null) {
                            try {
                                // Search type 5 accepts a target whose SMILES equals the query's
                                // without atom-by-atom matching. Markush queries have a null
                                // SMILES, so for them this shortcut never applies.
                                if (searchUsingSmiles) {
                                    if (strData == null) {
                                        noSmiles.addElement(idRs);
                                    } else if (searchType == 5
                                            && strData.equals(smiles)) {
                                        //no further checking is needed
                                        found &= true;
                                    } else {
                                        try {
                                            cxsmi.readMol(strData, dbMol);
                                        } catch (Exception e) {
                                            String errorText = "Error reading molecule from "
                                                    +
                                                    "cd_smiles"
                                                    +
                                                    ".\n"
                                                    +
                                                    "cd_id"
                                                    + ": "
                                                    + idRs
                                                    + "\n"
                                                    + "table name: "
                                                    + structureTable;
                                            e.printStackTrace();
                                            throw new DatabaseSearchException(
                                                    errorText);
                                        }
                                        found &= isMatching(dbMol, 0, true, idRs);
                                    }
                                } else { //molfile
                                    try {
                                        dbMol = MolImporter.importMol(strData);
                                    } catch (Exception e) {
                                        String errorText = "Error reading molecule from "
                                                +
                                                "cd_structure"
                                                +
                                                ".\n"
                                                +
                                                "cd_id"
                                                + ": "
                                                + idRs
                                                + "\n"
                                                + "table name: "
                                                + structureTable;
                                        e.printStackTrace();
                                        throw new DatabaseSearchException(
                                                errorText);
                                    }

                                    //'c' in the flags sets absolute stereo
                                    if (chiralFlag != null && chiralFlag.indexOf('c') != -1) {
                                        dbMol.setAbsStereo(true);
                                    }

                                    found &= isMatching(dbMol, 0, false, idRs);
                                }

                            } catch (SearchException se) {
                                throw new DatabaseSearchException(
                                        "Error at structure " + idRs, se);
                            }
                        }
                        if (found) {
                            hits++;
                            // The limit is not set while non-hits are collected.
                            maxResultCountReached = maxResultCount != 0
                                    && hits >= maxResultCount && !returnsNonHits;

                            resultVector.addElement(idRs);
                            if (searchType == 3) {
                                dissimVector.addElement(dissimilarity);
                            }
                        }
                        if (maxTime > 0) {
                            long timePassed = System.currentTimeMillis()
                                    - startTime;
                            maxTimeReached = maxTime != 0
                                    && timePassed >= maxTime;
                        }
                        if (maxResultCountReached || maxTimeReached) {
                            break;
                        }
                        if (killed) {
                            throw new DatabaseSearchException("Searching stopped");
                        }
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }
    }

    private final boolean isMatching(Molecule dbMol, int thread,
            boolean isSmiles, int cd_id) throws SearchException {
        // A target without atoms never matches.
        if (dbMol.getAtomCount() == 0)
            return false;

        // Only structures read from cd_structure are prepared here. Markush targets are aromatized
        // by MarkushAromata; others go through this thread's standardizer.
        if (!isSmiles) {
            boolean isMarkush = Supergraph.isMarkushMolecule(dbMol);

            if (isMarkush) {
                MarkushAromata ma = new MarkushAromata();
                ma.aromatize(dbMol);
            } else {
                TableInfo.standardize(dbMol, standardizer[thread], true);
            }
        }

        // The standardizer is put back in its query group for later calls.
        standardizer[thread].setActiveGroup("query");

        // MolSearch decides unless a chemical terms filter is set and there is no query or this is
        // a similarity search. In that case the compiled expression alone decides.
        if ((!emptyQuery && searchType != 3) ||
                filterExpression == null) {
            molSearch[thread].setTarget(dbMol);
            // A match count condition replaces the plain match test.
            if (matchCountRelation == null) {
                return molSearch[thread].isMatching();
            } else if (matchCountRelation.equals("between_mode")) {
                return molSearch[thread].
                        isMatchCountBetween(matchCountLowLimit,
                                matchCountLowLimitInclusive, matchCountHighLimit,
                                matchCountHighLimitInclusive);
            } else {
                return molSearch[thread].
                        isMatchCountInRelation(matchCountRelation,
                                matchCountHitLimit);
            }
        } else {
            context[thread].setMolecule(dbMol);
            try {
                return jep[thread].evaluate_boolean(context[thread]);
            } catch (ParseException e) {
                throw new SearchException("Error evalutaing Chemical Terms " +
                                          "Expression for strucutre " + cd_id, e);
            }
        }
    }

    private void searchInCache(IntVector noSmiles) throws DatabaseSearchException {
        // currentIndex is the shared position in screenedVector that the threads advance.
        currentIndex = 0;
        for (int x = 0; x < threads; x++) {
            dbMols[x] = new RgMolecule();
            cxsmis[x] = new CxsmilesImport();
        }

        startABASThreads(screenedVector, noSmiles);

        for (int x = 0; x < threads; x++) {
            synchronized (thread[x]) {
                try {
                    thread[x].join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // A thread's exception is rethrown only in synchronous mode. Otherwise it stays in
        // exception for getException.
        if (waitingForResult && exception != null) {
            throw new DatabaseSearchException(exception);
        }
    }

    private final void checkMaxTime() {
        // Elapsed time counts from startTime, so screening time uses up maxTime too.
        if (maxTime > 0) {
            long timePassed = new Date().getTime() - startTime;
            maxTimeReached = maxTime != 0 && timePassed >= maxTime;
        }
    }

    private void addHit(int cd_id) {
        // Synchronized on resultVector because several ABASThreads add hits concurrently. hits and
        // the vector grow together.
        synchronized (resultVector) {
            hits++;
            // The limit is not set while non-hits are collected, since the complement needs every
            // hit.
            maxResultCountReached = maxResultCount != 0
                    && hits >= maxResultCount && !returnsNonHits;
            resultVector.addElement(cd_id);
        }
    }

    private final void startABASThreads(IntVector screened, IntVector noSmiles) {
        // All threads are set up before any starts, because a finishing thread halts every entry
        // of thread.
        for (int x = 0; x < threads; x++) {
            ABASThread at = new ABASThread(this);
            at.setPriority(Thread.currentThread().getPriority());
            thread[x] = at;
            at.screened = screened;
            at.noSmiles = noSmiles;
            at.threadNum = x;
            at.canRun = true;
        }
        for (int x = 0; x < threads; x++) {
            thread[x].start();
        }
    }

    private static final class ABASThread extends Thread {
        public volatile boolean canRun;

        public volatile int threadNum;

        public IntVector screened;

        public IntVector noSmiles;

        // references to enclosing instance
        private final JChemSearch searcher;

        private ABASThread(JChemSearch searcher) {
            this.searcher = searcher;
            this.canRun = true;
            threadNum = 0;
            screened = null;
            noSmiles = null;
        }

        /**
         * The next index is taken under the searcher lock, so each screened id goes to exactly one
         * thread. Ids not found in the cache are skipped. The method returns the cache index, or
         * -1 when the list is exhausted.
         */
        private final int getNextIndex(int[] cd_id) {
            int idx = 0;
            int id, index;
            int count = screened.size();

            do {
                synchronized (searcher) {
                    idx = searcher.currentIndex++;
                }

                if (idx >= count)
                {
                    return -1; //screening finished
                }

                id = screened.elementData[idx];
                index = searcher.sCache.find(id);
            } while (index == -1); // if id is not found in cache, then taking the next

            cd_id[0] = id;
            searcher.positiveScreenCount++;

            return index;
        }

        /**
         * Stopping threads that run parallel.
         */
        public void halt() {
            // This also stops the thread's MolSearch, so a long match in progress ends early.
            canRun = false;
            searcher.molSearch[threadNum].stop();
        }

        /**
         * Executes ABAS in a parallel computing mode.
         */
        public void run() {
            int count = 0;
            int id = 0;
            boolean stopOthers = false;

            try {
                int[] cd_id = new int[1];

                // The loop also ends when another thread has halted this one or reached a limit.
                while (canRun && !searcher.killed && !searcher.maxTimeReached
                        && !searcher.maxResultCountReached) {

                    count++;
                    // The timeout is checked every 100 targets.
                    if (count % 100 == 0) {
                        searcher.checkTimeout();
                    }
                    int idx = getNextIndex(cd_id);
                    if (idx == -1) {
                        return;
                    }
                    id = cd_id[0];
                    searcher.currentId = id;

                    if (searcher.printScreenedIntoLog) {
                        System.err.println(id);
                    }

                    // screened out target: zero matches satisfy the match count condition
                    if (searcher.matchCountIncludesZero &&
                            searcher.nonHits.indexOfWithBinarySearch(id) != -1) {
                        searcher.addHit(id);
                    } else {
                        byte[] dbMol = searcher.sCache
                                .getStructureStringInBytes(idx);

                        // Ids without cached SMILES are left for the cd_structure pass in
                        // searchCore.
                        if (dbMol == null) {
                            synchronized (noSmiles) { //id's of structures that have no SMILES
                                noSmiles.addElement(id);
                                continue;
                            }
                        }

                        Molecule mol = searcher.dbMols[threadNum];

                        searcher.cxsmis[threadNum].readMol(new String(dbMol, "ASCII"), mol);

                        if (searcher.isMatching(mol, threadNum, true, id)) {
                            searcher.addHit(id);
                        }
                    }

                    searcher.checkMaxTime(); // checking whether max time elapsed or not
                }
            } catch (Throwable e) {
                searcher.exception = e;
                searcher.message = "An error occured during ABAS";
                stopOthers = true;
            } finally {
                // A thread that ends by stop, by time or result limit, or by an error halts every
                // thread. A thread that simply runs out of ids does not.
                if (searcher.killed || searcher.maxTimeReached
                        || searcher.maxResultCountReached) {
                    stopOthers = true;
                }

                if (stopOthers) {
                    for (int x = 0; x < searcher.threads; x++) {
                        searcher.thread[x].halt();
                    }
                }
            }
        }
    }

    private void checkTimeout() throws DatabaseSearchException {
        // The timeout does not apply in synchronous mode. Otherwise it is measured from lastCheck,
        // which isRunning() refreshes. With a timeout of 30, the search fails once 30000 ms pass
        // without a poll.
        if (timeout <= 0 || waitingForResult) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastCheck > 1000 * timeout) {
            throw new DatabaseSearchException("Search timed out. Timeout value: " + timeout + " seconds");
        }
    }

    private static boolean hashCodeApplicable(Molecule mol) {
        // Hash screening needs every atomic number between 1 and 109 and every bond type between 1
        // and 4. Otherwise type 4 screens by fingerprint instead.
        int atomCount = mol.getAtomCount();
        MolAtom atom;
        int atomType;

        for (int x = 0; x < atomCount; x++) {
            atom = mol.getAtom(x);
            atomType = atom.getAtno();
            if (atomType > 109 || atomType == 0) {
                return false;
            }
        }

        int bondCount = mol.getBondCount();
        MolBond bond;
        int bondType;

        for (int x = 0; x < bondCount; x++) {
            bond = mol.getBond(x);
            bondType = bond.getType();
            if (bondType > 4 || bondType == 0) {
                return false;
            }
        }

        return true;
    }

    void setUsePreparedStatements(boolean value) {
        // When on, the screening statement is kept open between calls; close() releases it.
        usePreparedStatements = value;
    }

    void close() throws SQLException {
        if (pstmtForScreening != null)
            pstmtForScreening.close();
    }

    private void checkLicense() throws MaxSearchFrequencyExceededException {
        // Search type 5 and searches where every target is a hit are not counted.
        if (searchType != 5 && !everyTargetIsHit) {
            if (eventCounter == null) {
                // counts searches per minute
                eventCounter = new EventCounter(60000L);
                // The counter is shared by all instances. A registration code set on the instance
                // fixes the limit when the counter is created; otherwise the code is read from the
                // database on each search.
                if (regCode != 0) {
                    eventCounter.setMaxEventCount(DatabaseOptions.getMaxSearchCountFromRegistrationCode(regCode));
                }
            }
            if (regCode == 0) {
                long registrationCode = DatabaseOptions.getRegistrationCode(dbProp);
                eventCounter.setMaxEventCount(DatabaseOptions.getMaxSearchCountFromRegistrationCode(registrationCode));
            }
            if (!eventCounter.addWithCheck()) {
                System.err.println("Too many searches in the last minute.");
                System.err.println("If needed, plase contact sales@vendor.example");
                System.err.println("for a license key that allows more searches");
                System.err.println("per minute");
                throw new MaxSearchFrequencyExceededException();
            }
        }
    }

    private void enumeratedSearch() throws SQLException, IOException, DatabaseSearchException {
        CombinationEnumerator enumerator = new CombinationEnumerator(queryMol);
        enumerator.setFeatures(enumeratedFeatures);
        enumerator.setStandardizer(standardizer[0]);

        Molecule query = queryMol;
        // each enumerated query is searched and the hits are merged
        while (enumerator.hasMoreElements()) {
            Molecule enumQuery = (Molecule) enumerator.nextElement();
            // queryMol is replaced by each form. Clearing queryInitialized makes searchCore
            // fingerprint the new form.
            queryMol = enumQuery;
            queryInitialized = false;
            searchCore();
            finalResultVector.addAll(resultVector);
            // The merged hits are sorted after each form because screenFromCache looks them up by
            // binary search.
            finalResultVector.sort();
        }
        // a repeated run enumerates the query again, not its last form
        queryMol = query;
        queryInitialized = false;
    }

    /**
     * Static synchronized, so the reports of concurrent searches do not interleave.
     */
    private static synchronized void writeToStdErr(StringBuffer sb) {
        System.err.println(sb);
    }

    void checkSimilarityFromCache(IntVector screenedVector) {
        // With a filter, only the filter ids are compared, in filter order.
        if (filter != null) {
            checkSimilarityFromCacheWithFilter(screenedVector);
            return;
        }

        // This local count shadows the field and serves only the result limit here.
        int hits = 0;
        int count = sCache.getMoleculeCount();
        int cd_id;
        byte[] fp = new byte[fpCount * 4];
        double similarity;
        boolean hit;
        float dissimilarity;

        for (int i = 0; i < count; i++) {
            cd_id = sCache.getId(i);
            if (cd_id == -1) {
                continue;
            }
            sCache.getFingerprintInBytes(i, fp);

            dissimilarity = 0;
            if (reactionTable) {
                dissimilarity = getReactionDissimilarity(fp);
            } else {
                // Tanimoto similarity is taken over the first 4 * cfpCount bytes, which leaves out
                // the structural keys.
                similarity = Similarity.getTanimoto(fp, fingerprint, 4 *
                        cfpCount);
                dissimilarity = 1 - (float) similarity;
            }

            hit = dissimilarity <= dissimilarityThreshold;

            if (hit) {
                hits++;
                screenedVector.addElement(cd_id);

                // When non-hits are returned, search1 rebuilds dissimVector from allDissimDissim,
                // so it is not filled here.
                if (!returnsNonHits) {
                    dissimVector.addElement(dissimilarity);
                }

                // The limit is not set while a chemical terms filter may still reject hits, nor
                // while non-hits are collected.
                if (maxResultCount > 0 && hits >= maxResultCount &&
                        filterExpression == null && !returnsNonHits) {
                    maxResultCountReached = true;
                }
            }

            if (returnsNonHits) {
                allDissimID.addElement(cd_id);
                allDissimDissim.addElement(dissimilarity);
            }
        }
    }

    void checkSimilarityFromCacheWithFilter(IntVector screenedVector) {
        int hits = 0;
        int count = filter.size();
        int cd_id;
        int idx;
        byte[] fp = new byte[fpCount * 4];
        double similarity;
        boolean hit;
        float dissimilarity;

        for (int i = 0; i < count; i++) {
            cd_id = filter.elementAt(i);
            idx = sCache.find(cd_id);
            // Filter ids missing from the cache are skipped.
            if (idx == -1) {
                continue;
            }
            sCache.getFingerprintInBytes(idx, fp);

            similarity = Similarity.getTanimoto(fp, fingerprint, 4 * cfpCount);
            dissimilarity = 1 - (float) similarity;

            hit = dissimilarity <= dissimilarityThreshold;

            if (hit) {
                hits++;
                screenedVector.addElement(cd_id);

                if (!returnsNonHits) {
                    dissimVector.addElement(dissimilarity);
                }

                if (maxResultCount > 0 && hits >= maxResultCount
                        && filterExpression == null && !returnsNonHits)
                    maxResultCountReached = true;
            }

            if (returnsNonHits) {
                allDissimID.addElement(cd_id);
                allDissimDissim.addElement(dissimilarity);
            }
        }
    }

    private final double getSimilarityFromRS(ResultSet rs, int offset) throws SQLException {
        int[] ints = new int[cfpCount];
        // Fingerprint ints start right after offset. With offset 1 the first is column 2; with
        // SMILES read (offset 2) it is column 3.
        for (int i = 0; i < cfpCount; i++) {
            ints[i] = rs.getInt(i + offset + 1);
        }

        byte[] bytes = FingerprintHandler.getFingerprintInBytes(ints);

        if (reactionTable) {
            return 1 - getReactionDissimilarity(bytes);
        }
        return Similarity.getTanimoto(bytes, fingerprint, 4 *
                cfpCount);
    }

    /**
     * Gets the reaction fingerprint dissimilarity of a row's fingerprint bytes to the query's, by
     * the metric that dissimilarityMetric names, else by the default metric.
     */
    private float getReactionDissimilarity(byte[] fp) {
        int metricIndex = dissimilarityMetric == null ? reactionFingerprint.getDefaultMetricIndex()
                : reactionFingerprint.getMetricIndex(dissimilarityMetric);
        ReactionFingerprint databaseRFP = new ReactionFingerprint();
        databaseRFP.setParameters(reactionFingerprint.getParameters());
        // Reaction fingerprints use only the first cfpCount ints, without the structural key part.
        databaseRFP.fromData(Arrays.copyOf(fp, cfpCount * 4));
        return reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
    }

    /**
     * Creates the SQL for reading the data of one structure by its id.
     * @param searchUsingSmiles if true, the cd_smiles column is read as molecule information
     */
    String createSqlForBatchReading(boolean searchUsingSmiles) {
        StringBuffer sb = new StringBuffer(100);
        sb.append("SELECT ");
        sb.append(structureTable + "." + "cd_id");
        // Only cd_id is read for type 1, for an empty query without a chemical terms filter, and
        // when similarity comes from the cache.
        if (searchType != 1 && (!emptyQuery ||
                filterExpression != null) &&
                !isSimilarityCheckingFromCache) {
            if (searchType != 3 ||
                    filterExpression != null) {
                sb.append(",");

                if (searchUsingSmiles) {
                    sb.append(structureTable);
                    sb.append(".");
                    sb.append("cd_smiles");
                } else {
                    // Outside cartridge mode, cd_flags is read as column 3 for the chiral flag.
                    if (!cartridgeMode) {
                        sb.append("cd_structure");
                        sb.append(",");
                        sb.append("cd_flags");
                    } else {
                        sb.append(cartridgeIndexedTable + "."
                                + cartridgeIndexedColumn);
                    }
                }
            }
            // In search type 3, the fingerprint columns follow the structure columns.
            if (searchType == 3) {
                // adding the fingerprint columns to the sql
                for (int i = 0; i < cfpCount; i++) {
                    sb.append(",");
                    sb.append(structureTable + "." );
                    sb.append("cd_fp");
                    sb.append(i + 1);
                }
            }
        }

        sb.append("\nFROM ");
        sb.append(structureTable);
        if (cartridgeMode) {
            sb.append("," + cartridgeIndexedTable);
        }
        sb.append("\nWHERE ");
        // In cartridge mode, the index table row is joined through its ROWID.
        if (cartridgeMode) {
            sb.append(cartridgeIndexedTable + ".ROWID=" + structureTable
                    + ".RID AND ");
        }
        sb.append(structureTable + "." );
        sb.append("cd_id");
        sb.append(" = ?");

        return sb.toString();
    }

    IntVector filterScreened(IntVector screenedVector, String filterTable)
            throws SQLException {
        int id;
        int index;
        int screened = screenedVector.size();

        if (screened == 0) {
            return new IntVector();
        }

        Statement stmt = con.createStatement();
        IntVector newVector = new IntVector(screened);
        // The caller's vector is sorted in place for binary search. The result comes in the order
        // the filter table rows arrive.
        screenedVector.sort();

        try {
            ResultSet rs = stmt.executeQuery("SELECT " + "cd_id" + " FROM "
                    + filterTable);

            try {
                while (rs.next()) {
                    id = rs.getInt(1);
                    index = screenedVector.indexOfWithBinarySearch(id);
                    if (index != -1) {
                        newVector.addElement(id);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return newVector;
    }

    /**
     * Returns the id's of the filter that are also in screenedVector, in the
     * order of the filter.
     *
     * @param screenedVector the IntVector of id's to be screened.
     * @param filter the IntVector of allowed id's.
     */
    IntVector filterScreened(IntVector screenedVector, IntVector filter)
            throws SQLException {
        int id;
        int index;
        int filterSize = filter.size();

        if (filterSize == 0) {
            return new IntVector();
        }

        int screened = screenedVector.size();

        if (screened == 0) {
            return new IntVector();
        }

        IntVector newVector = new IntVector(screened);
        // screenedVector is sorted in place. The result follows the filter's order and repeats an
        // id as often as the filter does.
        screenedVector.sort();

        for (int x = 0; x < filterSize; x++) {
            id = filter.elementAt(x);
            index = screenedVector.indexOfWithBinarySearch(id);
            if (index != -1) {
                newVector.addElement(id);
            }
        }

        return newVector;
    }

    /**
     * Orders the results and their dissimilarities by the filter.
     */
    void sortResultsToFilterWithDissim() throws SQLException {
        IntVector newVector = new IntVector(finalResultVector.size());
        FloatVector newDissim = new FloatVector(dissimVector.size());
        Hashtable dissimById = getDissimById(finalResultVector, dissimVector);
        finalResultVector.sort();
        int id, index;
        int filterSize = filter.size();

        for (int x = 0; x < filterSize; x++) {
            id = filter.elementAt(x);
            index = finalResultVector.indexOfWithBinarySearch(id);
            if (index != -1) {
                newVector.addElement(id);
                newDissim.addElement(((Float) dissimById.get(new Integer(id))).floatValue());
            }
        }

        finalResultVector = newVector;
        dissimVector = newDissim;
    }

    /**
     * Maps each id to its dissimilarity.
     * @param ids the ids
     * @param dissims the dissimilarities, in the order of the ids
     * @return Integer id to Float dissimilarity
     */
    private static Hashtable getDissimById(IntVector ids, FloatVector dissims) {
        Hashtable dissimById = new Hashtable();
        for (int x = 0; x < ids.size(); x++) {
            dissimById.put(new Integer(ids.elementAt(x)), new Float(dissims.elementAt(x)));
        }
        return dissimById;
    }

    /**
     * Filtering the input IntVector with two sorted lists. A null list does
     * not restrict the result.
     *
     * @param screenedVector the IntVector of id's to be screened.
     * @param filterList the id's that are kept, or null.
     * @param filterNotList the id's that are removed, or null.
     */
    IntVector filterScreened(IntVector screenedVector, int[] filterList, int[] filterNotList) {
        // An empty keep list keeps nothing, while null keeps everything. Both lists must be
        // sorted, which init does. The input order is kept.
        if (filterList != null && filterList.length == 0)
            return new IntVector();

        int id;
        int screened = screenedVector.size();

        if (screened == 0) {
            return new IntVector();
        }
        IntVector newVector = new IntVector(screened);
        for (int x = 0; x < screened; x++) {
            id = screenedVector.elementAt(x);

            if ((filterList == null || Arrays.binarySearch(filterList, id) >= 0) &&
                    (filterNotList == null || Arrays.binarySearch(filterNotList, id) < 0))
                newVector.addElement(id);
        }

        return newVector;
    }

    /**
     * Sets the structure cache to use.
     */
    void cacheStructures(StructureCache cache) throws SQLException {
        this.sCache = cache;
    }

    private static class SearchThread extends Thread {
        private final JChemSearch searcher;

        private SearchThread(JChemSearch searcher) {
            this.searcher = searcher;
        }

        /**
         * Errors are stored rather than thrown, because nothing waits on this thread. Callers poll
         * isRunning and read getException.
         */
        public void run() {
            try {
                searcher.search();
            } catch (Throwable e) {
                e.printStackTrace();
                searcher.exception = e;
                searcher.message = "An error occured during query.";
                searcher.stopped = true;
            }
        }
    }

    /**
     *  The dissimilarity metrics available for a table.
     */
    public static class DissimilarityMetrics {
        /**
         *  Name of the dissimilarity metrics
         */
        public String name = null;

        /**
         *  The list of available dissimilarity metrics
         */
        public String[] metricNames = null;

        /**
         *  The index of the default metric.
         */
        public int defaultMetricIndex = 0;

        /**
         *  Default dissimilarity thresholds of the metrics.
         */
        public float[] defaultDissimilarityMetricThresholds;
    }
}
