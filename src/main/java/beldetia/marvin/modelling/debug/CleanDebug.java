package beldetia.marvin.modelling.debug;

import java.util.Vector;

/**
 * Helpers of the 3D clean's debug output.
 */
public class CleanDebug {
    private static int idCounter = 0;

    /** Gets a new unique prefix for debug file names. */
    public static synchronized String getNewStringID() {
        return "cd" + (idCounter++);
    }

    /**
     * Collects molfiles (under DEBUG/struc) with their selections and descriptions, to be shown
     * together in one viewer page.
     */
    public static class MolAppletRecorder {
        Vector names = new Vector();
        Vector sels = new Vector();
        Vector descs = new Vector();

        /** Adds a molfile. */
        public void add(String molFileName, String selection, String description) {
            names.add(molFileName);
            sels.add(selection);
            descs.add(description);
        }

        /** Places a button that shows all recorded molfiles. */
        public void place(String msg, String buttonLabel, debugPrintout debug) {
            int n = names.size();
            Printouts.placeApplet((String[]) names.toArray(new String[n]), msg,
                    (String[]) descs.toArray(new String[n]), (String[]) sels.toArray(new String[n]), n,
                    buttonLabel, debug);
        }
    }
}
