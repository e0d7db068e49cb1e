package beldetia.clustering.gui.component;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.MouseInputListener;

/**
 * Lets the rows of a table be resized by dragging their bottom margin.
 */
public class TreeTableResizer implements MouseInputListener {

    /**
     * Height in pixels of the band at the bottom of a row in which the pointer counts as being on
     * the margin.
     */
    private static final int SENSITY = 5;

    private static Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);

    private JTable table;

    private boolean dragging;

    private boolean rowSelectionAllowed;

    private int row;

    private int startY;

    private int startHeight;

    private Cursor lastCursor;

    /**
     * Constructs a TreeTableResizer which will allow rows in the passed table to be resized by dragging their bottom
     * margin.
     *
     * @param table jtable whose row resizing is to be controlled.
     */
    public TreeTableResizer(JTable table) {
        this.table = table;
        table.addMouseListener(this);
        table.addMouseMotionListener(this);
        // -1 means no row. isMouseOverRowMargin overwrites it on every check.
        row = -1;
    }

    public void unregister() {
        table.removeMouseListener(this);
        table.removeMouseMotionListener(this);
        table = null;
    }

    /**
     * Invoked when the mouse has been clicked on a component.
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Invoked when the mouse exits a component.
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent e) {
        if (isMouseOverRowMargin(e.getPoint())) {
            dragging = true;
            startY = e.getPoint().y;
            // row was just set by isMouseOverRowMargin, so this is the height of the row whose
            // margin was pressed.
            startHeight = table.getRowHeight(row);
            // Row selection is turned off during the drag so that dragging does not select rows.
            // The previous setting is restored on release.
            rowSelectionAllowed = table.getRowSelectionAllowed();
            table.setRowSelectionAllowed(false);
        }
    }

    /**
     * Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased(MouseEvent e) {
        if (!dragging) {
            return;
        }
        table.setRowSelectionAllowed(rowSelectionAllowed);
        dragging = false;
        row = -1;
    }

    /**
     * Invoked when a mouse button is pressed on a component and then dragged. MOUSE_DRAGGED events will continue to be
     * delivered to the component where the first originated until the  mouse button is released (regardless of whether
     * the mouse position is within the bounds of the component).
     */
    public void mouseDragged(MouseEvent e) {
        if (!dragging) {
            return;
        }
        // The height follows the total travel since the press, not per-event deltas, and never
        // drops below 1 px. Example: a 40 px row dragged up 50 px becomes 1 px.
        int newHeight = startHeight + e.getY() - startY;
        if (newHeight < 1) {
            newHeight = 1;
        }
        table.setRowHeight(row, newHeight);
    }

    /**
     * Invoked when the mouse cursor has been moved onto a component but no buttons have been pushed.
     */
    public void mouseMoved(MouseEvent e) {
        if (isMouseOverRowMargin(e.getPoint())) {
            // The original cursor is captured only once, so repeated hovers never save the resize
            // cursor itself.
            if (lastCursor == null) {
                lastCursor = table.getCursor();
            }
            table.setCursor(resizeCursor);
        }
        else {
            // Before any margin hover lastCursor is null, which makes the table inherit its
            // parent's cursor.
            table.setCursor(lastCursor);
        }
    }

    /**
     * Returns true when mouse is over margin of a row (i.e. boundary between row heights).
     *
     * @param p point of mouse position.
     *
     * @return true if over margin of row.
     */
    private boolean isMouseOverRowMargin(Point p) {
        if (!table.isEnabled()) {
            return false;
        }
        row = table.rowAtPoint(p);
        int column = table.columnAtPoint(p);
        if (row != -1 && column != -1) {
            Rectangle r = table.getCellRect(row, column, true);
            // A 40 px cell starting at y 0 reports margin hits for y 35 to 39.
            return (p.y >= (r.y + r.height) - SENSITY);
        }
        return false;
    }

    /**
     * Unlike unregister, this keeps the table reference. It does nothing once unregister has
     * cleared the table.
     */
    public void removeListener() {
        if (table == null) return;
        table.removeMouseListener(this);
        table.removeMouseMotionListener(this);
    }
}
