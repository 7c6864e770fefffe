/*
 * Loads a page as a Runnable, either from a cached record or through a conversion server. The
 * first constructor prepares a GET to convert.cgi carrying the form-encoded URL. The second builds
 * a POST body for submit.cgi with url, method, post data, protocol and user id. run tries the
 * record cache when request.keyword is set; otherwise it opens an HTTP stream. It then reads a
 * little-endian status int and hands either the rest of the stream or an error message to
 * listener. cancel closes the stream and clears listener so later callbacks are skipped, and run's
 * finally block releases the stream and connector.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class PageLoader implements Runnable {
    /**
     * Built lazily in run and shared by every loader.
     */
    private static String convertUrlBase;

    private static String submitUrlBase;

    /**
     * 0 selects the GET conversion path and 1 the POST submit path; run branches on this value.
     */
    private int requestType;

    private PageController listener;

    private String url;

    private String encodedQuery;

    private String referer;

    private boolean cancelled;

    private CookieHttpClient connector;

    private InputStream stream;

    private SiteRecord request;

    private boolean gzipped;

    private boolean fromCache;

    /**
     * 1 is sent as www and any other value as wap; a 0 passed to a constructor is resolved from
     * the URL.
     */
    private int protocol;

    public PageLoader(String url_, String referer_, int protocol_, PageController listener_,
                      SiteRecord request_) {
        listener = null;
        cancelled = false;
        connector = null;
        stream = null;
        request = null;
        gzipped = false;
        fromCache = false;
        url = url_;
        referer = referer_;
        try {
            encodedQuery = com.pellanex.xbrowser.WebUtils.formEncode(url_, "gb2312");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (protocol_ == 0) {
            if (url_.startsWith("http://wap.")) {
                protocol = 2;
            } else {
                protocol = 1;
            }
        } else {
            protocol = protocol_;
        }
        listener = listener_;
        request = request_;
        requestType = 0;
    }

    public PageLoader(String url_, String charset_, String method_, String postData_,
                      String referer_, int protocol_, PageController listener_,
                      SiteRecord request_) {
        listener = null;
        cancelled = false;
        connector = null;
        stream = null;
        request = null;
        gzipped = false;
        fromCache = false;
        Object obj = null;
        try {
            if (protocol_ == 0) {
                if (url_.startsWith("http://wap.")) {
                    protocol = 2;
                } else {
                    protocol = 1;
                }
            } else {
                protocol = protocol_;
            }
            // The body is built as
            // url=<encoded>&charset=noencoding&method=<m>&postdata=<encoded>&protocal=<www|wap>&uid=<id>,
            // with a null or empty method replaced by get.
            encodedQuery = "url=" + com.pellanex.xbrowser.WebUtils.formEncode(url_, charset_);
            encodedQuery += "&charset=noencoding";
            if (method_ == null || method_.length() == 0) {
                method_ = "get";
            }
            encodedQuery += "&method=" + method_;
            String s = com.pellanex.xbrowser.WebUtils.formEncode(postData_, charset_);
            encodedQuery += "&postdata=" + s;
            encodedQuery += "&protocal=" + (protocol == 1 ? "www" : "wap") + "&uid="
                    + Settings.userId;
        } catch (Exception exception) {
        }
        // This url is what getUrl returns; run sends encodedQuery instead.
        url = url_ + "?" + postData_;
        referer = referer_;
        listener = listener_;
        request = request_;
        requestType = 1;
    }

    public final String getUrl() {
        return url;
    }

    public final boolean isGzipped() {
        return gzipped;
    }

    public final boolean isFromCache() {
        return fromCache;
    }

    public final String getReferer() {
        return referer;
    }

    public final void cancel() {
        cancelled = true;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception exception) {
            }
            stream = null;
        }
        if (connector != null) {
            // Passes the connector to startBackgroundTask, the same step run takes on exit, then
            // drops the reference.
            connector.startBackgroundTask();
            connector = null;
        }
        if (request != null) {
            request.setBuffered(false);
        }
        listener = null;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void run() {
        try {
            // The cache is consulted only for requests with a keyword. The key combines hash
            // codes, "page_<titleHash>_<categoryHash>_cache", and the category part is omitted
            // when category is null.
            if (request.keyword != null) {
                InputStream cacheStream = null;
                String cacheKey = "page_" + request.title.hashCode() +
                        (request.category != null ? "_" + request.category.hashCode() : "")
                        + "_cache";
                byte abyte0[];
                if ((abyte0 = com.pellanex.xbrowser.WebUtils.readRecord(cacheKey, false)) != null) {
                    cacheStream = new ByteArrayInputStream(abyte0);
                }
                if (cacheStream != null) {
                    // Record layout: the first byte marks gzip (nonzero means compressed), and the
                    // second must be zero, otherwise the record is ignored and the network is
                    // used.
                    int i = cacheStream.read();
                    if (cacheStream.read() != '\0') {
                        cacheStream.close();
                        stream = null;
                    } else {
                        if (i != 0) {
                            stream = new GzipInputStream(cacheStream);
                        } else {
                            stream = cacheStream;
                        }
                        fromCache = true;
                    }
                }
            }
        } catch (Exception exception) {
            // Cache errors are only logged, so run falls through to the network.
            exception.printStackTrace();
        }
        try {
            // stream is non-null here only after a valid cache hit.
            if (stream == null) {
                // Server URLs are built once, from the host setting in force at the first request.
                if (PageLoader.convertUrlBase == null) {
                    PageLoader.convertUrlBase = "http://" + Settings.serverHost + "/cgi-bin/convert.cgi?";
                    PageLoader.submitUrlBase = "http://" + Settings.serverHost + "/cgi-bin/submit.cgi?";
                }
                connector = new CookieHttpClient();
                KeyValuePair headers[] = null;
                // Referer is the only header sent, and only when referer is set.
                if (referer != null) {
                    KeyValuePair refererHeader = new KeyValuePair("Referer", referer);
                    headers = new KeyValuePair[]{refererHeader};
                }
                if (requestType == 0) {
                    StringBuffer urlBuffer = new StringBuffer();
                    // In this path encodedQuery holds just the encoded URL, so the query becomes
                    // url=...&protocal=...&uid=....
                    String s = "url=" + encodedQuery + "&protocal=" +
                            (protocol == 1 ? "www" : "wap") + "&uid=" + Settings.userId;
                    urlBuffer.append(PageLoader.convertUrlBase).append(s == null ? "" : s);
                    String fetchUrl = urlBuffer.toString();
                    stream = connector.openStream(fetchUrl, "GET", headers, null, null,
                            request.buffer);
                } else {
                    // getBytes() with no argument uses the platform default encoding for the body.
                    stream = connector.openStream(PageLoader.submitUrlBase, "POST", headers,
                            null, encodedQuery.getBytes(), request.buffer);
                }
                String encoding;
                // X_Enc is checked only when Content-Encoding is absent. Either header equal to
                // gzip, in any case, sets gzipped for callers of isGzipped; the stream itself is
                // not unwrapped here.
                if ((encoding = connector.getHeader("Content-Encoding")) == null) {
                    encoding = connector.getHeader("X_Enc");
                }
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    gzipped = true;
                }
            }
            // Clamped to 0..100000, and counted for cache hits and network loads alike.
            Settings.convertedPageCount = Math.max(0, Math.min(Settings.convertedPageCount + 1, 100000));
            if (stream != null) {
                DataInputStream dataInputStream = new DataInputStream(stream);
                // Each response begins with a little-endian int: 200 passes the stream on, 2002
                // calls onLoadStream with null, and any other value becomes an error message
                // containing that code.
                int statusCode = WmlPageLoader
                        .readLittleEndianInt(dataInputStream);
                if (statusCode == 200) {
                    // Callbacks are skipped once cancelled or when cancel has cleared listener.
                    if (!cancelled && listener != null) {
                        listener.onLoadStream(this, dataInputStream);
                    }
                } else if (statusCode == 2002) {
                    if (!cancelled && listener != null) {
                        listener.onLoadStream(this, (DataInputStream) null);
                    }
                } else if (!cancelled && listener != null) {
                    String errorMessage = "\u7f51\u9875\u65e0\u6cd5\u6253\u5f00\uff0c" +
                            "\u8bf7\u70b9\u51fb\u5237\u65b0\u3002" +
                            "\uff08\u9519\u8bef\u7801\uff1a" +
                            statusCode + "\uff09";
                    listener.onLoadError(this, errorMessage);
                }
            } else if (!cancelled && listener != null) {
                listener.onLoadError(this, "\u7f51\u9875\u6253\u5f00\u6709\u9519\u8bef\uff0c" +
                        "\u8bf7\u70b9\u51fb\u5237\u65b0\u3002\uff08无法建立网络连接" + "\uff09");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (!cancelled && listener != null) {
                // EOFException is tested before IOException because it is a subclass. EOF adds
                // code 10001, IllegalArgumentException adds code 10002, other I/O errors add a
                // fixed note, and the exception's class and message follow.
                String prefix = "";
                if (exception instanceof EOFException) {
                    prefix = "\uff08\u9519\u8bef\u7801\uff1a10001" + "\uff09";
                } else if (exception instanceof IllegalArgumentException) {
                    prefix = "\uff08\u9519\u8bef\u7801\uff1a10002" + "\uff09";
                } else if (exception instanceof IOException) {
                    prefix = "\uff08无法建立网络连接" + "\uff09";
                }
                String errorDetail = prefix + exception.getClass().getName() + " : " +
                        exception.getMessage();
                listener.onLoadError(this,
                        "\u7f51\u9875\u6253\u5f00\u6709\u9519\u8bef\uff0c\u8bf7" +
                                "\u70b9\u51fb\u5237\u65b0\u3002" + errorDetail);
            }
        } finally {
            // This runs on success and failure alike, so the listener must finish reading within
            // onLoadStream; the stream is closed right afterwards.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                }
                stream = null;
            }
            if (connector != null) {
                connector.startBackgroundTask();
                connector = null;
            }
        }
    }

}
