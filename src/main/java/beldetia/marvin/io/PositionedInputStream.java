package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the lines it has read, so that readers can tell where an error
 * is. "\n", "\r\n" and a lone "\r" each end a line.
 */
public class PositionedInputStream extends FilterInputStream {
    private int lineCount = 1;
    private int last = -1;

    /**
     * Wraps a stream.
     * @param in the stream
     */
    public PositionedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Gets the number of the line being read, starting at 1.
     * @return the line number
     */
    public int getLineCount() {
        return lineCount;
    }

    public int read() throws IOException {
        int c = in.read();
        if (c >= 0) {
            count(c);
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (int i = 0; i < n; ++i) {
            count(b[off + i] & 0xff);
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) {
            ++i;
        }
        return i;
    }

    public boolean markSupported() {
        return false;
    }

    private void count(int c) {
        if (c == '\r' || (c == '\n' && last != '\r')) {
            ++lineCount;
        }
        last = c;
    }
}
