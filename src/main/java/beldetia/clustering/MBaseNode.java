package beldetia.clustering;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A node of a cluster graph: an id, string properties, property objects and child nodes.
 */
public class MBaseNode {
    private int id;
    private Hashtable properties = new Hashtable();
    private Hashtable propertyObjects = new Hashtable();
    private ArrayList children = new ArrayList();

    /** Sets the id of the node. */
    public void setID(int id) {
        this.id = id;
    }

    /** Gets the id of the node. */
    public int getID() {
        return id;
    }

    /** Sets a string property. */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Gets a string property, null if it is not set. */
    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    /** Sets a property object. */
    public void setPropertyObject(String key, Object value) {
        propertyObjects.put(key, value);
    }

    /** Gets a property object, null if it is not set. */
    public Object getPropertyObject(String key) {
        return propertyObjects.get(key);
    }

    /** Adds a child node. */
    public void addChild(MBaseNode child) {
        children.add(child);
    }

    /** Gets the number of child nodes. */
    public int getChildCount() {
        return children.size();
    }

    /** Gets a child node. */
    public MBaseNode getChild(int i) {
        return (MBaseNode) children.get(i);
    }

    /**
     * Gets the number of leaves under this node; a leaf counts itself.
     */
    public int getLeafNodeCount() {
        if (children.isEmpty()) {
            return 1;
        }
        int n = 0;
        for (int i = 0; i < children.size(); i++) {
            n += getChild(i).getLeafNodeCount();
        }
        return n;
    }

    /**
     * Copies the node with its id and properties, without its children.
     */
    public MBaseNode copy() {
        MBaseNode n = new MBaseNode();
        copyTo(n);
        return n;
    }

    /** Copies the id and the properties into another node. */
    protected void copyTo(MBaseNode n) {
        n.id = id;
        n.properties.putAll(properties);
        n.propertyObjects.putAll(propertyObjects);
    }
}
