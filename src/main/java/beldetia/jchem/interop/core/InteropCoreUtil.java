package beldetia.jchem.interop.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class InteropCoreUtil {

    /**
     * Holds static helpers only and is not instantiable.
     */
    private InteropCoreUtil() {
    }


    /**
     * Renders the whole stack trace, including causes, as text through printStackTrace.
     */
    public static String getStackTrace(Throwable tbl) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        tbl.printStackTrace(printWriter);
        return stringWriter.toString();
    }


    /**
     * Throws a RuntimeException whose message is the stack trace of the
     * given throwable.
     */
    public static void throwRtWithStackTrace(Throwable tbl) {
        throw new RuntimeException(getStackTrace(tbl));
    }

}
