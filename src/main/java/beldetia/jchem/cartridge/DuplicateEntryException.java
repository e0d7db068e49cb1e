/*
 * Checked exception for a duplicate entry that can carry the entry's cd_id; the no-argument
 * constructor leaves that id at 0.
 */
package beldetia.jchem.cartridge;

public class DuplicateEntryException extends Exception {

    private int cdId;

    public DuplicateEntryException() {
    }

    public DuplicateEntryException(int cd_id) {
        this.cdId = cd_id;
    }

    public synchronized int getCdId() {
        return cdId;
    }
}
