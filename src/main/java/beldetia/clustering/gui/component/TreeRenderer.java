package beldetia.clustering.gui.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * The tree column of a TreeTable. The tree keeps its own fixed row layout; painting shows the
 * tree row of the table row, centred in the cell, and mouse events on the cell are moved onto
 * that tree row, so that a click expands or collapses it.
 */
public class TreeRenderer extends JTree implements TableCellRenderer {

    private JTable table;

    /** The table row painted or edited. */
    private int visibleRow = 0;

    public TreeRenderer(JTable table, TreeModel model) {
        super(model);
        this.table = table;
        setRootVisible(false);
        setShowsRootHandles(true);
        setOpaque(false);
        setSelectionModel(null);
        setRowHeight(20);
        DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
        r.setBackgroundNonSelectionColor(null);
        setCellRenderer(r);
    }

    /** Sets the table row being edited. */
    public void setEditedRow(int row) {
        visibleRow = row;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        visibleRow = row;
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }

    /** Gets the vertical shift from the cell to the tree's own layout. */
    private int getShift() {
        Rectangle r = getRowBounds(visibleRow);
        return r == null ? 0 : r.y - (getHeight() - r.height) / 2;
    }

    public void paint(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle r = getRowBounds(visibleRow);
        if (r != null) {
            g.translate(0, -getShift());
            g.clipRect(0, r.y, getWidth(), r.height);
            super.paint(g);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        e.translatePoint(0, getShift());
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        e.translatePoint(0, getShift());
        super.processMouseMotionEvent(e);
    }
}
