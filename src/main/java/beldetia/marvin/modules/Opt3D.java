/*
 * Gives ideal bond lengths and angles from covalent radii and hybridization, and a force-field
 * energy over a myMolecule's coordinates that can be minimized in place. The Dreiding constructor
 * builds each term list once (bonds, angles, torsions, inversions, van der Waals pairs), energy()
 * sums term() over all of them, and optimize() runs nonlinear conjugate gradients with a
 * backtracking line search. The gradient is a central difference that re-evaluates only the terms
 * touching each moved atom; those per-atom lists are built on the first gradient call. optimize()
 * overwrites the rows of m.coord, the same arrays the molecule holds.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.build.WishListItem;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * Geometry of the 3D clean: ideal bond lengths and angles, and a small DREIDING-style force
 * field (bond, angle, torsion, inversion and van der Waals terms) with a minimizer.
 */
public class Opt3D {
    /** Covalent radii of single bonds by atomic number (1..53), 0.77 where not listed. */
    private static final double[] RADII = {0, 0.32, 0.32, 1.34, 0.90, 0.82, 0.77, 0.70, 0.66, 0.64,
        0.69, 1.54, 1.30, 1.18, 1.17, 1.10, 1.04, 0.99, 0.97, 1.96, 1.74, 1.44, 1.36, 1.25, 1.27,
        1.39, 1.25, 1.26, 1.21, 1.38, 1.31, 1.26, 1.22, 1.19, 1.16, 1.14, 1.10, 2.11, 1.92, 1.62,
        1.48, 1.37, 1.45, 1.56, 1.26, 1.35, 1.31, 1.53, 1.48, 1.44, 1.41, 1.38, 1.35, 1.33};
    /** DREIDING van der Waals radius R0 and well depth D0 by element: H C N O F P S Cl Br I. */
    private static final double[][] VDW = {{1, 3.195, 0.0152}, {6, 3.898, 0.0951},
        {7, 3.662, 0.0774}, {8, 3.405, 0.0957}, {9, 3.472, 0.0725}, {15, 4.15, 0.32},
        {16, 4.03, 0.344}, {17, 3.95, 0.2835}, {35, 3.95, 0.37}, {53, 4.15, 0.51}};

    /** Ideal length of a bond from the covalent radii and the bond type. */
    public static double idealBondLength(myMolecule m, int bond) {
        int t = m.btype[bond];
        double r = radius(m.anum[m.bat[0][bond]]) + radius(m.anum[m.bat[1][bond]]);
        // Single bonds and unlisted types subtract nothing. For example, C=C gives 0.77 + 0.77 -
        // 0.20 = 1.34, and an aromatic C-C gives 1.54 - 0.15 = 1.39.
        return r - (t == 2 ? 0.20 : t == 3 ? 0.34 : t == 4 ? 0.15 : 0);
    }

    private static double radius(int z) {
        // Atomic number 0, negatives and numbers past the table all fall back to 0.77.
        return z > 0 && z < RADII.length ? RADII[z] : 0.77;
    }

    /** Ideal bond angle (degrees) at an atom from its hybridization. */
    public static double idealAngle(myMolecule m, int centre) {
        // Any hybridization other than 1 or 2, including 0, gives the tetrahedral angle.
        return m.hyb[centre] == 1 ? 180.0 : m.hyb[centre] == 2 ? 120.0 : 109.47;
    }

    /**
     * The DREIDING-style energy (kcal/mol) of a molecule's current coordinates. The terms are
     * set up once; the energy is evaluated from m.coord at each call.
     */
    public static class Dreiding {
        private myMolecule m;
        /**
         * Ideal length per bond index, matching m.bat and m.btype.
         */
        private double[] r0;
        /**
         * Each angle is {end, centre, end}, and theta0 holds its ideal value in radians.
         */
        private int[][] angles;
        private double[] theta0;
        /**
         * Each torsion is {i, j, k, l} around bond j-k, and torsPar holds {barrier V, periodicity
         * n, phase in degrees}.
         */
        private int[][] torsions;
        private double[][] torsPar;
        /**
         * Each inversion is {centre, neighbour, neighbour, neighbour}.
         */
        private int[][] inversions;
        private int[][] pairs;
        /**
         * Each pair has {R0, well depth}, parallel to pairs.
         */
        private double[][] pairPar;
        /**
         * Stays null until the first gradient() call. Per atom it holds {kind, index} for every
         * term that reads that atom.
         */
        private int[][][] atomTerms;

        /** Sets up the terms of a molecule. */
        public Dreiding(myMolecule m, debugPrintout debug) {
            this.m = m;
            // While tracing, output goes to the shared debug printout; incDetail here is balanced
            // by decDetail at the end.
            Tracer tr = CleanArgs.getTracer();
            if (tr != null) {
                tr.incDetail(Tracer.TIDS.DREIDINGENERGY);
                debug = CleanArgs.getDebug();
            }
            r0 = new double[m.b];
            for (int i = 0; i < m.b; ++i) {
                r0[i] = idealBondLength(m, i);
            }
            java.util.Vector an = new java.util.Vector(), inv = new java.util.Vector();
            for (int c = 0; c < m.a; ++c) {
                int[] n = m.ctab[c];
                // Every unordered neighbour pair around c is one angle, so an atom with 4
                // neighbours adds 6.
                for (int i = 0; i < n.length; ++i) {
                    for (int k = i + 1; k < n.length; ++k) {
                        an.add(new int[] {n[i], c, n[k]});
                    }
                }
                // Only sp2 atoms with exactly three neighbours get the out-of-plane term.
                if (m.hyb[c] == 2 && n.length == 3) {
                    inv.add(new int[] {c, n[0], n[1], n[2]});
                }
            }
            angles = (int[][]) an.toArray(new int[an.size()][]);
            inversions = (int[][]) inv.toArray(new int[inv.size()][]);
            theta0 = new double[angles.length];
            for (int i = 0; i < angles.length; ++i) {
                theta0[i] = Math.toRadians(idealAngle(m, angles[i][1]));
            }
            java.util.Vector tor = new java.util.Vector(), tp = new java.util.Vector();
            for (int b = 0; b < m.b; ++b) {
                int j = m.bat[0][b], k = m.bat[1][b];
                int hj = m.hyb[j], hk = m.hyb[k];
                // Bonds with an sp end, or a terminal atom, have no defined or useful torsion and
                // are skipped.
                if (hj == 1 || hk == 1 || m.ctab[j].length < 2 || m.ctab[k].length < 2) {
                    continue;
                }
                double v, n, fi0;
                if (hj == 2 && hk == 2) {
                    v = m.btype[b] == 2 ? 45 : m.btype[b] == 4 ? 25 : 5;
                    n = 2;
                    fi0 = 180;
                } else if (hj == 3 && hk == 3) {
                    v = 2;
                    n = 3;
                    fi0 = 180;
                } else {
                    v = 1;
                    n = 6;
                    fi0 = 0;
                }
                // The barrier is shared over the neighbour combinations. For sp3-sp3 with four
                // neighbours each, 2 / (3*3) ≈ 0.22 per torsion.
                v /= (m.ctab[j].length - 1) * (m.ctab[k].length - 1);
                for (int x = 0; x < m.ctab[j].length; ++x) {
                    for (int y = 0; y < m.ctab[k].length; ++y) {
                        int i = m.ctab[j][x], l = m.ctab[k][y];
                        // Excludes the bond's own atoms and the i == l case that a three-membered
                        // ring would produce.
                        if (i != k && l != j && i != l) {
                            tor.add(new int[] {i, j, k, l});
                            tp.add(new double[] {v, n, fi0});
                        }
                    }
                }
            }
            torsions = (int[][]) tor.toArray(new int[tor.size()][]);
            torsPar = (double[][]) tp.toArray(new double[tp.size()][]);
            int[][] topo = topologicalDistances(m);
            java.util.Vector pr = new java.util.Vector(), pp = new java.util.Vector();
            for (int i = 0; i < m.a; ++i) {
                for (int k = i + 1; k < m.a; ++k) {
                    // Only atoms more than two bonds apart interact, and atoms in separate
                    // components (distance MAX_VALUE) count too. R0 is the mean of the two radii
                    // and the depth is the geometric mean, halved for 1-4 pairs. For C...C at
                    // distance 3 this gives R0 3.898 and depth 0.0951*0.5.
                    if (topo[i][k] > 2) {
                        double[] pi = vdw(m.anum[i]), pk = vdw(m.anum[k]);
                        pr.add(new int[] {i, k});
                        pp.add(new double[] {(pi[1] + pk[1]) / 2, Math.sqrt(pi[2] * pk[2]) * (topo[i][k] == 3 ? 0.5 : 1)});
                    }
                }
            }
            pairs = (int[][]) pr.toArray(new int[pr.size()][]);
            pairPar = (double[][]) pp.toArray(new double[pp.size()][]);
            if (debug != null && debug.getWillPrint()) {
                debug.println("Dreiding terms: " + m.b + " bonds, " + angles.length + " angles, "
                        + torsions.length + " torsions, " + inversions.length + " inversions, "
                        + pairs.length + " van der Waals pairs");
            }
            if (tr != null) {
                tr.decDetail();
            }
        }

        private static double[] vdw(int z) {
            for (int i = 0; i < VDW.length; ++i) {
                if ((int) VDW[i][0] == z) {
                    return VDW[i];
                }
            }
            // Elements not in the table use the carbon entry.
            return VDW[1];
        }

        /**
         * Breadth-first search from every atom gives bond-count distances. Unreachable atoms keep
         * Integer.MAX_VALUE.
         */
        private static int[][] topologicalDistances(myMolecule m) {
            int[][] d = new int[m.a][m.a];
            for (int s = 0; s < m.a; ++s) {
                java.util.Arrays.fill(d[s], Integer.MAX_VALUE);
                d[s][s] = 0;
                int[] queue = new int[m.a];
                int qh = 0, qt = 0;
                queue[qt++] = s;
                while (qh < qt) {
                    int x = queue[qh++];
                    for (int j = 0; j < m.ctab[x].length; ++j) {
                        int y = m.ctab[x][j];
                        if (d[s][y] == Integer.MAX_VALUE) {
                            d[s][y] = d[s][x] + 1;
                            queue[qt++] = y;
                        }
                    }
                }
            }
            return d;
        }

        /** Gets the energy of the molecule's current coordinates. */
        public double getEnergy() {
            return energy(m.coord);
        }

        private double energy(double[][] x) {
            double e = 0;
            // Kinds 0 to 4 are visited in the same order that term() decodes them.
            for (int k = 0; k < 5; ++k) {
                int n = k == 0 ? m.b : k == 1 ? angles.length : k == 2 ? torsions.length
                        : k == 3 ? inversions.length : pairs.length;
                for (int i = 0; i < n; ++i) {
                    e += term(k, i, x);
                }
            }
            return e;
        }

        /** Energy of one term: kind 0 bond, 1 angle, 2 torsion, 3 inversion, 4 van der Waals. */
        private double term(int kind, int i, double[][] x) {
            if (kind == 0) {
                double d = V.dist(x[m.bat[0][i]], x[m.bat[1][i]]) - r0[i];
                // Force constant 700 is scaled by bond order, with aromatic bonds at 1.5 and type
                // 0 raised to 1. A single bond 0.1 off its ideal length gives 0.5*700*0.01 = 3.5.
                return 0.5 * 700 * (m.btype[i] == 4 ? 1.5 : Math.max(1, m.btype[i])) * d * d;
            } else if (kind == 1) {
                // The cosine is clamped so rounding just past ±1 cannot make acos return NaN.
                double d = Math.acos(Math.max(-1, Math.min(1, cosAngle(x[angles[i][0]], x[angles[i][1]],
                        x[angles[i][2]])))) - theta0[i];
                return 0.5 * 100 * d * d;
            } else if (kind == 2) {
                int[] t = torsions[i];
                double fi = WishListItem.calcDihedralAngle(x[t[0]], x[t[1]], x[t[2]], x[t[3]]);
                // V/2 (1 - cos(n(fi - fi0))) is zero at fi = fi0 and peaks at V between the
                // minima.
                return 0.5 * torsPar[i][0] * (1 - Math.cos(Math.toRadians(torsPar[i][1] * (fi - torsPar[i][2]))));
            } else if (kind == 3) {
                int[] v = inversions[i];
                double[] n = V.vectProd(V.minus(x[v[2]], x[v[1]]), V.minus(x[v[3]], x[v[1]]));
                double nl = Math.sqrt(V.dot(n));
                // h is the signed distance of the centre from the plane of its three neighbours.
                // Collinear neighbours give a zero normal and no energy.
                double h = nl < 1e-9 ? 0 : V.dot(n, V.minus(x[v[0]], x[v[1]])) / nl;
                return 0.5 * 40 * h * h;
            }
            double r = V.dist(x[pairs[i][0]], x[pairs[i][1]]);
            // The distance is floored at 0.5 so overlapping atoms give a large but finite
            // repulsion. The form D((R0/r)^12 - 2(R0/r)^6) has its minimum of -D at r = R0.
            double q = pairPar[i][0] / Math.max(r, 0.5);
            double q6 = q * q * q * q * q * q;
            return pairPar[i][1] * (q6 * q6 - 2 * q6);
        }

        /** Lists the terms (kind, index) of each atom, for the gradient. */
        private void listTerms() {
            java.util.Vector[] v = new java.util.Vector[m.a];
            for (int i = 0; i < m.a; ++i) {
                v[i] = new java.util.Vector();
            }
            int[][][] at = {m.bat, angles, torsions, inversions, pairs};
            for (int k = 0; k < 5; ++k) {
                // Bonds are stored as [2][b] in m.bat rather than one row per term, so kind 0 is
                // indexed column-wise here.
                int n = k == 0 ? m.b : at[k].length;
                for (int i = 0; i < n; ++i) {
                    int len = k == 0 ? 2 : at[k][i].length;
                    for (int j = 0; j < len; ++j) {
                        v[k == 0 ? m.bat[j][i] : at[k][i][j]].add(new int[] {k, i});
                    }
                }
            }
            atomTerms = new int[m.a][][];
            for (int i = 0; i < m.a; ++i) {
                atomTerms[i] = (int[][]) v[i].toArray(new int[v[i].size()][]);
            }
        }

        /**
         * Minimizes the energy from m.coord (conjugate gradients, numeric gradient) and leaves
         * the result in m.coord.
         * @return the number of steps taken
         */
        public int optimize(int maxSteps) {
            Tracer tr = CleanArgs.getTracer();
            if (tr != null) {
                tr.incDetail(Tracer.TIDS.OPTIMIZATION);
            }
            int n = m.a;
            double[][] x = m.coord;
            double e = energy(x);
            double e0 = e;
            // The first direction is steepest descent.
            double[] g = gradient(x), dir = neg(g);
            double step = 0.01;
            int it;
            for (it = 0; it < maxSteps; ++it) {
                double gd = 0;
                for (int i = 0; i < 3 * n; ++i) {
                    gd += g[i] * dir[i];
                }
                // If the conjugate direction no longer descends, it is reset to -g.
                if (gd >= 0) {
                    dir = neg(g);
                    gd = 0;
                    for (int i = 0; i < 3 * n; ++i) {
                        gd += g[i] * dir[i];
                    }
                }
                // Stops when the slope along the search direction is essentially zero.
                if (-gd < 1e-8) {
                    break;
                }
                double[][] y = null;
                double ey = e;
                // The trial starts at twice the last accepted step and is halved up to 40 times
                // until the sufficient-decrease test passes. From 0.01 it tries 0.02, 0.01, 0.005
                // and so on.
                double s = step * 2;
                for (int k = 0; k < 40; ++k) {
                    y = new double[n][3];
                    for (int i = 0; i < n; ++i) {
                        for (int j = 0; j < 3; ++j) {
                            y[i][j] = x[i][j] + s * dir[3 * i + j];
                        }
                    }
                    ey = energy(y);
                    if (ey <= e + 1e-4 * s * gd) {
                        break;
                    }
                    s *= 0.5;
                }
                // The negated comparison also ends the search when the energy is NaN.
                if (!(ey < e)) {
                    break;
                }
                step = s;
                for (int i = 0; i < n; ++i) {
                    // Copying into the existing rows updates m.coord itself, so the caller sees
                    // every accepted step.
                    System.arraycopy(y[i], 0, x[i], 0, 3);
                }
                double de = e - ey;
                e = ey;
                double[] g2 = gradient(x);
                double num = 0, den = 0;
                for (int i = 0; i < 3 * n; ++i) {
                    num += g2[i] * (g2[i] - g[i]);
                    den += g[i] * g[i];
                }
                // Polak-Ribière beta floored at zero, so a negative value restarts with steepest
                // descent.
                double beta = den == 0 ? 0 : Math.max(0, num / den);
                for (int i = 0; i < 3 * n; ++i) {
                    dir[i] = -g2[i] + beta * dir[i];
                }
                g = g2;
                // Stops when an accepted step lowers the energy by less than 1e-7.
                if (de < 1e-7) {
                    break;
                }
            }
            if (tr != null) {
                debugPrintout d = CleanArgs.getDebug();
                if (d != null) {
                    d.println("Optimized in " + it + " steps: " + debugPrintout.formatNumber(e0)
                            + " -> " + debugPrintout.formatNumber(e) + " kcal/mol");
                }
                tr.decDetail();
            }
            // Counts the completed iterations; a break leaves it at the iteration where it
            // stopped.
            return it;
        }

        private double[] gradient(double[][] x) {
            // The per-atom term lists are built on first use and reused by every later gradient.
            if (atomTerms == null) {
                listTerms();
            }
            double[] g = new double[3 * x.length];
            double h = 1e-5;
            // Each coordinate is moved by ±1e-5 and only that atom's terms are summed, since no
            // other term changes. The coordinate is restored before the next one is moved.
            for (int i = 0; i < x.length; ++i) {
                for (int j = 0; j < 3; ++j) {
                    double old = x[i][j], ep = 0, em = 0;
                    x[i][j] = old + h;
                    for (int t = 0; t < atomTerms[i].length; ++t) {
                        ep += term(atomTerms[i][t][0], atomTerms[i][t][1], x);
                    }
                    x[i][j] = old - h;
                    for (int t = 0; t < atomTerms[i].length; ++t) {
                        em += term(atomTerms[i][t][0], atomTerms[i][t][1], x);
                    }
                    x[i][j] = old;
                    g[3 * i + j] = (ep - em) / (2 * h);
                }
            }
            return g;
        }

        private static double[] neg(double[] g) {
            double[] r = new double[g.length];
            for (int i = 0; i < g.length; ++i) {
                r[i] = -g[i];
            }
            return r;
        }

        /**
         * c is the vertex. A zero-length arm returns cosine 1, which reads as an angle of 0.
         */
        private static double cosAngle(double[] a, double[] c, double[] b) {
            double[] u = V.minus(a, c), v = V.minus(b, c);
            double d = Math.sqrt(V.dot(u) * V.dot(v));
            return d < 1e-12 ? 1 : V.dot(u, v) / d;
        }
    }
}
