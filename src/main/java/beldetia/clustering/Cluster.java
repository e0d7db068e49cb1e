package beldetia.clustering;

/**
 * A cluster of compounds, as the compounds and the result printers see it.
 */
public interface Cluster {

    /**
     * Returns cluster id.
     */
    public int getId();

    /**
     * Sets id number to <code>id</code>.
     */
    public void setId(int id);

    /**
     * Returns the number of members.
     */
    public int size();

    /**
     * Returns the member with the minimal summed distance from the other members.
     */
    public ACompoundInTheSpace getCentroid(float fingerprintWeight);
}
