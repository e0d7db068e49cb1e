package beldetia.marvin.common.swing;

import javax.swing.AbstractAction;

/**
 * An action with an internal name and a localized label.
 */
public abstract class MAction extends AbstractAction {
    /**
     * Creates an action.
     * @param name the internal name, kept as the action command
     * @param label the localized label shown on buttons and menu items
     */
    protected MAction(String name, String label) {
        super(label);
        putValue(ACTION_COMMAND_KEY, name);
    }
}
