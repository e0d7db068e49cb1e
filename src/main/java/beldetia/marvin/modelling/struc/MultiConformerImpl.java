package beldetia.marvin.modelling.struc;

/**
 * A set of conformers with their energies.
 */
public class MultiConformerImpl {
    private double[][][] coords;
    private double[] energies;

    /** Creates an empty set. */
    public MultiConformerImpl() {
    }

    /** Sets the coordinates [conformer][atom][3]. */
    public void setCoordinates(double[][][] c) {
        coords = c;
    }

    /** Sets the energies, one per conformer. */
    public void setEnergies(double[] e) {
        energies = e;
    }

    /** Sorts the conformers by ascending energy. */
    public void sortByEnergy() {
        Integer[] idx = new Integer[energies.length];
        for (int i = 0; i < idx.length; ++i) {
            idx[i] = Integer.valueOf(i);
        }
        final double[] e = energies;
        java.util.Arrays.sort(idx, new java.util.Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return Double.compare(e[x.intValue()], e[y.intValue()]);
            }
        });
        double[][][] c = new double[coords.length][][];
        double[] en = new double[energies.length];
        for (int i = 0; i < idx.length; ++i) {
            c[i] = coords[idx[i].intValue()];
            en[i] = energies[idx[i].intValue()];
        }
        coords = c;
        energies = en;
    }

    /** Gets the coordinates. */
    public double[][][] getCoordinates() {
        return coords;
    }

    /** Gets the energies. */
    public double[] getEnergies() {
        return energies;
    }
}
