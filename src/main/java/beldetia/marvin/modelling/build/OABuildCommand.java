package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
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
        return builder1.hasDirectFragmentBuildChildFailed_0() || builder2.hasDirectFragmentBuildChildFailed_0();
    }

    int invokeBuild(int expected) {
        int[] oa = cmd.getResolvedOA();
        int[] l1 = builder1.atomList, l2 = builder2.atomList;
        debugPrintout debug = CleanArgs.getDebug();
        Vector cand = new Vector();
        int[] atoms = FragFragFuser.union(l1, l2);
        for (int i = 0; i < builder1.coords.length; ++i) {
            double[][] l = builder1.coords[i];
            double[][] to = FragFragFuser.frame(l[FragFragFuser.index(l1, oa[0])],
                    l[FragFragFuser.index(l1, oa[1])], l[FragFragFuser.index(l1, oa[2])]);
            for (int j = 0; j < builder2.coords.length; ++j) {
                double[][] r = builder2.coords[j];
                double[][] fr = FragFragFuser.frame(r[FragFragFuser.index(l2, oa[0])],
                        r[FragFragFuser.index(l2, oa[1])], r[FragFragFuser.index(l2, oa[2])]);
                double dev = 0;
                for (int k = 0; k < oa.length; ++k) {
                    dev = Math.max(dev, BuildCommand.dist(l[FragFragFuser.index(l1, oa[k])],
                            FragFragFuser.transform(r[FragFragFuser.index(l2, oa[k])], fr, to)));
                }
                if (dev > 0.5) {
                    continue;
                }
                double[][] u = new double[atoms.length][];
                for (int k = 0; k < atoms.length; ++k) {
                    int li = FragFragFuser.index(l1, atoms[k]);
                    u[k] = li >= 0 ? l[li].clone()
                            : FragFragFuser.transform(r[FragFragFuser.index(l2, atoms[k])], fr, to);
                }
                cand.add(u);
            }
        }
        if (debug != null) {
            debug.println("Overlapping anchors fused: " + cand.size() + " joined conformers");
        }
        return FragFragFuser.finish(this, l1, l2, cand, expected);
    }
}
