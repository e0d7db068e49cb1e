package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

/**
 * An in-memory copy of a structure table: the id, SMILES and fingerprint of each row, in id
 * order. Rows added to the table since are loaded on the next use; a table with deleted rows is
 * loaded again.
 */
public class StructureCache {
    /** The creation time stamp of the table that the cache holds. */
    String timeStamp;

    private final String table;
    private final boolean cartridgeMode;
    private final CachePool pool;
    private final int fetchSize;
    private int columnCount = -1;
    private IntVector ids = new IntVector();
    private IntVector fps = new IntVector();
    private Vector<byte[]> smiles = new Vector<byte[]>();
    private long smilesBytes;
    private boolean loaded;
    private final Vector<Object> searchers = new Vector<Object>();
    private long lastUse = System.currentTimeMillis();
    /** The greatest id loaded. */
    private int lastMax;

    /**
     * Creates an empty cache of a table.
     * @param ch the connection
     * @param table the table name with schema
     * @param firstId rows with a greater id are cached
     * @param fetchSize the rows fetched at once while loading
     * @param cartridgeMode the table is an index table
     * @param pool the pool that limits the memory
     * @param timeStamp the creation time stamp of the table
     */
    public StructureCache(ConnectionHandler ch, String table, int firstId, int fetchSize,
            boolean cartridgeMode, CachePool pool, String timeStamp) {
        this.table = table;
        this.cartridgeMode = cartridgeMode;
        this.pool = pool;
        this.fetchSize = fetchSize;
        this.timeStamp = timeStamp;
        lastMax = firstId;
    }

    /**
     * Loads the table on first use, and the rows added since the last load later.
     * @return bits: 1 loaded, 2 updated, 4 failed, 8 failed for lack of memory
     */
    public synchronized int loadIfNeeded(ConnectionHandler ch) throws SQLException {
        lastUse = System.currentTimeMillis();
        int status = 0;
        if (columnCount < 0) {
            columnCount = FingerprintHandler.translateBitCountToIntCount(
                    FingerprintHandler.getNumberOfBits(ch, table, cartridgeMode))
                    + FingerprintHandler.getNumberOfStructuralFPColumns(ch, table, cartridgeMode);
        }
        Statement st = ch.getConnection().createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*), MAX(cd_id) FROM " + table);
        rs.next();
        int count = rs.getInt(1);
        int max = rs.getInt(2);
        st.close();
        if (loaded && ids.size() + countAbove(ch, lastMax) != count) {
            // rows were deleted: load the table again
            ids = new IntVector();
            fps = new IntVector();
            smiles = new Vector<byte[]>();
            smilesBytes = 0;
            lastMax = Integer.MIN_VALUE;
            status |= 1;
        }
        if (!loaded || max > lastMax) {
            status |= loaded ? 2 : 1;
            long need = (long) count * (4L * columnCount + 40);
            if (!pool.fits(need - getEstimatedMemorySize())) {
                return status | 4 | 8;
            }
            load(ch, max);
        }
        loaded = true;
        return status;
    }

    private int countAbove(ConnectionHandler ch, int id) throws SQLException {
        PreparedStatement ps = ch.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM " + table + " WHERE cd_id > ?");
        try {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            ps.close();
        }
    }

    private void load(ConnectionHandler ch, int max) throws SQLException {
        StringBuffer sb = new StringBuffer("SELECT cd_id, cd_smiles");
        for (int i = 1; i <= columnCount; ++i) {
            sb.append(", cd_fp").append(i);
        }
        sb.append(" FROM ").append(table).append(" WHERE cd_id > ? ORDER BY cd_id");
        PreparedStatement ps = ch.getConnection().prepareStatement(sb.toString());
        try {
            ps.setFetchSize(fetchSize);
            ps.setInt(1, lastMax);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ids.addElement(rs.getInt(1));
                byte[] s = DatabaseTools.readBytes(rs, 2);
                smiles.add(s);
                smilesBytes += s == null ? 0 : s.length;
                for (int i = 0; i < columnCount; ++i) {
                    fps.addElement(rs.getInt(3 + i));
                }
                lastMax = rs.getInt(1);
            }
        } finally {
            ps.close();
        }
    }

    /** Pins the cache while a search uses it. */
    public void addSearcher(Object searcher) {
        searchers.add(searcher);
        lastUse = System.currentTimeMillis();
    }

    /** Unpins the cache. */
    public void removeSearcher(Object searcher) {
        searchers.remove(searcher);
    }

    boolean isInUse() {
        return !searchers.isEmpty();
    }

    long getLastUse() {
        return lastUse;
    }

    /** Gets the estimated memory of the cache in bytes. */
    public long getEstimatedMemorySize() {
        return 4L * ids.size() + 4L * fps.size() + 24L * smiles.size() + smilesBytes;
    }

    /** Gets the ids of all rows. */
    public IntVector getAllIDs() {
        IntVector v = new IntVector(ids.size());
        v.addAll(ids);
        return v;
    }

    /** Gets the number of fingerprint ints a row. */
    public int getColumnCount() {
        return columnCount;
    }

    /** Gets the number of rows. */
    public int getMoleculeCount() {
        return ids.size();
    }

    /** Gets the id of a row. */
    public int getId(int index) {
        return ids.elementAt(index);
    }

    /** Gets the row of an id, -1 if absent. */
    public int find(int cd_id) {
        return ids.indexOfWithBinarySearch(cd_id);
    }

    /** Gets the SMILES of a row as ASCII bytes, null if it has none. */
    public byte[] getStructureStringInBytes(int index) {
        return smiles.get(index);
    }

    /** Copies the fingerprint of a row as bytes (see FingerprintHandler) into dest. */
    public void getFingerprintInBytes(int index, byte[] dest) {
        int[] fp = new int[columnCount];
        System.arraycopy(fps.elementData, index * columnCount, fp, 0, columnCount);
        byte[] b = FingerprintHandler.getFingerprintInBytes(fp);
        System.arraycopy(b, 0, dest, 0, Math.min(b.length, dest.length));
    }

    /**
     * Screens the rows by fingerprint.
     * @param queryFp the query fingerprint
     * @param queryFpNoRings not used: the whole fingerprint is compared
     * @param out receives the ids of the rows that pass
     * @param filter only these ids are screened, all if null
     * @param superstructure true: a row passes if its bits lie within the query's; false: if
     *        it has every query bit
     * @param exactHashMode the search is exact (hash code screening): a query without bits, that
     *        is without heavy atoms, passes only the rows without bits, as only they share its
     *        hash code
     * @param nonHits if not null, rows that fail are added to it and to out
     */
    public void getScreened(int[] queryFp, int[] queryFpNoRings, IntVector out, IntVector filter,
            boolean superstructure, boolean exactHashMode, IntVector nonHits) {
        boolean noBits = exactHashMode;
        for (int i = 0; noBits && i < queryFp.length; ++i) {
            noBits = queryFp[i] == 0;
        }
        // a row passes such a query as it passes a superstructure query: with no bits outside it
        superstructure |= noBits;
        int[] allowed = null;
        if (filter != null) {
            allowed = filter.toArray();
            Arrays.sort(allowed);
        }
        int[] f = fps.elementData;
        for (int r = 0; r < ids.size(); ++r) {
            int id = ids.elementData[r];
            if (allowed != null && Arrays.binarySearch(allowed, id) < 0) {
                continue;
            }
            boolean pass = true;
            for (int i = 0; pass && i < columnCount; ++i) {
                int t = f[r * columnCount + i];
                pass = (t & queryFp[i]) == (superstructure ? t : queryFp[i]);
            }
            if (pass) {
                out.addElement(id);
            } else if (nonHits != null) {
                out.addElement(id);
                nonHits.addElement(id);
            }
        }
    }
}
