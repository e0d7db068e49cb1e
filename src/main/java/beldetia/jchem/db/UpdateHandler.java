package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.sss.screen.HashCode;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

/**
 * Creates structure tables and inserts structures into them. A row holds the structure as
 * given (cd_structure), the SMILES of the standardized structure (cd_smiles), the chiral flag
 * (cd_flags, "c" when set), the hash code (cd_hash) and the path fingerprint in cd_fp1 ..
 * cd_fpN, N = bits / 32; the property table holds the fingerprint parameters, table type,
 * version and creation time. The standardization is aromatization. A reaction table (type 1)
 * holds the reaction fingerprint (ReactionFingerprint) of the table's parameters instead.
 */
public class UpdateHandler {
    /** The default fingerprint parameters: bits, bits set per path, longest path. */
    public static final int[] DEFAULT_FP_PROPS = {512, 2, 6};

    private ConnectionHandler ch;
    private String tableName;
    private String[] additionalColumns;
    private int[] fpProps = new int[3];
    private int lastId;
    private PreparedStatement insert;
    /** The reaction fingerprint of a reaction table, else null. */
    private ReactionFingerprint reactionFingerprint;

    /**
     * Opens a structure table for inserting.
     * @param additionalColumns the names of further columns to fill, comma separated, or null
     */
    public UpdateHandler(ConnectionHandler ch, String tableName, String additionalColumns)
            throws SQLException, UpdateHandlerException {
        this.ch = ch;
        this.tableName = tableName;
        this.additionalColumns = additionalColumns == null || additionalColumns.trim().length() == 0
                ? new String[0] : additionalColumns.split("\\s*,\\s*");
        DatabaseProperties prop = new DatabaseProperties(ch);
        String[] keys = {DatabaseProperties.NUMBER_OF_BITS, DatabaseProperties.NUMBER_OF_ONES,
            DatabaseProperties.NUMBER_OF_EDGES};
        for (int i = 0; i < keys.length; ++i) {
            String v = prop.getProperty(DatabaseProperties.getTableKey(tableName, false, keys[i]));
            if (v == null) {
                throw new UpdateHandlerException("Not a structure table: " + tableName);
            }
            fpProps[i] = Integer.parseInt(v);
        }
        if (prop.getTableType(tableName) == 1) {
            RFParameters p = new RFParameters();
            p.setLength(fpProps[0]);
            p.setBitCount(fpProps[1]);
            p.setBondCount(fpProps[2]);
            reactionFingerprint = new ReactionFingerprint();
            reactionFingerprint.setParameters(p);
        }
        Statement st = ch.getConnection().createStatement();
        ResultSet rs = st.executeQuery("SELECT MAX(cd_id) FROM " + tableName);
        rs.next();
        lastId = rs.getInt(1);
        st.close();
    }

    /**
     * Creates a structure table with its rows in the property table.
     * @param tableType 0 molecules, 1 reactions, 3 Markush structures
     * @param fpProps number of fingerprint bits (a multiple of 32), bits set per path, longest
     *        path in bonds; null for DEFAULT_FP_PROPS
     * @param colDefs definitions of further columns, e.g. "prod_id VARCHAR(100)", or null
     */
    public static void createStructureTable(ConnectionHandler ch, String tableName, int tableType,
            int[] fpProps, String colDefs) throws SQLException {
        if (fpProps == null) {
            fpProps = DEFAULT_FP_PROPS;
        }
        DatabaseProperties prop = new DatabaseProperties(ch);
        prop.createPropertyTable();
        StringBuffer sql = new StringBuffer("CREATE TABLE " + tableName
                + " (cd_id INTEGER NOT NULL PRIMARY KEY, cd_structure VARCHAR(1000000),"
                + " cd_smiles VARCHAR(100000), cd_flags VARCHAR(20), cd_hash INTEGER");
        for (int i = 1; i <= fpProps[0] / 32; ++i) {
            sql.append(", cd_fp" + i + " INTEGER NOT NULL");
        }
        if (colDefs != null && colDefs.trim().length() > 0) {
            sql.append(", " + colDefs);
        }
        Statement st = ch.getConnection().createStatement();
        st.executeUpdate(sql + ")");
        st.executeUpdate("CREATE INDEX " + tableName.replace('.', '_') + "_hx ON " + tableName
                + " (cd_hash)");
        st.close();
        String[] keys = {DatabaseProperties.NUMBER_OF_BITS, DatabaseProperties.NUMBER_OF_ONES,
            DatabaseProperties.NUMBER_OF_EDGES, DatabaseProperties.STRUCTURAL_KEY_COLUMNS,
            DatabaseProperties.TABLE_TYPE, DatabaseProperties.VERSION,
            DatabaseProperties.CREATION_TIME};
        String[] values = {"" + fpProps[0], "" + fpProps[1], "" + fpProps[2], "0", "" + tableType,
            "" + VersionInfo.JCHEM_TABLE_VERSION, "" + System.currentTimeMillis()};
        for (int i = 0; i < keys.length; ++i) {
            prop.setProperty(DatabaseProperties.getTableKey(tableName, false, keys[i]),
                    values[i]);
        }
    }

    /**
     * Inserts a structure.
     * @param structure the structure in any format MolImporter reads
     * @param additionalValues the values of the additional columns, or null
     * @return the cd_id of the new row
     */
    public int insert(String structure, Object[] additionalValues)
            throws SQLException, UpdateHandlerException {
        Molecule mol;
        try {
            mol = MolImporter.importMol(structure);
        } catch (MolFormatException e) {
            throw new UpdateHandlerException(e.getMessage(), e);
        }
        standardize(mol);
        int[] fp = new int[fpProps[0] / 32];
        if (reactionFingerprint == null) {
            fp = ChemicalFingerprint.getPathFingerprint(mol, fp.length, fpProps[2], fpProps[1]);
        } else {
            try {
                reactionFingerprint.generate(mol);
            } catch (MDGeneratorException e) {
                throw new UpdateHandlerException(e.getMessage(), e);
            }
            java.nio.ByteBuffer.wrap(reactionFingerprint.toData())
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(fp);
        }
        // an R-group atom stands for atoms the paths cannot know: a Markush structure passes
        // every substructure screen and the matching decides
        if (Supergraph.isMarkushMolecule(mol)) {
            java.util.Arrays.fill(fp, -1);
        }
        if (insert == null) {
            StringBuffer cols = new StringBuffer("cd_id, cd_structure, cd_smiles, cd_flags, cd_hash");
            StringBuffer marks = new StringBuffer("?, ?, ?, ?, ?");
            for (int i = 1; i <= fp.length; ++i) {
                cols.append(", cd_fp" + i);
                marks.append(", ?");
            }
            for (int i = 0; i < additionalColumns.length; ++i) {
                cols.append(", " + additionalColumns[i]);
                marks.append(", ?");
            }
            insert = ch.getConnection().prepareStatement("INSERT INTO " + tableName + " ("
                    + cols + ") VALUES (" + marks + ")");
        }
        int id = ++lastId;
        insert.setInt(1, id);
        insert.setString(2, structure);
        insert.setString(3, getSmiles(mol));
        insert.setString(4, mol.isAbsStereo() ? "c" : null);
        insert.setInt(5, new HashCode().getHashCode(mol, fp));
        for (int i = 0; i < fp.length; ++i) {
            insert.setInt(6 + i, fp[i]);
        }
        for (int i = 0; i < additionalColumns.length; ++i) {
            insert.setObject(6 + fp.length + i, additionalValues[i]);
        }
        insert.executeUpdate();
        return id;
    }

    /** Closes the insert statement. */
    public void close() throws SQLException {
        if (insert != null) {
            insert.close();
            insert = null;
        }
    }

    /** Standardizes a molecule as the table rows are: aromatization. */
    public static void standardize(Molecule mol) {
        mol.aromatize();
    }

    /**
     * Gets the SMILES of a standardized molecule as cd_smiles holds it: CXSMILES with aromatic
     * symbols and stereo, in the atom order of the molecule (a unique form with stereo would
     * need InChI).
     */
    public static String getSmiles(Molecule mol) {
        return mol.toFormat("cxsmiles");
    }
}
