package beldetia.clustering.gui;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.action.ActionHandler;
import beldetia.clustering.gui.action.ExitAction;
import beldetia.clustering.gui.component.ClusterViewer;
import beldetia.jchem.VersionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * The cluster viewer window: a tree table of the clusters and their members, with a File menu.
 */
public class JKlustor {

    /** Title of the program. */
    public static String title = "JKlustor";

    /** Version of the program. */
    public static String version = VersionInfo.JCHEM_VERSION;

    private MGraph graph = null;

    private ClusterViewer clusterViewer = new ClusterViewer();

    private ActionHandler actionHandler = new ActionHandler(this);

    /**
     * Puts the viewer and its menu into the frame and sizes it. The frame's close box goes
     * through the exit action.
     */
    public JKlustor(JFrame frame) {
        final ExitAction exitAction = new ExitAction(this);
        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        file.add(new AbstractAction("Export Graph...") {
            public void actionPerformed(ActionEvent e) {
                actionHandler.invokeExportGraphAction();
            }
        });
        file.addSeparator();
        file.add(exitAction);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(clusterViewer);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "Exit"));
            }
        });
        frame.setSize(900, 600);
    }

    /** Shows a graph. */
    public void setGraph(MGraph graph) {
        this.graph = graph;
        clusterViewer.setGraph(graph);
    }

    /** Gets the graph shown, null if none. */
    public MGraph getGraph() {
        return graph;
    }

    /** Gets the component that shows the graph. */
    public ClusterViewer getClusterViewer() {
        return clusterViewer;
    }

    /** Gets the handler of the window's actions. */
    public ActionHandler getActionHandler() {
        return actionHandler;
    }
}
