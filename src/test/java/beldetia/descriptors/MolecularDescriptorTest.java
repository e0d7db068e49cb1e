/*
 * Checks fingerprint descriptors built from XML settings. ChemicalFingerprint is tested for
 * equality across SMILES spellings, relative dissimilarities, a byte round trip, the effect of the
 * bit count and of the screening metric, and the error for an unknown element. ReactionFingerprint
 * is tested for its metrics and byte round trip, for a reaction-centre metric that tells reactions
 * apart, and for rejecting a plain molecule. A final test shows that a SMARTS query's path
 * fingerprint sets only bits its matching target also sets.
 */
package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class MolecularDescriptorTest {
    private static MolecularDescriptor cf(String smiles) throws Exception {
        // The XML element name picks the descriptor class, and its attributes set the length, bond
        // count and bit count.
        MolecularDescriptor d = MolecularDescriptor.newInstanceFromXML(
                "<ChemicalFingerprint Length=\"256\" BondCount=\"5\" BitCount=\"2\"/>");
        d.generate(MolImporter.importMol(smiles));
        return d;
    }

    @Test
    public void chemicalFingerprintFromSettings() throws Exception {
        MolecularDescriptor a = cf("c1ccccc1O");
        assertEquals(256, ((ChemicalFingerprint) a).getParameters().getLength());
        // Phenol written in two orders gives identical fingerprints, so metric 0 returns exactly
        // 0.
        assertEquals(0f, a.getDissimilarity(cf("Oc1ccccc1"), 0), 0f);
        float toAniline = a.getDissimilarity(cf("c1ccccc1N"), 0);
        // Aniline, which differs from phenol by one atom, must be closer than butane.
        assertTrue(toAniline > 0 && toAniline < a.getDissimilarity(cf("CCCC"), 0));
        MolecularDescriptor copy = (MolecularDescriptor) a.clone();
        copy.fromData(a.toData());
        // 256 bits pack into 256 / 8 = 32 bytes.
        assertEquals(32, a.toData().length);
        assertEquals(0f, copy.getDissimilarity(a, 0), 0f);
        // the bit count is the number of bits each path sets
        MolecularDescriptor one = MolecularDescriptor.newInstanceFromXML(
                "<ChemicalFingerprint Length=\"256\" BondCount=\"5\" BitCount=\"1\"/>");
        one.generate(MolImporter.importMol("c1ccccc1O"));
        // Setting one bit per path instead of two changes the fingerprint of the same molecule.
        assertTrue(one.getDissimilarity(a, 0) > 0);
        // the screening configuration chooses the metric used for every comparison
        float tanimoto = a.getDissimilarity(cf("CCCC"), 0);
        a.setScreeningConfiguration("<ScreeningConfiguration Metric=\"Euclidean\"/>");
        // After the configuration switches to Euclidean, the same pair gives a value other than
        // the Tanimoto one.
        assertTrue(a.getDissimilarity(cf("CCCC"), 0) != tanimoto);
        try {
            MolecularDescriptor.newInstanceFromXML("<NoSuchDescriptor/>");
            fail();
        } catch (IllegalArgumentException e) {
            // The message must name the unknown element.
            assertTrue(e.getMessage().contains("NoSuchDescriptor"));
        }
    }

    @Test
    public void reactionFingerprint() throws Exception {
        ReactionFingerprint rf = (ReactionFingerprint) MolecularDescriptor.newInstanceFromXML(
                "<ReactionFingerprint Length=\"512\" BondCount=\"5\" BitCount=\"2\"/>");
        assertEquals(512, rf.getParameters().getLength());
        String[] metrics = rf.getDissimilarityMetrics();
        assertEquals(metrics.length, rf.getDefaultDissimilarityMetricThresholds().length);
        // Index 3 is the reaction-centre metric used below.
        assertEquals(3, rf.getMetricIndex("Reaction center"));
        assertEquals("Tanimoto", metrics[rf.getDefaultMetricIndex()]);
        rf.generate(MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC"));
        ReactionFingerprint stored = new ReactionFingerprint();
        stored.setParameters(rf.getParameters());
        stored.fromData(rf.toData());
        // 512 bits pack into 64 bytes.
        assertEquals(64, rf.toData().length);
        assertEquals(0f, rf.getDissimilarity(stored, 0), 0f);
        ReactionFingerprint other = new ReactionFingerprint();
        other.setParameters(rf.getParameters());
        // bonds count: the oxidation and the reduction of ethanol share their components and
        // centre, not their reactants; ethanol left as it is has no centre
        rf.generate(MolImporter.importMol("CCO>>CC=O"));
        other.generate(MolImporter.importMol("CC=O>>CCO"));
        assertEquals(0f, rf.getDissimilarity(other, 3), 0f);
        // Metric 1 tells the two reactions apart, because their reactants differ.
        assertTrue(rf.getDissimilarity(other, 1) > 0);
        other.generate(MolImporter.importMol("CCO>>CCO"));
        // A reaction without a centre is at the largest distance, 1, from one with a centre.
        assertEquals(1f, rf.getDissimilarity(other, 3), 0f);
        assertTrue(rf.getDissimilarity(other, 0) > 0);
        try {
            // Generating from a plain molecule must throw MDGeneratorException.
            rf.generate(MolImporter.importMol("CCO"));
            fail();
        } catch (MDGeneratorException e) {
            // a molecule is not a reaction
        }
    }

    @Test
    public void pathFingerprintOfQueryIsSubsetOfTarget() throws Exception {
        Molecule target = MolImporter.importMol("Oc1ccc(cc1)C(=O)N");
        target.aromatize();
        String[] queries = {"c1ccccc1O", "[#6]C(=O)N", "c1cc[c,n]cc1", "C(=O)[N,O]"};
        // Target and queries are fingerprinted with identical arguments into 16-int arrays, so
        // their bits can be compared word by word.
        int[] t = ChemicalFingerprint.getPathFingerprint(target, 16, 6, 2);
        for (int i = 0; i < queries.length; ++i) {
            Molecule q = MolImporter.importMol(queries[i], "smarts");
            int[] f = ChemicalFingerprint.getPathFingerprint(q, 16, 6, 2);
            int bits = 0;
            for (int j = 0; j < 16; ++j) {
                // f & t equals f only if every bit the query sets is also set in the target.
                assertEquals(queries[i], f[j], f[j] & t[j]);
                bits += Integer.bitCount(f[j]);
            }
            // A query with no bits would pass the subset check vacuously, so each must set at
            // least one.
            assertTrue(queries[i], bits > 0);
        }
        Molecule other = MolImporter.importMol("CCCCS");
        int[] o = ChemicalFingerprint.getPathFingerprint(other, 16, 6, 2);
        boolean subset = true;
        for (int j = 0; j < 16; ++j) {
            // Butanethiol is not a substructure of the target, and at least one of its bits must
            // fall outside the target's.
            subset &= (o[j] & t[j]) == o[j];
        }
        assertTrue(!subset);
        // in molecules bond types count: pyridine and piperidine differ
        Molecule pyridine = MolImporter.importMol("c1ccncc1");
        pyridine.aromatize();
        assertTrue(!java.util.Arrays.equals(ChemicalFingerprint.getPathFingerprint(pyridine, 16, 6, 2),
                ChemicalFingerprint.getPathFingerprint(MolImporter.importMol("C1CCNCC1"), 16, 6, 2)));
    }
}
