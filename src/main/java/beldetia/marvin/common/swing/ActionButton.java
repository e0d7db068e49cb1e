package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that takes its label and enabled state from an action.
 */
public class ActionButton extends JButton {
    /**
     * Creates a button for an action.
     * @param a the action
     */
    public ActionButton(Action a) {
        super(a);
    }
}
