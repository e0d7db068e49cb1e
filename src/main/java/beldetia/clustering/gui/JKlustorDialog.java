package beldetia.clustering.gui;

/**
 * Dialogs of the JKlustor window.
 */
public class JKlustorDialog {

    /**
     * Gets the title of a dialog: the program title followed by the dialog's name.
     */
    public static String getTitle(String s) {
        return JKlustor.title + " - " + s;
    }
}
