/*
 * Builds 3D coordinates for a molecule by splitting it into fragments through a
 * ConformersDescriptor, building a command tree for each fragment and writing the resulting
 * conformers back. startClean is the entry point. The MultiFragBuildCommand constructor turns each
 * fragment's BuildSequence into a tree through createRootBuildCommand, and createBuildCommand
 * picks a direct, fuse, simple or proxy command for each sequence node. The static proxyTargets
 * vector is shared state: it lets proxies with an equal base share one target command, and it is
 * emptied after each fragment tree and replaced when a new root is made. FragFragFuseBuildCommand
 * builds two child commands and fuses their results through a FragFragFuser.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.Vector;

/**
 * Top class of the fragment build processing.
 * Provides entry points to build algorithm execution.
 */
public class FragClean {
    /**
     * Main run interface: Builds a molecule from different fragments
     * of which 3D structure is known.
     * Transforms build result back into the molecule.
     *
     * @param m molecule to build
     * @param paramIters build parameters, printed out in debug mode
     * @param progress Progress monitor
     * @param lookupFrags passed to the build sequence of each fragment
     * @param fillconfdesc if true, the conformers are stored in the source
     *        structure (storeInSourceStructure())
     * @param expectedConformerCount number of conformers to build
     *        (forced to 1 unless fillconfdesc is set)
     * @param reportedConformerCount number of conformers stored per fragment,
     *        non-positive to store all of them
     * @param killflags passed to writing the coordinates back
     * @param writefinals if true, the final conformers of each fragment are written to files
     * @param finalsprefix Prefix for the written files
     */
    public static boolean startClean(Molecule m, myList paramIters,
                                     ProgressMonitor progress,
                                     boolean lookupFrags,
                                     boolean fillconfdesc,
                                     int expectedConformerCount,
                                     int reportedConformerCount,
                                     boolean killflags,
                                     boolean writefinals,
                                     String finalsprefix) {
        // A null debug object means debug output is off, so every debug print below is guarded by
        // a null check.
        debugPrintout debug = CleanArgs.getDebug();

        if (debug != null) {
            debug.println("StartClean() invoked");

            if (paramIters != null) {
              debug.incLevel("Parameters:");
              for (int i=0; i < paramIters.size(); i++) {
                  // Every element of paramIters must be a FuseBuilder.CleanParams, or this cast
                  // throws ClassCastException.
                  FuseBuilder.CleanParams par =
                         (FuseBuilder.CleanParams)paramIters.get(i);
                  par.printout(debug);
              }
              debug.decLevel();
            }
        }

        // Init conformers descirptor
        ConformersDescriptor confDesc = new ConformersDescriptor(m);
        // Each selection is one fragment, and its array index is the one used later by
        // storeResults and in the written file names.
        SelectionMolecule[] mols = confDesc.getFrags();

        // Init build trees
        if (debug != null) {
            debug.println("Init build tree");
        }
        // The constructor builds every fragment tree right away and resets proxyTargets before
        // doing so.
        MultiFragBuildCommand rootcmd = new MultiFragBuildCommand(
                  mols, confDesc, reportedConformerCount, paramIters, lookupFrags);

        // Build
        boolean success;
        if (debug != null) {
            debug.println("Invoke startBuild()");
        }

        // Only a conformer-descriptor fill may ask for more than one conformer. For example,
        // fillconfdesc true with a count of 0 gives 1 and a warning, while fillconfdesc false with
        // a count of 5 gives 1 with no warning.
        if (fillconfdesc) {
            if (expectedConformerCount < 1) {
                expectedConformerCount = 1;
                System.err.println("WARNING! Set expectedConformerCount to 1");
            }
        } else {
            expectedConformerCount = 1;
        }

        // Only state 1 counts as success, so any other state, such as the 2 used for failures
        // below, makes startClean return false.
        success = rootcmd.build(expectedConformerCount) == 1;

        if (debug != null) {
            debug.println("success="+success);
        }

        // Write back if successfull
        ConformersDescriptor.invalidate(m);
        // invalidate runs whatever the result was, but coordinates are written back only after a
        // successful build.
        if (success) {
            // The fragments are placed before the coordinates are written back, and storing in the
            // source structure comes after both.
            confDesc.placeFragments();
            // The first argument is null and the last is false, while killflags is passed through
            // unchanged.
            confDesc.writeCoordsBack(null, killflags, false);
            if (fillconfdesc) {
                confDesc.storeInSourceStructure();
            }

            // Output final frags if writefinals
            if (writefinals) {
              for (int i=0; i < confDesc.getFrags().length; i++) {
                  // For example, prefix "out" and fragment 2 give "out.2.sdf", and -1 is passed as
                  // the third argument to writeConformer.
                  String fname = finalsprefix+"."+i+".sdf";
                  confDesc.writeConformer(fname,i,-1);
              }
            }
        }

        // The result reflects only the build state and not whether writing back or file output
        // took place.
        return success;
    }

    /**
     * Finds a match in proxyTargets vector for the given command.
     * Creates one if necessary.
     */
    static BuildCommand createProxyBuildCommand(BuildCommand parent,
                                        BuildSequence.ProxyBuild cmd,
                                        myMolecule mol,
                                        myList params,
                                        debugPrintout debug) {
        if (debug != null) {
            debug.println("Cerate Proxy");
        }

        // Targets are matched by equals on their base command with a linear scan of the proxy
        // targets made so far.
        BuildSequence.Build base = cmd.getBase();
        BuildCommand bc = null;
        for (int i=0; i < proxyTargets.size(); i++) {
            if ( ((BuildCommand)proxyTargets.get(i)).getCommand().equals(base)) {
                bc = (BuildCommand)proxyTargets.get(i);
                break;
            }
        }

        // The first proxy for a base creates the target with no parent, registers it and turns off
        // its stereo checks. Later proxies with an equal base reuse it, so those conformers are
        // generated once per tree.
        if (bc == null) {
            bc = createBuildCommand(null,base,mol, params, debug);
            proxyTargets.add(bc);
            bc.doSkipStereoChecks();
        }

        // Each call returns a new proxy that wraps the shared target and carries the caller's
        // parent.
        return new BuildCommandProxy(parent, bc, cmd);
    }

    /**
     * Creates a build command to a single fragment.
     * If the command already has another command assigned, that one is
     * returned and no builder is created.
     */
    static BuildCommand createDirectBuildCommand(BuildCommand parent,
                                           BuildSequence.BuildFrag cmd,
                                           myMolecule mol,
                                           myList params,
                                           debugPrintout debug) {
        // When the fragment already has a command assigned, that command is returned as it is, and
        // the parent and params arguments are not used. The new direct builder also takes no
        // params.
        if (cmd.getOtherCommand() != null) {
            if (debug != null) {
                debug.println("Fragment query");
                cmd.printout(debug,mol);
            }
            return cmd.getOtherCommand();
        } else  {
            return new FuseBuilder.DirectFragmentBuildCommand(parent,cmd,debug);
        }
    }

    /**
     * Constructs a BuildCommand for fragments application those are overlapped by
     * anchor/ghost bonds, or simply by 2 fragments.
     */
    static BuildCommand createFuseBuildCommand(BuildCommand parent,
                                                  BuildSequence.BuildFuse cmd,
                                                  myMolecule mol,
                                                  myList params,
                                                  debugPrintout debug) {
        int oa[] = cmd.getResolvedOA();
        int[][] ghosts = cmd.getGhostBonds();
        BuildCommand ret = null;
        // Null and empty arrays are treated the same way: any resolved overlapping anchor or any
        // ghost bond selects OABuildCommand, and otherwise the two fragments are fused directly.
        if ((oa != null && oa.length > 0) || (ghosts != null && ghosts.length > 0)) {
            if (debug != null) {
                debug.println("Resolve overlapping anch/ghost bonds");
            }

            // The optional stopwatch times only the construction of the OABuildCommand, which
            // receives neither mol, params nor debug.
            if (Clean3D.OPT_stopper_OAtrigger != null) {
                Clean3D.OPT_stopper_OAtrigger.start();
            }
            ret = new OABuildCommand(parent, cmd);
            if (Clean3D.OPT_stopper_OAtrigger != null) {
                Clean3D.OPT_stopper_OAtrigger.stop();
            }
        } else {
            ret = new FragFragFuseBuildCommand(parent,cmd,mol,params,debug);
        }

        return ret;
    }

    /**
     * Creates the build command matching the type of the given build
     * sequence node.
     */
    public static BuildCommand createBuildCommand(BuildCommand parent,
                                                  BuildSequence.Build cmd,
                                                  myMolecule mol,
                                                  myList params,
                                                  debugPrintout debug) {
        BuildCommand ret = null;

        // The node type is tested in this order: fragment, fuse, simple build, and as a last step
        // a cast to ProxyBuild, which throws ClassCastException for any other type.
        if (BuildSequence.BuildFrag.class.isInstance(cmd)) {
            ret = createDirectBuildCommand(parent,(BuildSequence.BuildFrag)cmd,mol,params,debug);
        } else {
            if (BuildSequence.BuildFuse.class.isInstance(cmd)) {
                BuildSequence.BuildFuse f = (BuildSequence.BuildFuse)cmd;
                // The redirect chain is followed to its last fuse node, so the chain must end or
                // this loop never returns.
                while (f.getRedirect() != null) {
                    f = f.getRedirect();
                }
                ret = createFuseBuildCommand(parent,f,mol,params,debug);
            } else {
                if (BuildSequence.SimpleBuild.class.isInstance(cmd)) {
                      // A SimpleBuild builds nothing new and hands back the command already
                      // attached to it.
                      ret = ((BuildSequence.SimpleBuild)cmd).getOtherCommand();
                } else {
                    ret = createProxyBuildCommand(parent,(BuildSequence.ProxyBuild)cmd,mol,params,debug);
                }
            }
        }
        return ret;
    }

    /**
     * Creates the root command of a build tree.
     * The proxy targets are cleared afterwards.
     */
    public static BuildCommand createRootBuildCommand(BuildSequence.Build cmd,
                                               myMolecule mol,
                                               myList params,
                                               debugPrintout debug) {
        if (debug != null) {
            debug.printB("Create root build command");
            // The HTML list tags bracket the debug output of the whole tree creation.
            debug.print("<UL><LI>");
        }
        BuildCommand ret = createBuildCommand(null, cmd, mol, params, debug);
        if (debug != null) {
            debug.print("</UL>");
        }

        // Clearing the targets after each root keeps proxies in one fragment tree from sharing
        // targets with another tree.
        if (proxyTargets != null)
            proxyTargets.removeAllElements();

        return ret;
    }

    /**
     * Container vector of build commands for proxy build invocations. this
     * vector prevents multiple generation of same conformers.
     */
    static Vector proxyTargets = new Vector();

    ////////////////////////////////////////////////////////////////////////////

    /**
     * The container root of fragment build trees.
     */
    static class MultiFragBuildCommand extends BuildCommand {
        /**
         * The descriptor from startClean, which receives the sorted and trimmed conformers of each
         * fragment.
         */
        ConformersDescriptor cd;        // Fragment descriptor as info storage
        /**
         * A value of zero or less means every built conformer is stored.
         */
        int reportedConformerCount = -1;  // Reported number of conformers

        // Dummy implementation for "not planned" functions
        void initProgressMonitor() {
        }

        /**
         * The root is driven only through its constructor and build(int), so these overrides throw
         * UnsupportedOperationException if anything calls them.
         */
        myMolecule getOrigMol() {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        double[][][]    getCoordinates() {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        public int buildMore() {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        boolean hasDirectBuildChildFailed() {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        public double[][][] getMoreCoordinates() {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        BuildSequence.Build getCommand() {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        /**
         * Creates fragments building trees for each fragment
         */
        public MultiFragBuildCommand(SelectionMolecule[] mols,
                                     ConformersDescriptor confDesc,
                                     int reportedConformerCount,
                                     myList params,
                                     boolean lookupFrags) {
            // Clean previous ones once again
            if (proxyTargets != null) {
                // The old vector is emptied before it is replaced, so any code still holding the
                // previous reference also sees it empty.
                proxyTargets.removeAllElements();
            }

            // Create new object
            proxyTargets = new Vector();
            this.cd = confDesc;
            this.reportedConformerCount = reportedConformerCount;

            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.incLevel("Init fragment build tree");
            }

            // Trees are appended to subtrees in the order of mols, so subtree i belongs to
            // fragment i of the descriptor.
            for (int i=0; i < mols.length; i++) {
                if (debug != null && i!=0) {
                    debug.printHR();
                }
                if (debug != null) {
                    debug.printBC("FRAGMENT#"+i);
                }

                // The stereo requirements that the verbose output lists come from this wrapped
                // fragment.
                myMolecule mol = new myMolecule(mols[i],debug);
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verboseInc("Stereo requirements for fragment "+i);
                        if (mol.stereo != null) {
                            for (int j=0; j < mol.stereo.getSize(); j++) {
                                CleanArgs.verbose( mol.stereo.get(j).toString() );
                            }
                        }
                    CleanArgs.verboseDec("");
                }
                if (debug != null) {
                    mol.placeApplet("Molecule");

                    debug.incLevel("Molecule details");
                    mol.printout(debug);
                    debug.decLevel();
                }

                // lookupFrags is passed only here, into the sequence built for each fragment.
                BuildSequence seq = new BuildSequence(mol,
                                                      lookupFrags);
                if (debug != null) {
                    debug.printBC("Build seq -> build tree");
                }
                BuildCommand fragcmd = createRootBuildCommand(seq.getTree(), mol, params, debug);

                // subtrees is inherited from BuildCommand, and build(int) reads it back in the
                // same order.
                subtrees.add(fragcmd);
            }

            if (debug != null) {
                debug.decLevel();
            }
        }

        int invokeBuild(int expectedConformerCount) {
            throw new UnsupportedOperationException("Not a planned feature");
        }

        /**
         * Builds all dependent fragments by using shared command tree
         */
        public int build(int expectedConformerCount) {
            // The skip-build debug option reports state 2 without building anything, which
            // startClean treats as a failure.
            if (Clean3D.OPT_DEBUG_SKIPBUILD) {
                setState(2);
                return getState();
            }

            debugPrintout debug = CleanArgs.getDebug();

            // State 1 is set first and stays in place unless some fragment ends in another state.
            setState(1);

            for (int i=0; i < subtrees.size(); i++) {
                if (debug != null && i!=0) {
                    debug.printHR();
                }
                if (debug != null) {
                    debug.printBC("FRAGMENT#"+i);
                }

                BuildCommand cmd = (BuildCommand)subtrees.get(i);
                // The same final-step settings are applied to each subtree just before it is
                // built.
                cmd.setOptimizationLimitForOptAll(
                              CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT]);
                cmd.canFallFAST = true;
                cmd.setUseHBonds(true);
                cmd.setMinRMSD(CleanArgs.OPT_FINALSTEP_MINRMSD);
                // For example, a minimum RMSD of 0.2 passes the threshold and sets the energy
                // difference limit to -1.0, while 0.1 leaves the limit unchanged.
                if (CleanArgs.OPT_FINALSTEP_MINRMSD > 0.101)
                    cmd.setMaxEqConfEDiff(-1.0);

                int laststate;
                if (debug != null)
                    debug.println("Invoke startBuild in subtree");
                laststate = cmd.build(expectedConformerCount, false, false, true);
                // The hyperfine step runs only after a successful build and only when its option
                // is on, and its state replaces the build state.
                if (laststate == 1 && CleanArgs.OPT_FRAGCLEAN_HYPERFINE) {
                    laststate = cmd.doHyperfine();
                }

                if (laststate == 1) {
                    // The conformers are sorted by energy before trimming, so the stored ones are
                    // the first entries in that order.
                    MultiConformerImpl mi = new MultiConformerImpl();
                    mi.setCoordinates(cmd.getCoordinates());
                    mi.setEnergies(cmd.getEnergies());
                    mi.sortByEnergy();

                    double[][][] coords = mi.getCoordinates();
                    double[] energies = mi.getEnergies();

                    // atomList maps subtree atom k to fragment slot atomList[k], so it must cover
                    // 0 to atomct-1. With {2,0,1}, for example, coords[j][0] goes into slot 2, and
                    // the coordinate rows are placed by reference rather than copied.
                    int[] atomList = cmd.getAtomList();
                    int atomct = atomList.length;

                    int storedcount = coords.length;
                    // For example, 10 conformers with a reported count of 3 store 3, a count of 0
                    // stores all 10, and a count of 20 still stores 10.
                    if (reportedConformerCount > 0)
                        storedcount = Math.min(reportedConformerCount,coords.length);

                    double[][][] storedCoords = new double[storedcount][atomct][];
                    double[] storedEnergies = new double[storedcount];
                    for (int j=0; j < storedCoords.length; j++) {
                        // Store energy as well
                        storedEnergies[j] = energies[j];

                        for (int k=0; k < atomct; k++) {
                            double[] coord = coords[j][k];
                            storedCoords[j][atomList[k]] = coord;
                        }
                    }

                    // Results are stored under the fragment's index i, which matches the
                    // descriptor's fragment order.
                    cd.storeResults(i, storedCoords, storedEnergies);
                }

                // The first fragment that does not return 1 stops the loop and passes its state to
                // the root, and results already stored for earlier fragments stay in place.
                if (laststate != 1) {
                    setState(laststate);
                    break;
                }
            }

            return getState();
        }
    }

    ////////////////////////////////////////////////////////////////////////////


    static class FragFragFuseBuildCommand extends BuildCommand {
        /**
         * The fuse node this command was built from, which getCommand returns.
         */
        BuildSequence.BuildFuse cmd = null;
        myMolecule mol = null;
        int[] fragatomsInv = null;

        BuildCommand builder1 = null;
        BuildCommand builder2 = null;

        /**
         * The command counts as failed when either child reports a failed direct fragment build.
         */
        boolean hasDirectBuildChildFailed() {
            return builder1.hasDirectFragmentBuildChildFailed() ||
                   builder2.hasDirectFragmentBuildChildFailed();
        }

        void initProgressMonitor() {}

        myMolecule getOrigMol() {
            return mol;
        }

        /**
         * The fuser is created on the first invokeBuild and reused by later calls, keeping its own
         * state between them.
         */
        FragFragFuser fffuser = null;

        int invokeBuild(int expectedConformerCount) {

            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.incLevel("Command");
                getCommand().printout(debug,getCommand().getMol());
                debug.decLevel();
            }

            try {
                if (fffuser == null) {
                    // The parity centers come from the stereo data of the command's molecule. If
                    // that data is null, the exception is caught below and the build returns 2.
                    fffuser = new FragFragFuser(builder1, builder2, this,
                        getCommand().getMol().stereo.getParityCenters());
                }

                if (CleanArgs.verboseLevel > 0)
                    CleanArgs.verboseInc("Invoke fuse");
                int retstate = fffuser.invokeBuild(expectedConformerCount);
                // The fuser's state becomes this command's state.
                setState(retstate);

                if (CleanArgs.verboseLevel > 0)
                    CleanArgs.verboseDec("RETURNED "+getStateString()+" isPartialSuccess="+fffuser.isPartialSuccess());

                return retstate;
            } catch (Exception e) {
                System.err.println("ERROR! Exception: "+e.getMessage());
                System.err.println("This build will report FAIL, exception not thrown.");
                e.printStackTrace();
                if (debug != null) {
                    debug.reportError("Exception in FragFragFuser "+e.getMessage());
                    debug.println("Exception:");
                    e.printStackTrace(debug.getPrintWriter());
                }

                return 2;
            }
        }

        BuildSequence.Build getCommand() { return cmd; }

        public FragFragFuseBuildCommand(BuildCommand parent,
                                      BuildSequence.BuildFuse command,
                                      myMolecule mol,
                                      myList params,
                                      debugPrintout debug) {

            if (debug != null) {
                debug.println("Frag-Frag fuse command init");
                debug.incLevel("Command");
                command.printout(debug, command.getMol());
                debug.decLevel();

                debug.print("<UL>");
            }

            cmd = command;
            this.mol = mol;

            // frag1 becomes the left builder and frag2 the right one, as the debug labels below
            // show.
            BuildSequence.Build f1 = command.getFrag1();
            BuildSequence.Build f2 = command.getFrag2();

            // The parent link is set before the children are created, and each child is created
            // with this command as its parent.
            setParentCommand(parent);

            if (debug != null) {
                getFragment().getFragMol().placeApplet("Fragment");
                debug.print("<LI>Create build command for left fragment<BR>");
            }
            // builder1 is added as the first subtree and builder2 as the second, and the fuser
            // receives them in the same order.
            builder1 = FragClean.createBuildCommand(this,f1,mol,params,debug);
            addSubtree(builder1);

            if (debug != null)
                debug.print("</LI><LI>Create build command for right fragment<BR>");
            builder2 = FragClean.createBuildCommand(this,f2,mol,params,debug);
            addSubtree(builder2);

            if (debug != null)
                debug.print("</LI></UL>");
        }
    }

}
