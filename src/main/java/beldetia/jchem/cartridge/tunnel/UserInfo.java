package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * The database account on whose behalf an operation runs.
 */
public class UserInfo implements Serializable {
    public String userName;

    /** Creates the information of an account. */
    public UserInfo(String userName) {
        this.userName = userName;
    }
}
