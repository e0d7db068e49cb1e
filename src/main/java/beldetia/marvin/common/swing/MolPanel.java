package beldetia.marvin.common.swing;

import java.awt.Window;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A panel of a Marvin window. It keeps the windows that its modules open (such as the help
 * window) and the settings that those modules ask for.
 */
public class MolPanel extends JPanel {
    private Vector windows = new Vector();

    /**
     * Loads a resource bundle.
     * @param name the bundle's name in slash or dot form, e.g. "beldetia/marvin/dict"
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return ResourceBundle.getBundle(name.replace('/', '.'));
    }

    /**
     * Registers a window of this panel, places it beside the panel and shows it.
     * @param w the window
     */
    public void showWindow(Window w) {
        if (!windows.contains(w)) {
            windows.addElement(w);
        }
        w.setLocationRelativeTo(this);
        w.setVisible(true);
    }

    /**
     * Hides a window of this panel.
     * @param w the window
     */
    public void hideWindow(Window w) {
        w.setVisible(false);
    }

    /**
     * Removes a window from this panel's windows.
     * @param w the window
     */
    public void unregWindow(Window w) {
        windows.removeElement(w);
    }

    /**
     * Tells whether right-click menus may be shown: this panel always allows them.
     * @return true
     */
    public boolean arePopupMenusEnabled() {
        return true;
    }
}
