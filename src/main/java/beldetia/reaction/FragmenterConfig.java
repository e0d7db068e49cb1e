package beldetia.reaction;

import beldetia.formats.MolImporter;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Fragmenter configuration, read from an XML file:
 * <pre>
 * &lt;Fragmenter algorithm="exhaustive|greedy" maxFragmentCount="unlimited|n"
 *             maxSetCount="unlimited|n" extensive="false|true"&gt;
 *   &lt;Tags uid="..." count="..." cutIds="..." cutCounts="..." cutSum="..." fragmentSets="..."/&gt;
 *   &lt;Standardizer&gt;aromatize&lt;/Standardizer&gt;
 *   &lt;Reaction ID="amide"&gt;[C:1](=O)-!@[N:2]&gt;&gt;[C:1]=O.[N:2]&lt;/Reaction&gt;
 *   ...
 * &lt;/Fragmenter&gt;
 * </pre>
 * Each reaction is a mapped reaction SMARTS with one reactant; a mapped reactant bond that no
 * product keeps is cut. A tag left out is not written; Standardizer is optional.
 */
public class FragmenterConfig {
    private static final String UNLIMITED = "unlimited";

    private int algorithm;
    private int maxFragmentCount;
    private int maxSetCount;
    private boolean extensive;
    private String uidTag;
    private String countTag;
    private String cutIdsTag;
    private String cutCountsTag;
    private String cutSumTag;
    private String fragmentSetsTag;
    private Standardizer standardizer;
    private RxnMolecule[] reactions;
    private String[] reactionIDs;

    /**
     * Reads the configuration.
     *
     * @param file the XML file
     * @throws IOException when the file cannot be read or holds a wrong setting or reaction
     */
    public FragmenterConfig(File file) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        String alg = root.getAttribute("algorithm");
        if (alg.length() == 0 || alg.equalsIgnoreCase("exhaustive"))
            algorithm = 0;
        else if (alg.equalsIgnoreCase("greedy"))
            algorithm = 1;
        else
            throw new IOException("Unknown algorithm in " + file + ": " + alg);
        maxFragmentCount = getCount(root, "maxFragmentCount");
        maxSetCount = getCount(root, "maxSetCount");
        extensive = "true".equalsIgnoreCase(root.getAttribute("extensive"));
        NodeList tags = root.getElementsByTagName("Tags");
        if (tags.getLength() > 0) {
            Element t = (Element) tags.item(0);
            uidTag = getTag(t, "uid");
            countTag = getTag(t, "count");
            cutIdsTag = getTag(t, "cutIds");
            cutCountsTag = getTag(t, "cutCounts");
            cutSumTag = getTag(t, "cutSum");
            fragmentSetsTag = getTag(t, "fragmentSets");
        }
        NodeList std = root.getElementsByTagName("Standardizer");
        if (std.getLength() > 0) {
            try {
                standardizer = new Standardizer(std.item(0).getTextContent());
            } catch (StandardizerException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        NodeList rs = root.getElementsByTagName("Reaction");
        reactions = new RxnMolecule[rs.getLength()];
        reactionIDs = new String[rs.getLength()];
        for (int i = 0; i < reactions.length; i++) {
            Element r = (Element) rs.item(i);
            reactionIDs[i] = (r.getAttribute("ID").length() > 0 ? r.getAttribute("ID") : String.valueOf(i + 1));
            Molecule m = MolImporter.importMol(r.getTextContent().trim(), "smarts");
            if (!(m instanceof RxnMolecule))
                throw new IOException("Reaction " + reactionIDs[i] + " is not a reaction: " + r.getTextContent());
            reactions[i] = (RxnMolecule) m;
        }
    }

    private static int getCount(Element e, String name) throws IOException {
        String s = e.getAttribute(name);
        if (s.length() == 0 || s.equalsIgnoreCase(UNLIMITED))
            return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            throw new IOException("Attribute " + name + " needs an integer or \"unlimited\": " + s);
        }
    }

    private static String getTag(Element e, String name) {
        return e.getAttribute(name).length() > 0 ? e.getAttribute(name) : null;
    }

    /** Gets the fragmenting reactions. */
    public RxnMolecule[] getReactions() {
        return reactions;
    }

    /** Gets the reaction IDs written in fragment data, parallel to getReactions(). */
    public String[] getReactionIDs() {
        return reactionIDs;
    }

    /** Gets the standardizer, or null. */
    public Standardizer getStandardizer() {
        return standardizer;
    }

    /** Gets a new cut bond reviser. */
    public CutBondReviser getReviser() {
        return new CutBondReviser();
    }

    /** Gets the algorithm: 0 exhaustive, 1 greedy. */
    public int getAlgorithm() {
        return algorithm;
    }

    /** Gets the maximum number of fragments per fragment set. */
    public int getMaxFragmentCount() {
        return maxFragmentCount;
    }

    /** Gets the maximum number of fragment sets per molecule. */
    public int getMaxSetCount() {
        return maxSetCount;
    }

    /** Tells whether extendable cut sets are included. */
    public boolean isExtensive() {
        return extensive;
    }

    /** Gets the fragment sets tag, or null. */
    public String getFragmentSetsTag() {
        return fragmentSetsTag;
    }

    /** Gets the unique fragment ID tag, or null. */
    public String getUidTag() {
        return uidTag;
    }

    /** Gets the occurrence count tag, or null. */
    public String getCountTag() {
        return countTag;
    }

    /** Gets the per-atom cut data tag, or null. */
    public String getCutIdsTag() {
        return cutIdsTag;
    }

    /** Gets the per-atom cut count tag, or null. */
    public String getCutCountsTag() {
        return cutCountsTag;
    }

    /** Gets the cut sum tag, or null. */
    public String getCutSumTag() {
        return cutSumTag;
    }

    /**
     * Gets, for each reaction, the atom maps of the two ends of each cut bond.
     *
     * @throws SearchException when a reaction has not exactly one reactant
     */
    public int[][][] getCutMaps() throws SearchException {
        Fragmenter f = new GreedyFragmenter(reactions, null, null);
        int[][][] maps = new int[reactions.length][][];
        for (int i = 0; i < maps.length; i++)
            maps[i] = f.cbs[i].maps;
        return maps;
    }
}
