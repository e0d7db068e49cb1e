package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * Sphere exclusion clustering. Each round picks a root, sorts the remaining molecules by score
 * against it, and excludes every molecule scoring at or below the threshold into the root's
 * cluster. A lower score means a closer molecule.
 */
public class SphereExclusion {

	/**
	 * Default value of the Tanimoto score threshold for exclusion.
	 */
	private static final float TANIMOTO_THRESHOLD = 0.15f;

    /**
     * Selection mode : select a molecule that has the smallest distance to another
     * not yet selected (and not excluded) molecule.
     */
    public static final int SELECT_SMALLEST_DISTANCE = 1;

    /**
     * Selection mode : select a molecule that has the largest distance to another
     * not yet selected (and not excluded) molecule.
     */
    public static final int SELECT_LARGEST_DISTANCE = 2;

    /**
     * Selection mode : select a random molecule that has not been selected before
     * and not excluded.
     */
    public static final int SELECT_RANDOMLY = 3;

	/**
	 * Parameters of the chemical fingerprints calculated for the molecules.
	 */
	private CFParameters cfp = new CFParameters();
	
	/**
	 * Tanimoto score threshold for exclusion.
	 */
	private float threshold = TANIMOTO_THRESHOLD;
	
    /**
     * The selection mode is the order in which the molecules will be selected.
     * @see #SELECT_SMALLEST_DISTANCE
     * @see #SELECT_LARGEST_DISTANCE
     * @see #SELECT_RANDOMLY
     */
    private int selectionMode = SELECT_SMALLEST_DISTANCE;

    /** Used when selectionMode == SELECT_RANDOMLY */
    Random randomGenerator = null;

    /**
     * List of the input molecules. The molecules are only used for calculating their
     * descriptors, i.e. they have no use afterwards, and can be even garbage collected
     * after the cluster analysis.
     */
    private Vector storedMolecules = new Vector();
    
	
    /**
     * While being in graph building mode, holds the opened graph nodes.
     * @see #buildGraph
     */
    private ArrayList openedNodes = new ArrayList();
    
    /**
     * Number of structures
     */
    private int inputStructureCount = 0;
    
    /**
     * Used to identify which structures have been excluded.
     */
    private boolean[] excluded = null;
    
    /**
     * Used to identify which structures have been selected.
     */
    private boolean[] selected = null;
    
    /**
     * Array of the molecule fingerprints, ordered as molecules have been input.
     */
    private ChemicalFingerprint[] fingerprints = null;
    
    /**
     * Sequences that contain the indeces of the structures in their initial order of the importation.
     * 	key : Integer = index of the current root molecule
     * 	object : int[] = indeces of the molecules
     */
    private Hashtable indexLists = new Hashtable();
    
    /**
     * Sequences that contain the tanimoto scores corresponding the sequences in {@link #indexLists}.
     */
    private Hashtable tanimotoLists = new Hashtable();

    /**
     * Number of molecules not yet excluded; -1 before initialization.
     */
    private int currentLength = -1;
    
    /**
     * Clusters: key is the index of the root molecule, value is the list of the member indeces.
     */
    private Hashtable clusters = new Hashtable();
    
    /**
     * Counts the rounds that excluded at least one molecule.
     */
    private int clusterCount = 0;
    
    private int exclusionCount = 0;
    
    /**
     * Counts the clusters that hold only their root.
     */
    private int singletonCount = 0;
    
    /**
     * Index of the current root; it is -1 until run selects one.
     */
    private int currentMol = -1;
    
    /**
     * Turns on the trace output of dump and dumpln.
     */
    private boolean dump = false;

    /**
     * True while init calculates the descriptors of the stored molecules.
     */
    private boolean initializing = false;
    

    /**
     * Demonstration entry point; the input path is fixed, and any failure is only printed.
     */
    public static void main(String[] args) {
    	try {
	        SphereExclusion spex = new SphereExclusion();
	        
	        // BASIC USAGE
	        
	        // 1 : importation of the data -> creating the descriptors
	        spex.importStructures("C:/data/libmcs/omg1000.sdf");
	        
	        // 2 : running cluster analysis -> calculate the tanimoto scores needed for clustering
	        spex.run();

	        // 3 : build the graph -> create cluster nodes, insert molecules as child nodes
	        final MGraph graph = spex.buildGraph();
	        
	        // show in graph viewer
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JFrame mainFrame = new JFrame(JKlustor.title + " " + JKlustor.version);
					JKlustor jKlustor = new JKlustor(mainFrame);
					mainFrame.setLocationRelativeTo(null);
					mainFrame.setVisible(true);
					// The second invokeLater queues setGraph so it runs after the frame has been
					// built and shown.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							jKlustor.setGraph(graph);
						}
					});
				}
			});

        }
        catch(Throwable t) {
        	t.printStackTrace();
        }
    }

	/**
	 * Exclusion is inclusive, so a score equal to th is still excluded.
	 */
	public void setTanimotoThreshold(float th) {
		threshold = th;
	}
	
    /**
     * Any value other than the three SELECT_ constants makes selectMolecule return false, so the
     * run stops after the first round.
     */
    public void setSelectionMode(int mode) {
    	selectionMode = mode;
    }

	/**
	 * Clustering of the candidate compounds stored in storedMolecules.
	 * All three step (Selection of the root, Exclusion list building, Exclusion) will run until
	 * each element of the set is classified (done) or excluded. After the exclusion is done, the
	 * {@link #storedMolecules} list can be flushed.
	 */
	public void run() {
        long time1 = System.currentTimeMillis();
        // Needs at least one imported molecule, because the first round always roots at molecule
        // 0.
        init();
        
        boolean select = selectFirstMolecule();
        int[] prevIdxList = null;
        int prevExcl = 0;
        while (select) {
			// Each round's list is copied from the previous root's sorted list minus its excluded
			// prefix, so prevIdxList and prevExcl must come from the same round.
			createLists(prevIdxList, prevExcl);
			Object key = new Integer(currentMol);
			float[] dList = (float[]) tanimotoLists.get(key);
			int[] idxList = (int[]) indexLists.get(key);
			order(idxList, dList);
			prevExcl = exclusion(idxList, dList);
			// After updateLists the hashtables hold trimmed copies, while idxList keeps the
			// excluded prefix that prevExcl skips next round.
			updateLists();
			prevIdxList = idxList;
			select = selectMolecule();
            dumpln("---> " + currentLength);
            // Share processed so far; for example, 1000 molecules with 250 left gives 75%.
            dumpln("=>" + (((inputStructureCount - currentLength) / (float) inputStructureCount) * 100) + "%");
        }
	
        long time2 = System.currentTimeMillis();
        System.out.println("------------");
        System.out.println("TERMINATED in "+(time2-time1)+ " ms.");
        System.out.println("clusters: "+clusterCount);
        System.out.println("->singletons: "+singletonCount);
        System.out.println("excluded: "+exclusionCount);
        System.out.println("------------");
	}

	/**
	 * Builds an MGraph object from the clusters collected by {@link #run}.
	 * @return the built graph.
	 */
	public MGraph buildGraph() {
		// Cluster nodes are the roots' own nodes, and members, the root included, are copies whose
		// ID is the cluster ordinal. Hashtable enumeration order is unspecified, so ordinals need
		// not follow root indices.
		MGraph graph = new MGraph();
		Enumeration i = clusters.keys();
		int clusterID = 0;
		while (i.hasMoreElements()) {
			Integer key = (Integer) i.nextElement();
			MBaseNode cluster = (MBaseNode) openedNodes.get(key.intValue());
			graph.addCluster(cluster, key.intValue());
			ArrayList nodes = (ArrayList) clusters.get(key);
			for (int j=0; j<nodes.size(); j++) {
				MBaseNode n = (MBaseNode) openedNodes.get(((Integer) nodes.get(j)).intValue());
				MBaseNode newCluster = n.copy();
				newCluster.setID(clusterID);
				graph.addNode(cluster, newCluster);
			}
			clusterID++;
		}
		return graph;
	}
	private void init() {
		// Clearing restarts node indices at 0, so they match the fingerprint, excluded and
		// selected slots.
		openedNodes.clear();

		// Sized by the stored molecules; a molecule that fails in addMolecule is skipped, so
		// inputStructureCount can be smaller.
		fingerprints = new ChemicalFingerprint[storedMolecules.size()];
		// Calculate the fingerprints of the stored molecules in file order
		initializing = true;
		for (int i=0; i<storedMolecules.size(); i++) {
			addMolecule((Molecule) storedMolecules.get(i));
		}
		initializing = false;
        
        excluded = new boolean[inputStructureCount];
        selected = new boolean[inputStructureCount];
        currentLength = inputStructureCount;
        
        // The generator is created once and reused by later runs.
        if ((selectionMode == SELECT_RANDOMLY) && (randomGenerator == null)) {
        	randomGenerator = new Random();
        }
	}
	
	/**
	 * The first round always roots at molecule 0, whatever the selection mode.
	 */
	private boolean selectFirstMolecule() {
		currentMol = 0;
		selected[currentMol] = true;
		return true;
	}
	
	/**
	 * Selects a molecule for the next round of exclusion.
	 * The selection mode decides how the molecules will be selected.
	 * @return false if there is no any not excluded, not selected molecules left.
	 * @see #selectionMode
	 */
	private boolean selectMolecule() {
		switch (selectionMode) {
			case SELECT_SMALLEST_DISTANCE:
				return selectMoleculeSmallestDist();
			case SELECT_LARGEST_DISTANCE:
				return selectMoleculeLargestDist();
			case SELECT_RANDOMLY:
				return selectMoleculeRandomly();
			default:
				return false;
		}
	}
	
	/**
	 * Every stored list is sorted ascending and trimmed to the non-excluded molecules, so its
	 * first unselected entry is that root's nearest remaining neighbour. The smallest of these
	 * becomes the next root.
	 */
	private boolean selectMoleculeSmallestDist() {
		if (currentLength == 0) {
			return false;
		}
		Enumeration i = tanimotoLists.keys();
		float minDistance = Float.MAX_VALUE;
		int minIndex = -1;
		while (i.hasMoreElements()) {
			Object key = i.nextElement();
			float[] dist = (float[]) tanimotoLists.get(key);
			int[] idx = (int[]) indexLists.get(key);
			int first = 0;
			// Get the first not yet chosen molecule.
			while(selected[idx[first]]) {
				first++;
				if (first == currentLength) {
					return false;
				}
			}
			if (dist[first] < minDistance) {
				minDistance = dist[first];
				minIndex = idx[first];
			}
		}
		currentMol = minIndex;
		selected[currentMol] = true;
		return true;
	}
	
	/**
	 * Mirrors the smallest-distance mode: the last unselected entry of each list is its farthest
	 * remaining molecule, and the largest of these wins.
	 */
	private boolean selectMoleculeLargestDist() {
		if (currentLength == 0) {
			return false;
		}
		Enumeration i = tanimotoLists.keys();
		float maxDistance = 0.0f;
		int maxIndex = -1;
		while (i.hasMoreElements()) {
			Object key = i.nextElement();
			float[] dist = (float[]) tanimotoLists.get(key);
			int[] idx = (int[]) indexLists.get(key);
			int last = idx.length-1;
			// Get the last not yet chosen molecule.
			while(selected[idx[last]]) {
				if(--last == 0) {
					return false;
				}
			}
			if (dist[last] > maxDistance) {
				maxDistance = dist[last];
				maxIndex = idx[last];
			}
		}
		currentMol = maxIndex;
		selected[currentMol] = true;
		return true;
	}
	
	private boolean selectMoleculeRandomly() {
		if (currentLength == 0) {
			return false;
		}
		// Picks the r-th non-excluded molecule in input order. Example: excluded {true, false,
		// true, false}, currentLength 2 and r 1 select index 3.
		int r = randomGenerator.nextInt(currentLength);
		int ri = -1;
		for (int i=0; i<inputStructureCount; i++) {
			if (!excluded[i]) {
				ri++;
			}
			if (ri == r) {
				currentMol = i;
				break;
			}
		}
		selected[currentMol] = true;
		return true;
	}
	
	/**
	 * Builds the score and index lists of the current root over the currentLength non-excluded
	 * molecules.
	 */
	private void createLists(int[] prevIdxList, int prevExcl) {
		dumpln("Creating lists");
		Integer key = new Integer(currentMol);
		float[] dList = new float[currentLength];
		int[] idxList = new int[currentLength];
		
		// creating the index list
		if (prevIdxList == null) {
			// fill up index list
			for (int i=0; i<inputStructureCount; i++) {
				// First round: all molecules in input order, and currentLength still equals
				// inputStructureCount.
				idxList[i] = i;
			}
		}
		else {
			// The previous list is sorted with its excluded molecules first, so skipping prevExcl
			// entries leaves exactly the currentLength survivors.
			System.arraycopy(prevIdxList, prevExcl, idxList, 0, currentLength);
		}
		
		for (int i=0; i<currentLength; i++) {
			// The root scores 0 against itself. After sorting it therefore comes first and is
			// excluded into its own cluster whenever threshold is not negative.
			if (idxList[i] == currentMol) {
				dList[i] = 0.0f;
			}
			else {
				dList[i] = fingerprints[currentMol].getTanimoto(fingerprints[idxList[i]]);
			}
		}
		tanimotoLists.put(key, dList);
		indexLists.put(key, idxList);
		
		dumpln("    done.");
		dumpln("------------");
	}
	
	/**
	 * Excludes the leading run of entries scoring at or below threshold, which relies on order
	 * having sorted the lists first. The count it returns is the prefix the next createLists
	 * skips.
	 */
	private int exclusion(int[] idxList, float[] vList) {
		int exCount = 0;	
		dumpln("Exclusion");
		dump(currentMol +" | ");
		ArrayList cluster = new ArrayList();
		// The bound check comes first, so vList is never read past currentLength.
		for (int i=0; i<currentLength && vList[i] <= threshold; i++) {

			// build clusters
			cluster.add(new Integer(idxList[i]));

			// calculate excluded and its count
			excluded[idxList[i]] = true;
			exCount++;
			
			dump(idxList[i] + ", ");
		}
		if (exCount > 0) {
			// A cluster holding only its root counts as a singleton.
			if (exCount == 1) {
				singletonCount++;
			}
			currentLength -= exCount;
			exclusionCount += exCount;
			clusterCount++;
			// Clusters are keyed by root index; buildGraph resolves the keys and members through
			// openedNodes.
			clusters.put(new Integer(currentMol), cluster);
		}
		
		dumpln("\n"+exCount+" structures excluded.");
		dumpln("------------");
		return exCount;
	}
	
	/**
     * Removes all excluded molecules and their tanimoto scores from tanimotoLists and indexLists.
     */
    private void updateLists() {
    	// Every list holds the same non-excluded set, so each new array is exactly currentLength
    	// long. Filtering keeps the ascending order that the selection methods depend on.
    	Enumeration i = tanimotoLists.keys();
    	while (i.hasMoreElements()) {
    		Object key = i.nextElement();
    		float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);
    		float[] newdist = new float[currentLength];
    		int[] newidx = new int[currentLength];
    		int k = 0;
    		for (int j = 0; j < idx.length; j++) {
				if (!excluded[idx[j]]) {
					newidx[k] = idx[j]; 
					newdist[k] = dist[j]; 
					k++;
				}
			}
    		tanimotoLists.remove(key);
    		indexLists.remove(key);
    		tanimotoLists.put(key, newdist);
    		indexLists.put(key, newidx);
    	}
    }
    
    /**
     * Sorts both lists by ascending tanimoto score.
     */
    private void order(int[] idxList, float[] vList) {
    	float tmp;
    	int tmpi;
 		// Exchange sort, quadratic and not stable; both arrays are swapped together, so each index
 		// keeps its score.
 		for (int i=0; i<vList.length-1; i++) {
			for (int j=i+1;j<vList.length;j++) {
				if (vList[i] > vList[j]) {
					tmp = vList[i]; tmpi = idxList[i];
					vList[i] = vList[j]; idxList[i] = idxList[j];
					vList[j] = tmp; idxList[j] = tmpi;
				}
			}
		}
 		dump(idxList);
    }


	/**
	 * Stores a single molecule; {@link #run} calculates its descriptors.
	 * @param mol the molecule to be stored.
	 */
    public void addMolecule(Molecule mol) {
    	addMolecule(new StaticMolecule(mol));
    }
    
    /**
     * Stores a single molecule; {@link #run} calculates its descriptors.
     * @param mol the molecule to be stored.
     */
    public void addMolecule(StaticMolecule mol) {
    	if (!initializing) {
    		// Prepared like an imported molecule; init calculates the descriptors.
    		storedMolecules.add(prepare(mol.toMolecule()));
    		return;
    	}
    	try {
    		// Requires fingerprints to have been sized by init. The current openedNodes size is
    		// the molecule index used for the node ID, the "ID" property and the fingerprint slot,
    		// so it is read before add.
    		MBaseNode newNode = new SimpleMoleculeNode(mol);
    		ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
    		cf.generate(mol.toMolecule());
    		int cid = openedNodes.size();
			newNode.setID(openedNodes.size());
			newNode.setProperty("ID", cid+"");
			newNode.setPropertyObject("CF", cf);
			fingerprints[cid] = cf;
			openedNodes.add(newNode);
			inputStructureCount = openedNodes.size();
    	}
    	catch(Exception e) {
    		// A failing molecule is reported and skipped; count and indices stay contiguous.
    		System.err.println("Failed to import structure, skipped.\n" + e.getMessage());
    	}
    }
    
    /**
     * Calculates the descriptors of the molecules found in the file, and stores them.
     * The filepath can be an URL pointing to a local or remote file.
     * @param fileName the path of the file.
	 * @throws IOException
     */
    public void importStructures(String fileName) throws IOException {
    	InputStream is = getInputStream(fileName);
    	try {
    		this.importStructures(is);
    	} finally {
    		is.close();
    	}
    }
    
    /**
     * Calculates the descriptors of the molecules read from a stream, and stores them.
     * @param is the input stream. If it is null, than input is read from the system input.
     * @throws IOException
     */
    public void importStructures(InputStream is) throws IOException {
		// A failure, such as a missing file read as data or a structure that fails to parse,
		// reaches the caller, which is never left with an empty or partial import.
		try {
        	readStructures(is);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
    
    /**
     * Reads then converts the molecules, and adds them to the stored molecules list.
     * @param is the input stream. If it is null, than input is read from the system input.
     * @throws Exception
     */
	public void readStructures(InputStream is) throws Exception {
    	// Each import replaces the molecules stored before.
    	storedMolecules.clear();
    	MolImporter molimp = getMolImporter(is);
    	Molecule mol = readNext(molimp);
        while (mol != null) {
        	storedMolecules.add(mol);
			mol = readNext(molimp);
        }
    }
    
	/**
	 * Read a molecule, and prepares it for clustering.
	 * @return the converted molecule, or null at the end of the input
	 * @throws IOException
	 */
	private Molecule readNext(MolImporter molimp) throws IOException {
		Molecule mol = molimp.read();
		return mol != null ? prepare(mol) : null;
	}

	/**
	 * Aromatizes, gives molecules with dimension below 2 a 2D layout, and computes hybridization
	 * before init generates fingerprints.
	 */
	private Molecule prepare(Molecule mol) {
		mol.aromatize();
		if (mol.getDim() < 2) {
			mol.clean(2, "");
		}
		mol.calcHybridization();
		return mol;
	}
	
	private MolImporter getMolImporter(InputStream is) throws Exception {
		// A null stream means standard input.
		if (is == null) {
			is = System.in;
		}
		return new MolImporter(new MolInputStream(is));
	} 
    
    /**
     * Returns a true if path is an URL.
     * @param path
     * @return true if path is an URL
     */
    public static boolean isURL(String path) {
    	// Plain, case-sensitive prefix test; a "file:/" path is opened as a URL, not through File.
    	return (path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/")
    			|| path.startsWith("file:/"));
    }
    
	/**
	 * Opens an InputStream for a path that starts with http, https, ftp or file.
	 * If the path does not start with any of the above, InputStream is opened for
	 * a file, a file in the code base, or a resource name.
	 * @param s filepath (not only the file name, but the path)
	 * @return input stream opened for reading
	 * @throws IOException 
	 */
	public static InputStream getInputStream(final String s) throws IOException {
		InputStream is;
		if(isURL(s)) {
			// URL equals with a valid protocol followed by ':/'.
			URLConnection conn;
			// getContentLength is -1 when the length is unknown.
			conn = (new URL(s)).openConnection();
			is = conn.getInputStream();
			is = new MonitorableInputStream(is, conn.getContentLength());
		}
		else {
			// Fallback order: plain file, file under the code base, classpath resource, and
			// finally the path string itself read as molecule data.
			File file = new File(s);
			if (file.exists()) {
				is = new FileInputStream(file);
			}
			else {
				// Try in code base
				File codeBaseFile = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
				if (codeBaseFile.exists()) {
					is = new FileInputStream(codeBaseFile);
				}
				else {
					is = Environment.getResourceAsStream(SphereExclusion.class, "/" + s);
					if (is == null) {
						is = new ByteArrayInputStream(s.getBytes());
					}
				}
			}
		}
		is = new BufferedInputStream(new ProgressMonitorInputStream(
	                null, "Reading " + s,
	                 is));
		// Every source is buffered behind a progress monitor with no parent component.
		// Decompression is chosen by the path suffix only, not by the content.
		if (s.endsWith(".gz")) {
			return new GZIPInputStream(is);
		}
		else if (s.endsWith(".zip")) {
        	System.out.println("zipped");
			ZipInputStream zis = new ZipInputStream(is);
			// Moves to the first entry; a ZipInputStream reads nothing before that.
			zis.getNextEntry();
			return zis;
		}
		return is;
	}
	
	private void dump(String s) {
		if (dump) {
			System.out.print(s);
		}
	}
	
	private void dumpln(String s) {
		if (dump) {
			System.out.println(s);
		}
	}
	
	private void dump(float[] list) {
		if (dump) {
			for (int i=0; i<list.length; i++) {
				// Ends a line after indices 9, 18, 27 and so on, so the first line holds ten
				// values and later lines nine.
				if ((i > 0) && (i % 9 == 0)) {
					System.out.println(list[i]);
				}
				else {
					System.out.print(list[i]+", ");
				}
			}
			System.out.println("");
		}
	}
	
	private void dump(int[] list) {
		if (dump) {
			for (int i=0; i<list.length; i++) {
				if ((i > 0) && (i % 9 == 0)) {
					System.out.println(list[i]);
				}
				else {
					System.out.print(list[i]+", ");
				}
			}
			System.out.println("");
		}
	}

}
