/*
 * Mutable request description with public fields; defaults are an empty url and referer, GET, no
 * body or handler, and timeoutMs -1.
 */
package unnamed;

public final class HttpRequest {
    public String url;

    public String referer;

    public String method;

    public KeyValuePair headers[];

    public KeyValuePair extraHeaders[];

    public byte[] body;

    public DownloadTask responseHandler;

    public int timeoutMs;

    public HttpRequest() {
        url = "";
        referer = "";
        method = "GET";
        extraHeaders = null;
        responseHandler = null;
        timeoutMs = -1;
        body = null;
    }
}
