package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.Vector;

/**
 * The options of the 3D clean and its trace. The option string holds rows separated by
 * spaces or commas; the tokens of a row are separated by colons, the first naming the option:
 * "trace:LM5:V3_2", "tracehelp", "conformers:5", "writefinals:out", "hyperfine", "verbose".
 */
public class CleanArgs {
    /** Optimization step limits; OPT_LIMITS_FINALOPT indexes the limit of the final optimization. */
    public static double[] OPT_LIMITS_VALUES = {100, 1000};
    /** Index of the final optimization's step limit in OPT_LIMITS_VALUES. */
    public static int OPT_LIMITS_FINALOPT = 1;
    /** Conformers closer than this RMSD (of interatomic distances) to a better one are dropped. */
    public static double OPT_FINALSTEP_MINRMSD = 0.1;
    /** Runs a fine optimization of the conformers after the build ("hyperfine"). */
    public static boolean OPT_FRAGCLEAN_HYPERFINE = false;
    /** Set by a caller that can cancel a running clean; null when it cannot be cancelled. */
    public static Canceller cleanCanceller = null;
    /** Verbose level: above 0 the steps are logged to System.err ("verbose"). */
    public static int verboseLevel = 0;

    private static Tracer tracer = null;
    private static String indent = "";

    /** Tells whether a running clean should stop. */
    public interface Canceller {
        /** Tells whether the clean is cancelled. */
        boolean isCancelled();
    }

    /** Splits an option string into rows of tokens. */
    public static String[][] parse(String opts) {
        Vector rows = new Vector();
        String[] r = opts == null ? new String[0] : opts.trim().split("[\\s,]+");
        for (int i = 0; i < r.length; ++i) {
            if (r[i].length() > 0) {
                rows.add(r[i].split(":"));
            }
        }
        return (String[][]) rows.toArray(new String[rows.size()][]);
    }

    /** Gets the row of an option, or null. */
    public static String[] getOption(String[][] rows, String name) {
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i].length > 0 && rows[i][0].equalsIgnoreCase(name)) {
                return rows[i];
            }
        }
        return null;
    }

    /**
     * Applies the options of a clean: prints the trace help for "tracehelp", starts the trace
     * (HTML log under DEBUG/) with its restriction tokens for "trace", sets the verbose level
     * and the hyperfine step.
     */
    public static void setOptions(String[][] rows) {
        Tracer.checkTracehelp(rows);
        closeTracer();
        String[] t = getOption(rows, "trace");
        if (t != null) {
            tracer = new Tracer();
            tracer.parseOptionParameters(t);
        }
        verboseLevel = getOption(rows, "verbose") != null ? 1 : 0;
        OPT_FRAGCLEAN_HYPERFINE = getOption(rows, "hyperfine") != null;
    }

    /** Closes the trace log of the last clean, if any. */
    public static void closeTracer() {
        if (tracer != null) {
            tracer.close();
            tracer = null;
        }
    }

    /** Gets the tracer, null when no trace runs. */
    public static Tracer getTracer() {
        return tracer;
    }

    /** Gets the printer of the trace's current level, null when nothing is printed there. */
    public static debugPrintout getDebug() {
        return tracer == null ? null : tracer.getDebug();
    }

    /** Tells whether verbose messages are printed. */
    public static boolean doVerbose() {
        return verboseLevel > 0;
    }

    /** Prints a verbose message and indents the following ones. */
    public static void verboseInc(String s) {
        verbose(s);
        indent += "  ";
    }

    /** Prints a verbose message. */
    public static void verbose(String s) {
        if (doVerbose() && s.length() > 0) {
            System.err.println(indent + s);
        }
    }

    /** Removes one indentation, then prints a verbose message. */
    public static void verboseDec(String s) {
        indent = indent.substring(Math.min(2, indent.length()));
        verbose(s);
    }
}
