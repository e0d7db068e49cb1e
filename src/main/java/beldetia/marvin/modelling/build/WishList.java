package beldetia.marvin.modelling.build;

import java.util.Vector;

/**
 * The distance wishes of the atom being placed.
 */
public class WishList {
    private Vector wishes = new Vector();

    /** Adds a wish. */
    public void add(WishListItem w) {
        wishes.add(w);
    }

    /** Gets the number of wishes. */
    public int getSize() {
        return wishes.size();
    }

    /** Gets a wish. */
    public WishListItem getWish(int i) {
        return (WishListItem) wishes.get(i);
    }
}
