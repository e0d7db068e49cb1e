package beldetia.marvin.modelling.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A stand-alone HTML page of the debug output (popup pages).
 */
public class debugPrintHTML {
    private PrintWriter out;

    /** Opens the page and writes its header. */
    public debugPrintHTML(String fileName) {
        try {
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            out.println("<HTML><BODY>");
        } catch (IOException e) {
            System.err.println("Cannot write " + fileName + ": " + e.getMessage());
        }
    }

    /** Writes HTML text. */
    public void print(String s) {
        if (out != null) {
            out.print(s);
        }
    }

    /** Writes the footer and closes the page. */
    public void close() {
        if (out != null) {
            out.println("</BODY></HTML>");
            out.close();
            out = null;
        }
    }
}
