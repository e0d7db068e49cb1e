package beldetia.clustering.gui.component;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A chart shown in a table cell.
 */
public class ChartPanel extends JPanel {

    /**
     * Gets the cell renderer of chart cells: it shows the cell's own chart.
     */
    public static TableCellRenderer getMChartPanelCellRenderer() {
        return new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                return (ChartPanel) value;
            }
        };
    }
}
