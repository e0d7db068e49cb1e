/*
 * Reads a GUI configuration file tag by tag, builds an object for each opening or self-closing
 * object tag, and prints it under its id attribute. Built objects go into a list and an id map
 * that every readObject call receives. A read error stops the program with the reader's current
 * line number.
 */
import beldetia.marvin.common.MGUIXMLReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the objects that a GUI configuration file describes (examples/points.xml by default)
 * and prints them by id.
 * Run: java -cp CLASSPATH examples/GuiXmlExample.java [file.xml]
 */
public class GuiXmlExample {
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "examples/points.xml";
        MGUIXMLReader reader = new MGUIXMLReader(new FileInputStream(file));
        Vector objects = new Vector();
        Hashtable byId = new Hashtable();
        try {
            String tag;
            while ((tag = reader.readNextTag()) != null) {
                // Closing tags such as </object> are skipped, but a self-closing tag counts as an
                // object.
                if (tag.equalsIgnoreCase("object")
                        && (!reader.isTagClosing() || reader.isTagSingle())) {
                    String id = reader.getTagProperty("id");
                    reader.readObject(tag, Object.class, objects, byId);
                    System.out.println(id + " = " + objects.lastElement());
                }
            }
        } catch (IOException ex) {
            // Exit status 1 marks a read error; a completed read falls through to the count.
            System.out.println(file + ", line " + reader.getLineCount() + ": " + ex.getMessage());
            System.exit(1);
        }
        System.out.println(objects.size() + " objects read");
    }
}
