package beldetia.clustering;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Ward clustering from the command line: loads a structure file into a chemical space, merges
 * its compounds by Ward's method, and prints one row per compound.
 * <pre>
 * WardClustering [-c count] [-l level] [-t fpType] [-s fpSize] [-f fpWeight] [-w w1,w2,...] [-v] file
 * </pre>
 * It stops at <code>count</code> clusters (default 1) or before a merge whose cost exceeds
 * <code>level</code>. The weights weigh the compounds' first data fields in the distance.
 */
public class WardClustering {

    public static void main(String[] args) {
        int count = 1, fpType = ChemicalSpace.CHEMICAL_FINGERPRINT, fpSize = 1024;
        double level = Double.MAX_VALUE;
        float fpWeight = 1f;
        float[] weights = new float[0];
        boolean verbose = false;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-v")) {
                verbose = true;
            } else if (a.equals("-c")) {
                count = Integer.parseInt(args[++i]);
            } else if (a.equals("-l")) {
                level = Double.parseDouble(args[++i]);
            } else if (a.equals("-t")) {
                fpType = Integer.parseInt(args[++i]);
            } else if (a.equals("-s")) {
                fpSize = Integer.parseInt(args[++i]);
            } else if (a.equals("-f")) {
                fpWeight = Float.parseFloat(args[++i]);
            } else if (a.equals("-w")) {
                StringTokenizer st = new StringTokenizer(args[++i], ",");
                weights = new float[st.countTokens()];
                for (int k = 0; k < weights.length; k++) {
                    weights[k] = Float.parseFloat(st.nextToken());
                }
            } else {
                file = a;
            }
        }
        if (file == null) {
            System.err.println("Usage: WardClustering [-c count] [-l level] [-t fpType] [-s fpSize]"
                    + " [-f fpWeight] [-w w1,w2,...] [-v] file");
            System.exit(2);
        }
        try {
            ChemicalSpace space = new FileSpaceLoader(file).loadSpace(fpType, fpSize, weights, verbose);
            cluster(space, count, level, fpWeight);
            PrintStream out = System.out;
            print(space, fpWeight, verbose ? new VerboseResultPrintStream(out) : new ResultPrintStream(out));
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Clusters the space by Ward's method: starting from one cluster per compound, it merges the
     * two clusters whose union adds the least to the within-cluster sum of distances, until
     * <code>count</code> clusters are left or the least cost exceeds <code>level</code>. The
     * clusters get the ids 0, 1, ... and their compounds are linked to them.
     * @return the clusters
     */
    static WardCluster[] cluster(ChemicalSpace space, int count, double level, float fpWeight) {
        int n = space.size();
        WardCluster[] clusters = new WardCluster[n];
        // inner[a]: sum of distances over the ordered pairs of cluster a; cross[a][b]: over a x b
        double[] inner = new double[n];
        double[][] cross = new double[n][n];
        for (int a = 0; a < n; a++) {
            clusters[a] = new WardCluster(space.getCompound(a), a);
            for (int b = 0; b < a; b++) {
                cross[a][b] = cross[b][a] = clusters[b].distance(space.getCompound(a), fpWeight);
            }
        }
        for (int left = n; left > count; left--) {
            int ma = -1, mb = -1;
            double min = Double.MAX_VALUE;
            for (int a = 0; a < n; a++) {
                for (int b = a + 1; clusters[a] != null && b < n; b++) {
                    if (clusters[b] != null) {
                        double cost = cost(inner[a], clusters[a].size(), inner[b], clusters[b].size(), cross[a][b]);
                        if (cost < min) {
                            min = cost;
                            ma = a;
                            mb = b;
                        }
                    }
                }
            }
            if (ma < 0 || min > level) {
                break;
            }
            clusters[ma].addAll(clusters[mb]);
            inner[ma] += inner[mb] + 2 * cross[ma][mb];
            clusters[mb] = null;
            for (int c = 0; c < n; c++) {
                cross[ma][c] = cross[c][ma] = cross[ma][c] + cross[mb][c];
            }
        }
        int k = 0;
        for (int a = 0; a < n; a++) {
            if (clusters[a] != null) {
                clusters[a].setId(k);
                clusters[a].setCluster();
                clusters[k++] = clusters[a];
            }
        }
        WardCluster[] result = new WardCluster[k];
        System.arraycopy(clusters, 0, result, 0, k);
        return result;
    }

    /**
     * Ward's merge cost: the growth of the error sum (inner sum / 2 size) when a and b join.
     */
    private static double cost(double innerA, int sizeA, double innerB, int sizeB, double crossAB) {
        return (innerA + innerB + 2 * crossAB) / (2 * (sizeA + sizeB)) - innerA / (2 * sizeA) - innerB / (2 * sizeB);
    }

    /**
     * Prints a header, then for each compound of the space its id, cluster id, cluster size,
     * whether it is the centroid of its cluster, and its neighbours: the other members.
     */
    static void print(ChemicalSpace space, float fpWeight, ResultProcessor out) throws SQLException {
        out.printHeader(true);
        for (int i = 0; i < space.size(); i++) {
            ACompoundInTheSpace c = space.getCompound(i);
            Cluster cl = c.getCluster();
            out.process(c.getIndex(), cl.getId(), cl.size(), cl.getCentroid(fpWeight) == c, cl.size() - 1);
        }
    }
}
