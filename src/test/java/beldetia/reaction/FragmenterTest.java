/*
 * Exercises the fragmenters with the reactions, standardizer and reviser read from the
 * configuration file. make builds a greedy or exhaustive fragmenter and sets its output tags,
 * fragment runs one SMILES through standardizing, classifying, target setting, find and create,
 * and summary turns the fragments into sorted text for comparison. The tests check cut data on
 * atoms and properties, duplicate merging, fragment and set limits, cxsmiles and SDF output, and
 * the command line. fc is static and overwritten by each make, so fragment uses the standardizer
 * of the fragmenter made last.
 */
package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.LicenseException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Drives the fragmenters behind the licence check: the steps of find(Molecule) after the check,
 * then create(), with the shipped configuration's reactions.
 */
public class FragmenterTest {
    /**
     * The path is relative, so the tests must run with the project root as working directory.
     */
    static final File CONFIG = new File("src/main/resources/beldetia/reaction/Fragmenter.xml");
    /**
     * Written by make and read by fragment for the standardizer.
     */
    static FragmenterConfig fc;

    /**
     * Only the exhaustive fragmenter gets the fragment sets tag, so greedy fragments have no
     * FRAGMENT_SETS property and summary prints null in that column.
     */
    static Fragmenter make(boolean greedy) throws Exception {
        fc = new FragmenterConfig(CONFIG);
        Fragmenter f;
        if (greedy) {
            f = new GreedyFragmenter(fc.getReactions(), fc.getStandardizer(), fc.getReviser());
        } else {
            ExhaustiveFragmenter e = new ExhaustiveFragmenter(fc.getReactions(), fc.getStandardizer(), fc.getReviser());
            e.setFragmentSetsTag(fc.getFragmentSetsTag());
            f = e;
        }
        f.setCountTag(fc.getCountTag());
        // Registers the tags whose properties the tests read, such as CUT_IDS and FRAGMENT_UID,
        // along with the reaction IDs.
        f.collect(fc.getUidTag(), fc.getCutIdsTag(), fc.getCutCountsTag(), fc.getCutSumTag(),
                fc.getReactionIDs(), true);
        return f;
    }

    /** find(Molecule) past LM.call, then create(). */
    static List fragment(Fragmenter f, String smiles) throws Exception {
        // The steps run in order: the molecule is standardized and classified before the reviser
        // and the searchers see it, and cut bonds from an earlier call are cleared so that a
        // reused fragmenter, as in fragmentSetsAndLimits, starts afresh.
        Molecule mol = MolImporter.importMol(smiles);
        fc.getStandardizer().standardize(mol);
        f.getClassifier().classify(mol);
        f.reviser.setMolecule(mol);
        f.clearCutBonds();
        for (int i = 0; i < f.cbs.length; i++)
            f.cbs[i].searcher.setTarget(mol);
        f.find();
        List list = new ArrayList();
        // create fills the given list with the fragment molecules.
        f.create(list);
        return list;
    }

    /** Each fragment as "smiles COUNT FRAGMENT_SETS", sorted. */
    static String summary(List frags) {
        // Keying on the whole line gives sorted output and merges identical lines, and the values
        // are unused.
        TreeMap m = new TreeMap();
        for (int i = 0; i < frags.size(); i++) {
            Molecule f = (Molecule) frags.get(i);
            // The replace calls turn the entities &#123;, &#58; and &#125; in the cxsmiles output
            // back into {, : and }, so expectations can read C_{amide:1}.
            m.put(f.toFormat("cxsmiles").replace("&#123;", "{").replace("&#58;", ":").replace("&#125;", "}") + " " + f.getProperty("COUNT") + " " + f.getProperty("FRAGMENT_SETS"), "");
        }
        return String.join("\n", m.keySet());
    }

    @Test
    public void exhaustiveFragmentsWithDataAndTags() throws Exception {
        // The acetyl fragment is picked out as the one with three atoms.
        List frags = fragment(make(false), "CC(=O)NCC(=O)OC");
        assertEquals(3, frags.size());
        Molecule acetyl = null;
        for (int i = 0; i < frags.size(); i++)
            if (((Molecule) frags.get(i)).getAtomCount() == 3)
                acetyl = (Molecule) frags.get(i);
        // atoms C, C, O: the carbonyl carbon carries the amide cut
        assertEquals("amide:1", Fragmenter.getData(acetyl, 1));
        // The cut data also appears in the atom alias, as the symbol followed by the data in
        // braces.
        assertEquals("C_{amide:1}", acetyl.getAtom(1).getAliasstr());
        assertEquals("", Fragmenter.getData(acetyl, 0));
        // List properties are wrapped in semicolons, and CUT_SUM is the plain total, here one cut.
        assertEquals(";amide:1;", acetyl.getProperty("CUT_IDS"));
        assertEquals(";1;", acetyl.getProperty("CUT_COUNTS"));
        assertEquals("1", acetyl.getProperty("CUT_SUM"));
        assertEquals(";0:1;", acetyl.getProperty("FRAGMENT_UID"));
        assertEquals("1", acetyl.getProperty("COUNT"));
        assertEquals("1", acetyl.getProperty("FRAGMENT_SETS"));
    }

    @Test
    public void duplicatesCountedOnceAndRingBondsKept() throws Exception {
        // The two acetyl ends give the same fragment C*=O, so it is listed once with COUNT 2,
        // while the ethylene core carries both amide:2 attachment points.
        String s = summary(fragment(make(false), "CC(=O)NCCNC(C)=O"));
        assertEquals("*CC* |$N_{amide:2};;;N_{amide:2}$| 1 1\n"
                + "C*=O |$;C_{amide:1}$| 2 1", s);
        // the amide bond inside the lactam ring is not cut; the chain one is
        assertEquals(2, fragment(make(false), "O=C1CCCN1C(C)=O").size());
        // a reaction whose atoms combine several conditions ([C;X4]) cuts too
        assertEquals("* |$C_{ether:1}$| 1 1\n*c1ccccc1 |$O_{ether:2}$| 1 1",
                summary(fragment(make(false), "COc1ccccc1")));
    }

    @Test
    public void fragmentSetsAndLimits() throws Exception {
        ExhaustiveFragmenter f = (ExhaustiveFragmenter) make(false);
        // With at most two fragments per set, each set cuts one of the two amides. The last column
        // is FRAGMENT_SETS: *C and CC(=O)NC*=O form set 2, and *CC(=O)NC and C*=O form set 1.
        f.setMaxFragmentCount(2);
        assertEquals("*C |$N_{amide:2}$| 1 2\n"
                + "*CC(=O)NC |$N_{amide:2}$| 1 1\n"
                + "C*=O |$;C_{amide:1}$| 1 1\n"
                + "CC(=O)NC*=O |$;;;;;C_{amide:1}$| 1 2", summary(fragment(f, "CC(=O)NCC(=O)NC")));
        // Allowing a single set leaves only that set's two fragments.
        f.setMaxSetCount(1);
        assertEquals(2, fragment(f, "CC(=O)NCC(=O)NC").size());
        f.setMaxSetCount(Integer.MAX_VALUE);
        f.setMaxFragmentCount(Integer.MAX_VALUE);
        // Extensive mode with no limits gives five distinct lines, and C*=O, made in sets 1 and 2,
        // has COUNT 2 with both set numbers joined by a comma.
        f.setExtensive(true);
        String s = summary(fragment(f, "CC(=O)NCC(=O)NC"));
        assertTrue(s, s.contains("C*=O |$;C_{amide:1}$| 2 1,2\n"));
        assertEquals(5, s.split("\n").length);
    }

    @Test
    public void greedyHonoursFragmentCount() throws Exception {
        Fragmenter g = make(true);
        // Without a cap the greedy fragmenter cuts both amides into three fragments, and capped at
        // two it stops after one cut.
        assertEquals(3, fragment(g, "CC(=O)NCC(=O)NC").size());
        g.setMaxFragmentCount(2);
        assertEquals("*CC(=O)NC |$N_{amide:2}$| 1 null\n"
                + "C*=O |$;C_{amide:1}$| 1 null", summary(fragment(g, "CC(=O)NCC(=O)NC")));
    }

    @Test
    public void outputInCxsmilesAndSdf() throws Exception {
        List frags = fragment(make(false), "c1ccccc1-c1ccccc1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the format that run() makes of "cxsmiles" with the uid tag
        MolExporter e = new MolExporter(out, "cxsmiles:TFRAGMENT_UID");
        e.write((Molecule) frags.get(0));
        e.close();
        String[] lines = out.toString("UTF-8").split("\n");
        assertEquals("#SMILES\tFRAGMENT_UID", lines[0]);
        // Reading the output back checks that the cut data survives: the data of all atoms joined
        // together is exactly biaryl:1.
        Molecule back = new MolImporter(new ByteArrayInputStream(out.toByteArray())).read();
        String data = "";
        for (int i = 0; i < back.getAtomCount(); i++)
            data += Fragmenter.getData(back, i);
        // the two phenyls differ in their atom map, so both are kept
        assertEquals(2, frags.size());
        assertEquals("biaryl:1", data);
        assertEquals("C", back.getAtom(0).getSymbol());
        assertEquals(((Molecule) frags.get(0)).getProperty("FRAGMENT_UID"), back.getProperty("FRAGMENT_UID"));
        out.reset();
        e = new MolExporter(out, "sdf");
        e.write((Molecule) frags.get(0));
        e.close();
        String sdf = out.toString("UTF-8");
        // In SDF the count is written as a COUNT data field and the cut data as an atom alias.
        assertTrue(sdf, sdf.contains("> <COUNT>\n1\n") && sdf.contains("C_{biaryl:"));
    }

    @Test
    public void commandLineMeetsTheLicenceCheckForEachInput() throws Exception {
        File out = File.createTempFile("frag", ".sdf");
        out.deleteOnExit();
        // System.err is swapped for a buffer and restored in finally, so later tests print
        // normally.
        PrintStream old = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new PrintStream(b));
        try {
            Fragmenter.main(new String[] {"CC(=O)NC", "-c", CONFIG.getPath(), "-a", "greedy",
                "COc1ccccc1", "-f", "sdf", "-o", out.getPath()});
        } finally {
            System.setErr(old);
        }
        String err = b.toString();
        // Splitting on the exception text with limit -1 keeps trailing empty parts, so the part
        // count minus one counts occurrences: the two inputs CC(=O)NC and COc1ccccc1 give two
        // refusals, and the output file stays empty.
        assertEquals(err, 2, err.split(LicenseException.class.getName() + ": No valid licence installed for "
                + "beldetia.reaction.Fragmenter", -1).length - 1);
        assertEquals(0, out.length());
    }

    @Test
    public void reactionWithTwoReactantsIsRefused() throws Exception {
        try {
            // The constructor refuses a reaction with two reactants by throwing a SearchException.
            new GreedyFragmenter(new RxnMolecule[] {(RxnMolecule) MolImporter.importMol("[C:1].[N:2]>>[C:1][N:2]", "smarts")}, null, null);
            fail();
        } catch (SearchException e) {
            assertTrue(e.getMessage().contains("must be 1"));
        }
    }

    @Test
    public void helpPrints() throws Exception {
        // System.out is captured the same way, restored in finally, to read the usage text.
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b));
        try {
            Fragmenter.main(new String[] {"-h"});
        } finally {
            System.setOut(old);
        }
        assertTrue(b.toString().contains("fragment -c <config file> [options] [input files/strings]"));
    }
}
