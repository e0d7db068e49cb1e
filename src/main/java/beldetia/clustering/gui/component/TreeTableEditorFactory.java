/*
 * Registers default cell editors on a TreeTable, keyed by cell class. The constructor installs
 * editors for MViewPane and ChartPanel cells and clears the String one, setTreeEditor adds the
 * TreeRenderer editor, and onRemove clears all four. Each editor hands back the cell value, or the
 * tree renderer, as the editing component. Each returns null while the table shows the
 * north-resize cursor, so a row-resize drag does not open an edit. getCellEditorValue returns null
 * in all three editors.
 */
package beldetia.clustering.gui.component;

import beldetia.marvin.beans.MViewPane;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Installs the cell editors of a TreeTable.
 */
public class TreeTableEditorFactory {

    /**
     * The table whose default editors are set; assigned once in the constructor.
     */
    TreeTable treeTable = null;

    public TreeTableEditorFactory(TreeTable treeTable) {
        this.treeTable = treeTable;
        setEditors();
    }

    public void onRemove() {
        // Clears the defaults for all four cell classes.
        treeTable.setDefaultEditor(TreeRenderer.class, null);
        treeTable.setDefaultEditor(MViewPane.class, null);
        treeTable.setDefaultEditor(String.class, null);
        treeTable.setDefaultEditor(ChartPanel.class, null);
    }

    public void setTreeEditor(TreeRenderer treeRenderer) {
        // Calling again replaces the previous TreeRenderer editor with one wrapping the new
        // renderer.
        treeTable.setDefaultEditor(TreeRenderer.class, new TreeEditor(this, treeRenderer));
    }

    /**
     * Builds a fresh editor only for ChartPanel; any other class, TreeRenderer included, yields
     * null.
     */
    public TableCellEditor getEditor(Class clazz) {
        TableCellEditor retVal = null;
        if (clazz.equals(TreeRenderer.class)) {
        }
        else if (clazz.equals(ChartPanel.class)) {
            retVal = new ChartPanelEditor(this);
        }
        return retVal;
    }

    private void setEditors() {
        treeTable.setDefaultEditor(MViewPane.class, new MViewPaneEditor(this));
        // Removing the String entry makes JTable's class lookup fall back to the default editor of
        // a superclass, such as Object.
        treeTable.setDefaultEditor(String.class, null);
        treeTable.setDefaultEditor(ChartPanel.class, new ChartPanelEditor(this));
    }

    public static class MViewPaneEditor extends AbstractCellEditor implements TableCellEditor {

        private final TreeTableEditorFactory factory;

        public MViewPaneEditor(TreeTableEditorFactory factory) {
            this.factory = factory;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
            // TreeTableResizer sets this cursor while the pointer is over a row margin.
            // getPredefinedCursor hands out shared instances, so a reference comparison detects
            // it.
            if (table.getCursor() == Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)) {
                return null;
            }
            // The cell value itself becomes the editing component. A value of any other type
            // throws ClassCastException.
            return (MViewPane) value;
        }

        public Object getCellEditorValue() {
            return null;
        }
    }

    public static class ChartPanelEditor extends AbstractCellEditor implements TableCellEditor {

        private final TreeTableEditorFactory factory;

        public ChartPanelEditor(TreeTableEditorFactory factory) {
            this.factory = factory;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
            if (table.getCursor() == Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)) {
                return null;
            }
            return (ChartPanel) value;
        }

        public Object getCellEditorValue() {
            return null;
        }
    }

    public static class TreeEditor extends AbstractCellEditor implements TableCellEditor {

        private final TreeTableEditorFactory factory;

        protected TreeRenderer renderer;

        public TreeEditor(TreeTableEditorFactory factory, TreeRenderer treeRenderer) {
            this.factory = factory;
            this.renderer = treeRenderer;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
            if (table.getCursor() == Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)) {
                return null;
            }
            // The table is repainted and the renderer is told which row is being edited before it
            // is returned as the editor component.
            table.repaint();
            renderer.setEditedRow(row);
            return renderer;
        }

        public Object getCellEditorValue() {
            return null;
        }
    }


}
