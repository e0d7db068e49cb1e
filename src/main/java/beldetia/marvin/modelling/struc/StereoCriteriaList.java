package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.build.WishListItem;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Vector;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.stereo.StereoElementFactory;

/**
 * The stereo requirements of a molecule: tetrahedral parities and cis/trans double bonds,
 * perceived from its 2D wedges or 3D coordinates, and checked on built coordinates.
 */
public class StereoCriteriaList implements java.io.Serializable {
    /** Coordinates of the atoms to check. */
    public interface coordinateQuery {
        /** Gets the coordinates of an atom. */
        double[] get(int atom);

        /** Tells whether an atom has coordinates. */
        boolean isPlaced(int atom);
    }

    /**
     * One requirement. Parity: atoms = centre and 4 ligands (-1 for an implicit hydrogen),
     * sign +1 when ligands 1, 2, 3 are clockwise seen from ligand 0. Cis/trans: atoms = x, a, b,
     * y of the double bond a=b, sign +1 for x and y on the same side.
     */
    public static class Criterion implements java.io.Serializable {
        boolean parity;
        int[] atoms;
        int sign;

        Criterion(boolean parity, int[] atoms, int sign) {
            this.parity = parity;
            this.atoms = atoms;
            this.sign = sign;
        }

        /** Checks the requirement; true when it holds or cannot be checked. */
        boolean check(coordinateQuery q) {
            for (int i = 0; i < atoms.length; ++i) {
                if (atoms[i] >= 0 && !q.isPlaced(atoms[i])) {
                    return true;
                }
            }
            if (!parity) {
                if (atoms[0] < 0 || atoms[3] < 0) {
                    return true;
                }
                double fi = WishListItem.calcDihedralAngle(
                        q.get(atoms[0]), q.get(atoms[1]), q.get(atoms[2]), q.get(atoms[3]));
                return (Math.abs(fi) < 90) == (sign > 0);
            }
            int[] l = {atoms[1], atoms[2], atoms[3], atoms[4]};
            int s = sign, missing = 0;
            for (int i = 0; i < 4; ++i) {
                if (l[i] < 0) {
                    missing++;
                    if (i > 0) {
                        l[i] = l[0];
                        l[0] = -1;
                        s = -s;
                    }
                }
            }
            if (missing > 1 || atoms[0] < 0) {
                return true;
            }
            double det = WishListItem.calcGeneralParity(q.get(atoms[0]), q.get(l[1]), q.get(l[2]), q.get(l[3]));
            return det * s > 0.05;
        }

        public String toString() {
            StringBuffer b = new StringBuffer(parity ? "parity centre " : "cis/trans ");
            for (int i = 0; i < atoms.length; ++i) {
                b.append(i > 0 ? "," : "").append(atoms[i]);
            }
            return b.append(parity ? (sign > 0 ? " clockwise" : " anticlockwise")
                    : (sign > 0 ? " cis" : " trans")).toString();
        }
    }

    private Vector items = new Vector();

    /** Creates an empty list. */
    public StereoCriteriaList() {
    }

    /**
     * Takes the requirements of a molecule from its stereo parities, or else perceives them
     * from its wedges (2D) or coordinates (3D).
     */
    public StereoCriteriaList(Molecule m) {
        IAtomContainer ac = CDKConverter.toCDK(m);
        Iterable<IStereoElement> els = ac.stereoElements();
        if (!els.iterator().hasNext()) {
            if (m.getDim() != 2 && m.getDim() != 3) {
                return;
            }
            els = (m.getDim() == 2 ? StereoElementFactory.using2DCoordinates(ac)
                    : StereoElementFactory.using3DCoordinates(ac)).createAll();
        }
        for (IStereoElement se : els) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                int c = ac.indexOf(tc.getChiralAtom());
                int[] at = {c, 0, 0, 0, 0};
                for (int i = 0; i < 4; ++i) {
                    int l = ac.indexOf(tc.getLigands()[i]);
                    at[i + 1] = l == c ? -1 : l;
                }
                items.add(new Criterion(true, at,
                        tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE ? 1 : -1));
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond sb = db.getStereoBond();
                IBond[] lb = db.getBonds();
                int[] at = {ac.indexOf(lb[0].getOther(sb.getBegin())), ac.indexOf(sb.getBegin()),
                    ac.indexOf(sb.getEnd()), ac.indexOf(lb[1].getOther(sb.getEnd()))};
                items.add(new Criterion(false, at,
                        db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER ? 1 : -1));
            }
        }
    }

    /**
     * Gets the requirements of a part of the molecule.
     * @param newIndex new index of each atom, -1 for atoms left out
     */
    public StereoCriteriaList subList(int[] newIndex) {
        StereoCriteriaList r = new StereoCriteriaList();
        for (int i = 0; i < items.size(); ++i) {
            Criterion c = (Criterion) items.get(i);
            int[] at = new int[c.atoms.length];
            int missing = 0;
            for (int j = 0; j < at.length; ++j) {
                at[j] = c.atoms[j] < 0 ? -1 : newIndex[c.atoms[j]];
                missing += at[j] < 0 ? 1 : 0;
            }
            if (c.parity ? at[0] >= 0 && missing <= 1 : missing == 0) {
                r.items.add(new Criterion(c.parity, at, c.sign));
            }
        }
        return r;
    }

    /** Checks every requirement on the placed atoms. */
    public boolean checkStereo(coordinateQuery q, debugPrintout debug) {
        boolean ok = true;
        for (int i = 0; i < items.size(); ++i) {
            boolean r = ((Criterion) items.get(i)).check(q);
            if (debug != null && debug.getWillPrint()) {
                debug.println(items.get(i) + ": " + (r ? "OK" : "FAILED"));
            }
            ok &= r;
        }
        return ok;
    }

    /** Gets the number of requirements. */
    public int getSize() {
        return items.size();
    }

    /** Gets a requirement. */
    public Object get(int i) {
        return items.get(i);
    }

    /** Gets the parity centres. */
    public int[] getParityCenters() {
        IntVector v = new IntVector();
        for (int i = 0; i < items.size(); ++i) {
            Criterion c = (Criterion) items.get(i);
            if (c.parity) {
                v.add(c.atoms[0]);
            }
        }
        return v.toArray();
    }
}
