package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The HTML debug log of the 3D clean (DEBUG/htmls/index.html): nested levels, messages and
 * tables. Output is written while the nesting level is within the debug level.
 */
public class debugPrintout {
    /** Name of the log file. */
    public static final String FILE = "DEBUG" + File.separator + "htmls" + File.separator + "index.html";

    /** True while output is written; kept equal to getWillPrint(). */
    public boolean willPrint = false;
    private PrintWriter out;
    private int level = 0;
    private int debugLevel = 0;
    private boolean rowOpen = false;

    /** Creates a closed log; init() opens it. */
    public debugPrintout() {
    }

    /** Sets the deepest level that is printed. */
    public void setDebugLevel(int l) {
        debugLevel = l;
        update();
    }

    /** Opens the log file and writes its header. */
    public void init() {
        try {
            new File(FILE).getParentFile().mkdirs();
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FILE), "UTF-8"), true);
            out.println("<HTML><HEAD><TITLE>3D clean trace</TITLE></HEAD><BODY>");
            writeIcons();
        } catch (IOException e) {
            System.err.println("Cannot open the debug log: " + e.getMessage());
        }
        update();
    }

    /** Writes the row icons of the Tracer (img/*.gif beside the log): one-pixel GIFs of a colour each. */
    private static void writeIcons() throws IOException {
        String[] names = {"incDetail", "incDetail-notFollow", "switchTask", "reportError",
            "incLevel-infovis", "incLevel-noinfovis"};
        int[] colours = {0x339933, 0xbbbbbb, 0x3366cc, 0xcc0000, 0xff9900, 0xeeeeee};
        File dir = new File(new File(FILE).getParentFile(), "img");
        dir.mkdirs();
        for (int i = 0; i < names.length; ++i) {
            int c = colours[i];
            byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (c >> 16), (byte) (c >> 8), (byte) c, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
            FileOutputStream f = new FileOutputStream(new File(dir, names[i] + ".gif"));
            f.write(gif);
            f.close();
        }
    }

    private void update() {
        willPrint = out != null && level <= debugLevel;
    }

    /** Writes the footer and closes the log. */
    public void close() {
        if (out != null) {
            out.println("</BODY></HTML>");
            out.close();
            out = null;
        }
        update();
    }

    /** Sets the nesting level directly. */
    public void setLevel(int l) {
        level = Math.max(l, 0);
        update();
    }

    /** Tells whether output is written. */
    public boolean getWillPrint() {
        return willPrint;
    }

    /** Gets the writer of the log (for stack traces). */
    public PrintWriter getPrintWriter() {
        return out != null ? out : new PrintWriter(new java.io.StringWriter());
    }

    /** Writes HTML text. */
    public void print(String s) {
        if (willPrint) {
            out.print(s);
            out.flush();
        }
    }

    /** Writes a line. */
    public void println(String s) {
        print(s + "<BR>\n");
    }

    /** Writes a bold line. */
    public void printB(String s) {
        println("<B>" + s + "</B>");
    }

    /** Writes a bold centred header. */
    public void printBC(String s) {
        print("<CENTER><B>" + s + "</B></CENTER>\n");
    }

    /** Writes a rule. */
    public void printHR() {
        print("<HR>\n");
    }

    /** Writes a vector. */
    public void printVector(double[] v) {
        StringBuffer s = new StringBuffer("(");
        for (int i = 0; v != null && i < v.length; ++i) {
            s.append(i > 0 ? ", " : "").append(formatNumber(v[i]));
        }
        println(s.append(")").toString());
    }

    /** Writes an error line. */
    public void reportError(String s) {
        println("<FONT COLOR=red>ERROR: " + s + "</FONT>");
    }

    /** Opens a nested level under a label. */
    public void incLevel(String label) {
        print("<B>" + label + "</B><DIV style=\"margin-left:20px\">\n");
        level++;
        update();
    }

    /** Closes a nested level. */
    public void decLevel() {
        if (level > 0) {
            level--;
            update();
            print("</DIV>\n");
        }
    }

    /** Closes a nested level, then writes a label. */
    public void decLevel(String label) {
        decLevel();
        println(label);
    }

    /** Starts a table. */
    public void Tstart() {
        print("<TABLE border=1>\n");
        rowOpen = false;
    }

    /** Starts a row. */
    public void Trow() {
        print((rowOpen ? "</TR>" : "") + "<TR>");
        rowOpen = true;
    }

    /** Ends the table. */
    public void Tstop() {
        print((rowOpen ? "</TR>" : "") + "</TABLE>\n");
        rowOpen = false;
    }

    /** Writes a cell. */
    public void Tprint(String s) {
        print("<TD>" + s + "</TD>");
    }

    /** Writes a cell spanning columns. */
    public void Tprint(int colspan, String s) {
        print("<TD colspan=" + colspan + ">" + s + "</TD>");
    }

    /** Writes a bold cell. */
    public void TprintB(String s) {
        Tprint("<B>" + s + "</B>");
    }

    /** Writes a bold centred cell. */
    public void TprintBC(String s) {
        print("<TD align=center><B>" + s + "</B></TD>");
    }

    /** Writes a bold centred cell spanning columns. */
    public void TprintBC(int colspan, String s) {
        print("<TD colspan=" + colspan + " align=center><B>" + s + "</B></TD>");
    }

    /** Writes a centred cell. */
    public void TprintC(String s) {
        print("<TD align=center>" + s + "</TD>");
    }

    /** Formats a number with 4 decimals. */
    public static String formatNumber(double d) {
        return Double.isNaN(d) || Double.isInfinite(d) ? "" + d : String.format(java.util.Locale.ROOT, "%.4f", d);
    }
}
