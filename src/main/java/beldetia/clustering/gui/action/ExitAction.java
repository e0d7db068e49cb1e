/*
 * Handles the Exit action, bound to Alt+X by its accelerator. With no graph loaded it ends the JVM
 * at once. Otherwise a Yes/No/Cancel dialog offers to export the graph first, and the program ends
 * on Yes or No but keeps running on Cancel.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorDialog;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Exits the program, offering to save the graph first.
 */
public class ExitAction extends AbstractAction {

    static final String exitTitle = JKlustorDialog.getTitle("Exit");
    static final String exitText = "Would you like to save the graph before exit?";
    /**
     * showOptionDialog returns the index of the chosen label, so "Yes" gives 0 (YES_OPTION), "No"
     * gives 1 (NO_OPTION) and "Cancel" gives 2.
     */
    static final Object[] exitOptions = {"Yes", "No", "Cancel"};

    private JKlustor jKlustor;

    public ExitAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        // add name
        putValue(AbstractAction.NAME, "Exit");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Exit Program");
        putValue(AbstractAction.ACTION_COMMAND_KEY, "Exit");
        // Set up accelerator key
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
        if (jKlustor.getGraph() == null) {
            // System.exit does not return, so the dialog below is reached only when a graph
            // exists.
            System.exit(0);
        }
        int option = JOptionPane.showOptionDialog(jKlustor.getClusterViewer(), exitText, exitTitle, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, exitOptions, exitOptions[0]);
        if (option == JOptionPane.YES_OPTION) {
            jKlustor.getActionHandler().invokeExportGraphAction();
            // Exit follows as soon as the export call returns.
            System.exit(0);
        }
        // Cancel (2) and closing the dialog (CLOSED_OPTION, -1) match neither branch, so the
        // program stays open.
        if (option == JOptionPane.NO_OPTION) {
            System.exit(0);
        }
    }


}
