package beldetia.sss.search;

import beldetia.enumeration.MolEnumerator;

/**
 * Helpers of the structure searches.
 */
public class SearchUtil {
    /**
     * Gets the query features that are searched by enumerating the query.
     * @param exactQueryAtomMatching atom lists are matched as written, not enumerated
     * @param exactBondMatching bond lists are matched as written, not enumerated
     * @param tautomer tautomer search
     * @param vagueBondLevel above 0 bond lists are enumerated
     * @return the MolEnumerator feature bits
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching,
            boolean exactBondMatching, boolean tautomer, int vagueBondLevel) {
        int features = 0;
        if (!exactQueryAtomMatching) {
            features |= MolEnumerator.ATOM_LISTS;
        }
        if (!exactBondMatching && vagueBondLevel > 0) {
            features |= MolEnumerator.BOND_LISTS;
        }
        if (tautomer) {
            features |= MolEnumerator.TAUTOMERS;
        }
        return features;
    }
}
