/*
 * Turns a page path into a file URL and, on the Swing event thread, shows a small host frame
 * holding a molecule panel. A help window is opened beside it. Help is wired through named
 * callbacks: the panel is passed first, then the page to show. Every other showing window is then
 * reported, and closing the host frame ends the program.
 */
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Help;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens the help window of a panel on a page (examples/help/index.html by default).
 * Run: java -cp CLASSPATH examples/HelpExample.java [page.html]
 */
public class HelpExample {
    public static void main(String[] args) throws Exception {
        final URL page = new File(args.length > 0 ? args[0] : "examples/help/index.html")
                .toURI().toURL();
        // invokeAndWait builds the Swing components on the event dispatch thread and makes main
        // wait until run returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame host = new JFrame("Host");
                // EXIT_ON_CLOSE ties the program's end to the host frame, which keeps it running
                // after main returns.
                host.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                MolPanel panel = new MolPanel();
                host.add(panel);
                host.setSize(200, 100);
                host.setVisible(true);

                Help help = new Help();
                help.callback("setMolPanel", panel);
                help.callback("showURL", page);
                // Every showing window other than the host is reported as showing the page, which
                // picks out the help window opened just above.
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; ++i) {
                    if (windows[i] != host && windows[i].isShowing()) {
                        System.out.println("Window \"" + ((Frame) windows[i]).getTitle()
                                + "\" shows " + page);
                    }
                }
                System.out.println("Close the Host window to quit.");
            }
        });
    }
}
