/*
 * Loads a fragment file with the Fragmenter configuration, then checks the database's counts,
 * connection-count segments and fragments. It also checks exact, at-least and one-connection
 * selections and the compatible-fragment lookup, each compared against the fragment indices given
 * in the class comment. dump is checked through its stderr text and the files it writes. A
 * fragment with an attachment type unknown to the configuration must fail to load.
 */
package beldetia.drugdesign.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/**
 * FragmentDB on examples/fragments.cxsmiles, a fragment file in the Fragmenter's output form
 * (-n I -f cxsmiles:TCOUNT). Attachment type indices: amide:1 = 0, amide:2 = 1, ester:1 = 2,
 * ester:2 = 3. The pool in order: benzene, "*C", acetyl, oxalyl, "*CC*", "*C*=O", the ester.
 */
public class FragmentDBTest {
    static final String CONFIG = "src/main/resources/beldetia/reaction/Fragmenter.xml";
    FragmentDB db;

    @Before
    public void load() throws Exception {
        // A fresh database is loaded before each test. The last argument changes what is kept: 2
        // leaves 7 fragments where 1 leaves 8.
        db = new FragmentDB("examples/fragments.cxsmiles", CONFIG, 2);
    }

    static int[] all(FragmentEnumeration fe) {
        return fe.getAllRemaining().toArray();
    }

    @Test
    public void loadFiltersSortsAndIndexes() throws Exception {
        assertEquals(7, db.getFragmentCount());
        assertEquals(4, db.getMaxConnectionPerFragment());
        // Following the segment starts [0, 1, 3, 6, 7, 7] that dump prints, fragments with 2
        // connections occupy indices 3 to 5, end exclusive. Counts 1 to 3 together span 1 to 7,
        // and count 4 has the empty span 7 to 7, for which null is returned.
        assertArrayEquals(new int[] {3, 6}, db.getSegmentBoundaries(2));
        assertArrayEquals(new int[] {1, 7}, db.getSegmentBoundaries(1, 3));
        assertNull(db.getSegmentBoundaries(4));
        assertEquals("Fragment 1", db.getFragment(2).getName());
        assertEquals(3, db.getFragment(6).getAttachmentCount());
        assertEquals("ester:2", db.getFragment(6).getAttachmentType(1).getName());
        FragmentedMolecule c = db.getFragmentClone(6);
        // The clone is a separate object that keeps the ester's three attachments.
        assertNotSame(db.getFragment(6), c);
        assertEquals(3, c.getAttachmentCount());
        assertEquals("amide:1", db.getFragmentConnectionTypes().getName(0));
        assertEquals(8, new FragmentDB("examples/fragments.cxsmiles", CONFIG, 1).getFragmentCount());
    }

    @Test
    public void selectExact() {
        // Type indices 1 and 0 (amide:2 and amide:1) fit only "*C*=O" at index 5. Two amide:1
        // attachments fit oxalyl at 3, and amide:1 with ester:1 fits nothing.
        assertArrayEquals(new int[] {5}, all(db.selectExact(new int[] {1, 0}, 2)));
        assertArrayEquals(new int[] {3}, all(db.selectExact(new int[] {0, 0}, 2)));
        assertArrayEquals(new int[] {}, all(db.selectExact(new int[] {0, 2}, 2)));
    }

    @Test
    public void selectAtLeast() {
        assertArrayEquals(new int[] {2, 3, 5, 6}, all(db.selectAtLeast(new int[] {0}, 1, 3)));
        // Lowering the last argument from 3 to 2 drops the three-attachment ester at index 6.
        assertArrayEquals(new int[] {2, 3, 5}, all(db.selectAtLeast(new int[] {0}, 1, 2)));
        assertArrayEquals(new int[] {6}, all(db.selectAtLeast(new int[] {3, 0}, 2, 0, 9)));
    }

    @Test
    public void selectOneConn() {
        assertArrayEquals(new int[] {4}, all(db.selectOneConn(1, 2, '=')));
        // The '<' result 1, 4, 5 matches the amide:2 one-connection list that dump prints.
        assertArrayEquals(new int[] {1, 4, 5}, all(db.selectOneConn(1, 1, '<')));
        // "*CC*" at index 4 comes back with each attachment point written as nitrogen.
        assertEquals("NCCN", db.selectOneConn(1, 2, '=').nextMolecule(true).toFormat("smiles"));
    }

    @Test
    public void compatibleFragments() {
        FragmentConnectionTypes.FCTRecord amide1 = db.getFragment(2).getAttachmentType(0);
        assertArrayEquals(new int[] {1}, db.getAllCompatibleFragIndices(amide1, 0, 0).toArray());
        assertArrayEquals(new int[] {1, 4, 5}, db.getAllCompatibleFragIndices(amide1, 1, 3).toArray());
    }

    @Test
    public void dump() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // dump writes to System.err, so stderr is captured and restored in finally even if dump
        // throws.
        System.setErr(new PrintStream(b));
        try {
            db.dump();
        } finally {
            System.setErr(err);
        }
        assertTrue(b.toString(), b.toString().contains("connCountSegmentStart=[0, 1, 3, 6, 7, 7]"));
        assertTrue(b.toString().contains("amide:2 OneConnEn: [1:Fragment 7, 4:Fragment 4, 5:Fragment 2]"));
        // dump also writes 11 files into a "dump" directory under the working directory. The test
        // removes them and the directory.
        File dir = new File("dump");
        File[] files = dir.listFiles();
        assertEquals(11, files.length);
        assertEquals(4, java.nio.file.Files.readAllLines(new File(dir, "OneConnEnum_amide_1.cxsmiles").toPath()).size());
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    @Test
    public void unknownAttachmentTypeFails() throws Exception {
        File f = File.createTempFile("frag", ".cxsmiles");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // The fragment's attachment label is urea:1, a type absent from the configuration, and the
        // exception message must name it.
        w.write("C*=O |$;C_&#123;urea&#58;1&#125;$|\n");
        w.close();
        try {
            new FragmentDB(f.getPath(), CONFIG, 1);
            fail();
        } catch (FragmentationException e) {
            assertTrue(e.getMessage().contains("urea:1"));
        }
    }
}
