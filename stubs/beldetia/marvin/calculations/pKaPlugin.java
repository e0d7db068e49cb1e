package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Plain stand-in for the pKa predictor, an engine that no served library provides. It
 * estimates the acidic and basic pKa of each atom of the molecule from a small table of
 * functional-group rules over the atoms and bonds (carboxylic, sulfonic and phosphoric acid,
 * phenol, alcohol, thiol, sulfonamide, imide; amines, aniline, pyridine, imidazole, amidine,
 * guanidine), with textbook values, lowered for nitro groups ortho or para to a phenol or aniline
 * and for heteroatoms near an amine. Its values are rough estimates, not a prediction model.
 */
public class pKaPlugin extends CalculatorPlugin {
    private Object[] types = { "pKa" };
    private double[] acidic;
    private double[] basic;

    /**
     * Sets the parameters: "type" is "pKa" (the default), "acidic", "basic" or a comma
     * separated list of these.
     */
    public void setParameters(Properties params) throws PluginException {
        String[] t = params.getProperty("type", "pKa").split(",");
        for (int i = 0; i < t.length; ++i) {
            t[i] = t[i].trim();
            if (!t[i].equalsIgnoreCase("pKa") && !t[i].equalsIgnoreCase("acidic")
                    && !t[i].equalsIgnoreCase("basic")) {
                throw new PluginException("Unknown result type: " + t[i]);
            }
        }
        types = t;
    }

    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Estimates the acidic and basic pKa of each atom.
     */
    public boolean run() {
        molecule.aromatize();
        int n = molecule.getAtomCount();
        acidic = new double[n];
        basic = new double[n];
        for (int i = 0; i < n; ++i) {
            acidic[i] = acidicPKa(molecule.getAtom(i));
            basic[i] = basicPKa(molecule.getAtom(i));
        }
        return true;
    }

    /**
     * Gets the pKa values of one kind, strongest first: acidic ones ascending, basic ones
     * descending. The arrays are filled up to their length; missing values are NaN with atom
     * index -1.
     * @param type -1 for the acidic values, 1 for the basic ones
     * @param values the values
     * @param indexes the 0-based atom index of each value
     */
    public void getSortedValues(final int type, double[] values, int[] indexes) {
        final double[] v = type < 0 ? acidic : basic;
        Integer[] order = new Integer[v.length];
        for (int i = 0; i < v.length; ++i) {
            order[i] = Integer.valueOf(i);
        }
        Arrays.sort(order, new Comparator() {
            public int compare(Object o1, Object o2) {
                double x = v[((Integer) o1).intValue()];
                double y = v[((Integer) o2).intValue()];
                // NaN sorts last either way.
                return Double.isNaN(x) || Double.isNaN(y) ? Double.compare(x, y)
                        : type < 0 ? Double.compare(x, y) : Double.compare(y, x);
            }
        });
        for (int i = 0; i < values.length; ++i) {
            boolean has = i < v.length && !Double.isNaN(v[order[i].intValue()]);
            values[i] = has ? v[order[i].intValue()] : Double.NaN;
            indexes[i] = has ? order[i].intValue() : -1;
        }
    }

    /**
     * Gets the k-th strongest value of a kind.
     * @param type "acidic" or "basic"
     * @param index k, from 1
     * @return the value as a Double, NaN if there are fewer values
     */
    public Object getResult(Object type, Object index) throws PluginException {
        String t = type.toString();
        int sign = t.equalsIgnoreCase("acidic") ? -1 : t.equalsIgnoreCase("basic") ? 1 : 0;
        int k;
        try {
            k = Integer.parseInt(index.toString());
        } catch (NumberFormatException ex) {
            k = 0;
        }
        if (sign == 0 || k < 1) {
            throw new PluginException("No result " + type + ":" + index);
        }
        double[] v = new double[k];
        getSortedValues(sign, v, new int[k]);
        return Double.valueOf(v[k - 1]);
    }

    private static double acidicPKa(MolAtom a) {
        int z = a.getAtno();
        if (neutralH(a) <= 0 || (z == 8 || z == 16) && heavyDegree(a) != 1) {
            return Double.NaN;
        }
        if (z == 8 || z == 16) {
            MolAtom x = heavyLigand(a);
            boolean aromatic = isAromatic(x);
            if (z == 16) {
                return x.getAtno() != 6 ? Double.NaN : aromatic ? 6.6 : 10.5;
            }
            if (x.getAtno() == 6 && doublyBonded(x, 8) > 0) {
                // Carboxylic acid; halogens and nitrogen on the alpha carbons make it stronger.
                double p = 4.2;
                for (int i = 0; i < x.getEdgeCount(); ++i) {
                    MolAtom c = x.getLigand(i);
                    for (int j = 0; c.getAtno() == 6 && j < c.getEdgeCount(); ++j) {
                        int lz = c.getLigand(j).getAtno();
                        p -= lz == 9 || lz == 17 || lz == 35 || lz == 53 ? 1.3 : lz == 7 ? 2.0 : 0;
                    }
                }
                return p;
            }
            if (x.getAtno() == 16 && doublyBonded(x, 8) >= 2) {
                return -1.0;
            }
            if (x.getAtno() == 15 && doublyBonded(x, 8) > 0) {
                return 2.0;
            }
            if (x.getAtno() == 6 && aromatic) {
                return 10.0 - 2.8 * nitroOrthoPara(a);
            }
            return x.getAtno() == 6 && maxBondType(x) == 1 ? 16.0 : Double.NaN;
        }
        if (z == 7 && !isAromatic(a)) {
            int carbonyls = 0;
            for (int i = 0; i < a.getEdgeCount(); ++i) {
                MolAtom l = a.getLigand(i);
                if (l.getAtno() == 16 && doublyBonded(l, 8) >= 2) {
                    return 10.0;
                }
                carbonyls += l.getAtno() == 6 && doublyBonded(l, 8) > 0 ? 1 : 0;
            }
            return carbonyls >= 2 ? 9.6 : Double.NaN;
        }
        return Double.NaN;
    }

    private static double basicPKa(MolAtom a) {
        if (a.getAtno() != 7 || neutralH(a) < 0) {
            return Double.NaN;
        }
        if (isAromatic(a)) {
            if (neutralH(a) > 0 || heavyDegree(a) != 2) {
                return Double.NaN;
            }
            // Imidazole: a neighbouring carbon also bears an aromatic N-H.
            for (int i = 0; i < a.getEdgeCount(); ++i) {
                MolAtom c = a.getLigand(i);
                for (int j = 0; j < c.getEdgeCount(); ++j) {
                    MolAtom m = c.getLigand(j);
                    if (m != a && m.getAtno() == 7 && isAromatic(m) && neutralH(m) > 0) {
                        return 7.0;
                    }
                }
            }
            return 5.2;
        }
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            MolBond b = a.getEdge(i);
            MolAtom c = a.getLigand(i);
            if (b.getType() == 3 || b.getType() == 2 && c.getAtno() != 6) {
                return Double.NaN;
            }
            if (b.getType() == 2) {
                // Amidine and guanidine: the imine N of a carbon bearing other nitrogens.
                int n = 0;
                for (int j = 0; j < c.getEdgeCount(); ++j) {
                    n += c.getLigand(j).getAtno() == 7 && c.getLigand(j) != a ? 1 : 0;
                }
                return n >= 2 ? 13.6 : n == 1 ? 12.4 : Double.NaN;
            }
        }
        // Amine: amides, sulfonamides, hydrazines and hydroxylamines are not taken.
        int carbons = 0;
        boolean aryl = false;
        double p = 0;
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            MolAtom l = a.getLigand(i);
            if (l.getAtno() == 1) {
                continue;
            }
            if (l.getAtno() != 6 || !isAromatic(l) && maxBondType(l) > 1) {
                return Double.NaN;
            }
            aryl |= isAromatic(l);
            ++carbons;
            for (int j = 0; j < l.getEdgeCount(); ++j) {
                MolAtom m = l.getLigand(j);
                int mz = m.getAtno();
                if (m != a && (isHetero(mz) || mz == 6 && doublyBonded(m, 8) > 0)) {
                    p -= 1.0;
                } else if (m != a && mz == 6) {
                    // Heteroatoms on the next carbon (N-C-C-X, as in ethanolamine, morpholine).
                    for (int k = 0; k < m.getEdgeCount(); ++k) {
                        p -= m.getLigand(k) != l && isHetero(m.getLigand(k).getAtno()) ? 1.0 : 0;
                    }
                }
            }
        }
        return aryl ? 4.6 - 3.6 * nitroOrthoPara(a) : p + (carbons == 0 ? 9.3 : carbons == 1 ? 10.6 : carbons == 2 ? 11.0
                : 9.8);
    }

    /** The hydrogen count of the neutral form, or -1 for a cation without hydrogens. */
    private static int neutralH(MolAtom a) {
        int h = a.getImplicitHcount();
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            h += a.getLigand(i).getAtno() == 1 ? 1 : 0;
        }
        return a.getCharge() < 0 || h > 0 ? h - a.getCharge() : a.getCharge() > 0 ? -1 : 0;
    }

    private static boolean isHetero(int z) {
        return z == 7 || z == 8 || z == 9 || z == 17 || z == 35 || z == 53;
    }

    /**
     * Counts the nitro groups ortho or para to a ring substituent: on the ring atoms one and
     * three aromatic bonds away from the atom that bears it.
     */
    private static int nitroOrthoPara(MolAtom substituent) {
        MolAtom ipso = null;
        for (int i = 0; i < substituent.getEdgeCount(); ++i) {
            ipso = isAromatic(substituent.getLigand(i)) ? substituent.getLigand(i) : ipso;
        }
        List seen = new ArrayList();
        List level = new ArrayList();
        seen.add(ipso);
        level.add(ipso);
        int n = 0;
        for (int depth = 1; ipso != null && depth <= 3; ++depth) {
            List next = new ArrayList();
            for (int i = 0; i < level.size(); ++i) {
                MolAtom r = (MolAtom) level.get(i);
                for (int j = 0; j < r.getEdgeCount(); ++j) {
                    MolAtom m = r.getLigand(j);
                    if (r.getEdge(j).getType() == 4 && !seen.contains(m)) {
                        seen.add(m);
                        next.add(m);
                    }
                }
            }
            for (int i = 0; depth != 2 && i < next.size(); ++i) {
                MolAtom r = (MolAtom) next.get(i);
                for (int j = 0; j < r.getEdgeCount(); ++j) {
                    n += r.getLigand(j).getAtno() == 7 && doublyBonded(r.getLigand(j), 8) > 0 ? 1 : 0;
                }
            }
            level = next;
        }
        return n;
    }

    private static int heavyDegree(MolAtom a) {
        int n = 0;
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            n += a.getLigand(i).getAtno() != 1 ? 1 : 0;
        }
        return n;
    }

    private static MolAtom heavyLigand(MolAtom a) {
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            if (a.getLigand(i).getAtno() != 1) {
                return a.getLigand(i);
            }
        }
        return null;
    }

    private static boolean isAromatic(MolAtom a) {
        return maxBondType(a) == 4;
    }

    private static int maxBondType(MolAtom a) {
        int t = 0;
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            t = Math.max(t, a.getEdge(i).getType());
        }
        return t;
    }

    private static int doublyBonded(MolAtom a, int atno) {
        int n = 0;
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            n += a.getEdge(i).getType() == 2 && a.getLigand(i).getAtno() == atno ? 1 : 0;
        }
        return n;
    }
}
