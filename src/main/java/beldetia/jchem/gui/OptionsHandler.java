/*
 * Reads DatabaseOptions through the connection handler, shows them in an OptionsDialog and saves
 * what the dialog returns through the same handler.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.Frame;
import java.sql.SQLException;

public class OptionsHandler {
    ConnectionHandler conh;
    Frame parent;

    public OptionsHandler(Frame parent, ConnectionHandler conh) {
        this.conh = conh;
        this.parent = parent;
    }

    /**
     * Returns null if loading fails or the dialog returns null; if saving fails, the unsaved
     * dialog data is still returned. Errors are shown to the user in a dialog, never thrown.
     */
    public DatabaseOptions go() {
        DatabaseOptions dbOptions = null;
        try {
            dbOptions = DatabaseOptions.getFromDatabase(conh);
            OptionsDialog d = new OptionsDialog(parent, true, conh);
            d.setData(dbOptions);
            d.show();
            dbOptions = d.getData();
            if (dbOptions != null) {
                dbOptions.save(conh);
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
        return dbOptions;
    }
}
