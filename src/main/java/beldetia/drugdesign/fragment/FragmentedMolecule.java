package beldetia.drugdesign.fragment;

import beldetia.reaction.Fragmenter;
import beldetia.reaction.FragmenterConfig;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * A fragment with its attachment points: each "reactionID:atomMap" entry of the atom data
 * that the Fragmenter writes in atom labels ("C_{amide:1}") is one attachment of that type.
 */
public class FragmentedMolecule extends Molecule {
    private Vector attachmentTypes = new Vector();

    /**
     * Makes a fragment from a copy of a molecule.
     *
     * @param mol the molecule, as the Fragmenter wrote it
     * @param name the name of the fragment
     * @param fc the Fragmenter configuration
     * @param fct the attachment types
     * @throws FragmentationException when an attachment has no known type
     */
    public FragmentedMolecule(Molecule mol, String name, FragmenterConfig fc,
                              FragmentConnectionTypes fct) throws FragmentationException {
        mol.clonecopy(this);
        setName(name);
        for (int i = 0; i < getAtomCount(); i++) {
            String data = Fragmenter.getData(this, i);
            if (data.length() == 0)
                continue;
            String[] entries = data.split(",");
            for (int k = 0; k < entries.length; k++) {
                FragmentConnectionTypes.FCTRecord t = fct.getRecord(entries[k]);
                if (t == null)
                    throw new FragmentationException("Unknown attachment type " + entries[k] +
                            " at atom " + (i + 1) + " of " + name);
                attachmentTypes.addElement(t);
            }
        }
    }

    /** Gets the number of attachments. */
    public int getAttachmentCount() {
        return attachmentTypes.size();
    }

    /** Gets the type of an attachment. */
    public FragmentConnectionTypes.FCTRecord getAttachmentType(int i) {
        return (FragmentConnectionTypes.FCTRecord) attachmentTypes.elementAt(i);
    }

    /** Deep copy of the molecule; the attachment types are shared. */
    public Object clone() {
        FragmentedMolecule f = (FragmentedMolecule) super.clone();
        f.attachmentTypes = new Vector(attachmentTypes);
        return f;
    }
}
