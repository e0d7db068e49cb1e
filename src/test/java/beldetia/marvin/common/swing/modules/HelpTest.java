/*
 * Drives the Help module as a host program does, through the setMolPanel and showURL callbacks,
 * after a MolPanel has been added to a shown host window. The help window is then found by its
 * title, and its components by type or button text. Browsing history, link following, a missing
 * page, case-insensitive find and closing are checked against pages written under target/helptest.
 * Swing calls run on the event thread. Page loads are awaited by polling the document text, and
 * every window is disposed after each test.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.*;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Test;

/** Drives the help window through its callbacks, as a host program does. */
public class HelpTest {
    private final List<Window> opened = new ArrayList<Window>();

    /**
     * Disposing every window keeps a later test's helpWindow from finding a leftover "Marvin Help"
     * window.
     */
    @After
    public void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            }
        });
    }

    /**
     * Writes a minimal HTML page and returns its file URL.
     */
    private static URL page(File dir, String name, String body) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write("<html><body>" + body + "</body></html>");
        w.close();
        return f.toURI().toURL();
    }

    /**
     * Returns the first showing frame or dialog titled "Marvin Help", or null.
     */
    private static Window helpWindow() {
        for (Window w : Window.getWindows()) {
            String title = w instanceof JFrame ? ((JFrame) w).getTitle()
                    : w instanceof JDialog ? ((JDialog) w).getTitle() : "";
            if (title.equals("Marvin Help") && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first component of the type. When text is given the component is
     * cast to AbstractButton, so text may only be used with button types.
     */
    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, because the page can still be loading when
     * a call returns.
     */
    private static void waitFor(JEditorPane pane, String text) throws Exception {
        for (int i = 0; i < 100; ++i) {
            String s = pane.getDocument().getText(0, pane.getDocument().getLength());
            if (s.contains(text)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("page with \"" + text + "\" not shown");
    }

    private static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Simulates a click on a link by handing Help an ACTIVATED event from the pane.
     */
    private static void follow(final Help help, final JEditorPane pane, final URL u)
            throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                help.hyperlinkUpdate(new HyperlinkEvent(pane,
                        HyperlinkEvent.EventType.ACTIVATED, u));
            }
        });
    }

    /**
     * The panel is shown in its host before the callbacks. The window kind follows the host: a
     * frame gives a JFrame, and a dialog gives a JDialog owned by it, as the tests check.
     */
    private static Help open(final Container host, final MolPanel panel, final URL u)
            throws Exception {
        final Help help = new Help();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.add(panel);
                host.setVisible(true);
                help.callback("setMolPanel", panel);
                help.callback("showURL", u);
            }
        });
        return help;
    }

    @Test
    public void browsesFollowsLinksAndFinds() throws Exception {
        File dir = new File("target/helptest");
        dir.mkdirs();
        URL index = page(dir, "index.html", "<p>Rings: draw a RING, then another ring.</p>"
                + "<a href=\"second.html\">second</a>");
        URL second = page(dir, "second.html", "<p>Second page</p>");
        final Help help = open(new JFrame("host"), new MolPanel(), index);

        final Window w = helpWindow();
        assertTrue(w instanceof JFrame);
        final JEditorPane pane = find(w, JEditorPane.class, null);
        final JTextField search = find(w, JTextField.class, null);
        AbstractButton back = find(w, AbstractButton.class, "Back");
        AbstractButton fwd = find(w, AbstractButton.class, "Forward");
        AbstractButton findButton = find(w, AbstractButton.class, "Find");
        waitFor(pane, "draw a RING");
        // The start page opens the history, so Back is off.
        assertFalse(back.isEnabled());

        // A link on the same host opens in place and enters the history.
        follow(help, pane, second);
        // The file URL counts as the same host, so the page replaces the current one.
        waitFor(pane, "Second page");
        assertTrue(back.isEnabled());
        assertFalse(fwd.isEnabled());
        click(back);
        waitFor(pane, "draw a RING");
        assertFalse(back.isEnabled());
        assertTrue(fwd.isEnabled());
        // Item 1 of a popup built now is enabled while Forward is possible.
        assertTrue(help.createPopup().getComponent(1).isEnabled());
        // A missing page shows a message and leaves the history as it was.
        follow(help, pane, new File(dir, "missing.html").toURI().toURL());
        // Back stays off and Forward stays on, so the failed load added nothing to the history.
        waitFor(pane, "Cannot load page");
        assertFalse(back.isEnabled());
        assertTrue(fwd.isEnabled());
        click(fwd);
        waitFor(pane, "Second page");
        assertFalse(fwd.isEnabled());
        click(back);
        waitFor(pane, "draw a RING");

        // Find is case-insensitive and goes on from the last hit.
        String text = pane.getDocument().getText(0, pane.getDocument().getLength());
        // The hits come in document order: "Rings", then "RING", then "ring". The third hit lands
        // on the lowercase word, as the substring check confirms.
        int first = text.toLowerCase().indexOf("ring");
        search.setText("ring");
        click(findButton);
        assertEquals(first, pane.getSelectionStart());
        int[] hits = { first };
        for (int k = 0; k < 2; ++k) {
            click(findButton);
            assertTrue(pane.getSelectionStart() > hits[0]);
            hits[0] = pane.getSelectionStart();
        }
        assertEquals("ring", text.substring(hits[0], hits[0] + 4));
        // No more hits: a message says so.
        SwingUtilities.invokeLater(new Runnable() {
            // Posted with invokeLater so the test thread stays free to find and dispose the
            // message box that findNext shows.
            public void run() {
                help.findNext();
            }
        });
        JDialog message = null;
        // Polls for up to about 5 seconds for the message dialog titled "Marvin".
        for (int i = 0; i < 100 && message == null; ++i) {
            Thread.sleep(50);
            for (Window x : Window.getWindows()) {
                if (x instanceof JDialog && x.isShowing()
                        && "Marvin".equals(((JDialog) x).getTitle())) {
                    message = (JDialog) x;
                }
            }
        }
        assertNotNull(message);
        assertEquals("No more matches.", find(message, JOptionPane.class, null).getMessage());
        message.dispose();

        // Closing hides the window.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            }
        });
        // The window is only hidden, so it can be shown again.
        assertFalse(w.isVisible());
    }

    @Test
    public void opensAsDialogOfAPanelInADialog() throws Exception {
        File dir = new File("target/helptest");
        dir.mkdirs();
        URL u = page(dir, "d.html", "<p>Dialog help</p>");
        // A dialog without an owner serves as the host, so the help window's owner must be this
        // dialog.
        JDialog host = new JDialog((JFrame) null, "host dialog");
        open(host, new MolPanel(), u);
        Window w = helpWindow();
        assertTrue(w instanceof JDialog);
        assertSame(host, w.getOwner());
    }

    @Test
    public void missingStartPageShowsMessage() throws Exception {
        // This file is never written, so the start page itself fails to load.
        URL u = new File("target/helptest/nostart.html").toURI().toURL();
        open(new JFrame("host"), new MolPanel(), u);
        waitFor(find(helpWindow(), JEditorPane.class, null), "Cannot load page");
    }
}
