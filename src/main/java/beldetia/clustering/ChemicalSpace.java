package beldetia.clustering;

import java.util.Vector;

/**
 * The chemical space: its compounds (ACompoundInTheSpace), in the order they were loaded.
 */
public class ChemicalSpace extends Vector {

    /**
     * Fingerprint type: the chemical (hashed path) fingerprint.
     */
    public static final int CHEMICAL_FINGERPRINT = 1;

    /**
     * Returns the compound at index i.
     */
    public ACompoundInTheSpace getCompound(int i) {
        return (ACompoundInTheSpace) get(i);
    }
}
