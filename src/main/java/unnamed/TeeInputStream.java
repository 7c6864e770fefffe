package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves as a TeeInputStream
 */
final class TeeInputStream extends InputStream {

    /* input and output streams */
    private InputStream source;
    private OutputStream sink;

    /**
     * 構造函數
     */
    public TeeInputStream(CookieHttpClient c, InputStream i, OutputStream o) {
        this.source = i;
        this.sink = o;
    } //# TeeInputStream()

    /*
     * Overridden InputStream methods
     */

    /**
     * available: for InputStream
     */
    public final int available() throws IOException {
        return this.source.available();
    } //# available()

    /**
     * close: for InputStream
     */
    public final void close() throws IOException {
        // Only the source is closed; the sink stays open.
        this.source.close();
    } //# close()

    /**
     * mark: for InputStream
     */
    public final synchronized void mark(int readlimit) {
        this.source.mark(readlimit);
    } //# mark()

    /**
     * markSupported: for InputStream
     */
    public final boolean markSupported() {
        return this.source.markSupported();
    } //# markSupported()

    /**
     * read: for InputStream
     */
    public final int read(byte[] data, int offset, int length) throws IOException {
        int read = this.source.read(data, offset, length);
        // Only bytes actually read are copied; end of stream (-1) and zero-length reads write
        // nothing.
        if (read > 0 && this.sink != null) {
            this.sink.write(data, offset, read);
        }
        return read;
    } //# read()

    /**
     * read: for InputStream
     */
    public final int read() throws IOException {
        int c = this.source.read();
        // End of stream (-1) is not copied to the sink.
        if (c >= 0 && c <= 0xff && this.sink != null) {
            this.sink.write(c);
        }
        return c;
    } //# read()

    /**
     * read: for InputStream; the three-argument read already copies to the sink
     */
    public final int read(byte[] data) throws IOException {
        return this.read(data, 0, data.length);
    } //# read()

    /**
     * reset: for InputStream
     */
    public final synchronized void reset() throws IOException {
        this.source.reset();
    } //# reset()

    /**
     * skip: for InputStream
     */
    public final long skip(long n) throws IOException {
        // Skipped bytes bypass the sink and are never copied.
        return this.source.skip(n);
    } //# skip()

} //# TeeInputStream
