/*
 * Tests MGUIXMLReader building objects from XML "object" elements. A class can be named by its
 * short name or its full name, with constructor arguments given as literals or as static
 * constants. The objects are collected in order and registered by id. Refusals must come as
 * IOExceptions that name the cause, with the reader's line count at the failing line. read walks
 * all tags and hands each opening or self-closing object tag to readObject.
 */
package beldetia.marvin.common;

import static org.junit.Assert.*;

import beldetia.struc.MPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class MGUIXMLReaderTest {
    /** Reads every object element of a document, as a configuration loader does. */
    private static MGUIXMLReader read(String xml, Class base, Vector objs, Hashtable hash)
            throws IOException {
        MGUIXMLReader r = new MGUIXMLReader(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        String tag;
        while ((tag = r.readNextTag()) != null) {
            // The tag name is matched without regard to case. Closing tags are skipped unless they
            // are also single, so each element is built once.
            if (tag.equalsIgnoreCase("object") && (!r.isTagClosing() || r.isTagSingle())) {
                r.readObject(tag, base, objs, hash);
            }
        }
        return r;
    }

    @Test
    public void buildsObjectsByIdFromConstructorsAndConstants() throws IOException {
        Vector objs = new Vector();
        Hashtable hash = new Hashtable();
        // "MPoint" resolves without a package. "java.lang.Math.PI" is taken as the constant's
        // value rather than parsed as a number.
        read("<?xml version=\"1.0\"?>\n<!-- tools -->\n<gui>\n"
                + "<object id=\"o\" class=\"MPoint\"/>\n"
                + "<OBJECT id='p' class=\"beldetia.struc.MPoint\">\n <constructor>"
                + "<arg class=\"double\" value=\"1.5\"/>\n"
                + "<arg class=\"double\" value=\"java.lang.Math.PI\"/></constructor>\n"
                + "</OBJECT>\n</gui>\n", Object.class, objs, hash);
        // Objects are stored in document order, so p is second. o came from the no-argument
        // constructor, hence x = 0.
        assertEquals(2, objs.size());
        MPoint p = (MPoint) hash.get("p");
        assertSame(p, objs.elementAt(1));
        assertEquals(1.5, p.getX(), 0);
        assertEquals(Math.PI, p.getY(), 0);
        assertEquals(0, ((MPoint) hash.get("o")).getX(), 0);
    }

    @Test
    public void refusesWhatTheFileMayNotBuild() throws IOException {
        String[][] cases = {
            { "<a>\n<object id=\"f\" class=\"java.io.File\"/>", "java.io.File: class not allowed" },
            { "<a>\n<object id=\"p\" class=\"MPoint\"><constructor>"
                + "<arg class=\"long\" value=\"1\"/>", "long is unknown" },
            { "<a>\n<object id=\"p\" class=\"MPoint\"><constructor></constructor><constructor>",
                "already constructed" },
            { "<a>\n<object id=\"p\" class=\"MPoint\"><call name=\"move\"><arg class=\"int\" "
                + "value=\"1\"/></call>", "move: method not found" },
            { "<a>\n<object id=\"p\" class=MPoint/>", "malformed tag" },
        };
        for (String[] c : cases) {
            MGUIXMLReader r = null;
            try {
                r = new MGUIXMLReader(new ByteArrayInputStream(c[0].getBytes("UTF-8")));
                String tag;
                while ((tag = r.readNextTag()) != null) {
                    // Exact-case matching is enough here, and null collections are passed because
                    // every case fails before any object is stored.
                    if (tag.equals("object")) {
                        r.readObject(tag, Object.class, null, null);
                    }
                }
                fail("no error for " + c[0]);
            } catch (IOException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains(c[1]));
                assertEquals(2, r.getLineCount());
            }
        }
        try {
            // A base class of String refuses MPoint, since MPoint cannot be assigned to it.
            read("<object id=\"p\" class=\"MPoint\"/>", String.class, null, null);
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage().contains("is not assignable from"));
        }
    }
}
