package beldetia.clustering.gui.action;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.SimpleMoleculeNode;
import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorDialog;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Carries out the actions of the JKlustor window.
 */
public class ActionHandler {

    private JKlustor jKlustor;

    public ActionHandler(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
    }

    /**
     * Asks for a file and writes the graph into it as SDF. It returns only when the file is
     * written or the dialog is cancelled.
     */
    public void invokeExportGraphAction() {
        if (jKlustor.getGraph() == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(JKlustorDialog.getTitle("Export Graph"));
        chooser.setSelectedFile(new File("clusters.sdf"));
        if (chooser.showSaveDialog(jKlustor.getClusterViewer()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            exportGraph(jKlustor.getGraph(), chooser.getSelectedFile());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(jKlustor.getClusterViewer(), e.getMessage(),
                    JKlustorDialog.getTitle("Export Graph"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the members of each cluster as SDF, each with its "ID" (input index) and
     * "CLUSTER_ID" fields.
     */
    private void exportGraph(MGraph graph, File file) throws IOException {
        MolExporter exporter = new MolExporter(new FileOutputStream(file), "sdf");
        try {
            for (int i = 0; i < graph.getTopLevelClusterCount(); i++) {
                MBaseNode cluster = graph.getTopLevelCluster(i);
                for (int j = 0; j < cluster.getChildCount(); j++) {
                    MBaseNode node = cluster.getChild(j);
                    Molecule mol = ((SimpleMoleculeNode) node).getMolecule();
                    mol.setProperty("ID", node.getProperty("ID"));
                    mol.setProperty("CLUSTER_ID", String.valueOf(node.getID()));
                    exporter.write(mol);
                }
            }
        } finally {
            exporter.close();
        }
    }
}
