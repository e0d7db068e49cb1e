package beldetia.descriptors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;

import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;

/**
 * Reads the stored descriptors of a structure table row by row, in cd_id order.
 */
public class MDDBReader {
    private MolecularDescriptor[] prototypes;
    private int[] filterIDs;
    private Statement st;
    private ResultSet rs;
    private boolean generateId;
    private boolean cloneResult = true;
    private int lastID;
    private int count;
    private MDSet set;

    /**
     * Opens the descriptor tables.
     * @param descriptorNames the descriptors of each MDSet, in this order
     * @param filterQuery SQL whose first column gives the ids to read, or null or "" for all
     * @param filterIDs the ids to read, or null for all
     */
    public MDDBReader(String table, ConnectionHandler ch, String[] descriptorNames,
            String filterQuery, int[] filterIDs) throws SQLException, MDReaderException {
        MDTableHandler h = new MDTableHandler(ch, table);
        prototypes = new MolecularDescriptor[descriptorNames.length];
        StringBuffer cols = new StringBuffer("m0.cd_id");
        StringBuffer from = new StringBuffer();
        StringBuffer where = new StringBuffer();
        for (int i = 0; i < descriptorNames.length; ++i) {
            prototypes[i] = h.createMD(descriptorNames[i]);
            cols.append(", m" + i + ".cd_md");
            from.append((i > 0 ? ", " : "")
                    + MDTableHandler.getMDTableName(table, descriptorNames[i]) + " m" + i);
            if (i > 0) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "m" + i
                        + ".cd_id = m0.cd_id");
            }
        }
        if (filterQuery != null && filterQuery.trim().length() > 0) {
            where.append((where.length() == 0 ? " WHERE " : " AND ") + "m0.cd_id IN ("
                    + filterQuery + ")");
        }
        if (filterIDs != null) {
            this.filterIDs = filterIDs.clone();
            Arrays.sort(this.filterIDs);
        }
        st = ch.getConnection().createStatement();
        rs = st.executeQuery("SELECT " + cols + " FROM " + from + where + " ORDER BY m0.cd_id");
    }

    /** Sets whether MDSet ids are row numbers (1, 2, ...) instead of cd_id values. */
    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    /** Sets whether next() gives new objects each time (true) or reuses its own. */
    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }

    /**
     * Reads the next row.
     * @return its descriptors, or null at the end
     */
    public MDSet next() throws SQLException, MDReaderException {
        while (rs.next()) {
            lastID = rs.getInt(1);
            if (filterIDs != null && Arrays.binarySearch(filterIDs, lastID) < 0) {
                continue;
            }
            ++count;
            MolecularDescriptor[] d = set == null || cloneResult
                    ? new MolecularDescriptor[prototypes.length] : null;
            for (int i = 0; i < prototypes.length; ++i) {
                MolecularDescriptor md = d == null ? set.getDescriptor(i)
                        : (MolecularDescriptor) prototypes[i].clone();
                String data = rs.getString(i + 2);
                if (data == null) {
                    throw new MDReaderException("No descriptor data for " + lastID);
                }
                md.fromData(Base64.getDecoder().decode(data));
                if (d != null) {
                    d[i] = md;
                }
            }
            int id = generateId ? count : lastID;
            if (d != null) {
                set = new MDSet(id, d);
            } else {
                set.setId(id);
            }
            return set;
        }
        return null;
    }

    /** Gets the cd_id of the row read last. */
    public int getLastID() {
        return lastID;
    }

    /** Closes the reader. */
    public void close() throws SQLException {
        st.close();
    }
}
