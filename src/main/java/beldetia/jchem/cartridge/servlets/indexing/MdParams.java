/*
 * Loads sets of molecular descriptor parameters from the rows of a caller-supplied query and
 * creates a descriptor table for each set. instanceArrayFromFullSql reads name, settings and
 * comment from columns 1 to 3 of each row. It derives the type as the class name of the descriptor
 * built from the settings XML. createMdTable then passes those four values to the given handler.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MdParams {
    
    public static final String PARAM_SEPARATOR = ";";
    
    public static final char PARAM_NVDIVIDER = '='; 
    
    private String mdName;
    
    private String mdType;
    
    private String mdSettings;
    
    private String mdComment;
    
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException {
        mdTableHandler.createMDTable(mdName, mdType, mdSettings, mdComment, true);
    }

    /**
     * The SQL must return at least three columns in the order name, settings, comment; an empty
     * result gives an empty array, never null. If reading or parsing a row throws, the finally
     * block still closes the result set and the statement. Close failures are only printed, so
     * they cannot replace the original exception.
     */
    public static MdParams[] instanceArrayFromFullSql(Connection conn, String sql) throws SQLException {
        ArrayList paramsList = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            rs = ps.executeQuery();
            while (rs.next()) {
                MdParams params = new MdParams();
                params.mdName = DatabaseTools.readString(rs, 1);
                params.mdSettings = DatabaseTools.readString(rs, 2);
                // Settings must be read before this line, because the type comes from parsing
                // them.
                params.mdType = MolecularDescriptor.newInstanceFromXML(
                        params.mdSettings).getClass().getName();
                params.mdComment = DatabaseTools.readString(rs, 3);
                paramsList.add(params);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        MdParams[] parr = new MdParams[paramsList.size()];
        paramsList.toArray(parr);
        return parr;
    }

    public String getMdComment() {
        return mdComment;
    }

    public String getMdName() {
        return mdName;
    }

    public String getMdSettings() {
        return mdSettings;
    }

    public String getMdType() {
        return mdType;
    }
}
