package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MolFormatsTest {

    static boolean matches(Molecule query, String target) throws Exception {
        MolSearch s = new MolSearch();
        s.setQuery(query);
        s.setTarget(MolImporter.importMol(target));
        return s.isMatching();
    }

    /** A bracket SMARTS reads as a query, not as a pseudo atom. */
    @Test
    public void smartsOrSmiles() throws Exception {
        Molecule q = MolImporter.importMol("[#7;R]");
        assertTrue(q.getAtom(0).isQuery());
        assertTrue(matches(q, "c1ccncc1"));
        assertTrue(!matches(q, "CCN"));
    }

    /** A plain molecule written as SMARTS keeps aromatic bonds, charges and atom maps. */
    @Test
    public void smartsOfMolecule() throws Exception {
        assertEquals("[c+0]1:[c+0]:[c+0]:[n+0]:[c+0]:[c+0]:1", MolImporter.importMol("c1ccncc1").toFormat("smarts"));
        Molecule q = MolImporter.importMol(MolImporter.importMol("[O-:1]C(=O)C").toFormat("smarts"));
        assertEquals(1, q.getAtom(0).getAtomMap());
        assertTrue(matches(q, "CCC(=O)[O-]"));
        assertTrue(!matches(q, "CCC(=O)O"));
    }

    /** An SDF keeps data fields and E/Z of a SMILES; blank lines after the last record end it. */
    @Test
    public void sdfRoundTrip() throws Exception {
        Molecule m = MolImporter.importMol("F/C=C/Cl");
        m.setProperty("NOTE", "trans\nline 2");
        MolImporter mi = new MolImporter(new ByteArrayInputStream((m.toFormat("sdf") + "\n\n").getBytes()));
        Molecule r = mi.read();
        assertEquals("F/C=C/Cl", r.toFormat("smiles"));
        assertEquals("trans\nline 2", r.getProperty("NOTE"));
        assertNull(mi.read());
    }
}
