/*
 * Shows help pages in their own window, with back and forward history and a text search. The host
 * must call callback with "setMolPanel" before "showURL": the first finds the enclosing frame or
 * dialog and creates the window, and the second loads the first page, builds the toolbar and shows
 * the window through the panel. Activated links on the first page's host load into the same pane
 * and extend the history, while links to other hosts open in the system browser through
 * BrowserLauncher. The history Vector and historyPos are shared by addHistory, back and forward,
 * which also switch the two navigation actions on and off.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Acts as its own window, hyperlink and mouse listener, so one instance holds all the state of one
 * help window.
 */
public class Help
    implements CallbackIface,
               WindowListener,
               HyperlinkListener,
               MouseListener {


    public static final ResourceBundle GRESOURCES =
        MolPanel.getResourceBundle("beldetia/marvin/dict");

    /**
     * Stays null until "setMolPanel" is handled, and also stays null when the panel has no Frame
     * or Dialog among its ancestors.
     */
    private Window window = null;
    private JEditorPane htmlPane;
    /**
     * The first page shown; its host decides whether a clicked link opens in this pane or in the
     * external browser.
     */
    private URL url;
    private MolPanel mpan;
    private Object[] runArgs = null;
    private Vector history = new Vector();
    /**
     * Index into history of the page now shown, or -1 while the history is empty.
     */
    private int historyPos = -1;
    private JPanel searchPanel;
    private JButton searchButton;
    private JTextField searchText;
    /**
     * Offset where the next search starts; it goes back to 0 when the search text changes or no
     * further match is found.
     */
    private int lastIndex = 0;
    private String lastSearch = null;

    /**
     * Each action keeps a reference to this instance, and the back and forward actions start out
     * disabled in their constructors.
     */
    private Action forwardAction = new ForwardAction(this);
    private Action backAction = new BackAction(this);
    private Action findNextAction = new FindNextAction(this);

    public Object callback(String method, Object o) {
        if ( method.equals("setMolPanel") ) {
            mpan = (MolPanel) o;
            Component p = mpan;
            Frame f = null;
            Dialog d = null;
            // The loop stops at the first Frame or Dialog, so the nearest enclosing one decides
            // which kind of window is created.
            for (; p != null && f == null && d == null; p = p.getParent()) {
                if ( p instanceof Frame ) {
                    f = (Frame) p;
                } else if ( p instanceof Dialog ) {
                    d = (Dialog) p;
                }
            }
            // A Frame ancestor gives a JFrame with no owner, while a Dialog ancestor gives a
            // JDialog owned by that dialog.
            window = f != null ? new JFrame("Marvin Help") :
                d != null ? new JDialog(d, "Marvin Help") : null;
        } else if ( method.equals("showURL") ) {
            URL u = url = (URL) o;

            htmlPane = new JEditorPane();
            // Only a page that loaded is recorded, so a failed first page leaves the history
            // empty.
            if ( setPage(htmlPane, u) ) {
                addHistory(u);
            }
            htmlPane.setEditable(false);
            htmlPane.addHyperlinkListener(this);
            htmlPane.addMouseListener(this);

            JScrollPane htmlView = new JScrollPane(htmlPane);
            htmlView.setPreferredSize(new Dimension(600, 450));
            Container contentPane;

            searchPanel = new JPanel();
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();

            searchPanel.setLayout(gb);

            searchText = new JTextField(25);
            // Pressing Enter in the field runs the same search as the button.
            searchText.addActionListener(findNextAction);
            c.fill = GridBagConstraints.BOTH;

            searchButton = new ActionButton(findNextAction);

            JButton backButton = new ActionButton(backAction);
            backButton.setEnabled(false);
            JButton fwdButton = new ActionButton(forwardAction);
            fwdButton.setEnabled(false);

            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(1, 1, 1, 3);
            gb.setConstraints(backButton, c);
            searchPanel.add(backButton);

            c.gridx = 1;
            c.insets = new Insets(1, 1, 1, 5);
            gb.setConstraints(fwdButton, c);
            searchPanel.add(fwdButton);

            c.gridx = 2;
            c.weightx = 0.5;
            c.insets = new Insets(1, 1, 5, 3);
            gb.setConstraints(searchText, c);
            searchPanel.add(searchText);

            c.gridx = 3;
            c.weightx = 0.0;
            c.insets = new Insets(1, 1, 1, 1);
            gb.setConstraints(searchButton, c);
            searchPanel.add(searchButton);

            // Setting preferred, minimum and maximum to the same size keeps the toolbar at 400 by
            // 50 when the window is resized.
            Dimension d = new Dimension(400, 50);
            searchPanel.setPreferredSize(d);
            searchPanel.setMinimumSize(d);
            searchPanel.setMaximumSize(d);

            // The cast depends on "setMolPanel" having created the window first.
            contentPane = window instanceof JFrame ?
                ((JFrame) window).getContentPane() :
                ((JDialog) window).getContentPane();
            gb = new GridBagLayout();
            contentPane.setLayout(gb);
            c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            gb.setConstraints(searchPanel, c);
            contentPane.add(searchPanel);

            // The page view goes in the second row and, with both weights set to 1, takes all the
            // extra space.
            c.gridy = 1;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            gb.setConstraints(htmlView, c);
            contentPane.add(htmlView);

            // pack sizes the window from the preferred sizes, including the 600 by 450 page view.
            window.pack();
            window.addWindowListener(this);
            mpan.showWindow(window);
        }
        return null;
    }

    private boolean setPage(JEditorPane pane, URL u) {
        String s = u.toString();
        // Addresses ending in neither extension keep whatever content type the pane already has.
        if ( s.endsWith(".txt") )
            pane.setContentType("text/plain");
        else if ( s.endsWith(".html") )
            pane.setContentType("text/html");
        // Resets the pointer, since a hand cursor set by an ENTERED event can remain after the
        // page under it changes.
        pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        try {
            // setPage loads an HTML page in the background and drops a missing page's error,
            // so the address is opened here first.
            u.openStream().close();
            // Reached only after the stream opened, so true means the page was found.
            pane.setPage(u);
            return true;
        } catch ( IOException ex ) {
            // On failure, a red error message replaces the pane's content and false is returned,
            // so the caller does not record the page in the history.
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(
                    "<html><body><font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");
            sbuf.append(u.toString());
            sbuf.append("</font></body></html>");
            pane.setContentType("text/html");
            pane.setText(sbuf.toString());
            return false;
        }
    }

    public void windowOpened(WindowEvent ev) {
    }

    /**
     * Closing hides the window and unregisters it through the panel; the other window events need
     * no handling.
     */
    public void windowClosing(WindowEvent ev) {
        if ( window != null ) {
            mpan.hideWindow(window);
            mpan.unregWindow(window);
        }
    }

    public void windowClosed(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    public void windowActivated(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
    }

    public void hyperlinkUpdate(HyperlinkEvent ev) {
        JEditorPane pane = (JEditorPane) ev.getSource();
        HyperlinkEvent.EventType type = ev.getEventType();
        if ( type == HyperlinkEvent.EventType.ACTIVATED ) {
            // Links that target a frame are passed to the HTML document, which updates that frame
            // itself.
            if ( ev instanceof HTMLFrameHyperlinkEvent ) {
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(
                        (HTMLFrameHyperlinkEvent) ev);
            } else {
                URL u = ev.getURL();
                // A jar page may be swapped for its online copy before the host check, so the
                // swapped address decides where it opens.
                u = getOnlineVersion(u);
                if ( u.getHost().equals(url.getHost()) ) {
                    if ( setPage(pane, u) ) {
                        addHistory(u);
                        // A newly loaded page is always the last history entry, so back becomes
                        // possible and forward does not.
                        backAction.setEnabled(true);
                        forwardAction.setEnabled(false);
                    }
                } else {
                    try {
                    	BrowserLauncher.openURL(u.toString());
                    } catch ( IOException ex ) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(this.window, "Cannot load page " + u,
                                GRESOURCES.getString("messageDialogTitle"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } else if ( type == HyperlinkEvent.EventType.ENTERED ) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if ( type == HyperlinkEvent.EventType.EXITED ) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {
        // Which event is the popup trigger depends on the platform, so both press and release are
        // checked.
        if ( ev.isPopupTrigger() && mpan.arePopupMenusEnabled() ) {
            JPopupMenu popup = createPopup();
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }

    public void mousePressed(MouseEvent ev) {
        if ( ev.isPopupTrigger() && mpan.arePopupMenusEnabled() ) {
            JPopupMenu popup = createPopup();
            popup.setVisible(true);
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }

    public JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem mi;
        popup.add(mi = new ActionMenuItem(backAction));
        popup.add(mi = new ActionMenuItem(forwardAction));
        return popup;
    }

    /**
     * Drops every entry after the current one before appending. Example: with three pages and
     * historyPos 0 after going back, historyPos becomes 1, setSize(1) removes the two later pages,
     * and the new URL becomes entry 1.
     */
    public void addHistory(URL u) {
        history.setSize(++historyPos);
        history.addElement(u);
    }

    /**
     * Assumes an entry exists after historyPos; the forward action is disabled once the last entry
     * is reached, which keeps this call in range. A page that fails to load still moves
     * historyPos.
     */
    public void forward() {
        setPage(htmlPane, (URL) history.elementAt(++historyPos));
        backAction.setEnabled(true);
        if ( historyPos == history.size() - 1 ) {
            forwardAction.setEnabled(false);
        }
    }

    /**
     * Moves only while historyPos is above 0, but always enables forward, and disables back once
     * the first entry is shown.
     */
    public void back() {
        if ( historyPos > 0 ) {
            setPage(htmlPane, (URL) history.elementAt(--historyPos));
        }
        forwardAction.setEnabled(true);
        if ( historyPos == 0 ) {
            backAction.setEnabled(false);
        }
    }

    /**
     * Each of the three action classes only forwards its event to the matching method of the Help
     * instance it was built with.
     */
    static class BackAction extends MAction {
        private final Help help;

        public BackAction(Help help) {
            super("back", GRESOURCES.getString("back"));
            this.help = help;
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent ev) {
            help.back();
        }
    }

    static class ForwardAction extends MAction {
        private final Help help;

        public ForwardAction(Help help) {
            super("forward", GRESOURCES.getString("forward"));
            this.help = help;
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent ev) {
            help.forward();
        }
    }

    static class FindNextAction extends MAction {
        private final Help help;

        public FindNextAction(Help help) {
            super("find", GRESOURCES.getString("find"));
            this.help = help;
        }

        public void actionPerformed(ActionEvent ev) {
            help.findNext();
        }
    }

    /**
     * Searches the document text from lastIndex and selects the next match. Example: in "abc abc"
     * a search for "abc" selects 0 to 3, then 4 to 7, and the third call finds nothing, resets
     * lastIndex to 0 and shows a message, so the next call starts again at the top.
     */
    public void findNext() {
        String text = searchText.getText();
        if ( !text.equals(lastSearch) ) {
            lastIndex = 0;
        }
        lastSearch = text;
        String helptxt = null;
        try {
            helptxt = htmlPane.getDocument().getText(0,
                    htmlPane.
                    getDocument().getLength());
        } catch ( BadLocationException e ) {
        }
        // Lowercasing both strings makes the search ignore case.
        text = text.toLowerCase();
        helptxt = helptxt.toLowerCase();
        int i = helptxt.indexOf(text, lastIndex);
        if ( i >= 0 ) {
            // Starting the next search after the end of this match keeps overlapping repeats from
            // being matched.
            lastIndex = i + text.length();
            htmlPane.select(i, lastIndex);
            htmlPane.getCaret().setSelectionVisible(true);
        } else if ( i == -1 ) {
            lastIndex = 0;
            JOptionPane.showMessageDialog(this.window,
                    GRESOURCES.getString("findNoMoreMessage"),
                    GRESOURCES.getString("messageDialogTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
            // Hides the previous selection so nothing stays marked after the last match.
            htmlPane.getCaret().setSelectionVisible(false);
        }
    }

    // Pages inside a local jar that cannot be loaded are replaced by their online copy.
    private static URL getOnlineVersion(URL u) {
        String version = beldetia.marvin.VersionInfo.MARVIN_VERSION;
        String ustr = u.toString();
        // Only addresses inside a local jar file are checked; any other address is returned
        // unchanged.
        if ( ustr.startsWith("jar:file:") ) {
            try {
                u.openStream().close();
                return u;
            } catch ( IOException e ) {
                // Keeps the path inside the jar, so "jar:file:/a/b.jar!/doc/x.html" becomes
                // "/doc/x.html".
                ustr = ustr.substring(ustr.indexOf("!") + 1);
                URL url = null;
                try {
                    // The first online choice puts the running version into the path and is used
                    // only if it can be opened.
                    url = new URL(
                            "http://docs.example/marvin-archive/" +
                            version +
                            "/marvin" + ustr);
                    url.openStream().close();
                    return url;
                } catch ( Exception e1 ) {
                    try {
                        // The second online choice drops the version and is returned without
                        // checking that it opens.
                        url = new URL("http://docs.example/marvin" + ustr);
                        return url;
                    } catch ( MalformedURLException mex ) {
                        return u;
                    }
                }
            }
        } else {
            return u;
        }
    }
}
