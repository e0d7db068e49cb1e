package beldetia.marvin.modules;

import beldetia.marvin.io.PositionedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Base of the XML readers: reads an XML document tag by tag. Text, comments, processing
 * instructions, declarations and CDATA sections are skipped; the last tag read is the current
 * one, and its name, attributes and kind can be asked for.
 */
public class XmlImport {
    /** The stream the tags are read from. */
    protected PositionedInputStream inputStream;

    private Hashtable tagProperties = new Hashtable();
    private boolean tagSingle;
    private boolean tagClosing;

    /**
     * Starts reading a document.
     * @param is the stream of the document
     * @throws IOException on a read error
     */
    protected void initImport(PositionedInputStream is) throws IOException {
        inputStream = is;
        tagProperties.clear();
        tagSingle = false;
        tagClosing = false;
    }

    /**
     * Reads the next tag, which becomes the current one.
     * @return the tag's name (without "/" for a closing tag), or null at the end of the document
     * @throws IOException on a read error or a malformed tag
     */
    public String readNextTag() throws IOException {
        int c;
        while (true) {
            while ((c = inputStream.read()) != '<') {
                if (c < 0) {
                    return null;
                }
            }
            c = read();
            if (c == '?') {
                skipTo("?>");
            } else if (c != '!') {
                break;
            } else if ((c = read()) == '-') {
                read();
                skipTo("-->");
            } else if (c == '[') {
                skipTo("]]>");
            } else {
                skipTo(">");
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int quote = 0;
        for (; quote != 0 || c != '>'; c = read()) {
            if (c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
            }
            buf.write(c);
        }
        return parseTag(buf.toString("UTF-8").trim());
    }

    /**
     * Gets an attribute of the current tag.
     * @param name the attribute's name
     * @return its value with the entities replaced, or null if the tag has no such attribute
     */
    public String getTagProperty(String name) {
        return (String) tagProperties.get(name);
    }

    /**
     * Tells whether the current tag is an empty-element tag such as &lt;a/&gt;.
     * @return true for an empty-element tag
     */
    public boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * Tells whether the current tag closes an element: &lt;/a&gt;, or an empty-element tag,
     * which opens and closes its element at once.
     * @return true for a closing or empty-element tag
     */
    public boolean isTagClosing() {
        return tagClosing;
    }

    private String parseTag(String s) throws IOException {
        tagProperties.clear();
        tagClosing = s.startsWith("/");
        tagSingle = s.endsWith("/");
        if (tagClosing || tagSingle) {
            s = tagClosing ? s.substring(1) : s.substring(0, s.length() - 1);
            tagClosing = true;
        }
        int n = s.length();
        int i = 0;
        while (i < n && !Character.isWhitespace(s.charAt(i))) {
            ++i;
        }
        String name = s.substring(0, i);
        if (name.length() == 0) {
            throw malformed(s);
        }
        while (true) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i == n) {
                return name;
            }
            int eq = s.indexOf('=', i);
            if (tagClosing && !tagSingle || eq < 0) {
                throw malformed(s);
            }
            String key = s.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            int end = i < n ? s.indexOf(s.charAt(i), i + 1) : -1;
            if (key.length() == 0 || end < 0 || s.charAt(i) != '"' && s.charAt(i) != '\'') {
                throw malformed(s);
            }
            tagProperties.put(key, decode(s.substring(i + 1, end)));
            i = end + 1;
        }
    }

    private IOException malformed(String s) {
        return new IOException("malformed tag <" + s + "> at line "
                + inputStream.getLineCount());
    }

    private static String decode(String v) {
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private int read() throws IOException {
        int c = inputStream.read();
        if (c < 0) {
            throw new IOException("unexpected end of file at line "
                    + inputStream.getLineCount());
        }
        return c;
    }

    private void skipTo(String end) throws IOException {
        StringBuffer tail = new StringBuffer();
        while (!tail.toString().endsWith(end)) {
            tail.append((char) read());
            if (tail.length() > end.length()) {
                tail.deleteCharAt(0);
            }
        }
    }
}
