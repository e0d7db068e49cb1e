package beldetia.clustering.gui.component;

import javax.swing.JTable;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;

/**
 * A table whose first column shows a tree: one row per visible tree node. The other columns
 * hold what {@link #getNodeValue} gives for the node of the row.
 */
public class TreeTable extends JTable {

    private TreeRenderer tree;

    /**
     * @param treeModel the tree of the rows
     * @param names column names
     * @param classes column classes; the first column, the tree, is TreeRenderer.class
     */
    public TreeTable(TreeModel treeModel, final String[] names, final Class[] classes) {
        tree = new TreeRenderer(this, treeModel);
        final AbstractTableModel model = new AbstractTableModel() {
            public int getRowCount() {
                return tree.getRowCount();
            }
            public int getColumnCount() {
                return names.length;
            }
            public String getColumnName(int c) {
                return names[c];
            }
            public Class getColumnClass(int c) {
                return classes[c];
            }
            public Object getValueAt(int row, int c) {
                Object node = tree.getPathForRow(row).getLastPathComponent();
                return c == 0 ? node : getNodeValue(node, c);
            }
            public boolean isCellEditable(int row, int c) {
                return classes[c] != String.class;
            }
            public void setValueAt(Object value, int row, int c) {
                // The editors show the cell's own component and give no value back.
            }
        };
        setModel(model);
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent e) {
                changed();
            }
            public void treeCollapsed(TreeExpansionEvent e) {
                changed();
            }
            private void changed() {
                if (getCellEditor() != null) {
                    getCellEditor().stopCellEditing();
                }
                model.fireTableDataChanged();
            }
        });
    }

    /** Gets the tree of the first column. */
    public TreeRenderer getTree() {
        return tree;
    }

    /**
     * Gets the value of a node in a column other than the tree's.
     */
    protected Object getNodeValue(Object node, int column) {
        return null;
    }
}
