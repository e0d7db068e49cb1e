/*
 * Builds a tree table from a cluster graph, with a hidden root holding the graph, one row per
 * top-level cluster and child rows for its members. Columns show the tree, the leaf count and a
 * structure pane, and each node's pane is created on first request and cached until the next graph
 * is set.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.SimpleMoleculeNode;
import beldetia.marvin.beans.MViewPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows a cluster graph in a tree table: one row per cluster, expandable to its members, with
 * the member count and the structure.
 */
public class ClusterViewer extends JPanel {

    /** Colour of the count bars. */
    static Color MARK_COLOR = new Color(120, 170, 230);

    private TreeTable treeTable = null;

    /** The structure cell of each node. */
    private Hashtable viewPanes = new Hashtable();

    public ClusterViewer() {
        super(new BorderLayout());
    }

    /** Shows a graph, replacing the one shown before. */
    public void setGraph(MGraph graph) {
        // Clearing both the children and the pane cache drops every row and structure of the
        // previous graph before the new ones are built.
        removeAll();
        viewPanes.clear();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(graph);
        for (int i = 0; i < graph.getTopLevelClusterCount(); i++) {
            MBaseNode cluster = graph.getTopLevelCluster(i);
            DefaultMutableTreeNode c = new DefaultMutableTreeNode(cluster) {
                public String toString() {
                    MBaseNode n = (MBaseNode) getUserObject();
                    // A cluster is labelled by its first member's ID, falling back to its own ID
                    // only when it has no members.
                    return "Cluster " + (n.getChildCount() > 0 ? n.getChild(0).getID() : n.getID());
                }
            };
            for (int j = 0; j < cluster.getChildCount(); j++) {
                c.add(new DefaultMutableTreeNode(cluster.getChild(j)) {
                    public String toString() {
                        return "Molecule " + ((MBaseNode) getUserObject()).getProperty("ID");
                    }
                });
            }
            root.add(c);
        }
        treeTable = new TreeTable(new DefaultTreeModel(root), new String[] {"Cluster", "Count", "Structure"},
                new Class[] {TreeRenderer.class, String.class, MViewPane.class}) {
            protected Object getNodeValue(Object node, int column) {
                MBaseNode n = (MBaseNode) ((DefaultMutableTreeNode) node).getUserObject();
                // Column 0 never reaches here because TreeTable returns the node itself; column 1
                // gives the leaf count as text, and column 2 gives the node's structure pane.
                return column == 1 ? String.valueOf(n.getLeafNodeCount()) : getViewPane(n);
            }
        };
        // Rows are 80 pixels high so structures fit, while the tree keeps 20-pixel rows and
        // TreeRenderer centres them in the cell.
        treeTable.setRowHeight(80);
        TreeTableRendererFactory renderers = new TreeTableRendererFactory(treeTable);
        renderers.setTreeRenderer(treeTable.getTree());
        renderers.setCompoundCountRenderer(graph, false);
        new TreeTableEditorFactory(treeTable).setTreeEditor(treeTable.getTree());
        new TreeTableResizer(treeTable);
        add(new JScrollPane(treeTable));
        revalidate();
        repaint();
    }

    /**
     * Reusing one pane per node keeps repeated paints from creating new panes; nodes that are not
     * SimpleMoleculeNode get an empty pane.
     */
    private MViewPane getViewPane(MBaseNode n) {
        MViewPane p = (MViewPane) viewPanes.get(n);
        if (p == null) {
            p = new MViewPane();
            if (n instanceof SimpleMoleculeNode) {
                p.setMolecule(((SimpleMoleculeNode) n).getMolecule());
            }
            viewPanes.put(n, p);
        }
        return p;
    }
}
