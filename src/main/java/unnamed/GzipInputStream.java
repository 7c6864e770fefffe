package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip (RFC 1952) stream; hands on to java.util.zip.GZIPInputStream.
 */
public final class GzipInputStream extends InputStream
{

    private final GZIPInputStream in;

    public GzipInputStream(final InputStream inputStream) throws IOException {
        this.in = new GZIPInputStream(inputStream);
    }

    public final int read() throws IOException {
        return this.in.read();
    }

    public final int read(final byte[] b, final int off, final int len) throws IOException {
        return this.in.read(b, off, len);
    }

    public final int available() throws IOException {
        return this.in.available();
    }

    public final long skip(final long n) throws IOException {
        return this.in.skip(n);
    }

    public final void close() throws IOException {
        this.in.close();
    }

}
