/*
 * Checked exception for a service end point that cannot be reached, with an optional message.
 */
package beldetia.jchem.cartridge.jcservcli;

public class ServiceEndPointUnavailable extends Exception {

    public ServiceEndPointUnavailable() {
    }

    public ServiceEndPointUnavailable(String msg) {
        super(msg);
    }
}
