package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.StrategyObject;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.reaction.FragmenterConfig;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BinarySearch;
import beldetia.util.Dumper;
import beldetia.util.IntVector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

public class FragmentDB extends StrategyObject implements FragmentBasedStrategyObject {

    //// DATAMEMBERS ////
    // Fragmentation parameters
    private int minOccurrence = 1; // filter for fragments
    private String fragmentFile;
    private String fragmenterXmlFileName;
    private FragmenterConfig fragmenterConfig;


    private FragmentConnectionTypes fragmentConnectionTypes;
    private Vector fragmentPool = new Vector();

    // segmentStart - used to distinguish fragments with equal (<=) connections
    // segmentStart[i]..segmentStart[i+1]-1 contain the idx of fragments having i connections
    private int[] connCountSegmentStart;

    // maximum of connections among fragments
    private int maxConnectionsPerFragment;

    // connection type inventory
    private int connInventory[]; // for each type, you can find the ranges of these arrays
    private int connInventoryCounts[];         // containing corresponding values
    private int connInventoryFragmentIndices[]; // ...of fragIndices, all corresponding to one type,
    // so the array is also sorted

    //// CONSTRUCTORS ////

    public FragmentDB(String fragmentFileP, String fragmXmlFileNameP, int minOccurrenceP)
            throws IOException, FragmentationException {
        this.minOccurrence = minOccurrenceP;
        this.fragmentFile = fragmentFileP;
        this.fragmenterXmlFileName = fragmXmlFileNameP;

        // initialise from file
        loadFragmenterConfig();
        loadFragments();
    }

    //// PUBLIC METHODS ////

    public FragmentEnumeration selectExact(int[] connectionTypes, int connLength) {
        // minConnections and maxConnections are both connLength, so only fragments with exactly
        // connLength attachments qualify. The counted types add up to connLength, so such a
        // fragment's types must match the given multiset exactly. E.g. {3,5,3} with length 3
        // selects fragments with two attachments of type 3 and one of type 5.
        return new AtLeastFragmentEnumeration(this, connectionTypes, connLength, connLength, connLength);
    }

    public FragmentEnumeration selectAtLeast(int[] connectionTypes, int connLength, int maxConnections) {
        // minConnections is connLength, because a fragment needs at least that many attachments to
        // hold all the requested types.
        return new AtLeastFragmentEnumeration(this, connectionTypes, connLength, connLength, maxConnections);
    }

    public FragmentEnumeration selectAtLeast(int[] connectionTypes, int connLength, int minConnections, int maxConnections) {
        return new AtLeastFragmentEnumeration(this, connectionTypes, connLength, minConnections, maxConnections);
    }

    public FragmentEnumeration selectOneConn(int connectionType, int count, char relationToCount) {
        // The range 0..connCountSegmentStart[maxConnectionsPerFragment+1] covers the whole pool.
        return new OneConnTypeFragmentEnumeration(this, connectionType, count, relationToCount, 0, connCountSegmentStart[maxConnectionsPerFragment + 1]);
    }

    // collects the indices of all fragments having a connection compatible with the given attachment type
    IntVector getAllCompatibleFragIndices(FragmentConnectionTypes.FCTRecord attachmentType, int minConnections, int maxConnections) {
        IntVector possibleFragments = null;
        Vector compConnectionTypes = attachmentType.getCompatibleConnectionTypes();
        for (int i = 0; i < compConnectionTypes.size(); i++) {
            FragmentConnectionTypes.FCTRecord nextCompCT = (FragmentConnectionTypes.FCTRecord) compConnectionTypes.elementAt(i);
            int[] ct = {nextCompCT.getIndex()};
            FragmentEnumeration fe;
            // maxConnections 0 selects fragments with exactly one attachment and ignores
            // minConnections.
            if (maxConnections == 0)
                fe = selectExact(ct, 1);
            else
                fe = selectAtLeast(ct, 1, minConnections, maxConnections);
            IntVector nextFrSet = fe.getAllRemaining();
            if (possibleFragments == null)
                possibleFragments = nextFrSet; // reuse nextFrSet
            else
                possibleFragments.addAll(nextFrSet);
        }
        // null when attachmentType has no compatible types. Results are appended type by type, so
        // a fragment with attachments of two compatible types appears once per type. The vector is
        // sorted only within each type's run.
        return possibleFragments;
    }

    public FragmentEnumeration selectRoughly(int[] connectionTypes, int connLength) {
        return null;
    }

    /**
     * Returns the lower and upper boundaries of fragment indexes
     * referring to the selected fragment segment.
     * NB. the upper boundary is the next index after the last number defined by the segment!
     *
     * @return int[0] - lower boundary
     * int[1] - upper boundary
     */
    public int[] getSegmentBoundaries(int connectionCount) {
        int[] r = null;
        // Valid counts run from 0 to the largest attachment count, one below
        // maxConnectionsPerFragment. Any other count gives null.
        if (connectionCount < maxConnectionsPerFragment && connectionCount >= 0) {
            r = new int[2];
            r[0] = connCountSegmentStart[connectionCount];
            r[1] = connCountSegmentStart[connectionCount + 1];
        }
        return r;
    }

    /**
     * Returns the lower and upper boundaries of fragment indexes
     * ranging from lower boundary of segment for lowConnCount to upper boundary of segment for
     * highConnCount.
     * NB. the upper boundary is the next index after the last number defined by the segment!
     *
     * @return int[0] - lower boundary
     * int[1] - upper boundary
     */
    public int[] getSegmentBoundaries(int lowConnCount, int highConnCount) {
        int[] r = null;
        // Only the order is checked. lowConnCount must be at least 0 and highConnCount at most
        // maxConnectionsPerFragment, or the array access throws.
        if (highConnCount >= lowConnCount) {
            r = new int[2];
            r[0] = connCountSegmentStart[lowConnCount];
            r[1] = connCountSegmentStart[highConnCount + 1];
        }
        return r;
    }

    /**
     * Creates clone of a fragment with identified by fragIndex
     *
     * @param idx index of fragment to clone
     * @return clone of fragment, or null if invalid index was specified
     */
    public FragmentedMolecule getFragmentClone(int idx) {
        FragmentedMolecule fragment = getFragment(idx);
        return (fragment != null) ? (FragmentedMolecule) fragment.clone() : null;
    }

    /**
     * Returns the fragment stored in the database.
     * Data members of FragmentedMolecule are REFERENCEs
     * modifying the result may screw up the database!
     *
     * @param idx index of the fragment
     * @return get the reference of the Fragment indexed by frIdx in the FragmentDB
     */
    public FragmentedMolecule getFragment(int idx) {
        if (idx >= 0 && idx < fragmentPool.size()) {
            FragmentedMolecule fragment = (FragmentedMolecule) fragmentPool.elementAt(idx);
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Returns the number of fragments stored in the database.
     *
     * @return number of fragments
     */
    public int getFragmentCount() {
        return fragmentPool.size();
    }

    /**
     * Get the maximum number of connections per fragment
     */
    public int getMaxConnectionPerFragment() {
        return maxConnectionsPerFragment;
    }

    /**
     * Returns the FCTRecords stored.
     * It includes specification of compatible types.
     */
    public FragmentConnectionTypes getFragmentConnectionTypes() {
        return fragmentConnectionTypes;
    }


    //// HELPER FUNCTIONS ////
    /**
     * Creates a FragmenterConfig object
     *
     * @see FragmenterConfig
     */
    private void loadFragmenterConfig() throws IOException {
        File file = new File(fragmenterXmlFileName);
        fragmenterConfig = new FragmenterConfig(file);
        fragmentConnectionTypes = new FragmentConnectionTypes(file);
    }


    /**
     * Reads a library of molecules and constructs the corresponding fragmentations.
     * If a property cntTag is set, it is a filtering criterion.
     */
    private void loadFragments() throws IOException, FragmentationException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(fragmentFile));

        MolInputStream mis = new MolInputStream(is);
        MolImporter molimp = new MolImporter(mis);

        try {
            Molecule mol = new Molecule();
            int n = 1;
            while (molimp.read(mol)) {
                String occurrenceSt = mol.getProperty(fragmenterConfig.getCountTag());
                // A molecule without the count property is never filtered out. A non-numeric value
                // makes parseInt throw NumberFormatException.
                int occurrence = Integer.MAX_VALUE;
                if (occurrenceSt != null)
                    occurrence = Integer.parseInt(occurrenceSt);
                if (occurrence < minOccurrence) {
                    continue;
                }
                // insert as temporary to search positions
                FragmentedMolecule fm = new FragmentedMolecule(mol,
                        "Fragment " + n,
                        fragmenterConfig,
                        fragmentConnectionTypes);
                fragmentPool.addElement(fm);
                // A fresh Molecule for each accepted record keeps the next read from writing into the
                // one just handed to FragmentedMolecule.
                mol = new Molecule();
                // Only accepted molecules consume a number, so fragment names stay consecutive.
                n++;
            }
        } finally {
            molimp.close();
        }

        // Order matters here. The inventory stores positions in fragmentPool, so it must be built
        // after the sort has moved every fragment to its final place. Building it earlier would
        // leave every stored index pointing at the wrong fragment.
        binSortFragmentations(fragmentPool);
        createConnInventory();
    }

    /**
     * Initialises the connection type inventory from the fragmentPool
     */
    private void createConnInventory() {

        // initialise Vector containing LinkedList-s
        // refer to fragments containing it
        // a tuple stored in the list is interpreted this way:
        // int[0] - frIdx
        // int[1] - connection count
        Vector tempConnInventory = new Vector();
        int[] connTypeCounts = new int[fragmentConnectionTypes.getCount()]; // counts each type, is reset after one fragment
        // counting is destroyed when changing fragIndex

        for (int i = 0; i < fragmentConnectionTypes.getCount(); i++) {
            tempConnInventory.addElement(new LinkedList());
        }

        int inventoryCount = 0;

        ArrayTools.fillArray(connTypeCounts, 0);
        for (int i = 0; i < fragmentPool.size(); i++) {
            // count the types of the fragment
            FragmentedMolecule fm = (FragmentedMolecule) fragmentPool.elementAt(i);
            for (int j = 0; j < fm.getAttachmentCount(); j++) {
                FragmentConnectionTypes.FCTRecord type = fm.getAttachmentType(j);
                connTypeCounts[type.getIndex()]++;
            }

            // write new element to list
            for (int connectionTypeIdx = 0; connectionTypeIdx < fm.getAttachmentCount(); connectionTypeIdx++) {
                FragmentConnectionTypes.FCTRecord type = fm.getAttachmentType(connectionTypeIdx);
                // The pass above counted every type of this fragment. This pass records each type
                // once with its multiplicity and sets its counter back to 0, so a repeated type is
                // skipped here. The reset also leaves connTypeCounts all zero again before the
                // next fragment. E.g. types {A,A,B} give entry (i,2) for A and (i,1) for B.
                if (connTypeCounts[type.getIndex()] == 0) {
                    // type already recorded for this fragment
                    continue;
                }

                LinkedList listToInsert = (LinkedList) tempConnInventory.elementAt(type.getIndex());
                int[] arrayToInsert = new int[2];
                arrayToInsert[0] = i;
                arrayToInsert[1] = connTypeCounts[type.getIndex()];
                // Fragments are visited in ascending index order, so every per-type list is sorted
                // by fragment index. Each type's slice of connInventoryFragmentIndices is
                // therefore sorted too, which the binary search and the merge-style intersection
                // in the enumerations rely on.
                listToInsert.add(arrayToInsert);
                connTypeCounts[type.getIndex()] = 0;
                inventoryCount++;
            }

        }

        // now it contains frIdx-s sorted
        // write arrays after aquiring the length
        connInventory = ArrayTools.initArray(connInventory, fragmentConnectionTypes.getCount() + 1);

        connInventoryCounts = ArrayTools.initArray(connInventoryCounts, inventoryCount);

        connInventoryFragmentIndices = ArrayTools.initArray(connInventoryFragmentIndices, inventoryCount);

        int j = 0;
        for (int i = 0; i < tempConnInventory.size(); i++) {
            LinkedList list = (LinkedList) tempConnInventory.elementAt(i);
            connInventory[i] = j;
            for (Iterator it = list.listIterator(); it.hasNext(); ) {
                int[] tuple = (int[]) it.next();
                connInventoryFragmentIndices[j] = tuple[0];
                connInventoryCounts[j] = tuple[1];
                j++;
            }
        }
        connInventory[fragmentConnectionTypes.getCount()] = j;
    }

    /**
     * Sorts the given list of fragmentations into bins ordered
     * after the connection count.
     * A more specific index is stored in connInventory... is this really needed?
     * Sets connCountSegmentStart accordingly.
     * Sets maxConnectionsPerFragment
     */
    private void binSortFragmentations(Vector input) {
        Vector bins = new Vector();
        for (int i = input.size() - 1; i >= 0; i--) {
            FragmentedMolecule f = (FragmentedMolecule) input.elementAt(i);
            input.removeElementAt(i);
            int occ = f.getAttachmentCount();
            if (occ >= bins.size())
                for (int j = bins.size(); j < occ + 1; j++)
                    bins.addElement(new Vector());
            Vector currentBin = (Vector) bins.elementAt(occ);
            currentBin.addElement(f);
        }
        // There is one bin per attachment count from 0 to the largest, so this is the largest
        // attachment count plus one, and 0 for an empty pool.
        maxConnectionsPerFragment = bins.size();
        // Example: attachment counts 2,0,1,2 give bins of sizes 1,1,2, maxConnectionsPerFragment 3
        // and segment starts [0,1,2,4,4].
        connCountSegmentStart = ArrayTools.initArray(connCountSegmentStart, maxConnectionsPerFragment + 2);
        for (int i = 0; i < bins.size(); i++) {
            // input was emptied by the loop above, so its current size is where this bin begins.
            // Because bins are filled from the back of the input, fragments inside one bin end up
            // in reverse read order.
            connCountSegmentStart[i] = input.size();
            Vector bin = (Vector) bins.elementAt(i);
            input.addAll(bin);
        }
        // this is necessary for determining the range of fragements only by the connInventoryCounts
        // the upper bound is the next row's start index
        for (int i = bins.size(); i < connCountSegmentStart.length; i++)
            connCountSegmentStart[i] = input.size();
    }


    public void dump() {
        System.err.println(privateToString());
        final String homeDirectory = "dump";

        File dumpDir = new File(homeDirectory);
        if (!dumpDir.exists()) {
            boolean success = dumpDir.mkdir();
            if (!success) {
                return;
            }
        }

        // dump fragments
        File outFdb = new File(dumpDir, "FDB.cxsmiles");
        if (outFdb.exists()) {
            outFdb.delete();
        }

        try {
            outFdb.createNewFile();

            MolExporter exporter = new MolExporter(new FileOutputStream(outFdb), "cxsmiles");
            for (int i = 0; i < fragmentPool.size(); i++) {
                FragmentedMolecule fragmentedMolecule = (FragmentedMolecule) fragmentPool.elementAt(i);
                exporter.write(fragmentedMolecule);
            }
            exporter.close();
        } catch (IOException e) {
            e.printStackTrace();
            // System.exit ends the whole JVM on any write failure.
            System.exit(1);
        }

        // dump enums
        for (int i = 0; i < this.fragmentConnectionTypes.getCount(); i++) {
            System.out.println("Dumping enumeration " + this.fragmentConnectionTypes.getName(i) + " into file.");
            // The replacement applies to the whole file name, including the type name.
            String fileName = ("OneConnEnum_" + this.fragmentConnectionTypes.getName(i) + ".cxsmiles").replace(':', '_');
            File outFile = new File(dumpDir, fileName);

            try {
                outFile.createNewFile();
                MolExporter exp = new MolExporter(new FileOutputStream(outFile), "cxsmiles");
                // Count 1 with '<' lists every fragment having at least one attachment of type i.
                FragmentEnumeration fe = this.selectOneConn(i, 1, '<');
                while (fe.hasMoreElements()) {
                    FragmentedMolecule m = fe.nextMolecule(false);
                    exp.write(m);
                }
                exp.close();

            } catch (IOException e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
    }


    private String privateToString() {
        StringBuffer s1 = new StringBuffer("FragmentDB{\n" +
                "minOccurrence=" + minOccurrence +
                ",\n fragmentFile='" + fragmentFile + "'" +
                ",\n fragmenterXmlFileName='" + fragmenterXmlFileName + "'" +
                ",\n fragmentConnectionTypes=\n" + fragmentConnectionTypes +
                ",\n fragmentPool=(" + fragmentPool.size() + ") [");
        for (int i = 0; i < fragmentPool.size(); i++) {
            FragmentedMolecule fragmentedMolecule = (FragmentedMolecule) fragmentPool.elementAt(i);
            s1.append("\n   [" + i + "] " + fragmentedMolecule.toFormat("cxsmiles"));
        }
        s1.append(']');
        s1.append(new StringBuffer(",\n connCountSegmentStart=").append(Dumper.dumpIntArray(connCountSegmentStart)));
        s1.append(new StringBuffer(",\n maxConnectionsPerFragment=").append(maxConnectionsPerFragment));
        s1.append(new StringBuffer(",\n connInventory=").append(Dumper.dumpIntArray(connInventory)));
        s1.append(new StringBuffer(",\n connInventoryCounts=").append(Dumper.dumpIntArray(connInventoryCounts)));
        s1.append(new StringBuffer(",\n connInventoryFragmentIndices=").append(Dumper.dumpIntArray(connInventoryFragmentIndices)));
        s1.append("}");

        s1.append("\nEnumerations:\n" +
                "  OneConnEnumerations:\n");
        for (int i = 0; i < this.fragmentConnectionTypes.getCount(); i++) {
            s1.append("    " + this.fragmentConnectionTypes.getName(i) + " OneConnEn: ");
            FragmentEnumeration fe = this.selectOneConn(i, 1, '<');
            s1.append(Dumper.dumpFragmentEnumeration(fe, this));
        }

        s1.append("\n  ExactEnumerations:\n");
        for (int i = 0; i < this.fragmentConnectionTypes.getCount(); i++) {
            s1.append("    " + this.fragmentConnectionTypes.getName(i) + " ExactEn: ");
            int[] conn = {i};
            FragmentEnumeration fe = this.selectExact(conn, 1);// selectExact(int[] connectionTypes, int connLength)
            s1.append(Dumper.dumpFragmentEnumeration(fe, this));
        }
        // Each fragment with several attachments is queried with its own type list, so the result
        // includes that fragment itself.
        for (int i = 0; i < fragmentPool.size(); i++) {
            FragmentedMolecule fm = (FragmentedMolecule) fragmentPool.elementAt(i);
            if (fm.getAttachmentCount() > 1) {
                int[] conn = new int[fm.getAttachmentCount()];
                s1.append("    ExactEn( ");
                for (int j = 0; j < fm.getAttachmentCount(); j++) {
                    conn[j] = fm.getAttachmentType(j).getIndex();
                    s1.append(fm.getAttachmentType(j).getName() + " ");
                }
                s1.append("): ");
                FragmentEnumeration fe = this.selectExact(conn, fm.getAttachmentCount());
                s1.append(Dumper.dumpFragmentEnumeration(fe, this));
            }
        }
        s1.append("\n  AtLeastEnumerations:\n");
        for (int i = 0; i < this.fragmentConnectionTypes.getCount(); i++) {
            s1.append("    " + this.fragmentConnectionTypes.getName(i) + " AtLeastEn with max. 2 connections: ");
            int[] conn = {i};
            FragmentEnumeration fe = this.selectAtLeast(conn, 1, 2); // selectAtLeast(int[] connectionTypes, int connLength, int maxConnections)
            s1.append(Dumper.dumpFragmentEnumeration(fe, this));
        }

        for (int i = 0; i < fragmentPool.size(); i++) {
            FragmentedMolecule fm = (FragmentedMolecule) fragmentPool.elementAt(i);
            if (fm.getAttachmentCount() > 1) {
                int[] conn = new int[fm.getAttachmentCount()];
                s1.append("    AtLeastEn( ");
                for (int j = 0; j < fm.getAttachmentCount(); j++) {
                    conn[j] = fm.getAttachmentType(j).getIndex();
                    s1.append(fm.getAttachmentType(j).getName() + " ");
                }
                s1.append(") with max. 3 conn: ");
                FragmentEnumeration fe = this.selectAtLeast(conn, fm.getAttachmentCount(), 3);
                s1.append(Dumper.dumpFragmentEnumeration(fe, this));
            }
        }

        return s1.toString();
    }


    //// Inner CLASSES ////

    private static class AtLeastFragmentEnumeration extends FragmentEnumeration {
        // for parametres
        protected int[] connectionTypes; // contains the indexes of types
        protected int[] connectionTypeCounts; // counts the types
        protected int connectionTypeLength; // number of different types stored in connectionTypes
        protected int connectionTypeWholeLength; // number of types given, including repetitions

        // to store temporary information about FragmentEnumerations on separate types
        protected OneConnTypeFragmentEnumeration[] subEnums;
        // stores if the OneConnTypeFragmentEnumeration it points to has more elements
        protected boolean[] subHasMoreElement;
        // next element in the OneConnTypeFragmentEnumeration pointed to by the current object
        protected int[] subNextElement;

        // stores if this iterator finished running OneConnTypeFragmentEnumerations
        protected boolean finished;

        // stores the minimum on the array
        protected int minFragIdx = -1; // initialised to -1 so it behaves correctlz in the check
        protected int minConnIdx = -1; // initialised to -1 so it behaves correctlz in the check

        protected char relation = '<';                  // constans for now

        // limits for OneConnTypeFragmentEnumeration
        // fragIdx outside this interval will not be offered
        // by the enumeartion
        protected int fragIdxLimitHigh;
        protected int fragIdxLimitLow;

        // limit for the FragmentEnumeration
        protected int maxConnections;
        protected int minConnections;

        AtLeastFragmentEnumeration(FragmentDB fdbpar, int[] connTypes, int connTypesLength, int minConn, int maxConn) {
            super(fdbpar);
            // filter out non-different connection types and add their multiplicity
            // initialise internal connection counter
            connectionTypes = new int[connTypesLength];
            connectionTypeCounts = new int[connTypesLength];
            connectionTypeWholeLength = connTypesLength;
            connectionTypeLength = 0;
            for (int i = 0; i < connTypesLength; i++) {
                // Only the filled prefix is searched, so unused zero slots never match type 0.
                // E.g. {3,5,3} gives types {3,5}, counts {2,1}, connectionTypeLength 2 and
                // connectionTypeWholeLength 3.
                int idx = ArrayTools.indexInArray(connectionTypes, connectionTypeLength, connTypes[i]); // connectionTypes may contain at most connectionTypeLength elements now.
                if (idx == -1) {
                    // does not occur yet
                    connectionTypes[connectionTypeLength] = connTypes[i];
                    connectionTypeCounts[connectionTypeLength] = 1;
                    connectionTypeLength++;
                } else {
                    connectionTypeCounts[idx]++;
                }
            }
            // Clamping keeps index maxConnections+1 inside connCountSegmentStart, whose length is
            // maxConnectionsPerFragment+2.
            if (maxConn > fdb.maxConnectionsPerFragment)
                this.maxConnections = fdbpar.maxConnectionsPerFragment;
            else
                this.maxConnections = maxConn;
            this.fragIdxLimitHigh = fdb.connCountSegmentStart[maxConnections + 1];
            if (minConn < 0)
                this.minConnections = 0;
            else
                this.minConnections = minConn;
            this.fragIdxLimitLow = fdb.connCountSegmentStart[minConnections];
            init();
        }

        // initialise
        protected void init() {
            // init sub-enumeration variables
            subEnums = new OneConnTypeFragmentEnumeration[connectionTypeLength];
            subHasMoreElement = new boolean[connectionTypeLength];
            subNextElement = new int[connectionTypeLength];
            finished = false;

            // init sub-enumerations
            for (int i = 0; i < connectionTypeLength; i++) {
                // Each sub-enumeration is limited to the positions of segments
                // minConnections..maxConnections. E.g. starts [0,1,2,4,4] with 1..2 give fragment
                // indices 1 to 3.
                subEnums[i] = new OneConnTypeFragmentEnumeration(fdb, connectionTypes[i], connectionTypeCounts[i], relation, fragIdxLimitLow, fragIdxLimitHigh);
            }
            // init has-next-elements for sub-enumerations
            // -- update subHasMoreElement[]
            // -- find min (updates subNextElement[]) and marks stores fragIdx to minFragIdx
            stepWithEach();
            // stepWithEach took the first element of every stream. Unless they already agree, the
            // smallest is advanced until they do or one runs out. With no connection types at all,
            // findMin finds nothing and the enumeration is empty from the start.
            if (!isCurrentOK()) {
                skipToNext();
            }
        }

        protected void findMin() {
            if (finished) // guard: no more elements
                return;

            minFragIdx = Integer.MAX_VALUE;
            minConnIdx = -1;
            for (int i = 0; i < connectionTypeLength; i++) {
                // The strict comparison makes a tie keep the lowest i. Which tied stream is
                // stepped does not matter, since each step moves the minimum up.
                if (subHasMoreElement[i] && subNextElement[i] < minFragIdx) {
                    minFragIdx = subNextElement[i];
                    minConnIdx = i;
                }
            }
            if (minConnIdx == -1) {
                finished = true;
            }
        }

        protected void skipToNext() {
            while (!finished && !isCurrentOK()) {
                step();
            }
        }

        protected void step() {
            if (finished) // guard: no more elements in any subEnum
                return;
            // Only the stream holding the smallest index advances. Every stream is ascending, so
            // that index cannot be common to all while another stream is already past it. Once any
            // stream runs dry, no further common index can exist.
            subHasMoreElement[minConnIdx] = subEnums[minConnIdx].hasMoreElements();
            finished = !subHasMoreElement[minConnIdx]; // if no more elements then return
            if (finished)
                return;
            // get next element and find min for the next iteration
            subNextElement[minConnIdx] = subEnums[minConnIdx].nextElement();
            findMin();
        }

        // returns true if all subEnum contains the number indexing the current element
        // returns false if finished -- check for lenghts == 0
        protected boolean isCurrentOK() {
            if (finished) // guard: no more elements in any subEnum
                return false;
            // The current index belongs to the intersection only when every stream holds
            // minFragIdx.
            for (int i = 0; i < connectionTypeLength; i++)
                if (subNextElement[i] != minFragIdx) {
                    return false;
                }
            return true;
        }

        public boolean hasMoreElements() {
            return !finished;
        }

        public int nextElement() {
            if (hasMoreElements()) {
                int toReturn = minFragIdx;

                // Every stream sits on the returned index, so each one is advanced past it before
                // looking for the next common index.
                stepWithEach();
                skipToNext();
                return toReturn;
            }
            throw new NoSuchElementException();
        }

        protected void stepWithEach() {
            for (int i = 0; i < connectionTypeLength; i++) {
                subHasMoreElement[i] = subEnums[i].hasMoreElements();
                if (!subHasMoreElement[i]) {
                    finished = true;
                    return;
                }
                subNextElement[i] = subEnums[i].nextElement();
            }
            findMin();
        }
    }

    private static class OneConnTypeFragmentEnumeration extends FragmentEnumeration {
        int type;
        int count;
        char relationToCount;
        int lowerFragmentIdxLimit;
        int upperFragmentIdxLimit;
        int cILimitLow;
        int cILimitHigh;

        int currentIdxInCICounts;

        OneConnTypeFragmentEnumeration(FragmentDB pFdb, int pType, int pCount, char pRelationToCount, int lowerFragIdxLimit, int upperFragIdxLimit) {
            super(pFdb);
            type = pType;
            count = pCount;
            relationToCount = pRelationToCount;
            lowerFragmentIdxLimit = lowerFragIdxLimit;
            upperFragmentIdxLimit = upperFragIdxLimit;
            currentIdxInCICounts = -1;
            // pType must be in 0..getCount()-1. connInventory[pType+1] is the exclusive end of
            // this type's slice.
            cILimitLow = fdb.connInventory[pType];
            cILimitHigh = fdb.connInventory[pType + 1];
        }

        // isFinished
        private boolean isFinished() {
            // check if not in interval
            // not in fragIdx boundaries?
            if (currentIdxInCICounts >= cILimitHigh)
                return true;
            int currentFrIdx = fdb.connInventoryFragmentIndices[currentIdxInCICounts];
            // The slice is sorted by fragment index, so the first entry at or beyond the upper
            // limit ends the enumeration.
            if (currentFrIdx >= upperFragmentIdxLimit)
                return true;
            return false;
        }

        // isCurrent OK
        private boolean isCurrentOK() {
            if (isFinished())
                return false;
            int currentCount = fdb.connInventoryCounts[currentIdxInCICounts];
            // '=' requires exactly count attachments of this type and '<' requires at least count.
            // Any other relation never matches, so the enumeration yields nothing.
            if (relationToCount == '=') {
                return currentCount == count;
            } else if (relationToCount == '<') {
                return (count <= currentCount);
            }
            return false;
        }

        // skip to next
        private void skipToNext() {
            // The first call positions by binary search for the lower limit inside this type's
            // sorted slice. The lower limit is never checked again, so this starting position is
            // what enforces it. The while loop below then skips entries whose count fails the
            // relation.
            if (currentIdxInCICounts == -1)
                currentIdxInCICounts = BinarySearch.intSearchInInterval(fdb.connInventoryFragmentIndices, cILimitLow, cILimitHigh, lowerFragmentIdxLimit);
            else
                currentIdxInCICounts++;
            // in the first == -1 case, it does not increment and skip the first OK element
            while (!isCurrentOK() && !isFinished())
                currentIdxInCICounts++;
        }

        public boolean hasMoreElements() {
            // -1 means not positioned yet. isFinished must not run before this, since it would
            // index the arrays at -1.
            if (currentIdxInCICounts == -1) // it is necessary to skip to the first OK fragIdx
                skipToNext();
            return !isFinished();
        }

        public int nextElement() {
            if (hasMoreElements()) {
                int toReturn = fdb.connInventoryFragmentIndices[currentIdxInCICounts];
                skipToNext();
                return toReturn;
            }
            throw new NoSuchElementException();
        }
    }
}
