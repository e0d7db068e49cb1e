package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.build.FragClean;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.util.myList;
import beldetia.struc.Molecule;

/**
 * The 3D clean module: Molecule.clean(3, opts) calls clean(Molecule, String). The options
 * (see CleanArgs): "conformers:N" builds N conformers and stores them in the molecule
 * (property object "conformers"), "writefinals:prefix" writes each fragment's conformers to
 * prefix.i.sdf, "hyperfine" adds a fine optimization, "verbose" logs the steps, "trace" with
 * restriction tokens writes the HTML log under DEBUG/, "tracehelp" prints the trace help.
 */
public class Clean3D {
    /** Least metric square between a placed atom and a fragment atom it has no wish to. */
    public static double OPT_CP_MINMET = 2.0;
    /** Times the search for equivalent conformers (set with "verbose"). */
    public static Stopper OPT_stopper_equivalences = null;
    /** Times the set-up of overlapping-anchor fuses (set with "verbose"). */
    public static Stopper OPT_stopper_OAtrigger = null;
    /** Skips the build (reports failure), for debugging the tree set-up. */
    public static boolean OPT_DEBUG_SKIPBUILD = false;

    /** A stopwatch summing the time between start() and stop(). */
    public static class Stopper {
        private long sum, started;

        /** Starts timing. */
        public void start() {
            started = System.nanoTime();
        }

        /** Stops timing and adds the time. */
        public void stop() {
            sum += System.nanoTime() - started;
        }

        public String toString() {
            return (sum / 1000000) + " ms";
        }
    }

    /**
     * Cleans a molecule in 3D: writes the coordinates of its best conformer into it.
     * @throws IllegalArgumentException if no conformer could be built
     */
    public static void clean(Molecule m, String opts) {
        String[][] rows = CleanArgs.parse(opts);
        CleanArgs.setOptions(rows);
        boolean verbose = CleanArgs.doVerbose();
        OPT_stopper_equivalences = verbose ? new Stopper() : null;
        OPT_stopper_OAtrigger = verbose ? new Stopper() : null;
        String[] conf = CleanArgs.getOption(rows, "conformers");
        String[] finals = CleanArgs.getOption(rows, "writefinals");
        int n = conf != null && conf.length > 1 ? Integer.parseInt(conf[1]) : 1;
        myList params = new myList();
        params.add(new FuseBuilder.CleanParams(rows));
        Tracer tr = CleanArgs.getTracer();
        boolean ok;
        try {
            if (tr != null) {
                tr.incDetail(Tracer.TIDS.MODFUNC);
                tr.incDetail(Tracer.TIDS.STARTCLEAN);
            }
            ok = FragClean.startClean(m, params, null, false, conf != null, n, n, true,
                    finals != null, finals != null && finals.length > 1 ? finals[1] : "finals");
            if (tr != null) {
                tr.decDetail();
                tr.decDetail();
            }
        } finally {
            CleanArgs.closeTracer();
        }
        if (verbose) {
            CleanArgs.verbose("equivalence search " + OPT_stopper_equivalences + ", OA set-up "
                    + OPT_stopper_OAtrigger);
        }
        if (!ok) {
            throw new IllegalArgumentException("3D clean failed");
        }
    }
}
