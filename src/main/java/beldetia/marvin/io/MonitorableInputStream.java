package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read against the expected length, so that a progress
 * monitor reading {@link #available()} sees the whole remaining length of a download.
 */
public class MonitorableInputStream extends FilterInputStream {
    private final int length;
    private int count = 0;

    /**
     * @param in the stream
     * @param length the expected length in bytes, -1 if unknown
     */
    public MonitorableInputStream(InputStream in, int length) {
        super(in);
        this.length = length;
    }

    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long k = super.skip(n);
        count += (int) k;
        return k;
    }

    /**
     * Gets the number of bytes still expected, or what the stream tells when the length is
     * unknown.
     */
    public int available() throws IOException {
        return length < 0 ? super.available() : Math.max(length - count, super.available());
    }
}
