/*
 * Holder, never instantiated, of three int codes that tell update, insert and insert-with-id
 * apart.
 */
package beldetia.jchem.cartridge;

public class UpdateCounter {

    private UpdateCounter() {        
    }
    
    public final static int UPDATE = 0; 

    public final static int INSERT = 1; 

    public final static int INSERT_WITH_ID = 2;     
}
