package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Vector;

/**
 * Fuses two parts that overlap in several anchor atoms: each conformer of the second part is
 * moved rigidly onto the anchors of each conformer of the first, and the joined conformers
 * are ranked like those of FragFragFuser.
 */
public class OABuildCommand extends BuildCommand {
    private BuildSequence.BuildFuse cmd;
    private BuildCommand builder1, builder2;

    /** Creates the command and the commands of the two parts. */
    public OABuildCommand(BuildCommand parent, BuildSequence.BuildFuse cmd) {
        this.cmd = cmd;
        setParentCommand(parent);
        debugPrintout debug = CleanArgs.getDebug();
        builder1 = FragClean.createBuildCommand(this, cmd.getFrag1(), cmd.getMol(), null, debug);
        addSubtree(builder1);
        builder2 = FragClean.createBuildCommand(this, cmd.getFrag2(), cmd.getMol(), null, debug);
        addSubtree(builder2);
    }

    void initProgressMonitor() {
    }

    myMolecule getOrigMol() {
        return cmd.getMol();
    }

    BuildSequence.Build getCommand() {
        return cmd;
    }

    boolean hasDirectBuildChildFailed() {
        return builder1.hasDirectFragmentBuildChildFailed() || builder2.hasDirectFragmentBuildChildFailed();
    }

    /**
     * The frame of the anchors in a conformer: along the bond from the ring atom oa[0] to the
     * chain atom oa[1], turned by the line of the ring neighbours oa[2] and oa[3].
     */
    private static double[][] anchorFrame(double[][] c, int[] list, int[] oa) {
        double[] a = c[FragFragFuser.index(list, oa[0])];
        double[] d = V.minus(c[FragFragFuser.index(list, oa[2])], c[FragFragFuser.index(list, oa[3])]);
        return FragFragFuser.frame(a, c[FragFragFuser.index(list, oa[1])], V.plus(a, d));
    }

    int invokeBuild(int expected) {
        int[] oa = cmd.getResolvedOA();
        int[] l1 = builder1.atomList, l2 = builder2.atomList;
        debugPrintout debug = CleanArgs.getDebug();
        Vector cand = new Vector();
        int[] atoms = FragFragFuser.union(l1, l2);
        for (int i = 0; i < builder1.coords.length; ++i) {
            double[][] l = builder1.coords[i];
            double[][] to = anchorFrame(l, l1, oa);
            for (int j = 0; j < builder2.coords.length; ++j) {
                double[][] r = builder2.coords[j];
                double[][] fr = anchorFrame(r, l2, oa);
                double dev = 0;
                for (int k = 0; k < oa.length; ++k) {
                    dev = Math.max(dev, V.dist(l[FragFragFuser.index(l1, oa[k])],
                            FragFragFuser.transform(r[FragFragFuser.index(l2, oa[k])], fr, to)));
                }
                if (dev > 1.0) {
                    continue;
                }
                cand.add(FragFragFuser.join(atoms, l1, l2, l, r, fr, to));
            }
        }
        if (debug != null) {
            debug.println("Overlapping anchors fused: " + cand.size() + " joined conformers");
        }
        return FragFragFuser.finish(this, l1, l2, cand, expected);
    }
}
