/*
 * Holds one compile-time flag, fixed at false, that switches debug-only branches.
 */
package beldetia.jchem.cartridge;

public interface Debug {

    public final static boolean debug = false;

}
