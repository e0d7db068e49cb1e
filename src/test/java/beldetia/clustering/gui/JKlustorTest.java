/*
 * Drives the JKlustor Swing window on the sphere-exclusion result of the shared test structures.
 * open builds the frame and sets the graph on the event thread. find searches a component tree.
 * answer polls showing dialogs and clicks a button or approves a file. drawnPixels paints a
 * component offscreen to show that it draws something. The exit test runs main in a second JVM,
 * because the exit path ends the process, and judges the outcome by that process's exit code and
 * the exported file.
 */
package beldetia.clustering.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.clustering.SphereExclusion;
import beldetia.clustering.SphereExclusionTest;
import beldetia.clustering.gui.component.TreeTable;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JKlustorTest {

    /** Opens the window as SphereExclusion.main does, on the test structures. */
    static JKlustor open() throws Exception {
        final SphereExclusion se = SphereExclusionTest.cluster(SphereExclusionTest.SMILES, SphereExclusion.SELECT_SMALLEST_DISTANCE, 0.35f);
        // The one-element array lets the anonymous Runnable hand back the window. invokeAndWait
        // returns only after run completes, so jk[0] is set when it is read.
        final JKlustor[] jk = new JKlustor[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(JKlustor.title + " " + JKlustor.version);
                jk[0] = new JKlustor(frame);
                frame.setVisible(true);
                jk[0].setGraph(se.buildGraph());
            }
        });
        return jk[0];
    }

    static Component find(Container c, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component x = c.getComponent(i);
            // A null text switches the search to file choosers. Otherwise a button matches only by
            // its exact label.
            if (text == null ? x instanceof JFileChooser : x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
                return x;
            }
            // The search is depth-first and returns the first match in component order, or null.
            if (x instanceof Container && (x = find((Container) x, text)) != null) {
                return x;
            }
        }
        return null;
    }

    /** Waits for a dialog, then clicks its button, or chooses the file in its file chooser. */
    static void answer(final String button, final File file) throws Exception {
        // 200 tries at 50 ms each give a dialog about ten seconds to appear before the
        // AssertionError.
        for (int t = 0; t < 200; t++) {
            Window[] w = Window.getWindows();
            for (int i = 0; i < w.length; i++) {
                // Only showing dialogs are searched, so hidden windows left from earlier steps are
                // ignored.
                final Component c = w[i] instanceof Dialog && w[i].isShowing() ? find(w[i], button) : null;
                if (c != null) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // With a file, c was found with a null button text and is therefore
                            // the JFileChooser.
                            if (file == null) {
                                ((AbstractButton) c).doClick();
                            } else {
                                ((JFileChooser) c).setSelectedFile(file);
                                ((JFileChooser) c).approveSelection();
                            }
                        }
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + button);
    }

    /** Counts the pixels painted in another colour than the top left one. */
    static int drawnPixels(Component c, int w, int h) {
        // The component is sized by hand because it is painted outside any layout. print then
        // draws it into the image.
        c.setSize(w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        c.print(img.getGraphics());
        int n = 0;
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < rgb.length; i++) {
            // The top left pixel is taken as the background. For example, a cell whose 200x80
            // pixels all share that colour counts 0.
            n += rgb[i] != rgb[0] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void window() throws Exception {
        // The cluster viewer's first child is a scroll pane whose view is the tree table.
        final TreeTable t = (TreeTable) ((JScrollPane) open().getClusterViewer().getComponent(0)).getViewport().getView();
        ArrayList counts = new ArrayList();
        for (int r = 0; r < t.getRowCount(); r++) {
            counts.add(t.getValueAt(r, 1));
        }
        Collections.sort(counts);
        // Column 1 holds member counts. Before expanding, there is one row per cluster, with sizes
        // 1, 1, 2 and 3.
        assertEquals("[1, 1, 2, 3]", counts.toString());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // a click on the expand handle of each cluster row opens it
                for (int r = 3; r >= 0; r--) {
                    Rectangle c = t.getCellRect(r, 0, true);
                    // The press lands 6 pixels into the first cell at mid-height, where the expand
                    // handle is expected.
                    t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                            c.x + 6, c.y + c.height / 2, 1, false, MouseEvent.BUTTON1));
                }
            }
        });
        // 4 cluster rows plus 7 member rows give 11.
        assertEquals(11, t.getRowCount());
        for (int r = 0; r < t.getRowCount(); r++) {
            // The smallest input structure, benzene, has six atoms, so every row's molecule must
            // have at least that many.
            assertTrue(((MViewPane) t.getValueAt(r, 2)).getMolecule().getAtomCount() >= 6);
            assertTrue("structure drawn in row " + r, drawnPixels(t.prepareRenderer(t.getCellRenderer(r, 2), r, 2), 200, 80) > 50);
        }
        // the count column draws a bar
        assertTrue(drawnPixels(t.getColumnModel().getColumn(1).getCellRenderer().getTableCellRendererComponent(t, "3", false, false, 0, 1), 100, 40) > 1000);
    }

    /** The export holds each molecule once, with its cluster id. */
    static void assertExport(File f) throws Exception {
        MolImporter mi = new MolImporter(f.getPath());
        Hashtable clusters = new Hashtable();
        Molecule m;
        while ((m = mi.read()) != null) {
            String id = m.getProperty("CLUSTER_ID");
            // Each member's ID is appended, space-separated, to the text kept for its CLUSTER_ID.
            clusters.put(id, (clusters.containsKey(id) ? clusters.get(id) + " " : "") + m.getProperty("ID"));
        }
        ArrayList groups = new ArrayList(clusters.values());
        Collections.sort(groups);
        // The groups are sorted as strings and must match the smallest-distance clustering at
        // 0.35.
        assertEquals("[0 1, 2 3 4, 5, 6]", groups.toString());
    }

    /** Cancel keeps the window; Yes exports and exits, No exits without exporting. */
    @Test
    public void exit() throws Exception {
        String[] answers = {"Yes", "No"};
        for (int i = 0; i < 2; i++) {
            // The nanoTime suffix keeps the two runs from sharing an export file.
            File f = new File(System.getProperty("java.io.tmpdir"), "jklustor-exit-" + System.nanoTime() + ".sdf");
            // The child JVM uses this JVM's java binary and class path and runs main below.
            // inheritIO shows its output here.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), JKlustorTest.class.getName(), answers[i], f.getPath())
                    .inheritIO().start();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            // main ends with 3 after its 30-second wait, or with 4 if Cancel closed the window. So
            // 0 means the program exited by itself before either.
            assertEquals(0, p.exitValue());
            if (i == 0) {
                assertExport(f);
            } else {
                // After No, the program must exit without writing the file.
                assertFalse(f.exists());
            }
        }
    }

    /**
     * Run in a second JVM, since the program exits: the close box, answered Cancel, then Exit
     * from the File menu (Alt+X), answered as the first argument says.
     */
    public static void main(String[] args) throws Exception {
        // The frame is reached as the window ancestor of the cluster viewer.
        final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(open().getClusterViewer());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The closing event is posted later so that a dialog it shows does not block this
                // thread, which must stay free to answer it.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        answer("Cancel", null);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Cancel must leave the window showing. Otherwise the run ends with 4, which fails
                // the parent's exit value check.
                if (!frame.isShowing()) {
                    System.exit(4);
                }
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JMenu file = frame.getJMenuBar().getMenu(0);
                for (int i = 0; i < file.getItemCount(); i++) {
                    // JMenu.getItem returns null for entries that are not menu items, such as
                    // separators, so those are skipped. Exit is found by its Alt+X accelerator.
                    if (file.getItem(i) != null && KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK).equals(file.getItem(i).getAccelerator())) {
                        file.getItem(i).doClick();
                    }
                }
            }
        });
        answer(args[0], null);
        if (args[0].equals("Yes")) {
            // After Yes, a file chooser follows, and the export path from the second argument is
            // chosen in it.
            answer(null, new File(args[1]));
        }
        // If the program has not exited within 30 seconds, exiting with 3 makes the parent's check
        // fail.
        Thread.sleep(30000);
        System.exit(3);
    }
}
