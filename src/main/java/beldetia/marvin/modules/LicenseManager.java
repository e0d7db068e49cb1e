package beldetia.marvin.modules;

import java.util.ArrayList;

/**
 * Checks the licences of licensed functions. A function registers once and calls
 * {@link #call(int)} before each use. This toolkit holds no licence key, accepts none and makes
 * none, so every call is refused.
 */
public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final ArrayList registrations = new ArrayList();

    private LicenseManager() {
    }

    /**
     * Gets the licence manager.
     */
    public static LicenseManager get() {
        return INSTANCE;
    }

    /**
     * Registers a licensed function.
     *
     * @param cls the class of the function
     * @param product the product code
     * @param flags the licence flags
     * @return the index to pass to call
     */
    public synchronized int register(Class cls, String product, int flags) {
        registrations.add(new Object[] {cls, product});
        return registrations.size() - 1;
    }

    /**
     * Checks the licence of a registered function.
     *
     * @param index the index given by register
     * @throws LicenseException when no valid licence covers the function, which is always
     */
    public synchronized void call(int index) throws LicenseException {
        if (index < 0 || index >= registrations.size())
            throw new LicenseException("Unregistered licensed function: " + index);
        Object[] r = (Object[]) registrations.get(index);
        throw new LicenseException("No valid licence installed for " + ((Class) r[0]).getName() +
                " (product " + r[1] + ")");
    }
}
