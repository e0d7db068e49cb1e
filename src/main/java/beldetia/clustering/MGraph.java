package beldetia.clustering;

import java.util.ArrayList;

/**
 * A cluster graph: the top-level clusters in the order they were added, each holding its
 * member nodes as children.
 */
public class MGraph {
    private ArrayList clusters = new ArrayList();

    /**
     * Adds a top-level cluster.
     * @param cluster the cluster node
     * @param id the id of the cluster
     */
    public void addCluster(MBaseNode cluster, int id) {
        cluster.setID(id);
        clusters.add(cluster);
    }

    /** Adds a node under a parent node. */
    public void addNode(MBaseNode parent, MBaseNode child) {
        parent.addChild(child);
    }

    /** Gets the number of top-level clusters. */
    public int getTopLevelClusterCount() {
        return clusters.size();
    }

    /** Gets a top-level cluster. */
    public MBaseNode getTopLevelCluster(int i) {
        return (MBaseNode) clusters.get(i);
    }
}
