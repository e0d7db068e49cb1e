package beldetia.marvin.util;

import java.io.InputStream;

/**
 * Access to the run-time environment of the program.
 */
public class Environment {

    /**
     * Opens a resource of a class, falling back to the context class loader.
     * @param c the class whose loader is asked first
     * @param name the resource name; a leading "/" makes it absolute
     * @return the stream, or null if there is no such resource
     */
    public static InputStream getResourceAsStream(Class c, String name) {
        InputStream is = c.getResourceAsStream(name);
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (is == null && cl != null) {
            is = cl.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        }
        return is;
    }
}
