/*
 * Keeps a stack of trace levels, each a DetailDesc, that decides whether code at that depth writes
 * HTML log output, messages and visualisations, and writes nested grey tables into a debugPrintout
 * log. Filter strings parsed by parseOptionParameters fill three Select lists (level opening,
 * visualisations, messages) plus an optional list of visualisation levels per task, each matching
 * task IDs and optional task parameters. Callers pair incDetail with decDetail: incDetail pushes a
 * level and decides whether it is followed, changeTaskID re-evaluates the current level for a new
 * task, and decDetail pops levels, closing tables and indentation. A level is blind when its
 * parent is blind or level opening is refused, and blind levels answer false to every output
 * query. TIDS names the task IDs and their dependencies for the help text and dependency
 * completion.
 */
package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Class for code tracing with visual feedback.
 */
public class Tracer 
{

    /**
     * Initial capacity of the level stack, and also the slack added each time touch grows it.
     */
    final static int INITIAL_CHAIN_ELEMENTS = 20;

    /**
     * State of one level on the tracer stack; every output query answers false while blind is set,
     * whatever ms_show holds, so a reset level stays silent until incDetail or the Tracer
     * constructor clears blind.
     */
    public static class DetailDesc //***********************************************************
    {
	public int taskID=-1;
	public int nodeID=-1;
	public int iParam=-1;

	boolean blind=true;

	/**
	 * Enables message printout.
	 */
	public static final int MS_SHOW_MSG = 1;
	public static final int MS_SHOW_STACKTRACE = 2;
	public static final int MS_SHOW_ERROR_REPORT = 4;
		/**
		 * Enables opening visualisations.
		 */
	public static final int MS_SHOW_VISUALISATION = 8;

	/**
	 * Composite cumulated message show state
	 */
	public int ms_show=0;

	/**
	 * Visualisation level
	 */
	public int vislevel=-1;

	/**
	 * Set on a level that opened output in incDetail; closeLevel calls decLevel on it to undo the
	 * incLevel made there.
	 */
	debugPrintout legacyDebugPrinterDEC=null;
	/**
	 * Set on the parent of such a level; arriveBack uses it to close the table cell that incDetail
	 * left open.
	 */
	debugPrintout legacyDebugPrinterTAB=null;
	public String incLabel=null;

	//****************************************************************************************
	public DetailDesc(int nodeID)
	{
	    blind=true;
	    this.nodeID=nodeID;
	}

	//****************************************************************************************
	public void reset(int nodeID)
	{
	    // Reuses a stack slot: blind and both printer links are cleared, but ms_show, vislevel and
	    // incLabel keep old values, which stay hidden because every getter checks blind first and
	    // incDetail overwrites ms_show and vislevel right after clearing blind.
	    blind=true;
	    this.nodeID=nodeID;
	    legacyDebugPrinterDEC=null;
	    legacyDebugPrinterTAB=null;
	}

	//****************************************************************************************
	public void setNonBlind() { blind=false;}
	/**
	 * ORs bits in; no method here clears a bit once set.
	 */
	public void setMsgShowStatus(int newStatus) { ms_show|=newStatus;}

	//****************************************************************************************
	public void closeLevel() 
	{
	    if(legacyDebugPrinterDEC!=null) legacyDebugPrinterDEC.decLevel();
	}

	//****************************************************************************************
	public void arriveBack() 
	{
	    if(legacyDebugPrinterTAB!=null) {
		legacyDebugPrinterTAB.print("</TD></TR>\n"+
					    (
						    "</TABLE>" ));
		// Cleared so a second arriveBack on the same level writes no extra closing tags.
		legacyDebugPrinterTAB=null;
	    }
	}


	//****************************************************************************************
	public boolean getVisualisationsState()
	{
	    if(!blind)
	    {
		return (ms_show&MS_SHOW_VISUALISATION)!=0;
	    } else return false;
	}

	//****************************************************************************************
	public boolean getVisualisationState(int l) 
	{
	    // Example: with vislevel 2, levels 0 to 2 are shown and level 3 is refused; the initial
	    // vislevel of -1 refuses every level of 0 or above.
	    return getVisualisationsState() && vislevel>=l;
	}

	//****************************************************************************************
	public boolean getMsgShowState()
	{
	    if(!blind)
	    {
		return (ms_show&MS_SHOW_MSG)!=0;
	    } else return false;
	}

	//****************************************************************************************
	public void println(String s)
	{
	}
    } //*********************************************************************************

    /**
     * Static, so it applies to every Tracer; when true, incDetail and changeTaskID add
     * MS_SHOW_STACKTRACE to each level they open or re-evaluate.
     */
    static boolean showStackTraces=true;

    public static boolean isShowStackStraces() {
      return showStackTraces;
    }

    /**
     * An append-only list of (task ID, task parameter, integer value) triples in three parallel
     * arrays; a parameter of -1 means any parameter of that task, and an empty list allows every
     * task.
     */
    public static class Select 
    {
	public int maxDepth=0;
	public int allowedTaskIDs[]=null;
	public int allowedTaskParams[]=null;
	public int allowedTaskIDcount=0;
	public int defIParam=0;
	public int iParams[]=null;

	public Select(int n) {
	    allowedTaskIDs=new int[n];
	    allowedTaskParams=new int[n];
	    iParams=new int[n];
	}

	void touch(int n)
	{
	    // All three arrays grow together to twice the requested index when it has no room; for
	    // example Select(10) adding its eleventh entry calls touch(10) and gets arrays of 20 with
	    // the first ten copied.
	    if(allowedTaskIDs.length<=n)
	    {
		int[] tmp1=new int[n*2];
		int[] tmp2=new int[n*2];
		int[] tmp3=new int[n*2];
		for(int i=0;i<allowedTaskIDs.length;i++) {
		    tmp1[i]=allowedTaskIDs[i];
		    tmp2[i]=allowedTaskParams[i];
		    tmp3[i]=iParams[i];
		}
		allowedTaskIDs=tmp1;
		allowedTaskParams=tmp2;
		iParams=tmp3;
	    }
	}

	public void add(int ID, int P, int iP)
	{
	    // touch runs before the writes so the slot at allowedTaskIDcount exists.
	    touch(allowedTaskIDcount);
	    allowedTaskIDs[allowedTaskIDcount]=ID;
	    allowedTaskParams[allowedTaskIDcount]=P;
	    iParams[allowedTaskIDcount]=iP;
	    allowedTaskIDcount++;

	}

	public void add(int ID, int P) { add(ID, P, defIParam); }
	/**
	 * Registers the task for any parameter with the default integer value.
	 */
	public void add(int ID) { add(ID, -1); }
	/**
	 * Needs at least one entry; overwrites the value of the newest one.
	 */
	public void setLastIParam(int iP) { iParams[allowedTaskIDcount-1]=iP; }

	public int getIParam() { return defIParam; }
	public int getIParam(int taskID) 
	{
	    // Returns the value of the first any-parameter entry for this task, or defIParam when the
	    // task is -1 or has none; entries with a specific parameter are ignored here.
	    if(taskID==-1) return defIParam;
	    for(int i=0;i<allowedTaskIDcount;i++) {
		if(
			allowedTaskIDs[i]==taskID &&
			allowedTaskParams[i]==-1
		) return iParams[i];
	    }
	    return defIParam;
	}

	public int getIParam(int taskID, int taskParam) {
	    if(taskParam==-1) return getIParam(taskID);
	    // An exact parameter match returns at once; otherwise the last any-parameter entry for the
	    // task wins, else defIParam. Example: entries (6,-1,2) and (6,3,5) give 5 for (6,3), 2 for
	    // (6,4) and defIParam for (7,1).
	    int ret=defIParam;
	    for(int i=0;i<allowedTaskIDcount;i++) {
		if(
			allowedTaskIDs[i]==taskID
		  ) 
		{
		    if(allowedTaskParams[i]==taskParam) return iParams[i];
		    if(allowedTaskParams[i]==-1) ret=iParams[i];
		}
	    }
	    return ret;
	}

	public void printout(debugPrintout debug)
	{
	    debug.println("Max depth: "+maxDepth);
	    debug.println("Allowed id count: "+allowedTaskIDcount);
	    for(int i=0;i<allowedTaskIDcount;i++) {
		String s="ID"+i+" "+allowedTaskIDs[i]+" ("+TIDS.getTaskDesc(allowedTaskIDs[i])+")";
		if(allowedTaskParams!=null) {
		    s+=" param: "+allowedTaskParams[i];
		    debug.println(s);
		}
	    }
	}

	/**
	 * Presence test that ignores parameters; like isAllowed, an empty list counts every ID as
	 * present, so checkDependency adds nothing to an empty list.
	 */
	boolean isPresentTID(int taskID)
	{
	    if(allowedTaskIDcount>0) {
		for(int i=0;i<allowedTaskIDcount;i++) {
		    if(allowedTaskIDs[i]==taskID) return true;
		}
		return false;
	    } else return true;
	}

	public void checkDependency(boolean echo)
	{
	    if(echo) System.err.println("Checking dependency");
	    // Repeats until a full pass adds nothing, giving the transitive closure of
	    // TIDS.getDependency. The for loop rereads allowedTaskIDcount, so entries added in a pass
	    // are checked in that pass: starting from only 4, the first pass adds 3, then 2, then 1,
	    // and the second pass adds nothing. Added entries allow any parameter.
	    if(allowedTaskIDcount>0) {
		boolean added=true;
		while(added) {
		    added=false;
		    for(int i=0;i<allowedTaskIDcount;i++) {
			int tid=allowedTaskIDs[i];
			int[] dep=TIDS.getDependency(tid);
			if(dep!=null) {
			    for(int j=0;j<dep.length;j++) {
				if(!isPresentTID(dep[j]))
				{
				    if(echo) System.err.println("  "+TIDS.getTaskDesc(tid)+" requires to add "+TIDS.getTaskDesc(dep[j]));
				    add(dep[j]);
				    added=true;
				}
			    }
			}
		    }
		}
	    }
	}

	boolean isAllowed(
		DetailDesc[] chain,
		int chainp,
		int taskID,
		int taskParam) 
	{
	    // Depth limit first: with the maxDepth of 999 set by parseOptionParameters, levels at
	    // index 999 or deeper are refused.
	    if(maxDepth<=chainp) return false;

	    // A matching ID is allowed when its entry's parameter is -1 or equals taskParam. Example:
	    // entries (5,-1) and (6,3) allow task 5 with any parameter and task 6 only with parameter
	    // 3; every other task is refused.
	    if(allowedTaskIDcount>0) {
		for(int i=0;i<allowedTaskIDcount;i++) {
		    if(allowedTaskIDs[i]==taskID) {
			if(allowedTaskParams==null) return true;
			else if(allowedTaskParams[i]==-1)return true;
			else if(allowedTaskParams[i]==taskParam) return true;
		    }
		}
		return false;
	    } else return true;
	}
    }

    /**
     * Task ID constants; getTaskDesc and getDependency are switch tables over them, and TIDLIMIT
     * bounds the scan in getHelpString.
     */
    public static class TIDS 
    {
	public static final int TIDLIMIT=10000;

	public static final int MODFUNC=1;
	public static final int STARTCLEAN=2;
	public static final int MAKECOORD=3;
	public static final int MAKECOORDS_STEPDONE=4;
	public static final int FUSESTEP=5;
	public static final int FUSE_STARTPLACE=6;
	public static final int FUSE_START_SELECTION=7;
	public static final int FUSE_SEQ_GEN=8;
	public static final int OPTIMIZATION=9;
	public static final int FUSEBUILDER_INVOKECLEAN=10;
	public static final int DREIDINGENERGY=11;

	public static String getTaskLabel(int taskID) {
	    // Finds a constant's name by value through reflection over the public fields, so TIDLIMIT
	    // (10000) is matched too; fields that cannot be read as int are skipped by the empty
	    // catch. Java does not fix the order getFields returns, so if two fields shared a value
	    // either name could come back.
	    Field[] f = TIDS.class.getFields(); 
	    if(f==null || f.length==0) return null;
	    for(int i=0;i<f.length;i++) {
		try {
		    if(f[i].getInt(null)!=taskID) continue;
		    return f[i].getName();
		} catch (Exception e) {}
	    }
	    return null;
	}

	public static String getTaskDesc(int taskID) {
	    switch(taskID) {
		case MODFUNC:
		    return "modfunc()";
		case STARTCLEAN:
		    return "startClean()";
		case MAKECOORD:
		    return "makeCoord()";
		case MAKECOORDS_STEPDONE:
		    return "inside makeCoord() step done";
		case FUSESTEP:
		    return "fuse step";
		case FUSE_STARTPLACE:
		    return "start placement";
		case FUSE_START_SELECTION:
		    return "start selection";
		case FUSE_SEQ_GEN:
		    return "fuse sequence generation";
		case OPTIMIZATION:
		    return "optimization";
		case FUSEBUILDER_INVOKECLEAN:
		    return "Invoke clean";
		case DREIDINGENERGY:
		    return "Calc Dreiding energy";
	    }
	    return null;
	}

	/**
	 * Returns the tasks that must also be allowed for level opening, or null for none.
	 */
	public static int[] getDependency(int taskID) 
	{
	    switch(taskID) {
		case STARTCLEAN:
		    return new int[] { MODFUNC };
		case MAKECOORD:
		    return new int[] { STARTCLEAN };
		case MAKECOORDS_STEPDONE:
		    return new int[] { MAKECOORD };
		case FUSE_STARTPLACE:
		    return new int[]{ FUSESTEP };
		case FUSE_START_SELECTION:
		    return new int[]{ FUSESTEP };
		case FUSE_SEQ_GEN:
		    return new int[]{ MAKECOORD };
	    }
	    return null;
	}
    }

    /**
     * chainp indexes the current level in chain; slots above it are spare and reused by touch.
     * nextNodeID numbers each level pushed by this instance, starting with 0 for the root.
     */
    int chainp=-1;
    DetailDesc chain[]=null;
    int nextNodeID=0;
    public Tracer() 
    {
	// Root level 0 can never be popped; it starts non-blind with only MS_SHOW_MSG, so messages go
	// out at the root but visualisations stay off.
	chain=new DetailDesc[INITIAL_CHAIN_ELEMENTS];
	for(int i=0;i<chain.length;i++) chain[i]=new DetailDesc(-1);
	chainp=0;
	chain[0].reset(nextNodeID++);
	chain[0].incLabel="Tracer root";
	chain[0].blind=false;
	chain[0].ms_show=DetailDesc.MS_SHOW_MSG;

	// Create dirs for html contents
	(new File("DEBUG"+File.separator+"htmls")).mkdirs();
	(new File("DEBUG"+File.separator+"frames")).mkdirs();
	(new File("DEBUG"+File.separator+"struc")).mkdirs();
	(new File("DEBUG"+File.separator+"popup")).mkdirs();

	// The log is configured before any level can hand it out through getDebug.
	legacyDebug=new debugPrintout();
	legacyDebug.setDebugLevel(999);
	legacyDebug.init();
	legacyDebug.println("Started in Tracer()");
    }

    /**
     * All four stay null until parseOptionParameters runs; a null selector allows everything in
     * incDetail and changeTaskID, and a null maxVisLevels makes each new level use defVisLevel.
     */
    Select newLevelOpen=null;
    Select enablePrintouts=null;
    Select showVisualisations=null;
    Select maxVisLevels=null;
    int defVisLevel=0;
    debugPrintout legacyDebug=null;

    /**
     * Prints the help text to standard error once for each row whose first element is tracehelp in
     * any letter case; empty rows are skipped.
     */
    public static void checkTracehelp(String opts[][]) {
	for(int i=0;i<opts.length;i++) {
	    if(opts[i].length<1)continue;
	    if(opts[i][0].equalsIgnoreCase("tracehelp")) System.err.println(getHelpString());
	}
    }

    public static String getHelpString() 
    {
	String helpstr="\n\n";
	helpstr+=("Detailed help on [trace] feature for Clean3D invoked by [tracehelp].\n\n"+

	    "Code offline trace switched on by using option [trace]. The code execution will\n"+
	    "be followed with HTML log files. In order to achieve efficient logging, several\n"+
	    "restrictive options can be used to alter logging. In general, code execution\n"+
	    "structured with detail expansions and checkpoint-like task switches. A task ID\n"+
	    "is assigned to the key points (which are listed below). Some keypoint can have\n"+
	    "nonnegative integer parameter, which can be interpreted as a slave-ID.\n"+

	    "\nThree area can be affected with the restrictive option parameters:\n"+
	    "  - Detail expansion; implemented as a detailed hierarchical level\n"+
	    "  - Messages, which are HTML textual printouts\n"+
	    "  - Visualisations, which can be resource-consuming operations (like exporting\n"+
	    "    a structure in .mol format and putting a viewer applet)\n"+
	    "\nRestrictive parameter format:\n"+
	    "  {LVM<taskID>} or {LVM<taskID>-<taskParam>}\n"+
	    "  {LVM<taskID>_<visLevel>} or {LVM<taskID>-<taskParam>_<visLevel>}\n"+
	    "  where the presence the following characters affects\n"+
	    "    character L for level open\n"+
	    "    character V visualisation\n"+
	    "    character M messages\n"+
	    "\nIf no parameter given for an area (L,V, or M), all activities will be enabled.\n"+
	    "If at least one parameter given, only the given taskIDs will be enabled\n"+
	    "If no taskParam given, all task parameters enabled for that taskID\n"+
	    "If taskParam given, only task with matching taskID and taskParam enabled\n"+
	    "\nVisualisation levels can be handled using optional <visLevel> argument. If it\n"+
	    "presents, the execution with the preceding <taskID> and if present, <taskParam>\n"+
	    "parameters will use the given <visLevel> visualisation level. All other execution\n"+
	    "points will use the default visualisation level.\n"+
	    "\nSome dependency relations handled when using L level open restrictions.\n"+

	    "\nTask IDs and their dependency relations:\n"

	);
	// Only IDs with a description or a dependency are listed.
	for(int k=0;k<TIDS.TIDLIMIT;k++) {
	    String n=TIDS.getTaskDesc(k);
	    int[]dep=TIDS.getDependency(k);
	    if(n==null && dep==null) continue;
	    helpstr+=("  taskID="+k+"\n");
	    if(n!=null) 
		helpstr+=("      function:   "+n+"\n");
	    helpstr+=("      label:      Tracer.TIDS."+TIDS.getTaskLabel(k)+"\n");
	    if(dep!=null)
	    {
		helpstr+=("      depends on: ");
		for(int l=0;l<dep.length;l++) {
		    String n2=TIDS.getTaskDesc(dep[l]);
		    if(l!=0) helpstr+=(", ");
		    helpstr+=(dep[l]);
		    if(n2!=null) helpstr+=(" ("+n2+")");
		}
		helpstr+="\n";
	    }
	    helpstr+="\n";
	}
	return helpstr;
    }

    public void parseOptionParameters(String[]params) 
    {
	// Each call replaces the three selectors with fresh empty ones, while maxVisLevels, once
	// created, keeps entries from earlier calls.
	newLevelOpen=new Select(10); newLevelOpen.maxDepth=999;
	showVisualisations=new Select(10); showVisualisations.maxDepth=999;
	enablePrintouts=new Select(10); enablePrintouts.maxDepth=999;

	debugPrintout debug=getDebug();
	// getDebug is read once before parsing; with the root current it gives the log, since the root
	// shows messages.
	if(debug!=null) debug.incLevel("Parse tracer settings");

	// params[0] is skipped; each following string is one filter.
	for(int j=1;j<params.length;j++)
	{
	    boolean level=false;
	    boolean visual=false;
	    boolean msg=false;
	    int taskID=-1,taskP=-1,visLevel=-1;
	    String s=params[j];
	    // Characters are read left to right: L, V and M set flags, '-' starts the task parameter,
	    // '_' starts the visualisation level, and any other character must be a digit, else
	    // Integer.parseInt throws NumberFormatException. Example: LV5-3_2 gives level and visual
	    // flags, taskID 5, taskP 3 and visLevel 2; M11 gives taskID 11.
	    for(int k=0;k<s.length();k++) 
	    {
		char c=s.charAt(k);
		if(c=='L') level=true;
		else if(c=='V') visual=true;
		else if(c=='M') msg=true;
		else if(c=='-') {
		    taskP=0;
		} 
		else if(c=='_') {
		    visLevel=0;
		} else 
		{
		    int n=Integer.parseInt(String.valueOf(c));
		    // Each digit extends whichever number is being read: the task ID until '-' or '_', the
		    // parameter after '-', the visualisation level after '_'.
		    if(taskID==-1 && visLevel==-1) taskID=n;
		    else if(taskP==-1 && visLevel==-1) {taskID*=10; taskID+=n; }
		    else if(taskP!=-1 && visLevel==-1) { taskP*=10; taskP+=n; }
		    else { visLevel*=10; visLevel+=n; }
		}
	    }

	    if(debug!=null) 
	    {
		debug.println("Allow/Deny for "+(level ? "LEVEL ":"")+
			(visual ? "VISUAL ":"")+
			(msg ? "MSG ":"")+
			" taskID: "+taskID+" taskParam: "+taskP);
	    }

	    if(level) newLevelOpen.add(taskID, taskP);
	    if(visual) showVisualisations.add(taskID, taskP);
	    if(msg) enablePrintouts.add(taskID, taskP);
	    // A filter with no task ID, such as _2, sets the default level for every task and for the
	    // root; otherwise the level applies only to that task and parameter.
	    if(visLevel!=-1) {
		if(maxVisLevels==null) {
		    maxVisLevels=new Select(10);
		    maxVisLevels.maxDepth=999;
		}
		if(taskID==-1) { 
		    maxVisLevels.defIParam=visLevel;
		    chain[0].vislevel=visLevel;
		    if(debug!=null) debug.println("default visLevel : "+visLevel);
		} else {
		    maxVisLevels.add(taskID, taskP, visLevel);
		    if(debug!=null) debug.println("MaxVisLevels: for ID="+taskID+" P="+taskP+" : "+visLevel);
		}
	    }
	}
	// Dependencies are completed only for level opening, because a refused level makes every level
	// opened under it blind.
	newLevelOpen.checkDependency(false);
	if(debug!=null) debug.decLevel();
    }

//////////////////////////////////////////////////////////////////////////////
void touch(int n, int nodeID)
{
    // Out of range, the stack grows to n plus twenty with fresh blind entries and slot n gets the
    // node ID; otherwise the old entry is reset. Example: with 20 slots, touch(20, id) makes 40.
    if(chain.length<=n)
    {
	DetailDesc[] tmp=new DetailDesc[n+INITIAL_CHAIN_ELEMENTS];
	for(int i=0;i<chain.length;i++) tmp[i]=chain[i];
	for(int i=chain.length;i<tmp.length;i++) tmp[i]=new DetailDesc(-1);
	chain=tmp;
	chain[n]=new DetailDesc(nodeID);
    } else chain[n].reset(nodeID);
}

//////////////////////////////////////////////////////////////////////////////
public void printout(debugPrintout debug)
{
    // Writes nothing unless the given log will print; lists levels 0 through chainp and the three
    // selectors.
    if(
	    debug==null ||
	    !debug.getWillPrint()
    ) return;
    debug.incLevel("State of tracer");
    debug.println("Chainp="+chainp);

    debug.printHR();
    for(int i=0;i<=chainp;i++) {
	debug.printB("Chain element "+i);
	debug.println("blind: "+chain[i].blind);
	debug.println("ms_show: "+chain[i].ms_show);
	debug.println("getMsgShowState: "+chain[i].getMsgShowState());
	debug.println("getVisualisationsState: "+chain[i].getVisualisationsState());
    }
    debug.printHR();
    debug.printB("newLevelOpen selector");

    if(newLevelOpen!=null) newLevelOpen.printout(debug);
    debug.printHR();
    debug.printB("showVisualisations selector");
    if(showVisualisations!=null) showVisualisations.printout(debug);
    debug.printHR();
    debug.printB("enablePrintouts selector");
    if(enablePrintouts!=null) enablePrintouts.printout(debug);

    debug.decLevel();
}
//////////////////////////////////////////////////////////////////////////////
public boolean incDetail(
    int taskID, int taskParam
) {
	// The new level is pushed before any check, so every incDetail call, whatever it returns, must
	// be matched by one decDetail.
	touch(chainp+1, nextNodeID++);
	// Blindness is inherited: under a blind parent the new slot stays blind from reset and the
	// method returns false without writing anything.
	boolean blind=chain[chainp].blind;
	chainp++;
	if(!blind)
	{
	    // A refused level stays blind, and so does everything opened under it, but a one-row
	    // marker with the not-followed image is still written so the log shows the skipped branch.
	    if(
		    (newLevelOpen!=null) &&
		    (!newLevelOpen.isAllowed(chain, chainp, taskID, taskParam))
	      )
	    {
		String altStr="incDetail";
		String tstr="";
		if(taskID!=-1) {
		    altStr+=(" to ID "+taskID+" ");
		    String idstr=TIDS.getTaskDesc(taskID);
		    if(idstr!=null) {
			altStr+="("+idstr+")";
			tstr+=(idstr);
		    }
		    if(taskParam!=-1) {
			altStr+=" param: "+taskParam;
			tstr+=" "+taskParam;
		    }
		}
		legacyDebug.print(
		    "<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"+
		    "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail-notFollow.gif\" title=\""+altStr+"\">"+
		    "</TD>\n"+
		    "  <TD width=100%>"+tstr+"</TD></TR>\n"+
		    "</TABLE>"
		);
		return false;
	    }

	    DetailDesc nd=chain[chainp];

	    nd.setNonBlind();

	    // Flags are rebuilt from scratch: stack traces follow the static switch, visualisations
	    // and messages follow their selectors (null allows), and error reports are always on.
	    // Example: with enablePrintouts holding only (9,-1), a level for task 5 gets no
	    // MS_SHOW_MSG and getDebug returns null there.
	    int newMsgStatus=
		(showStackTraces ? DetailDesc.MS_SHOW_STACKTRACE : 0) |
		((showVisualisations!=null && (!showVisualisations.isAllowed(chain,chainp,taskID,taskParam)) ? 0 :
		DetailDesc.MS_SHOW_VISUALISATION)) |
		(enablePrintouts!=null && (!enablePrintouts.isAllowed(chain,chainp,taskID,taskParam)) ? 0 :
		DetailDesc.MS_SHOW_MSG) |
		DetailDesc.MS_SHOW_ERROR_REPORT;

	    nd.ms_show=newMsgStatus;

	    // Once maxVisLevels exists it decides through getIParam, falling back to its defIParam;
	    // defVisLevel is used only while it is null.
	    int newVislevel=(
		    maxVisLevels==null ? 
			defVisLevel
			:
			maxVisLevels.getIParam(taskID, taskParam)
			);
	    nd.vislevel=newVislevel;

	    if(legacyDebug!=null && legacyDebug.getWillPrint())
	    {
		String altStr="incDetail";
		String tstr="";
		if(taskID!=-1) {
		    altStr+=(" to ID "+taskID+" ");
		    String idstr=TIDS.getTaskDesc(taskID);
		    if(idstr!=null) {
			altStr+="("+idstr+")";
			tstr+=(idstr);
		    }
		    if(taskParam!=-1) {
			altStr+=" param: "+taskParam;
			tstr+=" "+taskParam;
		    }
		}


		// These links pair with decDetail: popping this level undoes the incLevel below, and
		// arriving back at the parent closes the table cell opened by the print below, which is
		// why the cell is left open here.
		nd.legacyDebugPrinterDEC=legacyDebug;
		chain[chainp-1].legacyDebugPrinterTAB=legacyDebug;
		legacyDebug.print(
		    "<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"+
		    "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail.gif\" title=\""+altStr+"\">"+
		    "</TD>\n"+
		    "  <TD width=100%>"
		);
		legacyDebug.incLevel(tstr);
	    }
	    return true;
	}
	return false;
}

//////////////////////////////////////////////////////////////////////////////
	public void changeTaskID(
		int taskID,
		int taskParam
		)
	{
	    // Re-evaluates the current level for another task without pushing one, and only when the
	    // current level and its parent, or the root alone, are non-blind. newLevelOpen is not
	    // consulted, so a task switch never makes a level blind.
	    if(
		    (chainp==0 || !chain[chainp-1].blind) && 
		    !chain[chainp].blind
	       )
	    {
		DetailDesc nd=chain[chainp];

		boolean vis=(showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskParam));
		boolean prn=(enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskParam));

		// Same flag rules as incDetail; at the root this replaces the initial message-only state.
		int newMsgStatus=
		    (showStackTraces ? DetailDesc.MS_SHOW_STACKTRACE : 0) |
		    (vis ? DetailDesc.MS_SHOW_VISUALISATION : 0) |
		    (prn ? DetailDesc.MS_SHOW_MSG : 0) |
		    DetailDesc.MS_SHOW_ERROR_REPORT;

		nd.ms_show=newMsgStatus;

		int newVislevel=(
			maxVisLevels==null ? 
				defVisLevel
				:
				maxVisLevels.getIParam(taskID, taskParam)
			);

		nd.vislevel=newVislevel;

		if(legacyDebug!=null && legacyDebug.getWillPrint())
		{
		    String altStr="change task";
		    String tstr="";
		    if(taskID!=-1) {
			altStr+=(" to ID "+taskID+" ");
			String idstr=TIDS.getTaskDesc(taskID);
			if(idstr!=null) {
			    altStr+="("+idstr+")";
			    tstr+=(idstr);
			}
			if(taskParam!=-1) {
			    altStr+=" param: "+taskParam;
			    tstr+=" "+taskParam;
			}
		    }
		    legacyDebug.print(
			    "<TABLE border=0 width=100% BGCOLOR=#B0B0B0>\n"+
			    "  <TR><TD><img border=1 width=30 height=15 src=\"img/switchTask.gif\" title=\""+altStr+"\">"+
			    "</TD>\n"+
			    "  <TD width=100%>"+tstr+"</TD></TR>\n"+
			    "</TABLE>"
		    );
		}
	    }
	}

	/**
	 * Matches selector entries for any parameter of the task.
	 */
	public void changeTaskID(int taskID)
	{
	    changeTaskID( taskID, -1);
	}

//////////////////////////////////////////////////////////////////////////////
public void decDetail(int nodeID)
{
    // With a node ID, levels are popped until the one carrying that ID is current, and that level
    // stays open. Example: root 0 with levels 1, 2 and 3 open, decDetail(1) pops 3 and 2 and
    // leaves chainp at 1. If the root is reached without a match an error is reported and chainp
    // stays 0.
    if(nodeID!=-1) {
	while(chainp>=0 && chain[chainp].nodeID!=nodeID)
	{
	    if(chainp==0) { reportError(0, "Tried to close top level"); return; }
	    // closeLevel and arriveBack do nothing for levels that never printed, since their printer
	    // links are null after reset.
	    chain[chainp--].closeLevel();
	    chain[chainp].arriveBack();
	}
	return;
    }

    // Without a node ID exactly one level is popped; the root cannot be.
    if(chainp<=0) { reportError(0, "Tried to close top level"); return; }

    // Under a blind parent the popped level wrote nothing, so only the index moves back.
    if(!chain[chainp-1].blind)
    {
	chain[chainp--].closeLevel();
	chain[chainp].arriveBack();
    } else chainp--;
}

//////////////////////////////////////////////////////////////////////////////
public boolean incDetail(){ return incDetail(-1,-1); }
/**
 * Each call draws a new number from the static ID counter as task parameter, so selector entries
 * with a fixed parameter match only when it equals that drawn number.
 */
public boolean incDetail(int taskID) { return incDetail(taskID, getNewIntID()); }
public void decDetail() { decDetail(-1); }
/**
 * Record this before opening nested levels to return here later with decDetail(nodeID).
 */
public int getNodeID() { return chain[chainp].nodeID;}

//////////////////////////////////////////////////////////////////////////////
public debugPrintout getDebug()
{
    // Callers must null-check: the log is given only when the current level is non-blind and shows
    // messages.
    if(!chain[chainp].blind && chain[chainp].getMsgShowState()) return legacyDebug;
    return null;
}

/**
 * Only stored and returned here.
 */
boolean doExtensiveDebug=false;

public void setExtensiveDebug(boolean b) { doExtensiveDebug=b; }
public boolean getExtensiveDebug() { return doExtensiveDebug; }

public void close()
{
    if(legacyDebug!=null) legacyDebug.close();
}
//////////////////////////////////////////////////////////////////////////////
public debugPrintout switchDebug(debugPrintout debug_on, debugPrintout debug_off) {
    // Chooses by the current level's message state, which is false on blind levels.
    if(getMsgShowState()) return debug_on;
    else return debug_off;
}
//////////////////////////////////////////////////////////////////////////////
public boolean isBlind() {return chain[chainp].blind;}
public boolean getVisualisationState() { return (!chain[chainp].blind) && chain[chainp].getVisualisationsState(); }
/**
 * Example: a current vislevel of 2 allows l of 2 but not 3.
 */
public boolean getVisualisationState(int l) { return (!chain[chainp].blind) && chain[chainp].getVisualisationState(l); }
//////////////////////////////////////////////////////////////////////////////
public boolean getVisualisationStateWithNotification(int l) 
{
    if(chain[chainp].blind) return false;
    boolean ret=getVisualisationState(l);
    // A refusal on a non-blind level is logged with the requested and current levels so missing
    // visualisations can be explained; blind levels return false silently.
    if(!ret && legacyDebug!=null && legacyDebug.willPrint) 
    {
	String altStr="Visualisation not shown for level ID "+l+" (current="+chain[chainp].vislevel+")";
	String tstr="no visualisation";
	legacyDebug.print(
	    "<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"+
	    "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-noinfovis.gif\" title=\""+altStr+"\">"+
	    "</TD>\n"+
	    "  <TD width=100%>"+tstr+"</TD></TR>\n"+
	    "</TABLE>"
	);
	return ret;
    }
    return ret;
}
//////////////////////////////////////////////////////////////////////////////
public void placeVisualisationContent(int l, String s) 
{
    if(chain[chainp].blind) return;

    // s goes into the HTML cell as is, with no escaping.
    if(legacyDebug!=null && legacyDebug.willPrint) 
    {
	String altStr="Visualisation shown for level ID "+l;
	legacyDebug.print(
	    "<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"+
	    "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-infovis.gif\" title=\""+altStr+"\">"+
	    "</TD>\n"+
	    "  <TD width=100%>"+s+"</TD></TR>\n"+
	    "</TABLE>"
	);
    }
}

    /**
     * Static and shared by every Tracer; getNewID and getNewIntID draw from the same sequence, so
     * after getNewID returns trid_7 the next getNewIntID returns 8.
     */
    static int IDcounter=0;

    public static String getNewID() 
    {
	String ret="trid_"+IDcounter;
	IDcounter++;
	return ret;
    }

    public static int getNewIntID() { return IDcounter++; }

public void dumpObject(int l, Serializable o, String msg) 
{
    if(
	getVisualisationStateWithNotification(l)
    )
    {
	// The object is written to ID.serbin in the working directory, the stream is closed even when
	// writing fails, and a button is then placed that opens a window on ID.html. Any failure, such
	// as a member that is not serializable, is reported with severity 20 instead of thrown.
	String ID=getNewID();
	String s=ID+".serbin";
	try {
	    ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(s));
	    try {
		oos.writeObject(o);
	    } finally {
		oos.close();
	    }
	    s=
		"<script type=\"text/javascript\">\n" +
		    "<!--\n"+
		    "function NewWindow_"+ID+"( ){\n"+
		    "xx=window.open("+
		    "\""+ID+".html\""+
		    ",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width=350,height=420\");\n"+
		    "}\n"+
		    "// -->\n"+
		"</script>\n"+
		"<FORM><input type=\"button\" value=\""+msg+"\" OnClick=\"NewWindow_"+ID+"()\")\"></FORM>\n";
	    placeVisualisationContent(l, msg+": "+s);
	} catch (Exception e) { reportError(20,"Failed dumpObject(): "+e.getMessage()); e.printStackTrace(); }
    }
}

//////////////////////////////////////////////////////////////////////////////
public boolean getMsgShowState() { return chain[chainp].getMsgShowState(); }
//////////////////////////////////////////////////////////////////////////////
public void detailLabel(String s) { if(!chain[chainp].blind) chain[chainp].incLabel=s; }
//////////////////////////////////////////////////////////////////////////////
public void println(String s)
{
    chain[chainp].println(s);
}

	public void reportError(int severity, String message)
	{
	    // Always goes to standard error; the red table reaches the log only when getDebug gives a
	    // printer, so errors on blind or message-off levels appear on standard error alone.
	    System.err.println("Error message: "+message);

	    debugPrintout debug=getDebug();
	    if(debug!=null && debug.getWillPrint())
	    {
		debug.print(
		    "<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n"+
		    "  <TR><TD><img border=1 width=30 height=15 src=\"img/reportError.gif\" title=\"Error reported: "+message+" Severity="+severity+"\">"+
		    "</TD>\n"+
		    "  <TD width=100%>("+severity+") "+message+"</TD></TR>\n"+
		    "</TABLE>"
		);
	    }
	}

	public void reportException(Exception e) {
	    System.err.println("Exception reported. Message: "+e.getMessage());
	    e.printStackTrace();
	    debugPrintout debug=getDebug();
	    if(debug!=null) {
		debug.reportError("Exception");
		try {
		    debug.printHR();
		    debug.println("Runtime exception caught: ");
		    debug.println(e.getMessage());
		    debug.print("<PRE>");
		    e.printStackTrace(debug.getPrintWriter());
		    debug.println("</PRE>");
		    // The trace is written twice: first at the current indentation, then again after
		    // setLevel(0) so it also appears at the outer level.
		    debug.setLevel(0);
		    debug.printHR();

		    debug.println("Runtime exception caught: ");
		    debug.println(e.getMessage());
		    debug.print("<PRE>");
		    e.printStackTrace(debug.getPrintWriter());
		    debug.println("</PRE>");

		} catch (Exception ee) { System.err.println(ee.getMessage()); ee.printStackTrace(); }
	    }
	}

}
