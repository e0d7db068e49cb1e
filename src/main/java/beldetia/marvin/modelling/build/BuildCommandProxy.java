package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.struc.myMolecule;

/**
 * Takes the conformers of a target command that several proxies share, so that they are
 * built once.
 */
public class BuildCommandProxy extends BuildCommand {
    private BuildCommand target;
    private BuildSequence.ProxyBuild cmd;

    /** Creates a proxy of a shared target. */
    public BuildCommandProxy(BuildCommand parent, BuildCommand target, BuildSequence.ProxyBuild cmd) {
        setParentCommand(parent);
        this.target = target;
        this.cmd = cmd;
    }

    void initProgressMonitor() {
    }

    myMolecule getOrigMol() {
        return target.getOrigMol();
    }

    BuildSequence.Build getCommand() {
        return cmd;
    }

    boolean hasDirectBuildChildFailed() {
        return target.hasDirectFragmentBuildChildFailed();
    }

    int invokeBuild(int expected) {
        int s = target.build(expected);
        coords = target.coords;
        energies = target.energies;
        atomList = target.atomList;
        return s;
    }
}
