package beldetia.descriptors;

/**
 * The descriptors of one structure, as read by MDDBReader.
 */
public class MDSet {
    private int id;
    private MolecularDescriptor[] descriptors;

    /** Creates a set. */
    public MDSet(int id, MolecularDescriptor[] descriptors) {
        this.id = id;
        this.descriptors = descriptors;
    }

    /** Gets the id: the cd_id of the structure, or the row number if MDDBReader generates ids. */
    public int getId() {
        return id;
    }

    /** Gets a descriptor, in the order of the names given to the reader. */
    public MolecularDescriptor getDescriptor(int i) {
        return descriptors[i];
    }

    void setId(int id) {
        this.id = id;
    }
}
