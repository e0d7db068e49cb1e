package beldetia.clustering;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The list itself holds the members, and the seed is the first.
 */
final class WardCluster extends LinkedList implements Cluster {

	private int id;
	private int size = 0;
	private ACompoundInTheSpace centroid = null;

	public WardCluster(ACompoundInTheSpace seed, int id) {
		super();
		this.id = id;
		add(seed);
	}
	
	//---implements Cluster
	/**
	 * Returns cluster id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets id number to <code>id</code> .
	 */
	public void setId(int id) {
		this.id = id;
	}
	

	/**
	 * Returns the string representation of a cluster.
	 * @return cluster identifier, e.g. "Cluster id : c1, c2, ..."
	 */
	public String toString() {
		String s = new String();

		s = s.concat("Cluster ").concat(String.valueOf(id)).concat(" : ");
		Iterator i = iterator();
		while (i.hasNext()) {
			ACompoundInTheSpace cmp = (ACompoundInTheSpace) i.next();
			cmp.setCluster(this);
			s = s.concat(String.valueOf(cmp.getIndex())).concat(", ");
		}
		return s;
	}
	

	/**
	 * Sets cluster property in compounds.
	 */
	public void setCluster() {
		Iterator i = iterator();
		while (i.hasNext()) {
			ACompoundInTheSpace cmp = (ACompoundInTheSpace) i.next();
			cmp.setCluster(this);
		}
	}
	

	/**
	 * Returns the sum of Ward distances between a compound and 
	 *  the elements of a cluster.
	 * @param c compound
	 * @param fingerprintWeight weight of the fingerprint used in distance calculation.
	 * @return sum of distances
	 */
	public double distance(ACompoundInTheSpace c, float fingerprintWeight) {
		// Sums over all members, including c itself if it belongs. Example: distances 0.2, 0.3 and
		// 0.5 give 1.0.
		Iterator i = iterator();
                double dist = 0.0;
		while (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			dist += c.wardDistance(ac, fingerprintWeight);
		}
		return dist;
	}


	/**
	 * Returns the element, that has the minimal summarized distance
	 *  from other cluster members
	 * @return centroid, or null if the cluster is empty
	 */
	public ACompoundInTheSpace findCentroid(float fingerprintWeight) {
		Iterator i = iterator();
		ACompoundInTheSpace c = null;
		double min = 0;

                // The first member sets the starting minimum, and an empty cluster returns null.
                if (i.hasNext()) {
                    ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
		    distance(ac, fingerprintWeight);
		    c = ac;
                    min = distance(c, fingerprintWeight);
                }

		while (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			double dist = distance(ac, fingerprintWeight);
			// Strict comparison, so on a tie the earlier member is kept.
			if (dist < min) {
				c = ac;
				min = dist;
			}
		}
		return c;
	}
	
	public ACompoundInTheSpace getCentroid(float fingerprintWeight) {
		// Computed once and cached; later calls ignore fingerprintWeight and any later membership
		// changes.
		if (centroid == null) centroid = findCentroid(fingerprintWeight);
		return centroid;
	}
	


}
