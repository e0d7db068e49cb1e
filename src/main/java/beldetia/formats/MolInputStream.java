package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered molecule input stream that recognizes the file format from its beginning:
 * "rxn", "sdf" (molfiles too) or "smiles" (SMILES, CXSMILES, SMARTS, one per line).
 */
public class MolInputStream extends BufferedInputStream {
    private static final int SNIFF = 1 << 16;
    private String format;

    /** Wraps a stream. */
    public MolInputStream(InputStream in) throws IOException {
        super(in, SNIFF);
    }

    /** Gets the recognized format. */
    public String getFormat() throws IOException {
        if (format == null) {
            mark(SNIFF);
            byte[] b = new byte[SNIFF];
            int n = 0, k;
            while (n < SNIFF && (k = read(b, n, SNIFF - n)) > 0) {
                n += k;
            }
            reset();
            String s = new String(b, 0, n, "ISO-8859-1");
            if (s.startsWith("$RXN")) {
                format = "rxn";
            } else if (s.contains("V2000") || s.contains("V3000") || s.contains("M  END")) {
                format = "sdf";
            } else {
                format = "smiles";
            }
        }
        return format;
    }
}
