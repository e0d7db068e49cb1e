/*
 * Reads molecules record by record from a stream whose format MolInputStream sniffed, and parses
 * single strings into Molecule objects through CDK readers and parsers. read() dispatches on that
 * format: SDF text is split at "$$$$" into a molfile block plus data items, RXN text is split the
 * same way, and other text is taken one non-blank line at a time, with its tab-separated columns
 * stored as properties named by the latest "#" line. Every path ends in importMol, which picks the
 * CDK reader and converts the result through CDKConverter. All reads share one BufferedReader, so
 * each call consumes the next record; close releases it.
 */
package beldetia.formats;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Reads molecules one by one: SDF and molfiles, RXN, and SMILES, CXSMILES, SMARTS and
 * reaction SMILES one per line. In a SMILES file a line starting with "#" names the
 * tab-separated data fields of the lines after it (as MolExporter writes them).
 */
public class MolImporter {
    private final BufferedReader reader;
    private final String format;
    /**
     * Names from the latest "#" line; they persist across read calls. Index 0 belongs to the
     * structure column, so names line up with data columns by index. Until a header appears the
     * array is empty and data columns are ignored.
     */
    private String[] fieldNames = new String[0];

    /** Reads from a molecule input stream, recognizing its format. */
    public MolImporter(MolInputStream in) throws IOException {
        // The format must be taken before the BufferedReader exists, because getFormat marks and
        // resets the stream, and a reader that had already buffered ahead would have consumed
        // those bytes.
        format = in.getFormat();
        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    }

    /** Reads from a stream, recognizing its format. */
    public MolImporter(InputStream in) throws IOException {
        // An already wrapped stream is reused, so it is not wrapped and sniffed a second time.
        this(in instanceof MolInputStream ? (MolInputStream) in : new MolInputStream(in));
    }

    /** Reads a file, recognizing its format. */
    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    /** Gets the recognized format. */
    public String getFormat() {
        return format;
    }

    /**
     * Reads the next molecule.
     * @return the molecule, null at the end
     */
    public Molecule read() throws IOException {
        if ("sdf".equals(format)) {
            return readSdf();
        }
        String line;
        if ("rxn".equals(format)) {
            StringBuilder sb = new StringBuilder();
            // An RXN record runs up to a "$$$$" line or the end, and the delimiter line is
            // dropped. An empty record, whether at the end or from a "$$$$" with nothing before
            // it, makes read return null.
            while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) {
                sb.append(line).append('\n');
            }
            return sb.length() == 0 ? null : importMol(sb.toString(), "rxn");
        }
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#")) {
                // The -1 limit keeps trailing empty names, so "#smiles\tid\t" yields three entries
                // and the indices still match the data columns.
                fieldNames = line.substring(1).split("\t", -1);
            } else if (line.trim().length() > 0) {
                // For "CCO\t17\t" under the header "#smiles\tid\tname", f is ["CCO","17",""]: id
                // becomes 17 and the empty name is skipped. Columns beyond the header are dropped.
                String[] f = line.split("\t", -1);
                // Each line is sniffed on its own, so SMILES, SMARTS and reaction lines may be
                // mixed in one file.
                Molecule m = importMol(f[0].trim());
                for (int i = 1; i < f.length && i < fieldNames.length; ++i) {
                    if (f[i].length() > 0) {
                        m.setProperty(fieldNames[i], f[i]);
                    }
                }
                return m;
            }
        }
        return null;
    }

    /**
     * Reads the next molecule into the given one, which is cleared first.
     * @return false at the end
     */
    public boolean read(Molecule m) throws IOException {
        // The target is cleared even when the end is reached, so it is empty after a false return.
        m.clear();
        Molecule src = read();
        if (src == null) {
            return false;
        }
        copy(src, m);
        return true;
    }

    /**
     * clonecopy copies the molecule itself. For a reaction, the components are then added role by
     * role: reactants, then agents, then products. A reaction can only land in a RxnMolecule;
     * otherwise a MolFormatException is thrown.
     */
    private static void copy(Molecule src, Molecule m) throws MolFormatException {
        if (src instanceof RxnMolecule && !(m instanceof RxnMolecule)) {
            throw new MolFormatException("reaction read into a molecule");
        }
        src.clonecopy(m);
        if (src instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) m;
            RxnMolecule s = (RxnMolecule) src;
            int[] kinds = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int k = 0; k < kinds.length; ++k) {
                for (int i = 0; i < s.getComponentCount(kinds[k]); ++i) {
                    r.addComponent(s.getComponent(kinds[k], i), kinds[k]);
                }
            }
        }
    }

    /**
     * Lines up to and including "M  END" form the molfile block. After it, a "> <key>" line opens
     * a data item whose value lines are collected until a blank line. A header line without <...>
     * sets key to null, so its value lines are skipped.
     */
    private Molecule readSdf() throws IOException {
        StringBuilder block = new StringBuilder();
        String line;
        boolean end = false, any = false;
        String key = null;
        StringBuilder value = null;
        ArrayList<String[]> props = new ArrayList<String[]>();
        while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) {
            any = true;
            if (!end) {
                block.append(line).append('\n');
                // end turns true on the "M  END" line itself, so that line still lands in the
                // block.
                end = line.startsWith("M  END");
            } else if (line.startsWith(">")) {
                int a = line.indexOf('<'), b = line.lastIndexOf('>');
                // For "> <MW>", a is 2 and b is 5, so the key is "MW".
                key = a >= 0 && b > a ? line.substring(a + 1, b) : null;
                value = new StringBuilder();
            } else if (key != null) {
                if (line.length() == 0) {
                    props.add(new String[] {key, value.toString()});
                    key = null;
                } else {
                    // Multi-line values are joined with "\n": the lines "a" and "b" give "a\nb".
                    value.append(value.length() > 0 ? "\n" : "").append(line);
                }
            }
        }
        // A data item not closed by a blank line before "$$$$" or the end is still kept.
        if (key != null) {
            props.add(new String[] {key, value.toString()});
        }
        // Checking `any` alone would not do, because trailing blank lines are read into a block
        // that has no content.
        if (!any || (block.toString().trim().length() == 0 && props.isEmpty())) {
            // blank lines after the last record
            return null;
        }
        Molecule m = importMol(block.toString(), "mol");
        for (int i = 0; i < props.size(); ++i) {
            m.setProperty(props.get(i)[0], props.get(i)[1]);
        }
        return m;
    }

    /** Closes the source. */
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Reads one molecule from a string, recognizing its format: molfile, RXN, SMILES or
     * CXSMILES, reaction SMILES, or SMARTS where strict SMILES fails (bracket atoms such as
     * [#7;R] are SMARTS, not pseudo atoms), then SMILES with pseudo atoms such as [R1].
     */
    public static Molecule importMol(String s) throws MolFormatException {
        // Molfile markers are searched anywhere in the text. Anything that is neither RXN nor
        // molfile is treated as line notation.
        String fmt = s.startsWith("$RXN") ? "rxn"
                : s.contains("M  END") || s.contains("V2000") ? "mol" : "smiles";
        // Strict SMILES is tried first, so valid SMILES never turn into queries. SMARTS comes
        // next, so bracket expressions become query atoms. Lenient SMILES comes last, and its
        // exception is the one passed on.
        if (fmt.equals("smiles")) {
            try {
                return importMol(s, "strict");
            } catch (MolFormatException e) {
                try {
                    return importMol(s, "smarts");
                } catch (MolFormatException e2) {
                    return importMol(s, "smiles");
                }
            }
        }
        return importMol(s, fmt);
    }

    /**
     * Reads one molecule from a string in the given format: "smiles", "cxsmiles", "smarts",
     * "mol", "sdf" or "rxn".
     */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        try {
            // "sdf" is handled like "mol", so only the first molecule in the string is read.
            if (fmt.equals("mol") || fmt.equals("sdf")) {
                IAtomContainer ac = s.contains("V3000")
                        ? new MDLV3000Reader(new StringReader(s)).read(CDKConverter.BUILDER.newAtomContainer())
                        : new MDLV2000Reader(new StringReader(s)).read(CDKConverter.BUILDER.newAtomContainer());
                Molecule m = CDKConverter.fromCDK(ac);
                // The absolute-stereo flag comes from the chiral flag of the V2000 counts line.
                m.setAbsStereo(isChiral(s));
                return m;
            }
            if (fmt.equals("rxn")) {
                IReaction r = new MDLRXNV2000Reader(new StringReader(s)).read(
                        CDKConverter.BUILDER.newInstance(IReaction.class));
                RxnMolecule rm = new RxnMolecule();
                CDKConverter.fromCDK(r, rm);
                return rm;
            }
            // Only line notations are trimmed. Molfile text keeps its leading blank lines because
            // its header lines are positional.
            String smi = s.trim();
            if (fmt.equals("smarts")) {
                QueryAtomContainer q = new QueryAtomContainer(CDKConverter.BUILDER);
                // Smarts.parse reports failure by returning false, not by throwing, so the message
                // is fetched separately.
                if (!Smarts.parse(q, smi)) {
                    throw new MolFormatException("cannot read \"" + s + "\": " + Smarts.getLastErrorMesg());
                }
                // A reaction SMARTS is parsed into a single container with roles on its atoms,
                // then split into components.
                return isReaction(smi) ? splitReaction(q) : CDKConverter.fromCDK(q);
            }
            SmilesParser sp = new SmilesParser(CDKConverter.BUILDER);
            // Only "strict" turns on strict parsing. "smiles", "cxsmiles" and any other name reach
            // this lenient parser.
            sp.setStrict(fmt.equals("strict"));
            if (isReaction(smi)) {
                RxnMolecule rm = new RxnMolecule();
                CDKConverter.fromCDK(sp.parseReactionSmiles(smi), rm);
                return rm;
            }
            return CDKConverter.fromCDK(sp.parseSmiles(smi));
        } catch (MolFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException("cannot read \"" + s + "\": " + e.getMessage());
        }
    }

    private static boolean isChiral(String mol) {
        // The counts line is the fourth line (index 3); limit 5 leaves the rest unsplit.
        String[] l = mol.split("\n", 5);
        // In "  6  6  0  0  1", columns 12 to 14 hold the chiral flag, so index 14 is '1' and the
        // result is true.
        return l.length > 3 && l[3].length() >= 15 && l[3].charAt(14) == '1';
    }

    /**
     * A '>' outside brackets and before any top-level space marks a reaction. Text after a space
     * is ignored, so "CC>>CO" is true, while "CCO x>y" is false because the space is reached
     * first.
     */
    private static boolean isReaction(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '[') {
                ++depth;
            } else if (c == ']') {
                --depth;
            } else if (c == ' ' && depth == 0) {
                return false;
            } else if (c == '>' && depth == 0) {
                return true;
            }
        }
        return false;
    }

    private static RxnMolecule splitReaction(QueryAtomContainer q) {
        RxnMolecule rm = new RxnMolecule();
        // roles and kinds are parallel arrays: a role at index k maps to the component kind at
        // index k.
        ReactionRole[] roles = {ReactionRole.Reactant, ReactionRole.Agent, ReactionRole.Product};
        int[] kinds = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int k = 0; k < roles.length; ++k) {
            QueryAtomContainer part = new QueryAtomContainer(CDKConverter.BUILDER);
            for (IAtom a : q.atoms()) {
                if (a.getProperty(CDKConstants.REACTION_ROLE) == roles[k]) {
                    // The role term is removed before the atom moves into its part, so the
                    // component matches plain molecules.
                    withoutRole(a);
                    part.addAtom(a);
                }
            }
            for (IBond b : q.bonds()) {
                // A bond is kept only when both of its atoms have the current role.
                if (part.contains(b.getBegin()) && part.contains(b.getEnd())) {
                    part.addBond(b);
                }
            }
            // A role with no atoms adds no component, so "C>>O" yields no agents.
            if (part.getAtomCount() == 0) {
                continue;
            }
            // Each connected fragment becomes its own component, so a product side "CO.N" gives
            // two products.
            for (IAtomContainer c : ConnectivityChecker.partitionIntoMolecules(part).atomContainers()) {
                // The partition returns plain containers, so atoms and bonds are moved back into a
                // query container before conversion.
                QueryAtomContainer qc = new QueryAtomContainer(CDKConverter.BUILDER);
                for (IAtom a : c.atoms()) {
                    qc.addAtom(a);
                }
                for (IBond b : c.bonds()) {
                    qc.addBond(b);
                }
                rm.addComponent(CDKConverter.fromCDK(qc), kinds[k]);
            }
        }
        return rm;
    }

    /** Drops the reaction role from a query atom's expression, so that it matches molecules. */
    private static void withoutRole(IAtom a) {
        QueryAtom qa = (QueryAtom) a;
        qa.setExpression(noRole(qa.getExpression()));
    }

    /** The expression without its reaction-role terms, however deep they stand. */
    private static Expr noRole(Expr e) {
        // Only AND nodes are searched. A role term standing alone, or under another operator, is
        // left in place.
        if (e.type() != Expr.Type.AND) {
            return e;
        }
        if (e.right().type() == Expr.Type.REACTION_ROLE) {
            return noRole(e.left());
        }
        if (e.left().type() == Expr.Type.REACTION_ROLE) {
            return noRole(e.right());
        }
        // When neither child is a role term, the AND node is rebuilt from both cleaned children.
        return new Expr(Expr.Type.AND, noRole(e.left()), noRole(e.right()));
    }
}
