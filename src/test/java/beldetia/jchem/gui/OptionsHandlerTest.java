/*
 * Runs OptionsHandler.go() on the test thread while a helper thread started by drive waits for a
 * dialog, edits it and clicks a button on the event thread. Each go call therefore needs a
 * matching drive call made just before it, so the helper is already polling when the dialog
 * appears. The helper's edit writes shownText and the test thread reads it, to check the messages
 * that go showed instead of throwing. One test steps through cancel, a save, a bad number and a
 * closed connection.
 */
package beldetia.jchem.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

public class OptionsHandlerTest {
    /**
     * Holds the JOptionPane messages met while searching the last edited dialog. It is written on
     * the event thread and read on the test thread, hence volatile.
     */
    private volatile String shownText;

    /**
     * Waits for the options dialog (or, with a null function, a message box), edits it and
     * presses a button, on the event thread.
     */
    private void drive(final String button, final String function, final String code) {
        // Polls every 50 ms. Each poll scans the windows inside invokeAndWait, so components are
        // only touched on the event thread.
        new Thread() {
            public void run() {
                // A one-element array, because the inner Runnable cannot assign a captured local
                // but can set an array slot.
                final boolean[] done = new boolean[1];
                while (!done[0]) {
                    try {
                        Thread.sleep(50);
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                for (Window w : Window.getWindows()) {
                                    // A function means the options dialog is wanted. A null
                                    // function means a message box, recognised by a JOptionPane as
                                    // the first content component. Checking done first makes each
                                    // drive call edit at most one dialog, even if several match in
                                    // one scan.
                                    if (!done[0] && w instanceof JDialog && w.isShowing()
                                            && (function != null ? w instanceof OptionsDialog
                                            : ((JDialog) w).getContentPane().getComponent(0)
                                            instanceof JOptionPane)) {
                                        done[0] = true;
                                        edit((JDialog) w, button, function, code);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure, interruption included, ends the helper thread. The test
                        // then only ends through its timeout.
                        throw new RuntimeException(e);
                    }
                }
            }
        }.start();
    }

    private void edit(JDialog d, String button, String function, String code) {
        // Reset so the text reflects only this dialog.
        shownText = "";
        if (function != null) {
            ((JCheckBox) find(d, "existsBitwiseANDOperator")).setSelected(false);
            ((JTextField) find(d, "nameOfBitwiseANDFunction")).setText(function);
            ((JTextField) find(d, "registrationCode")).setText(code);
        }
        press(d, button);
    }

    /**
     * Depth-first search by component name. As a side effect, it appends the message of each
     * JOptionPane passed before a match is found.
     */
    private Component find(Container c, String name) {
        for (Component x : c.getComponents()) {
            if (name.equals(x.getName())) {
                return x;
            }
            if (x instanceof JOptionPane) {
                shownText += ((JOptionPane) x).getMessage();
            }
            if (x instanceof Container) {
                Component f = find((Container) x, name);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void press(Container c, String text) {
        // Called only for its side effect. The walk gathers the dialog's messages into shownText
        // before the click closes the dialog.
        find(c, "");
        for (Component x : c.getComponents()) {
            // Clicks every button whose text matches, and descends into the other containers.
            if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
                ((AbstractButton) x).doClick();
            } else if (x instanceof Container) {
                press((Container) x, text);
            }
        }
    }

    @Test(timeout = 60000)
    public void editsAndSavesTheOptions() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:options", "SA", "");
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(con);
        ch.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        // The property table must exist before DatabaseOptions can be read or saved.
        new DatabaseProperties(ch).createPropertyTable();
        OptionsHandler h = new OptionsHandler(null, ch);

        // Cancel: go returns null and nothing is stored, so the default function name is still
        // read back.
        drive("Cancel", "NOTSAVED", "1");
        assertNull(h.go());
        assertEquals("BITAND", new DatabaseOptions(ch).nameOfBitwiseANDFunction);

        // OK with the checkbox cleared: the code text is stored as the long 12345 and the operator
        // flag as false.
        drive("OK", "MYAND", "12345");
        DatabaseOptions o = h.go();
        assertEquals("MYAND", o.nameOfBitwiseANDFunction);
        DatabaseOptions saved = new DatabaseOptions(ch);
        assertEquals("MYAND", saved.nameOfBitwiseANDFunction);
        assertEquals(12345L, saved.registrationCode);
        assertFalse(saved.existsBitwiseANDOperator);

        // a number format error and a database error are shown, not thrown
        drive("OK", "OTHER", "x");
        // Two helpers now run at once. The earlier one puts the code "x" into the options dialog,
        // and this one dismisses the message box that results. The stored name stays MYAND.
        drive("OK", null, null);
        h.go();
        assertTrue(shownText, shownText.contains("NumberFormatException"));
        assertEquals("MYAND", new DatabaseOptions(ch).nameOfBitwiseANDFunction);
        // With the connection closed, saving fails: the SQL error is shown and go returns null.
        con.close();
        drive("OK", null, null);
        assertNull(h.go());
        assertTrue(shownText, shownText.contains("SQL state"));
    }
}
