package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item that takes its label and enabled state from an action.
 */
public class ActionMenuItem extends JMenuItem {
    /**
     * Creates a menu item for an action.
     * @param a the action
     */
    public ActionMenuItem(Action a) {
        super(a);
    }
}
