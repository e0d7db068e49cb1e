package beldetia.jchem.gui;

import java.awt.Frame;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Shows errors in modal message boxes.
 */
public class MessageDialog {
    private MessageDialog() {
    }

    /** Shows a database error with its state, code and the errors chained to it. */
    public static void showSQLMessage(Frame parent, SQLException ex) {
        StringBuffer msg = new StringBuffer();
        for (SQLException e = ex; e != null; e = e.getNextException()) {
            msg.append(e.getMessage() + "\nSQL state: " + e.getSQLState() + ", error code: "
                    + e.getErrorCode() + "\n");
        }
        JOptionPane.showMessageDialog(parent, msg.toString(), "Database error",
                JOptionPane.ERROR_MESSAGE);
    }

    /** Shows an error. */
    public static void showErrorMessage(Frame parent, Throwable ex) {
        JOptionPane.showMessageDialog(parent, ex.getClass().getName() + ": " + ex.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
    }
}
