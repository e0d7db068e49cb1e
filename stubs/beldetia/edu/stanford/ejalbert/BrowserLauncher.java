package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for a third-party browser launcher whose old API no served library keeps: it opens
 * a URL in the system's web browser through java.awt.Desktop, falling back to xdg-open.
 */
public class BrowserLauncher {
    /**
     * Opens a URL in the system's web browser.
     * @param url the URL
     * @throws IOException if no browser can be started
     */
    public static void openURL(String url) throws IOException {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (URISyntaxException ex) {
            throw new IOException(url + ": " + ex.getMessage());
        } catch (RuntimeException ex) {
            // Desktop is not usable here, xdg-open is tried below.
        }
        new ProcessBuilder("xdg-open", url).start();
    }
}
