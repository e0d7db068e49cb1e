package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * Brings molecules to a standard form, in place, by a list of actions. The configuration
 * names the actions in order, separated by "..", for example "aromatize". An action written
 * as "group:action" runs only while that group is active (see setActiveGroup); the others
 * always run.
 * <p>
 * Actions: "aromatize" (aromaticity perception, aromatic bonds get type 4).
 */
public class Standardizer {
    private static final String[] ACTIONS = {"aromatize"};

    private String[] groups;
    private String[] actions;
    private String activeGroup = null;

    /**
     * Creates a standardizer from its configuration.
     *
     * @param config the actions separated by "..", each optionally prefixed by "group:"
     * @throws StandardizerException when an action is unknown
     */
    public Standardizer(String config) throws StandardizerException {
        String[] s = config.trim().length() == 0 ? new String[0] : config.trim().split("\\.\\.");
        groups = new String[s.length];
        actions = new String[s.length];
        for (int i = 0; i < s.length; i++) {
            String a = s[i].trim();
            int k = a.indexOf(':');
            groups[i] = (k == -1 ? null : a.substring(0, k).trim());
            actions[i] = a.substring(k + 1).trim().toLowerCase();
            if (indexOf(actions[i]) == -1)
                throw new StandardizerException("Unknown standardizer action: " + a);
        }
    }

    /**
     * Sets the group whose actions run besides the actions of no group; null: none.
     */
    public void setActiveGroup(String group) {
        activeGroup = group;
    }

    /**
     * Standardizes the molecule in place.
     *
     * @param mol the molecule
     * @throws SearchException when an action fails
     */
    public void standardize(Molecule mol) throws SearchException {
        for (int i = 0; i < actions.length; i++) {
            if (groups[i] != null && !groups[i].equals(activeGroup))
                continue;
            try {
                if (actions[i].equals("aromatize"))
                    mol.aromatize();
            } catch (RuntimeException e) {
                throw new SearchException("Standardization failed: " + actions[i], e);
            }
        }
    }

    private static int indexOf(String action) {
        for (int i = 0; i < ACTIONS.length; i++)
            if (ACTIONS[i].equals(action))
                return i;
        return -1;
    }
}
