/*
 * Installs default cell renderers on a TreeTable, keyed by cell class, plus a column-1 renderer
 * showing each row's leaf-node count. That count appears either as centred text or as a bar scaled
 * against the largest top-level cluster. The constructor sets the MViewPane, String and ChartPanel
 * renderers, setTreeRenderer adds the TreeRenderer one, and onRemove clears all four. The String,
 * MViewPane and compound renderers draw a bottom and right matte border in the table's grid colour
 * as grid lines.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.marvin.beans.MViewPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Installs the cell renderers of a TreeTable.
 */
public class TreeTableRendererFactory {
    TreeTable treeTable = null;

    public TreeTableRendererFactory(TreeTable treeTable) {
        this.treeTable = treeTable;
        setRenderers();
    }

    public void onRemove() {
        treeTable.setDefaultRenderer(TreeRenderer.class, null);
        treeTable.setDefaultRenderer(MViewPane.class, null);
        treeTable.setDefaultRenderer(String.class, null);
        treeTable.setDefaultRenderer(ChartPanel.class, null);
        // Drops the table reference, so onRemove must be the last call on this factory.
        treeTable = null;
    }

    public void setTreeRenderer(TreeRenderer treeRenderer) {
        treeTable.setDefaultRenderer(TreeRenderer.class, treeRenderer);
    }

    /**
     * Example: top-level leaf counts 3, 8 and 5 give maxCount 8, so a row with count 4 fills half
     * the bar.
     */
    public void setCompoundCountRenderer(MGraph graph, boolean onlyStringRenderer) {
        if (onlyStringRenderer) {
            // Column 1 is addressed by its fixed index in the column model.
            treeTable.getColumnModel().getColumn(1).setCellRenderer(treeTable.getDefaultRenderer(String.class));
        }
        else {
            int maxCount = 0;
            // With no top-level clusters maxCount stays 0, and paintComponent then skips scaling
            // and fills the whole bar.
            for (int i = 0; i < graph.getTopLevelClusterCount(); i++) {
                final int count = graph.getTopLevelCluster(i).getLeafNodeCount();
                if (count > maxCount) {
                    maxCount = count;
                }
            }
            // One panel serves every row; getTableCellRendererComponent resets its count before
            // each cell is painted.
            JCompoundPanel comp = new JCompoundPanel(this);
            comp.setMaxValue(maxCount);
            treeTable.getColumnModel().getColumn(1).setCellRenderer(comp);
        }
    }

    private void setRenderers() {
        treeTable.setDefaultRenderer(MViewPane.class, new MViewPaneRenderer(this));
        treeTable.setDefaultRenderer(String.class, new StringRenderer(this));
        treeTable.setDefaultRenderer(ChartPanel.class, ChartPanel.getMChartPanelCellRenderer());
    }

    /**
     * Builds a fresh renderer only for String and MViewPane; other classes yield null.
     */
    public TableCellRenderer getRenderer(Class clazz) {
        TableCellRenderer retVal = null;
        if (clazz.equals(String.class)) {
            retVal = new StringRenderer(this);
        }
        else if (clazz.equals(TreeRenderer.class)) {
        }
        else if (clazz.equals(MViewPane.class)) {
            retVal = new MViewPaneRenderer(this);
        }
        else if (clazz.equals(ChartPanel.class)) {
        }
        return retVal;
    }

    /**
     * Renderer that shows the MViewPane cell value itself, with a grid border.
     */
    public static class MViewPaneRenderer extends MViewPane implements TableCellRenderer {
        private final TreeTableRendererFactory factory;

        public MViewPaneRenderer(TreeTableRendererFactory factory) {
            this.factory = factory;
        }
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            ((MViewPane) value).setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, table.getGridColor()));
            return (MViewPane) value;
        }
    }

    /**
     * Renderer that displays strings centered, with a grid border.
     */
    static class StringRenderer extends DefaultTableCellRenderer {
        private final TreeTableRendererFactory factory;

        public StringRenderer(TreeTableRendererFactory factory) {
            this.factory = factory;
            setHorizontalAlignment(JLabel.CENTER);
            // noFocusBorder is the DefaultTableCellRenderer border used for cells without focus.
            // The grid colour is read once, here.
            this.noFocusBorder = BorderFactory.createMatteBorder(0, 0, 1, 1, factory.treeTable.getGridColor());
        }
    }

    static class JCompoundPanel extends JPanel implements TableCellRenderer {

        private final TreeTableRendererFactory factory;

        public JCompoundPanel(TreeTableRendererFactory factory) {
            this.factory = factory;
            this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, factory.treeTable.getGridColor()));
        }

        /**
         * max comes from setMaxValue; count is the value of the cell being painted.
         */
        int max;
        int count;

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int xoffset, yoffset, w;
            // A count of exactly 1 shows only the number, with no bar.
            if (count != 1) {
                xoffset = ((getWidth() < 40) ? 3 : 10);
                // Narrow cells get a 3px horizontal inset, otherwise 10px. A height of 30 gives
                // yoffset 5 and a bar 20 pixels high.
                yoffset = ((getHeight() < 20) ? 3 : (getHeight() - 20) / 2);
                w = getWidth() - 2 * xoffset;
                // The outline sits one pixel outside the fill area and uses the current graphics
                // colour.
                g.drawRect(xoffset - 1, yoffset - 1, w + 1, getHeight() - 2 * yoffset + 1);
                g.setColor(Color.white);
                g.fillRect(xoffset, yoffset, w, getHeight() - 2 * yoffset);
                g.setColor(ClusterViewer.MARK_COLOR);
                if (max != 0) {
                    // Float division keeps the ratio fractional: w 100, count 4 and max 8 give 50.
                    w = (int) (w * ((float) count / max));
                }
                g.fillRect(xoffset, yoffset, w, getHeight() - 2 * yoffset);
                g.setColor(Color.black);
            }
            xoffset = (getWidth() - g.getFontMetrics().stringWidth("" + count)) / 2;
            // The number is centred horizontally. A height of 30 and font height 16 put the
            // baseline at (30 + 8) / 2 = 19.
            yoffset = (getHeight() + g.getFontMetrics().getHeight() / 2) / 2;
            g.drawString("" + count, xoffset, yoffset);
        }

        private void setValue(int count) {
            this.count = count;
        }

        public void setMaxValue(int count) {
            max = count;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The cell value must be a String holding an integer; anything else makes parseInt
            // throw NumberFormatException.
            setValue(Integer.parseInt((String) value));
            return this;
        }
    }


}
