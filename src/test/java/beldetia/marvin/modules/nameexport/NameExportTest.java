/*
 * Checks the name export by reading SMILES into molecules and writing each one in the "name"
 * format, then comparing the result with the expected name for chains, substituted rings, spiro
 * systems and input with several fragments. Structures the namer does not handle must make the
 * export throw an IOException whose message starts with "cannot name". The helpers name,
 * assertNames and assertCannotName do all the work, so each test method holds only data.
 */
package beldetia.marvin.modules.nameexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

/** The name export, through MolExporter's format "name" on molecules read from SMILES. */
public class NameExportTest {

    /**
     * Every assertion goes through this round trip: MolImporter.importMol parses the SMILES and
     * the molecule is exported as "name", and an IOException from either step reaches the caller.
     */
    private static String name(String smiles) throws IOException {
        return MolExporter.exportToFormat(MolImporter.importMol(smiles), "name");
    }

    /**
     * The array alternates input and expected output, so pairs[0] is a SMILES and pairs[1] its
     * name, and an odd length would read past the end on the last step. The SMILES is also the
     * failure message, so a failing row shows its input.
     */
    private static void assertNames(String[] pairs) throws IOException {
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], name(pairs[i]));
        }
    }

    /**
     * Passes only when naming throws an IOException starting with "cannot name". name(smiles) is
     * evaluated as the argument of fail, so a thrown IOException skips fail, while a returned name
     * makes fail report the SMILES with that name.
     */
    private static void assertCannotName(String smiles) {
        try {
            fail(smiles + " named " + name(smiles));
        } catch (IOException e) {
            // The message is also the assertion text, so an unrelated IOException, such as a parse
            // error, shows what it said.
            assertTrue(e.getMessage(), e.getMessage().startsWith("cannot name"));
        }
    }

    @Test
    public void acyclicParents() throws IOException {
        assertNames(new String[] {
            "CCCC", "butane",
            "CC(C)C", "2-methylpropane",
            "CCOCC", "ethoxyethane",
        });
    }

    @Test
    public void ringsWithSubstituents() throws IOException {
        assertNames(new String[] {
            "C1CCCCC1", "cyclohexane",
            "c1ccccc1", "benzene",
            "CC1CCCCC1", "methylcyclohexane",
            "CC1CCCCC1C", "1,2-dimethylcyclohexane",
            "ClC1CCCCC1", "chlorocyclohexane",
            "OC1CCCCC1", "cyclohexanol",
        });
    }

    @Test
    public void spiroSystems() throws IOException {
        assertNames(new String[] {
            "C1CCC2(C1)CCCCC2", "spiro[4.5]decane",
            "C1CCC2(CC1)C=Cc1ccccc21", "spiro[cyclohexane-1,1'-indene]",
            "C12(C=Cc3ccccc31)C=Cc1ccccc21", "1,1'-spirobi[indene]",
            "O1CCCC12CCCCC2", "1-oxaspiro[4.5]decane",
            "C1CCC2(CC1)CCC1(CC2)C=Cc2ccccc21", "dispiro[cyclohexane-1,1'-cyclohexane-4',1''-indene]",
            // a component's numbering that ties on the spiro locants gives substituents the lowest
            "ClC1CCCC2(C1)C=Cc1ccccc21", "3-chlorospiro[cyclohexane-1,1'-indene]",
            "OC1CCCC2(C1)C=Cc1ccccc21", "spiro[cyclohexane-1,1'-inden]-3-ol",
            "C1CCC2(CC1)CCC1(CC2C)C=Cc2ccccc21", "2'-methyldispiro[cyclohexane-1,1'-cyclohexane-4',1''-indene]",
        });
    }

    @Test
    public void fragmentsAndStructuresOutsideTheNamer() throws IOException {
        // Disconnected input is named fragment by fragment and joined with "; ", with cyclohexane
        // first here.
        assertEquals("cyclohexane; propane", name("C1CCCCC1.CCC"));
        assertCannotName("C1CC2CCC1CC2"); // bridged: no von Baeyer names for bicycles
    }

    @Test
    public void principalChainSuffixAndLocants() throws IOException {
        assertNames(new String[] {
            "CC(O)CC", "butan-2-ol",
            "OC1CCCCC1O", "cyclohexane-1,2-diol",
            "CC1CCCC(C)C1", "1,3-dimethylcyclohexane",
            "CC(C)C1CCCCC1", "(propan-2-yl)cyclohexane",
            "CC(C)C1CCCCC1C(C)C", "1,2-bis(propan-2-yl)cyclohexane",
            "CCCCC(CC)CC", "3-ethylheptane",
            "CCOC1CCCCC1", "ethoxycyclohexane",
            "CC(C)OC1CCCCC1", "[(propan-2-yl)oxy]cyclohexane",
            "Cc1ccc(O)cc1", "4-methylphenol",
        });
    }

    @Test
    public void parentChoice() throws IOException {
        // The first two rows show the same rule from both sides: with the OH on the chain, the
        // chain takes the -ol suffix and the ring becomes a substituent, while a ring OH keeps the
        // ring as the parent. The third row has no principal group and picks benzene.
        assertNames(new String[] {
            "OCCC1CCCCC1", "2-cyclohexylethan-1-ol", // the principal group makes the chain parent
            "OCCC1CCCCC1O", "2-(2-hydroxyethyl)cyclohexan-1-ol",
            "C1CCCCC1CCc1ccccc1", "(2-cyclohexylethyl)benzene",
        });
    }

    @Test
    public void ringNumbering() throws IOException {
        // In spiro[4.5]decan-8-ol the five-membered ring takes locants 1 to 4 and the spiro atom
        // 5, and the OH, three bonds from the spiro atom in the six-membered ring, lands on 6+2 =
        // 8.
        assertNames(new String[] {
            "CC1=CCc2ccccc12", "3-methyl-1H-indene",
            "C1CCC2(CC1)CCC1(CC2)CCCC1", "dispiro[4.2.5.2]pentadecane",
            "O1CCOC12CCCCC2", "1,4-dioxaspiro[4.5]decane",
            "OC1CCC2(CC1)CCCC2", "spiro[4.5]decan-8-ol",
            "OCCC1CCCC12CCCCC2", "2-(spiro[4.5]decan-1-yl)ethan-1-ol",
            "C1CCC2(C1)CCC1(CCCC1)C2", "dispiro[4.1.4.2]tridecane",
            "CC1=CC2(c3ccccc13)CCCCC2", "3'-methylspiro[cyclohexane-1,1'-indene]",
            "CC1=CC2(c3ccccc13)C=Cc1ccccc12", "3-methyl-1,1'-spirobi[indene]",
        });
    }

    @Test
    public void unnamedStructuresGiveAnError() {
        // Each structure must raise the "cannot name" error rather than get a name.
        assertCannotName("C1CCCCC1C1CCCCC1"); // ring assembly
        assertCannotName("C1CCC=CC1"); // partly unsaturated ring
        assertCannotName("CC(=O)O"); // acid
        assertCannotName("CNC"); // nitrogen in the chain
        assertCannotName("C=CC1CCCCC1"); // alkene chain
        assertCannotName("C[C+](C)C"); // cation
        assertCannotName("C1CC[CH]CC1"); // carbon of valence 3
        assertCannotName("C1CCCCC1OC1CCCCC1"); // ether between rings (was named cyclohexanol)
    }
}
