package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip (RFC 1952) stream: java.util.zip.GZIPInputStream under the name the callers use.
 */
public final class GzipInputStream extends GZIPInputStream
{

    /**
     * The gzip header is read here, so a stream that is not gzip throws IOException at once.
     */
    public GzipInputStream(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

}
