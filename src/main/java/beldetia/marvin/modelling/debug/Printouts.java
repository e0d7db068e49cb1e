package beldetia.marvin.modelling.debug;

/**
 * Printouts of the 3D clean's debug log.
 */
public class Printouts {
    /**
     * Writes a button into the log that opens a popup page (DEBUG/popup) showing the given
     * molfiles of DEBUG/struc in a structure viewer, each with its description.
     */
    public static void placeApplet(String[] molFileNames, String msg, String[] descriptions,
            String[] selections, int count, String buttonLabel, debugPrintout debug) {
        if (debug == null) {
            return;
        }
        String id = CleanDebug.getNewStringID();
        debug.print("<script type=\"text/javascript\">\nfunction NewWindow_" + id + "(){\n"
                + "  window.open(\"../popup/" + id + ".html\",\"xname\",\"resizable=yes,scrollbars=yes,"
                + "width=400,height=500\");\n}\n</script>\n");
        debug.print("<FORM><input type=\"button\" value=\"" + buttonLabel + "\" OnClick=\"NewWindow_"
                + id + "()\"></FORM>");
        debugPrintHTML ap = new debugPrintHTML("DEBUG/popup/" + id + ".html");
        ap.print("<CENTER>" + msg + "</CENTER><BR>\n<TABLE border=1>\n");
        for (int i = 0; i < count; ++i) {
            ap.print("<TR><TD><A HREF=\"../struc/" + molFileNames[i] + "\">" + molFileNames[i]
                    + "</A></TD><TD>" + descriptions[i] + "</TD><TD>"
                    + (selections[i] == null ? "" : selections[i]) + "</TD></TR>\n");
        }
        ap.print("</TABLE>\n<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
        ap.close();
    }
}
