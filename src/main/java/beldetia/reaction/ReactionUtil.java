package beldetia.reaction;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.stereo.Stereocenters;

/**
 * Reaction helpers.
 */
public class ReactionUtil {

    /**
     * Tells whether the absolute stereo (chiral) flag means something for a molecule: it is set
     * and the molecule has a stereocentre.
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol) {
        if (!mol.isAbsStereo())
            return false;
        IAtomContainer ac = CDKConverter.toCDK(mol);
        Stereocenters sc = Stereocenters.of(ac);
        for (int i = 0; i < ac.getAtomCount(); i++)
            if (sc.isStereocenter(i))
                return true;
        return false;
    }
}
