package beldetia.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Finds the code base: the directory that holds the classes or the jar of the program.
 */
public class FindCodeBase {

    /**
     * Gets the code base directory.
     * @return the directory path, or null if it cannot be found
     */
    public static String getCodeBaseDir() {
        CodeSource cs = FindCodeBase.class.getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null) {
            return null;
        }
        try {
            File f = new File(cs.getLocation().toURI());
            return f.isDirectory() ? f.getPath() : f.getParent();
        } catch (URISyntaxException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
