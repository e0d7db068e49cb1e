package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Writes molecules in a format: "smiles", "cxsmiles", "smarts", "mol", "sdf", "rxn" or
 * "name" (the name export module). Options follow the format after a colon, separated by
 * spaces: "u" writes unique (canonical) SMILES, "T&lt;tag&gt;[:&lt;tag&gt;...]" writes those
 * properties as tab-separated fields after the SMILES, with a "#" header line naming them.
 */
public class MolExporter {
    private static final String NAME_MODULE = "beldetia.marvin.modules.nameexport.NameExportModule";

    private final Writer out;
    private final String format;
    private final String options;
    private String[] tags;
    private boolean headerWritten;
    private Object nameModule;

    /** Creates an exporter to a stream. */
    public MolExporter(OutputStream os, String fmt) throws IOException {
        out = new OutputStreamWriter(os, "UTF-8");
        int i = fmt.indexOf(':');
        format = (i < 0 ? fmt : fmt.substring(0, i)).toLowerCase();
        options = i < 0 ? "" : fmt.substring(i + 1);
        ArrayList<String> t = new ArrayList<String>();
        String[] opts = options.split(" ");
        for (int k = 0; k < opts.length; ++k) {
            if (opts[k].startsWith("T")) {
                String[] s = opts[k].substring(1).split(":");
                for (int j = 0; j < s.length; ++j) {
                    t.add(s[j]);
                }
            }
        }
        tags = t.toArray(new String[t.size()]);
        if (format.equals("name")) {
            try {
                nameModule = Class.forName(NAME_MODULE).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("name export module not available: " + e);
            }
        }
    }

    /** Writes a molecule. */
    public boolean write(Molecule m) throws IOException {
        if ((format.equals("smiles") || format.equals("cxsmiles")) && tags.length > 0) {
            if (!headerWritten) {
                out.write("#SMILES");
                for (int i = 0; i < tags.length; ++i) {
                    out.write("\t" + tags[i]);
                }
                out.write("\n");
                headerWritten = true;
            }
            out.write(convert(m));
            for (int i = 0; i < tags.length; ++i) {
                String v = m.getProperty(tags[i]);
                out.write("\t" + (v == null ? "" : v.replace('\t', ' ').replace('\n', ' ')));
            }
            out.write("\n");
        } else {
            String s = convert(m);
            out.write(s);
            if (!s.endsWith("\n")) {
                out.write("\n");
            }
        }
        out.flush();
        return true;
    }

    /** Flushes and closes the stream. */
    public void close() throws IOException {
        out.close();
    }

    /** Converts a molecule to a string in a format with options. */
    public static String exportToFormat(Molecule m, String fmt) throws IOException {
        String s = new MolExporter(new java.io.ByteArrayOutputStream(), fmt).convert(m);
        return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    private String convert(Molecule m) throws IOException {
        try {
            if (format.equals("name")) {
                return (String) nameModule.getClass().getMethod("convert", Molecule.class).invoke(nameModule, m);
            }
            if (m instanceof RxnMolecule) {
                return convertReaction((RxnMolecule) m);
            }
            // plain SMILES and SMARTS have no atom labels: aliased atoms keep their element
            IAtomContainer ac = CDKConverter.toCDK(m, !format.equals("smiles") && !format.equals("smarts"));
            if (format.equals("smarts") && !(ac instanceof QueryAtomContainer)) {
                // a plain molecule as a query: elements, aromaticity, bonds, charges, isotopes,
                // stereo and atom maps
                IAtomContainer plain = ac;
                ac = QueryAtomContainer.create(plain, Expr.Type.ALIPHATIC_ELEMENT,
                        Expr.Type.AROMATIC_ELEMENT, Expr.Type.ALIPHATIC_ORDER,
                        Expr.Type.FORMAL_CHARGE, Expr.Type.ISOTOPE, Expr.Type.STEREOCHEMISTRY);
                for (int i = 0; i < ac.getAtomCount(); ++i) {
                    ac.getAtom(i).setMapIdx(plain.getAtom(i).getMapIdx());
                }
                for (int i = 0; i < ac.getBondCount(); ++i) {
                    if (plain.getBond(i).isAromatic()) {
                        ((QueryBond) ac.getBond(i)).setExpression(new Expr(Expr.Type.IS_AROMATIC));
                    }
                }
            }
            if (format.equals("smarts") || (ac instanceof QueryAtomContainer
                    && (format.equals("smiles") || format.equals("cxsmiles")))) {
                return Smarts.generate(ac);
            }
            if (format.equals("smiles") || format.equals("cxsmiles")) {
                return smiles(ac, format.equals("cxsmiles"));
            }
            if (format.equals("mol") || format.equals("sdf")) {
                return molfile(m, ac, format.equals("sdf"));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IOException(e.getCause().getMessage(), e.getCause());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot write " + format + ": " + e.getMessage(), e);
        }
        throw new IOException("unknown format: " + format);
    }

    private String smiles(IAtomContainer ac, boolean cx) throws Exception {
        int flavor = SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap
                | SmiFlavor.UseAromaticSymbols;
        if (options.matches("(.* )?u( .*)?")) {
            // canonical with stereo or isotopes would need InChI numbering: unique SMILES go without
            flavor = (flavor & ~SmiFlavor.Stereo & ~SmiFlavor.AtomicMass) | SmiFlavor.Canonical;
        }
        if (cx) {
            flavor |= SmiFlavor.CxAtomLabel | SmiFlavor.CxRadical | SmiFlavor.CxFragmentGroup;
        }
        return new SmilesGenerator(flavor).create(ac);
    }

    private String molfile(Molecule m, IAtomContainer ac, boolean sdf) throws Exception {
        boolean kekule = true;
        try {
            kekulize(m, ac);
        } catch (Exception e) {
            // no Kekule form (e.g. a part of an aromatic ring): written with aromatic bond types
            kekule = false;
        }
        if (m.getDim() == 0 && ac.stereoElements().iterator().hasNext()) {
            // a molfile keeps cis/trans only in coordinates: a 2D layout for the file
            new StructureDiagramGenerator().generateCoordinates(ac);
        }
        StringWriter sw = new StringWriter();
        MDLV2000Writer w = new MDLV2000Writer(sw);
        w.setWriteAromaticBondTypes(!kekule);
        w.write(ac);
        w.close();
        StringBuilder sb = new StringBuilder(sw.toString());
        // an aliased atom keeps its element in the atom block; the alias line holds the label
        int line = sb.indexOf("\n", sb.indexOf("\n", sb.indexOf("\n", sb.indexOf("\n") + 1) + 1) + 1) + 1;
        for (int i = 0; i < m.getAtomCount() && line > 0; ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getAliasstr() != null && a.getAliasstr().length() > 0 && a.getAtno() > 0
                    && sb.length() > line + 34) {
                sb.replace(line + 31, line + 34, (a.getSymbol() + "  ").substring(0, 3));
            }
            line = sb.indexOf("\n", line) + 1;
        }
        if (sdf) {
            for (int i = 0; i < m.getPropertyCount(); ++i) {
                String k = m.getPropertyKey(i);
                sb.append("> <").append(k).append(">\n").append(m.getProperty(k)).append("\n\n");
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }

    private String convertReaction(RxnMolecule r) throws Exception {
        if (format.equals("rxn") || format.equals("mol") || format.equals("sdf")) {
            // a reaction as a molfile is an RXN file; in an SDF it ends its record
            StringWriter sw = new StringWriter();
            MDLRXNWriter w = new MDLRXNWriter(sw);
            w.write(CDKConverter.toCDK(r));
            w.close();
            return sw.toString() + (format.equals("sdf") ? "$$$$\n" : "");
        }
        StringBuilder sb = new StringBuilder();
        int[] kinds = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int k = 0; k < kinds.length; ++k) {
            for (int i = 0; i < r.getComponentCount(kinds[k]); ++i) {
                sb.append(i > 0 ? "." : "").append(new MolExporter(new java.io.ByteArrayOutputStream(),
                        format).convert(r.getComponent(kinds[k], i)));
            }
            sb.append(k < 2 ? ">" : "");
        }
        return sb.toString();
    }

    /**
     * Kekulizes a molecule's CDK form: on the plain elements, so that atoms written with their
     * labels (pseudo atoms) still get the bond orders of their element.
     */
    private static void kekulize(Molecule m, IAtomContainer ac) throws Exception {
        IAtomContainer plain = CDKConverter.toCDK(m);
        Kekulization.kekulize(plain);
        for (int i = 0; i < ac.getBondCount(); ++i) {
            ac.getBond(i).setOrder(plain.getBond(i).getOrder());
        }
    }
}
