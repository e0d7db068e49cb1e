package beldetia.clustering;

import beldetia.descriptors.ChemicalFingerprint;

/**
 * A compound in the chemical space: its index, fingerprint and descriptor values, and the
 * cluster it is put in.
 */
public class ACompoundInTheSpace {

    private int index;

    private ChemicalFingerprint fingerprint;

    private float[] descriptors;

    private float[] weights;

    private Cluster cluster;

    /**
     * @param index index of the compound in the space
     * @param fingerprint its fingerprint
     * @param descriptors its descriptor values
     * @param weights the weight of each descriptor in the distance
     */
    public ACompoundInTheSpace(int index, ChemicalFingerprint fingerprint, float[] descriptors, float[] weights) {
        this.index = index;
        this.fingerprint = fingerprint;
        this.descriptors = descriptors;
        this.weights = weights;
    }

    /**
     * Returns the index of the compound in the space.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the cluster the compound is in, null before clustering.
     */
    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster c) {
        cluster = c;
    }

    /**
     * Returns the Ward distance to another compound: the Tanimoto distance of the fingerprints
     * times the fingerprint weight, plus the weighted squared differences of the descriptors.
     * It is 0 to the compound itself.
     */
    public double wardDistance(ACompoundInTheSpace other, float fingerprintWeight) {
        double d = fingerprintWeight * fingerprint.getTanimoto(other.fingerprint);
        for (int i = 0; i < descriptors.length; i++) {
            double diff = descriptors[i] - other.descriptors[i];
            d += weights[i] * diff * diff;
        }
        return d;
    }
}
