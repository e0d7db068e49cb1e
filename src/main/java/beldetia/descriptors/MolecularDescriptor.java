package beldetia.descriptors;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import beldetia.struc.Molecule;

/**
 * A molecular descriptor: a value computed from a molecule, stored as bytes and compared by
 * dissimilarity metrics. Its settings are XML whose root element names the descriptor, with
 * the parameters as attributes, e.g.
 * <code>&lt;ChemicalFingerprint Length="512" BondCount="6" BitCount="2"/&gt;</code> or
 * <code>&lt;ReactionFingerprint Length="1024" BondCount="5" BitCount="2"/&gt;</code>.
 */
public abstract class MolecularDescriptor implements java.io.Serializable, Cloneable {
    private int screeningMetric = -1;

    /**
     * Creates the descriptor that the settings name, with their parameters.
     * @throws IllegalArgumentException for unreadable settings or an unknown descriptor
     */
    public static MolecularDescriptor newInstanceFromXML(String xml) {
        Element e = parse(xml);
        CFParameters p = e.getTagName().equals("ReactionFingerprint") ? new RFParameters()
                : new CFParameters();
        if (e.hasAttribute("Length")) {
            p.setLength(Integer.parseInt(e.getAttribute("Length")));
        }
        if (e.hasAttribute("BondCount")) {
            p.setBondCount(Integer.parseInt(e.getAttribute("BondCount")));
        }
        if (e.hasAttribute("BitCount")) {
            p.setBitCount(Integer.parseInt(e.getAttribute("BitCount")));
        }
        if (e.getTagName().equals("ChemicalFingerprint")) {
            return new ChemicalFingerprint(p);
        } else if (p instanceof RFParameters) {
            ReactionFingerprint rf = new ReactionFingerprint();
            rf.setParameters((RFParameters) p);
            return rf;
        }
        throw new IllegalArgumentException("Unknown molecular descriptor: " + e.getTagName());
    }

    private static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid descriptor settings: " + ex.getMessage(),
                    ex);
        }
    }

    /** Computes the descriptor of a molecule. */
    public abstract void generate(Molecule m) throws MDGeneratorException;

    /**
     * Gets the dissimilarity to another descriptor of the same kind: 0 for equal ones.
     * @param metricIndex index in getDissimilarityMetrics(), unless the screening
     *        configuration named a metric
     */
    public abstract float getDissimilarity(MolecularDescriptor other, int metricIndex);

    /** Gets the descriptor as bytes. */
    public abstract byte[] toData();

    /** Sets the descriptor from bytes that toData gave. */
    public abstract void fromData(byte[] data);

    /** Gets the names of the dissimilarity metrics. */
    public abstract String[] getDissimilarityMetrics();

    /** Gets the index of a metric by name, -1 if unknown. */
    public int getMetricIndex(String name) {
        String[] m = getDissimilarityMetrics();
        for (int i = 0; i < m.length; ++i) {
            if (m[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the screening configuration, XML such as
     * <code>&lt;ScreeningConfiguration Metric="Euclidean"/&gt;</code>: the metric named there
     * is used in every comparison.
     */
    public void setScreeningConfiguration(String xml) {
        String name = parse(xml).getAttribute("Metric");
        screeningMetric = getMetricIndex(name);
        if (screeningMetric < 0) {
            throw new IllegalArgumentException("Unknown metric: " + name);
        }
    }

    /** Gets the metric to use: the configured one, else the given index. */
    protected int getMetric(int metricIndex) {
        return screeningMetric >= 0 ? screeningMetric : metricIndex;
    }

    /** Gets a copy that shares the parameters; fromData and generate replace its data. */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
