/*
 * Queues HTTP requests, runs them one at a time on a background thread, follows redirects, unpacks
 * gzip bodies and keeps a cookie jar that is saved to a record store. submitRequest adds an
 * HttpRequest to the queue and starts run() if no worker is alive. run() takes each request
 * through tryRequest, openConnection and handleResponse, then streams the body to the request's
 * DownloadTask. openStream follows the same path synchronously, but only while no worker runs. The
 * connection, stream, content length, gzip flag and response headers are instance fields that each
 * request overwrites; the cookie jar and proxy mode are static and shared by every instance.
 * loadCookies must run before any save, because it sets the storage key.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.pellanex.xbrowser.WebUtils;

/**
 * Worker for the request queue: each call of run() drains the queue and then ends, and
 * submitRequest starts a new thread when none is running.
 */
public final class CookieHttpClient implements Runnable {

    // 在连接失败时，会在useProxy和非useProxy间转换一次
    private static boolean useProxy = false;
    // 首次连接成功后会关闭并重新连接一次
    private boolean firstAttempt = true;
    /**
     * Record name for the cookie jar. Only loadCookies assigns it, so saveCookies writes under
     * null until loadCookies has run.
     */
    private static String storageKey;

    /**
     * Pending HttpRequest objects in FIFO order, guarded by synchronizing on the Vector itself;
     * submitRequest appends at the end and run() removes from the front.
     */
    private final Vector requestQueue;
    /**
     * Set by handleResponse when Content-Encoding or X_Enc equals gzip; it picks the decompressing
     * read path in run() and openStream.
     */
    private boolean gzipped;
    /**
     * Declared body length of the last response, or -1 when no Content-Length header came; run()
     * compares the bytes it read against it to choose between completion and status 6.
     */
    private long contentLength;
    /**
     * True while a worker thread owns the queue; it is set and cleared inside the queue lock so
     * that only one worker exists, and openStream refuses to run while it is true.
     */
    private boolean running;
    /**
     * Starts at -1 and is pre-incremented, so the first request id is 0; each id is stored in the
     * request's timeoutMs field and is used as the request id.
     */
    private int requestCounter;
    /**
     * Refreshed on submit, on each response and on each body chunk read, and exposed through
     * getLastActivityTime.
     */
    private long lastActivityTime;
    /**
     * A single 5120-byte read buffer reused for every request; in the plain path the same array
     * goes to onData on every chunk and is overwritten by the next read.
     */
    private byte[] buffer;
    private String lastUrl;
    /**
     * Opaque value passed unchanged as the tag argument of every DownloadTask callback.
     */
    private int callbackTag;
    // 标志是否有待处理的取消请求
    private boolean cancelPending;
    /**
     * Id of the request to cancel; -1 together with cancelPending means cancel everything.
     */
    private int cancelId;
    /**
     * Shared cookie store keyed by "domain;path". Each value is a set of newline-separated lines
     * of the form "name=value;expires=<date>;<flag>", where the flag is 0 or 1.
     */
    private static Hashtable cookieJar = new Hashtable();

    /**
     * Rebuilds the jar from the stored record. Each UTF entry is "domain;path;lines" as
     * saveCookies writes it, and reading stops at the "end" entry. Cookies that have expired, or
     * that carry the session date, are dropped while loading, because isExpired counts that date
     * as past.
     */
    public static void loadCookies() {
        try {
            // The old contents are discarded first, so a missing record leaves the jar empty.
            cookieJar.clear();
            // Fixes the record name that saveCookies later reuses through storageKey.
            String storageName = "COOKIES";
            storageKey = storageName;

            byte[] rms;
            DataInputStream inStream = null;
            // A null record, meaning no saved cookies, skips parsing entirely.
            if ((rms = WebUtils.readRecord(storageName, true)) != null) {
                inStream = new DataInputStream(new ByteArrayInputStream(rms));
            }

            if (inStream != null) {
                String record = null;
                int pos;
                int pos2;
                int eqskip;
                int size = 0;
                String domain;
                String path;
                String temp;
                String line;
                StringBuffer filteredCookies;
                String cookie;
                int pos3;
                int pos4;
                String cookiepair;
                String tmp;
                char[] cs;
                int isexpire;
                String cookieexpires;

                try {
                    // readUTF throws at the end of the data instead of returning null, so a record
                    // without the "end" entry ends through the inner catch, and close is skipped
                    // in that case.
                    while ((record = inStream.readUTF()) != null && !record.equalsIgnoreCase("end")) {
                        pos = record.indexOf(';');
                        // The first ';' ends the domain and the second ends the path; both must be
                        // non-empty. Example: "a.com;/;x=1;expires=...;0" gives domain "a.com",
                        // path "/" and cookies "x=1;expires=...;0".
                        if (pos > 0 && (pos2 = record.substring(pos + 1).indexOf(';')) > 0) {
                            domain = record.substring(0, pos).trim();
                            path = record.substring(pos + 1, pos + 1 + pos2).trim();
                            temp = record.substring(pos + 1 + pos2 + 1).trim();
                            line = null;
                            filteredCookies = new StringBuffer();


                            // Filter out the expired cookies
                            cookie = temp;

                            // 复制文本行至字符串line，直至回车结尾
                            StringBuffer sb4line = new StringBuffer();
                            // Splits the cookie text into lines at '\n'. The last character is
                            // appended before the final line is flushed, so the last line needs no
                            // newline after it.
                            cs = cookie.toCharArray();
                            for (int j = 0; j < cs.length; j++) {
                                if (cs[j] == '\n') {
                                    line = sb4line.toString();
                                    sb4line.setLength(0);
                                } else if (j == cs.length - 1) {
                                    sb4line.append(cs[j]);
                                    line = sb4line.toString();
                                    sb4line.setLength(0);
                                } else {
                                    sb4line.append(cs[j]);
                                    continue;
                                }

                                // The result of trim is discarded, so the line keeps any
                                // surrounding spaces.
                                line.trim();
                                // 每行格式为 name=value;expires=...;标志
                                if ((pos3 = line.indexOf(';')) >= 0 && pos3 != line.length() - 1) {
                                    // cookiepair保存了cookie中的一个name=value
                                    cookiepair = line.substring(0, pos3);
                                    // tmp is everything after the first ';', which is expected to
                                    // be "expires=<date>;<flag>".
                                    tmp = line.substring(pos3 + 1);

                                    // A line is kept only if name=value has a non-final '=', tmp
                                    // begins with "expires=", and the first ';' in tmp is its
                                    // second-to-last character, meaning tmp ends in a
                                    // one-character flag. Dates hold commas but no ';', so
                                    // "expires=Sat,1-Jan-00 00:00:00 GMT;0" passes.
                                    if ((pos4 = cookiepair.indexOf('=')) >= 0 && pos4 != cookiepair.length() - 1 && (eqskip = tmp.indexOf('=')) >= 0 && eqskip != tmp.length() - 1 && tmp.substring(0, eqskip).equalsIgnoreCase("expires") && tmp.indexOf(";") == tmp.length() - 2) {
                                        isexpire = 0;

                                        // cookieexpires still ends with ";<flag>", and the next
                                        // line strips those two characters before the date is
                                        // tested.
                                        cookieexpires = tmp.substring(eqskip + 1);
                                        // Session cookies carry "Sat,1-Jan-00 00:00:00 GMT";
                                        // isExpired reads it as 1 Jan 2000 00:00:00 GMT, which is
                                        // in the past, so they are dropped here.
                                        if (isExpired(cookieexpires.substring(0, cookieexpires.length() - 2))) {
                                            isexpire = 1;
                                        }

                                        if (isexpire == 0) {
                                            if (filteredCookies.length() > 0) {
                                                filteredCookies.append('\n');
                                            }

                                            filteredCookies.append(line);
                                        }
                                    }
                                }
                            }

                            // The entry is stored even when every line was filtered out, leaving
                            // an empty string under that key.
                            cookieJar.put(new StringBuffer().append(domain).append(";").append(path).toString(), filteredCookies.toString());
                            // Stops after 2049 entries have been stored, however many remain in
                            // the record.
                            if (++size > 2048) {
                                break;
                            }
                        }
                    }
                    inStream.close();
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }
    }

    private HttpConnection connection = null;
    private InputStream inputStream = null;

    /**
     * The counters start at -1 so the first id is 0, and contentLength starts at -1, the same
     * value used for "no Content-Length header".
     */
    public CookieHttpClient() {
        requestQueue = new Vector();
        responseHeaders = new Hashtable();
        cancelPending = false;
        requestCounter = -1;
        cancelId = -1;
        contentLength = -1;
        lastActivityTime = System.currentTimeMillis();
        callbackTag = -1;
        buffer = new byte[5120];
    }

    public final void setCallbackTag(int tag) {
        callbackTag = tag;
    }

    public final long getLastActivityTime() {
        return lastActivityTime;
    }

    public final String getLastUrl() {
        return lastUrl;
    }

    private Hashtable responseHeaders;

    /**
     * Header names are lowercased when stored, so the lookup ignores case. It returns the headers
     * of the most recent response, which after redirects means the last hop. A null key throws.
     */
    public final String getHeader(String key) {
        String value;
        return (value = (String) responseHeaders.get(key.toLowerCase())) != null ? value : null;
    }

    public final boolean submitRequest(int[] requestId, String url, String method, KeyValuePair[] headers, KeyValuePair[] extraHeaders, byte[] body, DownloadTask responseHandler) {
        if (null == url || !url.startsWith("http://")) {
            return false;
        }
        lastActivityTime = System.currentTimeMillis();
        HttpRequest request = new HttpRequest();
        // Any method other than HEAD or POST, ignoring case, becomes GET; null or empty also
        // becomes GET.
        request.method = null == method || "".equals(method) ? "GET" : method.equalsIgnoreCase("HEAD") ? "HEAD" : method.equalsIgnoreCase("POST") ? "POST" : "GET";
        request.url = url;
        // For a POST to a URL ending in submit.cgi, whose body is longer than 13 bytes and begins
        // with a fixed four-byte prefix, the bytes from index 13 are taken as the page address.
        // Copying stops at byte 38, at the end of the body, or at index 1024, and the result
        // becomes the referer that the cookie code uses in place of the request URL.
        if ((url.endsWith("submit.cgi") || url.endsWith("submit.cgi?")) && request.method.equalsIgnoreCase("POST") && body != null && body.length > 13 && body[0] == 117 && body[1] == 114 && body[2] == 108 && body[3] == 61) {
            StringBuffer referer = new StringBuffer();

            for (int i = 13; i < body.length && body[i] != 38 && i < 1024; i++) {
                referer.append((char) body[i]);
            }

            request.referer = new StringBuffer().append("http://").append(referer.toString()).toString();
        }

        // For GET, openConnection appends extraHeaders to the URL as form-encoded query
        // parameters.
        request.extraHeaders = extraHeaders;
        request.body = null;
        request.headers = headers;
        request.responseHandler = responseHandler;
        // The pre-increment hands out ids 0, 1, 2 and so on. The id also goes into requestId[0]
        // for the caller.
        request.timeoutMs = ++this.requestCounter;
        requestId[0] = request.timeoutMs;
        // Checking and setting running under the same lock that run() holds when it finds the
        // queue empty means a new request is either picked up by the live worker or starts a new
        // one, never both.
        synchronized (requestQueue) {
            requestQueue.addElement(request);
            if (!running) {
                running = true;
                new Thread(this).start();
            }
        }
        return true;
    }

    /**
     * Performs a request on the calling thread and returns its body as a stream. It returns null
     * if the worker is busy, the URL is not http, both connection modes fail, the final status is
     * not 200, or the stream cannot be wrapped. No DownloadTask is involved, so onHeaders is never
     * called.
     */
    public final InputStream openStream(String url, String method, KeyValuePair[] headers, KeyValuePair[] extraHeaders, byte[] body, OutputStream tee) {
        // The connection and stream fields are shared with the worker, so this path runs only when
        // no worker thread is active.
        if (running) return null;
        if (null == url || !url.startsWith("http://")) return null;

        lastActivityTime = System.currentTimeMillis();

        HttpRequest request = new HttpRequest();
        request.method = null == method || "".equals(method) ? "GET" : method.equalsIgnoreCase("HEAD") ? "HEAD" : method.equalsIgnoreCase("POST") ? "POST" : "GET";
        request.url = url;
        // Same submit.cgi referer extraction as in submitRequest.
        if ((url.endsWith("submit.cgi") || url.endsWith("submit.cgi?")) && request.method.equalsIgnoreCase("POST") && body != null && body.length > 13 && body[0] == 117 && body[1] == 114 && body[2] == 108 && body[3] == 61) {
            StringBuffer referer = new StringBuffer();

            for (int i = 13; i < body.length && body[i] != 38 && i < 1024; i++) {
                referer.append((char) body[i]);
            }

            request.referer = new StringBuffer().append("http://").append(referer.toString()).toString();
        }

        request.extraHeaders = null;
        request.body = body;
        request.headers = headers;
        request.responseHandler = null;
        request.timeoutMs = ++requestCounter;
        // tryRequest leaves connection and inputStream open on success; handleResponse then reads
        // the headers and follows redirects on those same fields.
        if (false != tryRequest(request)) {
            // A null handler and a redirect count of 0 are passed, so up to four redirect
            // responses can be followed before the limit applies.
            int code = handleResponse(request, null, request.timeoutMs, 0);
            if (code != HttpConnection.HTTP_OK) {
                return null;
            }

            if (null != inputStream) {
                // 返回一个数据流与写数据流双功能组合流
                try {
                    // When gzipped, the gzip decoder sits on top of the TeeInputStream, so the tee
                    // wraps the raw network stream and the caller reads decompressed data.
                    if (gzipped) return new GzipInputStream(new TeeInputStream(this, inputStream, tee));
                    else return new TeeInputStream(this, inputStream, tee);
                } catch (Exception e) {
                    return null;
                }
            } else return null;
        } else return null;
    }

    // 提交cancel请求将会修改 cancelPending 和 cancelId
    // cancelId 为 -1 表示全部中止
    public final void cancelRequest(int requestId) {
        // These fields are written without locking and read by the worker at dequeue time and
        // before every body read. A second call before the worker reacts replaces the first id.
        cancelPending = true;
        cancelId = requestId;
    }

    /**
     * Worker loop: under the queue lock it applies any pending cancel or takes the head request;
     * outside the lock it performs that request and reports through the handler. It returns when
     * the queue is empty or after a cancel-all.
     */
    public final void run() {
        this.running = true;
        HttpRequest request = null;
        DownloadTask responseHandler = null;
        int requestId = 0;

        while (true) {
            synchronized (requestQueue) {
                // running is cleared inside the lock, so submitRequest either sees the worker
                // still running or starts a new one.
                if (requestQueue.isEmpty()) {
                    this.running = false;
                    return;
                }

                // Cancel-all: every queued handler gets cancel(), the queue is emptied, the flags
                // are reset and the thread exits.
                if (cancelPending && cancelId < 0) {
                    while (!requestQueue.isEmpty()) {
                        request = (HttpRequest) requestQueue.firstElement();
                        responseHandler = request.responseHandler;
                        responseHandler.cancel();
                        requestQueue.removeElementAt(0);
                    }

                    cancelPending = false;
                    cancelId = -1;
                    this.running = false;
                    return;
                }
                // 状态：cancelPending && cancelId >= 0
                else if (cancelPending) {
                    // 检索队列，将所有id与cancelId相同的请求清除
                    for (int i = 0; i < requestQueue.size(); i++) {
                        // Removing at index i shifts the later elements down while the loop still
                        // advances i.
                        request = (HttpRequest) requestQueue.elementAt(i);
                        responseHandler = request.responseHandler;
                        requestId = request.timeoutMs;

                        if (requestId == cancelId) {
                            responseHandler.cancel();
                            requestQueue.removeElementAt(i);
                        }
                    }

                    cancelPending = false;
                    cancelId = -1;
                    // Goes back to the lock so the queue is checked again after the cancel.
                    continue;
                } else {
                    // 取出一个待处理请求
                    request = (HttpRequest) requestQueue.firstElement();
                    responseHandler = request.responseHandler;
                    requestId = request.timeoutMs;
                    requestQueue.removeElementAt(0);
                }
            }

            try {
                // This local shadows the static field of the same name and holds the status code
                // that handleResponse returns.
                int useProxy = 0;
                if (false != tryRequest(request)) {
                    useProxy = handleResponse(request, responseHandler, requestId, 0);
                    // 0 means onHeaders declined the response or a redirect target could not be
                    // opened, so the handler is cancelled. Codes 1 to 299 go on to the body.
                    // Negative codes and codes of 300 or more go to status 1.
                    if (useProxy >= 0 && useProxy < 300) {
                        if (useProxy == 0) {
                            responseHandler.cancel();
                        } else if (inputStream != null) {
                            int total = 0;
                            int bytesRead = 0;
                            // The gzip path gathers the whole decompressed body in memory and
                            // hands it to onData in one call; the plain path hands over each
                            // buffer as it is read.
                            if (gzipped) {
                                GzipInputStream dataReader = new GzipInputStream(inputStream);
                                ByteArrayOutputStream dataWriter = new ByteArrayOutputStream();

                                // A cancel for all requests or for this id turns the next read
                                // into -1, which ends the loop just as end of stream does. A read
                                // of 0 also ends it.
                                while ((bytesRead = cancelPending && cancelId < 0 || cancelPending && cancelId == requestId ? -1 : dataReader.read(buffer)) > 0) {
                                    lastActivityTime = System.currentTimeMillis();
                                    dataWriter.write(buffer, 0, bytesRead);
                                    total += bytesRead;
                                }

                                // The byte array is delivered even when the loop ended on a
                                // cancel, before the completion check runs.
                                responseHandler.onData(dataWriter.toByteArray(), total, callbackTag, requestId);
                                dataReader.close();
                                dataWriter.close();
                            } else {
                                // Same cancel check as the gzip loop, tested before every read.
                                while ((bytesRead = cancelPending && cancelId < 0 || cancelPending && cancelId == requestId ? -1 : inputStream.read(buffer)) > 0) {
                                    lastActivityTime = System.currentTimeMillis();
                                    responseHandler.onData(buffer, bytesRead, callbackTag, requestId);
                                    total += bytesRead;
                                    // Stops once the declared Content-Length is reached instead of
                                    // waiting for the server to close the stream.
                                    if (contentLength > 0 && total >= contentLength) break;
                                }
                            }

                            // Gzip compares decompressed bytes against the compressed
                            // Content-Length, so the second clause completes any gzip body that
                            // was not cancelled. Plain example: Content-Length 1000 with 1000
                            // bytes read completes, while 600 bytes read goes to the else branch.
                            if (total == contentLength || gzipped && !(cancelPending && (cancelId < 0 || cancelId == requestId))) {
                                responseHandler.onComplete(callbackTag, requestId);
                            } else if (!request.method.equalsIgnoreCase("HEAD")) {
                                if (cancelPending && cancelId == requestId) {
                                    responseHandler.cancel();
                                    cancelPending = false;
                                    cancelId = -1;
                                } else if (cancelPending && cancelId < 0) {
                                    responseHandler.cancel();
                                } else if (contentLength == -1) {
                                    // No Content-Length, so a plain body that ended at end of
                                    // stream counts as complete.
                                    responseHandler.onComplete(callbackTag, requestId);
                                } else {
                                    // A Content-Length was given but fewer bytes arrived and no
                                    // cancel applies, so status 6 is reported. A HEAD request
                                    // whose counts differ gets no callback at all.
                                    responseHandler.onStatus(6, callbackTag, requestId);
                                }
                            }
                        } else {
                            // The connection opened but there is no stream to read.
                            responseHandler.onStatus(6, callbackTag, requestId);
                        }
                    } else {
                        // Status code below 0 or of 300 and above.
                        responseHandler.onStatus(1, callbackTag, requestId);
                    }
                } else {
                    // Both the direct and the proxy attempt failed.
                    responseHandler.onStatus(1, callbackTag, requestId);
                }

            } catch (Exception e) {
                // Any exception while handling or reading, including one thrown from a callback,
                // becomes status 8 and the loop moves on to the next request.
                responseHandler.onStatus(8, callbackTag, requestId);
            }
        }
    }

    /**
     * Records the URL and tries the last mode that succeeded; on failure it tries once more with
     * the other mode. The mode is a static field, so a mode learned here carries over to every
     * instance.
     */
    private boolean tryRequest(HttpRequest request) {
        lastUrl = request.url;
        // openConnection updates useProxy only on success, so after two failures the old mode is
        // kept.
        if (false == openConnection(request, useProxy)) {
            if (useProxy == true) return openConnection(request, false);
            else return openConnection(request, true);
        } else return true;
    }

    /**
     * Opens a connection for the request in the given mode and sends its headers and any POST
     * body. It returns true once a response stream is open and false on any exception.
     */
    private boolean openConnection(HttpRequest request, boolean useProxy) {
        // Drops any connection still open from an earlier request or attempt, because the fields
        // hold one connection at a time.
        closeConnection();

        try {
            StringBuffer uri;
            if (request.method.equalsIgnoreCase("GET")) {
                StringBuffer params = new StringBuffer();

                try {
                    if (request.extraHeaders != null && request.extraHeaders.length > 0) {
                        for (int i = 0; i < request.extraHeaders.length; i++) {
                            if (request.extraHeaders[i] != null) {
                                params.append(encodeForm(request.extraHeaders[i].getKey()));
                                params.append("=");
                                params.append(encodeForm(request.extraHeaders[i].getValue()));

                                // '&' is added only when the next entry is non-null, so null
                                // entries do not produce empty pairs.
                                if (i + 1 < request.extraHeaders.length && request.extraHeaders[i + 1] != null) {
                                    params.append("&");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }

                // request.url is rewritten and extraHeaders cleared, so the retry in tryRequest or
                // a repeat open does not append the parameters a second time.
                uri = new StringBuffer(request.url);
                if (params.length() > 0) {
                    if (request.url.indexOf("?") < 0) uri.append("?");
                    else uri.append("&");

                    uri.append(params.toString());
                    // Because request.url now includes the query, the cookie lookup and any
                    // redirect resolution see the full URL.
                    request.url = uri.toString();
                    request.extraHeaders = null;
                }
            }

            String requestUrl = null;

            String _tmpUrl__ = null;

            // Direct mode opens the percent-encoded request URL itself.
            if (useProxy == false) {
                connection = (HttpConnection) Connector.open(encodeUrl(request.url), Connector.READ_WRITE);
            } else {
                // Proxy mode keeps only the path and query after the host, or "/" when the host
                // has no path, and opens a connection to a fixed gateway host with that path.
                _tmpUrl__ = null;
                if (null == request.url || "".equals(request.url)) _tmpUrl__ = null;
                else if (request.url.startsWith("http://")) {
                    requestUrl = request.url;
                    String url = requestUrl.substring("http://".length());
                    int pos2;
                    if ((pos2 = url.indexOf("/")) > 0) url = url.substring(pos2);
                    else url = "/";

                    _tmpUrl__ = url;
                } else _tmpUrl__ = null;


                // When the request URL is null, empty or not http, the path part is null, and
                // appending null to the buffer adds the text "null".
                uri = new StringBuffer().append("http://");
                uri.append("10.0.0.172");
                uri.append(encodeUrl(_tmpUrl__));
                connection = (HttpConnection) Connector.open(uri.toString(), Connector.READ_WRITE);
            }


            // Sent in both modes; the port is 80 when the URL names none or names an unparsable
            // one.
            connection.setRequestProperty("X-Online-Host", new StringBuffer().append(getHost(request.url)).append(":").append(getPort(request.url)).toString());
            connection.setRequestMethod(request.method);
            boolean userAgentSet = false;
            boolean acceptSet = false;
            boolean acceptLanguageSet = false;
            boolean acceptEncodingSet = false;
            boolean connectionSet = false;
            boolean contentTypeSet = false;

            int i = 0;

            // Caller headers are set first and as given, while flags record which defaults they
            // replace. Content-Type counts only for POST.
            if (request.headers != null) {
                for (i = 0; i < request.headers.length; i++) {
                    String name = request.headers[i].getKey();
                    if (name.equalsIgnoreCase("Accept-Encoding")) {
                        acceptEncodingSet = true;
                    } else if (name.equalsIgnoreCase("User-Agent")) {
                        userAgentSet = true;
                    } else if (name.equalsIgnoreCase("Accept")) {
                        acceptSet = true;
                    } else if (name.equalsIgnoreCase("Accept-Language")) {
                        acceptLanguageSet = true;
                    } else if (name.equalsIgnoreCase("Connection")) {
                        connectionSet = true;
                    }
                    // Content-Type matters only for POST, because only POST gets the form default
                    // below.
                    if (request.method.equalsIgnoreCase("POST") && name.equalsIgnoreCase("Content-Type")) {
                        contentTypeSet = true;
                    }

                    connection.setRequestProperty(request.headers[i].getKey(), request.headers[i].getValue());
                }
            }

            if (!acceptEncodingSet) {
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            }

            if (!userAgentSet) {
                connection.setRequestProperty("User-Agent", "Nokia7610/2.0 (6.0525.0ch) SymbianOS/7.0s Series60/2.1 Profile/MIDP-2.0 Configuration/CLDC-1.0 GoBrowser");
            }

            if (!acceptSet) {
                connection.setRequestProperty("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            }

            if (!acceptLanguageSet) {
                connection.setRequestProperty("Accept-Language", "zh-cn");
            }

            if (request.method.equalsIgnoreCase("POST")) {
                if (!contentTypeSet) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }

                // Content-Length is set from the body for every POST, or 0 when there is no body.
                connection.setRequestProperty("Content-Length", Integer.toString(request.body == null ? 0 : request.body.length));
            }

            if (!connectionSet) {
                connection.setRequestProperty("Connection", "close");
            }


            // Builds the Cookie header from the jar for this URL; an empty result sends no header.
            String cookies_;
            if ((cookies_ = getCookieHeader(request)) != null && cookies_.length() > 0) {
                connection.setRequestProperty("Cookie", cookies_);
            }

            // The body must be written before openInputStream, which sends the request and waits
            // for the response.
            if (request.method.equalsIgnoreCase("POST") && request.body != null) {
                OutputStream out = connection.openOutputStream();
                out.write(request.body, 0, request.body.length);
            }

            // The stream stays open in the field for handleResponse and run() to read.
            inputStream = connection.openInputStream();
            // The mode that worked is stored in the static field, so the next request starts with
            // it.
            this.useProxy = useProxy;
            // The first success on each instance closes the connection and opens it again with the
            // same mode. The request, including any POST body, is sent a second time, and the
            // recursive call returns true because firstAttempt is now false.
            if (firstAttempt) {
                firstAttempt = false;
                closeConnection();
                return openConnection(request, useProxy);
            } else {
                return true;
            }

        } catch (Exception e) {
            // Failure leaves both fields null, and the false result lets tryRequest switch modes.
            closeConnection();
            return false;
        }
    }

    /**
     * Closes and nulls the stream and then the connection. If a close throws, both fields are
     * nulled anyway, so later calls never touch a half-closed object.
     */
    private void closeConnection() {
        try {
            if (null != inputStream) {
                inputStream.close();
                inputStream = null;
            }
            if (null != connection) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            // If the stream's close threw, the connection is dropped without being closed.
            inputStream = null;
            connection = null;
        }
    }

    /**
     * Reads the status and headers of the open connection, stores any cookies and follows
     * redirects by calling itself. It returns the final code, 0 when onHeaders declines or a
     * redirect cannot be opened, -1 on error, or 410 past the redirect limit.
     */
    private int handleResponse(HttpRequest request, DownloadTask responseHandler, int requestId, int redirectcnt) {
        int responseCode;
        lastActivityTime = System.currentTimeMillis();
        // 连续重定向超过5次的话会直接返回 410
        if (++redirectcnt > 5) {
            return responseCode = 410;
        }

        try {
            // Cleared for every response, so after redirects only the last hop's headers remain.
            responseHeaders.clear();
            // getResponseCode sends the request if it has not been sent yet and blocks for the
            // reply.
            responseCode = connection.getResponseCode();

            if (responseCode >= HttpConnection.HTTP_OK || responseCode < HttpConnection.HTTP_BAD_REQUEST) {
                String location = null;
                String key;
                String value;
                contentLength = -1;
                gzipped = false;
                key = null;
                value = null;
                boolean cookieIsSet = false;
                int keyIndex = 0;

                // 读取所有响应头
                while ((key = connection.getHeaderFieldKey(keyIndex)) != null && (value = connection.getHeaderField(keyIndex)) != null) {
                    // Header index starts at 0 and rises until getHeaderFieldKey returns null;
                    // every header is then stored in lowercase, and a repeated name keeps only its
                    // last value.
                    if (key.equalsIgnoreCase("Content-Encoding") || key.equalsIgnoreCase("X_Enc")) {
                        if (value.equalsIgnoreCase("gzip")) {
                            gzipped = true;
                        }
                    } else if (key.equalsIgnoreCase("Content-Length")) {
                        // A malformed Content-Length throws NumberFormatException, which the catch
                        // below turns into -1.
                        this.contentLength = Integer.parseInt(value);
                    } else if (key.equalsIgnoreCase("Location")) {
                        location = value;
                    }
                    // 提取 Set-Cookie 字段值
                    else if (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("X_Sck")) {
                        // A Set-Cookie value may hold several cookies separated by commas, but a
                        // comma right after a weekday name belongs to an expires date. Example:
                        // "a=1; expires=Sat, 01-Jan-30 00:00:00 GMT, b=2" splits only at the comma
                        // after GMT.
                        String[] dayoftheweek = new String[]{"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
                        cookieIsSet = true;


                        // 按逗号拆分多个cookie，星期缩写后的逗号属于日期
                        StringBuffer cookie = new StringBuffer();

                        // The last character closes the final cookie: it is appended first, unless
                        // it is a comma that ends the cookie before it.
                        char[] cs = value.toCharArray();
                        for (int j = 0; j < cs.length; j++) {

                            if (cs[j] == ',' || j == cs.length - 1) {
                                // A comma needs three characters before it to be checked against
                                // the weekday names; a comma earlier than that closes nothing.
                                if (cs[j] == ',' && j >= 3) {
                                    char[] mnemonic = new char[3];
                                    mnemonic[0] = cs[j - 3];
                                    mnemonic[1] = cs[j - 2];
                                    mnemonic[2] = cs[j - 1];
                                    boolean isday = false;
                                    String s = String.valueOf(mnemonic);

                                    for (int k = 0; k < dayoftheweek.length; k++) {
                                        if (s.equalsIgnoreCase(dayoftheweek[k])) {
                                            isday = true;
                                            break;
                                        }
                                    }
                                    if (isday) {
                                        cookie.append(cs[j]);
                                    } else {
                                        storeCookie(request, cookie.toString().trim());
                                        cookie.setLength(0);
                                    }
                                } else if (j == cs.length - 1) {
                                    cookie.append(cs[j]);
                                    storeCookie(request, cookie.toString().trim());
                                    cookie.setLength(0);
                                }
                            } else {
                                cookie.append(cs[j]);
                            }
                        }
                    }

                    // Each Set-Cookie header is parsed before the map entry is overwritten, so
                    // every such header is stored in the jar even though the map keeps only the
                    // last.
                    responseHeaders.put(key.toLowerCase(), value);
                    ++keyIndex;
                }

                // Writes the jar to storage once per response, not once per cookie.
                if (cookieIsSet) {
                    saveCookies();
                }

                // A 3xx without a Location header is handled like a normal response below.
                if (responseCode >= 300 && responseCode < 400 && location != null) {
                    int pos;
                    boolean isAbsoluteUrl;
                    if ((pos = location.indexOf("://")) < 0) {
                        isAbsoluteUrl = false;
                    } else {
                        isAbsoluteUrl = true;
                    }

                    if (!isAbsoluteUrl) {
                        String host = getHost(request.url);
                        int port = getPort(request.url);
                        String bPath;
                        if (location.startsWith("/")) {
                            if (port == 80) {
                                location = new StringBuffer().append("http://").append(host).append(location).toString();
                            } else {
                                location = new StringBuffer().append("http://").append(host).append(":").append(Integer.toString(port)).append(location).toString();
                            }
                        } else {
                            // getPath drops the query, so the base directory comes from the path
                            // only.
                            bPath = getPath(request.url);
                            // Keeps everything up to and including the last separator (char code
                            // 47) when it is past index 0.
                            if ((pos = bPath.lastIndexOf(47)) > 0) {
                                bPath = bPath.substring(0, pos + 1);
                            }
                            if (port == 80) {
                                location = new StringBuffer().append("http://").append(host).append(bPath).append(location).toString();
                            } else {
                                location = new StringBuffer().append("http://").append(host).append(":").append(Integer.toString(port)).append(bPath).append(location).toString();
                            }
                        }
                    }

                    // request.url is replaced, so the cookies, the proxy path and any later
                    // redirect use the new address; the method and body stay as they were.
                    request.url = location;
                    lastUrl = location;
                    if (false != tryRequest(request)) {
                        // The recursive call passes a null handler, so onHeaders runs only here at
                        // the top level, with the final response and URL.
                        responseCode = handleResponse(request, null, requestId, redirectcnt);

                        if (responseCode >= 0 && responseCode < 300) {
                            // onHeaders returning false turns the code into 0, which run() treats
                            // as cancelled and openStream treats as failure.
                            if (responseHandler != null && responseCode < 400 && !responseHandler.onHeaders(responseCode, responseHeaders, request.url)) {
                                responseCode = 0;
                            }
                            return responseCode;
                        } else {
                            return responseCode;
                        }
                    } else {
                        // The redirect target could not be opened in either mode.
                        return 0;
                    }
                } else {
                    // onHeaders is offered only codes below 400.
                    if (responseHandler != null && responseCode < 400 && !responseHandler.onHeaders(responseCode, responseHeaders, request.url)) {
                        responseCode = 0;
                    }
                    return responseCode;
                }
            } else {
                responseCode = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseCode = -1;
        }

        return responseCode;
    }

    private static String getPath(String url) {
        String path = null;
        // Page URL
        if (null == url || "".equals(url)) {
            return null;
        }
        if (!url.startsWith("http://")) {
            return null;
        }
        // A '?' at index 0, meaning one directly after the scheme, is not removed.
        String strurl = url.substring("http://".length());
        if (strurl.indexOf('?') > 0) {
            strurl = strurl.substring(0, strurl.indexOf('?'));
        }
        int pos = strurl.indexOf("/");
        if (pos > 0) {
            path = strurl.substring(pos);
        }else{
            path = "/";
        }
        return path;
    }

    private static String getHost(String url) {
        // Page URL
        if (null == url || "".equals(url)) {
            return null;
        }
        if (!url.startsWith("http://")) {
            return null;
        }
        String strurl = url.substring("http://".length());
        int pos = strurl.indexOf("/");
        if (pos > 0) {
            strurl = strurl.substring(0, pos);
        }
        pos = strurl.indexOf(":");
        if (pos > 0) {
            strurl = strurl.substring(0, pos);
        }
        return strurl;
    }

    private static int getPort(String url) {
        // Page URL
        if (null == url || "".equals(url)) {
            return 80;
        }
        if (!url.startsWith("http://")) {
            return 80;
        }
        String strurl = url.substring("http://".length());
        int pos = strurl.indexOf("/");
        if (pos > 0) {
            strurl = strurl.substring(0, pos);
        }
        pos = strurl.indexOf(":");
        if (pos > 0) {
            strurl = strurl.substring(pos + 1);
            try {
                return Integer.parseInt(strurl);
            } catch (Exception e) {
                return 80;
            }
        }else
            return 80;
    }

    /**
     * Starts a ConnectionCloser thread bound to this client; the package-level accessors at the
     * end of the class expose the state it needs.
     */
    public final void startBackgroundTask() {
        new ConnectionCloser(this).start();
    }

    /**
     * Converts the string to UTF-8 and keeps the bytes in the listed set unchanged, including '%',
     * so escapes already present survive. Every other byte becomes '%' and its hex value in
     * uppercase. Bytes of multi-byte characters are negative in Java and always escaped, for
     * example UTF-8 C3 A9 becomes "%C3%A9".
     */
    private static String encodeUrl(String str) {
        if (str == null) return null;

        try {
            // A charset failure returns null, and callers then append or open "null".
            byte[] bytes = str.getBytes("utf-8");
            StringBuffer result = new StringBuffer(bytes.length * 3);

            for (int i = 0; i < bytes.length; ++i) {
                byte b = bytes[i];
                if (b >= 65 && b <= 90 || b >= 97 && b <= 122 || b >= 48 && b <= 57 || b == 46 || b == 45 || b == 37 || b == 95 || b == 33 || b == 126 || b == 42 || b == 39 || b == 40 || b == 41 || b == 61 || b == 35 || b == 63 || b == 47 || b == 36 || b == 44 || b == 43 || b == 58 || b == 59 || b == 38 || b == 92) {
                    result.append((char) b);
                    continue;
                }

                // The hex value is not zero-padded.
                result.append('%');
                result.append(Integer.toHexString(b & 255).toUpperCase());
            }

            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Form-encodes one key or value for the GET query: bytes of non-ASCII characters and the
     * listed punctuation become %XX, a space becomes '+', and anything else stays as it is.
     * Example: "a b&c" becomes "a+b%26c".
     */
    private static String encodeForm(String str) {
        if (str == null) return null;
        try {
            byte[] bytes = str.getBytes("utf-8");
            StringBuffer result = new StringBuffer(bytes.length * 3);

            for (int i = 0; i < bytes.length; ++i) {
                byte b = bytes[i];
                // Negative bytes are the bytes of multi-byte UTF-8 characters.
                if (b < 0) {
                    result.append('%');
                    result.append(Integer.toHexString(b & 255).toUpperCase());
                } else if (b == 32) {
                    // A space becomes '+', as in form encoding, and not %20.
                    result.append('+');
                } else if ("!\"#$%&'()*+,/:;<=>?[]^`{|}~%".indexOf(b) != -1) {
                    result.append('%');
                    result.append(Integer.toHexString(b & 255).toUpperCase());
                } else {
                    result.append((char) b);
                }
            }

            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Undoes '+' and %XX escapes and rebuilds UTF-8 sequences from the lead byte, expecting
     * continuation bytes as contiguous escapes at fixed offsets. A truncated or non-hex escape
     * throws, and null input throws.
     */
    public static String decodeUrl(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                sb.append(" ");
            } else if (c == '%') {
                // The lead byte decides the length: 0xxxxxxx is one byte, 110xxxxx two, 1110xxxx
                // three, 11110xxx four; any other value becomes '?'.
                c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                if ((c & 0x80) == 0) {
                    c = (char) c;
                    i += 2;
                } else if ((c & 0xE0) == 0xC0) {
                    // Two-byte example: "%C3%A9" gives ((0xC3&0x1F)<<6)|(0xA9&0x3F) = 0xE9, and i
                    // moves 5 more characters, plus the loop's own step.
                    char byte1 = (char) c;
                    char byte2 = (char) Integer.parseInt(s.substring(i + 4,
                            i + 6), 16);
                    c = (char) (((byte1 & 0x1F) << 6) | (byte2 & 0x3F));
                    i += 5;
                } else if ((c & 0xF0) == 0xE0) {
                    // Three-byte example: "%E4%BD%A0" gives (0x4<<12)|(0x3D<<6)|0x20 = 0x4F60, and
                    // i moves 8 more characters.
                    char byte1 = (char) c;
                    char byte2 = (char) Integer.parseInt(s.substring(i + 4,
                            i + 6), 16);
                    char byte3 = (char) Integer.parseInt(s.substring(i + 7,
                            i + 9), 16);
                    c = (char) (((byte1 & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | ((byte3 & 0x3F)));
                    i += 8;
                } else if ((c & 0xF8) == 0xF0) {
                    char byte1 = (char) c;
                    char byte2 = (char) Integer.parseInt(s.substring(i + 4,
                            i + 6), 16);
                    char byte3 = (char) Integer.parseInt(s.substring(i + 7,
                            i + 9), 16);
                    char byte4 = (char) Integer.parseInt(s.substring(i + 10,
                            i + 12), 16);
                    // The result is cast to a 16-bit char.
                    c = (char) (((byte1 & 0x07) << 18) | ((byte2 & 0x3F) << 12)
                            | ((byte3 & 0x3F) << 6) | ((byte4 & 0x3F)));
                    i += 11;
                } else {
                    c = (char) '?';
                    i += 2;
                }
                sb.append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns false only for a date of the form "Wdy, DD-Mon-YY HH:MM:SS GMT" that is fully parsed
     * and not earlier than now. A missing GMT suffix, missing '-' separators, an unknown month or
     * any parse error counts as expired.
     */
    private static boolean isExpired(String expiretime) {
        try {
            // Dates that do not end in GMT are treated as expired before any parsing.
            if (!expiretime.endsWith("GMT")) {
                return true;
            }

            boolean alphapos = false;
            String[] months = new String[]{"Jan", "Feb"
                    , "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
                    "Oct", "Nov", "Dec"};

            // The calendar starts at the current time in GMT and is later set to the cookie's
            // fields, so it yields both times in one zone.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long now = c.getTime().getTime();

            int pos;
            int pos2;
            int pos3;
            int mon;
            int day;
            int hour;
            int min;
            int sec;
            int year;

            pos = 0;
            pos2 = 0;
            pos3 = 0;
            mon = 0;

            int pos1;
            // Each nested test finds the next separator inside the rest of the string: '-' after
            // the day, '-' after the month, ' ' after the year, then ':' and ':' in the time.
            // hour, min and sec hold offsets here, not values. Example "Sat,1-Jan-00 00:00:00
            // GMT": pos1=5, pos2=3, pos3=2, hour=2, min=2.
            if ((pos1 = expiretime.indexOf('-')) > 0 && pos1 + 1 < expiretime.length()) {
                if ((pos2 = expiretime.substring(pos1 + 1).indexOf('-')) > 0 && pos1 + 1 + pos2 + 1 < expiretime.length()) {
                    if ((pos3 = expiretime.substring(pos1 + 1 + pos2 + 1).indexOf(' ')) > 0 && pos1 + 1 + pos2 + 1 + pos3 + 1 < expiretime.length()) {
                        if ((hour = expiretime.substring(pos1 + 1 + pos2 + 1 + pos3 + 1).indexOf(':')) > 0 && pos1 + 1 + pos2 + 1 + pos3 + 1 + hour + 1 < expiretime.length()) {
                            if ((min = expiretime.substring(pos1 + 1 + pos2 + 1 + pos3 + 1 + hour
                                    + 1).indexOf(':')) > 0 && pos1 + 1 + pos2 + 1 + pos3 + 1 + hour + 1 + min + 1 < expiretime.length()) {
                                // sec is first the offset of the space after the seconds, then is
                                // reused for the seconds value.
                                sec = expiretime.substring(pos1 + 1 + pos2 + 1 + pos3 + 1 + hour + 1
                                        + min + 1).indexOf(' ');
                                if (hour <= 0) {
                                    return true;
                                }

                                // A day part with a comma, as in "Sat,1", takes the text after the
                                // comma; otherwise the whole part is the day.
                                if ((pos = expiretime.substring(0, pos1).indexOf(',')) > 0) {
                                    day = Integer.parseInt((expiretime.substring(pos + 1, pos1)).trim());
                                } else {
                                    day = Integer.parseInt((expiretime.substring(0, pos1)).trim());
                                }

                                // startsWith lets longer names such as "January" match; mon ends
                                // as the 0-based index that Calendar.MONTH expects.
                                String monstr = expiretime.substring(pos1 + 1, pos1 + 1 + pos2).trim();

                                // If no name matches, mon reaches 12, and alphapos stays false so
                                // the date counts as expired.
                                for (mon = 0; mon < months.length; ++mon) {
                                    if (monstr.startsWith(months[mon])) {
                                        alphapos = true;
                                        break;
                                    }
                                }

                                if (!alphapos) {
                                    return true;
                                }

                                String yearstr = expiretime.substring(pos1 + 1 + pos2 + 1, pos1 + 1 + pos2 + 1 + pos3).trim();
                                // Two-digit years are placed in 2000 to 2099, so "00" becomes
                                // 2000; any length other than 2 or 4 counts as expired.
                                if (yearstr.length() == 2) {
                                    year = Integer.parseInt(yearstr);
                                    year += 2000;
                                } else if (yearstr.length() == 4) {
                                    year = Integer.parseInt(yearstr);
                                } else {
                                    return true;
                                }

                                // Hour, minute and second are parsed from the offsets found above.
                                // For the example date they give 00, 00 and 00, so the date is 1
                                // Jan 2000 00:00:00 GMT.
                                int hourOfDay = Integer.parseInt((expiretime.substring(pos1 + 1 + pos2 + 1 + pos3 + 1, pos1 + 1 + pos2
                                        + 1 + pos3 + 1 + hour)).trim());
                                int minute = Integer.parseInt((expiretime.substring(pos1 + 1 + pos2 + 1 + pos3 + 1 + hour + 1, pos1
                                        + 1 + pos2 + 1 + pos3 + 1 + hour + 1 + min)).trim());
                                sec = Integer.parseInt((expiretime.substring(pos1 + 1 + pos2 + 1 + pos3 + 1 + hour + 1 + min
                                        + 1, pos1 + 1 + pos2 + 1 + pos3 + 1 + hour + 1 + min + 1 + sec)).trim());
                                // Fields the code does not set, such as milliseconds, keep their
                                // values from now.
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, mon);
                                c.set(Calendar.DAY_OF_MONTH, day);
                                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                c.set(Calendar.MINUTE, minute);
                                c.set(Calendar.SECOND, sec);
                                long expiretimed = c.getTime().getTime();
                                // A date equal to now is still valid.
                                if (expiretimed < now) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Parses one cookie from a Set-Cookie value and merges it into the jar under "domain;path". A
     * cookie that has no name=value pair, or whose domain attribute does not match the host, is
     * ignored. The class lock serialises it with saving and lookup.
     */
    private static synchronized void storeCookie(HttpRequest request, String setcookie) {
        String name = null;
        String value = null;
        String domain = null;
        String path = null;
        String expires = null;
        String max_age = null;
        String tmp = null;
        String url = request.url;
        StringBuffer sb4line = new StringBuffer();
        char[] cs;
        int i;
        int pos;
        boolean canSetCookie = false;
        boolean wapProxy = false;
        // Requests to the configured server get their cookies filed under the page address that
        // request carries, not under the server's own URL.
        wapProxy = url.startsWith(new StringBuffer().append("http://").append(Settings.serverHost).toString());
        if (wapProxy) {	//domain,path,and url should be got from fact url
            if ((pos = url.indexOf("convert.cgi?url=http")) > 0) {
                url = new StringBuffer().append("http://").append(url.substring(pos + 25)).toString();
                //fetch real url from wapproxy url
                if ((pos = url.indexOf('&')) > 0) {
                    url = url.substring(0, pos);
                }
            } else if ((url.endsWith("submit.cgi") || url.endsWith("submit.cgi?")) && request.method.equalsIgnoreCase("POST") && request.referer.length() > 0) {
                // For a submit.cgi POST the referer taken from the body is used, and new cookies
                // get flag 1.
                url = request.referer;
                canSetCookie = true;
            }
            // Only addresses recovered through the server are decoded; direct URLs are used as
            // they are.
            url = decodeUrl(url);
        }
        // A '#' fragment is removed so it cannot end up in the default path.
        if ((i = url.indexOf("#")) > 0) {
            url = url.substring(0, i);
        }

        // 按分号拆分cookie的各个属性
        cs = setcookie.toCharArray();
        // Splits the value at ';', closing the final part at the last character. Each part needs
        // an '=' that is neither first nor last, so flags such as "secure" and empty values such
        // as "a=" are skipped.
        for (i = 0; i < cs.length; i++) {
            String eachcookie = null;
            if (cs[i] == ';') {
                eachcookie = sb4line.toString();
                sb4line.setLength(0);
            } else if (i == cs.length - 1) {
                sb4line.append(cs[i]);
                eachcookie = sb4line.toString();
                sb4line.setLength(0);
            } else {
                sb4line.append(cs[i]);
                continue;
            }

            // Example: "a=1; Path=/x; Max-Age=60" gives name "a", value "1", path "/x" and max_age
            // "60".
            if ((pos = eachcookie.indexOf('=')) > 0 && pos < eachcookie.length() - 1) {
                String key = eachcookie.substring(0, pos).trim();
                String svalue = eachcookie.substring(pos + 1).trim();
                if (key.equalsIgnoreCase("domain")) {
                    domain = svalue;
                } else if (key.equalsIgnoreCase("path")) {
                    path = svalue;
                } else if (key.equalsIgnoreCase("expires")) {
                    expires = svalue;
                } else if (key.equalsIgnoreCase("max-age")) {
                    max_age = svalue;
                } else if (name == null) {
                    // Only the first plain pair becomes the cookie; later pairs other than
                    // attributes are ignored.
                    name = key;
                    value = svalue;
                }
            }

        }

        // The cookie is dropped, not stored, when no valid name=value pair was found.
        if (name == null || value == null) {
            return;
        }
        // A domain attribute must equal the host or be a suffix of it at a dot; otherwise the
        // cookie is ignored.
        if (domain != null && !domainMatches(getHost(url), domain)) {
            return;
        }
        // Without a domain attribute the cookie is stored under the exact host.
        if (domain == null) {
            domain = getHost(url);
        }

        // The default path is the full request path, file name included, for example "/a/b.html",
        // not its directory.
        if (path == null) {
            path = getPath(url);
        }

        // No expiry given means a session cookie: it is marked with the fixed past date, which
        // extractCookies still sends but loading and saving drop.
        if (expires == null) {
            if (max_age == null) {
                // Session marker date; isExpired treats it as past, and extractCookies matches it
                // by exact text.
                expires = "Sat,1-Jan-00 00:00:00 GMT";
            } else {
                // Max-Age is added to the current time in seconds; a value that is not a number
                // throws into handleResponse's catch, which returns -1.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Date date = c.getTime();
                long t = date.getTime();
                t += (long) Long.parseLong(max_age) * 1000L;
                date.setTime(t);
                c.setTime(date);
                String yw[] = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
                String mm[] = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                int yw2 = c.get(Calendar.DAY_OF_WEEK);
                int md = c.get(Calendar.DATE);
                int mm2 = c.get(Calendar.MONTH);
                int yy = c.get(Calendar.YEAR);
                int hr = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                int sec = c.get(Calendar.SECOND);
                String yr = Integer.toString(yy);
                // Written as "Wdy, D-Mon-YY H:M:S GMT" without zero padding, for example "Mon,
                // 5-Feb-30 9:5:7 GMT", a form isExpired can parse.
                expires = new StringBuffer().append(yw[yw2 - 1]).append(", ").append(md).append("-").append(mm[mm2]).append("-").append(yr.substring(2)).append(" ").append(hr).append(":").append(min).append(":").append(sec).append(" GMT").toString();
            }
        } else {
            // A date not ending in GMT is replaced by the session marker.
            if (!expires.endsWith("GMT")) {
                expires = "Sat,1-Jan-00 00:00:00 GMT";
            }
        }
        // The key is built exactly as in loadCookies and getCookieHeader, so the three must keep
        // the same "domain;path" format.
        Object cookieinfo = cookieJar.get(new StringBuffer().append(domain).append(";").append(path).toString());
        // The first cookie for a domain and path becomes a single line.
        if (cookieinfo == null) {
            cookieJar.put(new StringBuffer().append(domain).append(";").append(path).toString(), new StringBuffer().append(name).append("=").append(value).append(";expires=").append(expires).append(canSetCookie ? ";1" : ";0").toString());
        } else {
            // Rebuilds the existing lines. Lines that are not well formed are dropped, and a line
            // with the same name, ignoring case, is replaced by the new value and expiry.
            StringBuffer info = new StringBuffer();
            // 复制文本行至字符串line，直至回车结尾
            String line = null;
            sb4line = new StringBuffer();
            cs = cookieinfo.toString().toCharArray();
            int pos2;
            int skip;
            String n;

            boolean foundcookie = false;

            // Same line split as in loadCookies.
            for (i = 0; i < cs.length; i++) {
                if (cs[i] == '\n') {
                    line = sb4line.toString();
                    sb4line.setLength(0);
                } else if (i == cs.length - 1) {
                    sb4line.append(cs[i]);
                    line = sb4line.toString();
                    sb4line.setLength(0);
                } else {
                    sb4line.append(cs[i]);
                    continue;
                }

                line.trim();
                // Same validity test as in loadCookies.
                if ((pos = line.indexOf(';')) >= 0 && pos != line.length() - 1) {
                    n = line.substring(0, pos);
                    tmp = line.substring(pos + 1);

                    if ((pos2 = n.indexOf('=')) >= 0 && pos2 != n.length() - 1 && (skip = tmp.indexOf('=')) >= 0 && skip != tmp.length() - 1 && tmp.substring(0, skip).equalsIgnoreCase("expires") && tmp.indexOf(";") == tmp.length() - 2) {

                        // 替换同名cookie时沿用其原有的标志
                        boolean flagSet = tmp.substring(tmp.length() - 1).equalsIgnoreCase("1");
                        // Newlines go only between kept lines.
                        if (info.length() != 0) {
                            info.append('\n');
                        }
                        // Names are compared ignoring case, so "SID" replaces "sid".
                        if (n.substring(0, pos2).equalsIgnoreCase(name)) {
                            info.append(new StringBuffer().append(name).append("=").append(value).append(";expires=").append(expires).append(flagSet ? ";1" : ";0").toString());
                            foundcookie = true;
                        } else {
                            info.append(line);
                        }
                    }

                }
            }

            //add new cookie
            if (!foundcookie) {
                // A new name is appended after the kept lines; if none were kept the value starts
                // with an empty line, which the line parsers skip.
                cookieJar.put(new StringBuffer().append(domain).append(";").append(path).toString(), new StringBuffer().append(info.toString()).append("\n").append(name).append("=").append(value).append(";expires=").append(expires).append(canSetCookie ? ";1" : ";0").toString());
            } else {
                cookieJar.put(new StringBuffer().append(domain).append(";").append(path).toString(), info.toString());
            }
        }
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        // Trimming and lowercasing make "A.COM" and " a.com" match "a.com".
        String h = host.trim().toLowerCase();
        String d = domain.trim().toLowerCase();
        // Only one leading dot is removed, so ".a.com" and "a.com" behave the same.
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0) {
            return false;
        }
        // The '.' prefix stops a host that merely ends in the same letters from matching.
        return h.equals(d) || h.endsWith(new StringBuffer().append(".").append(d).toString());
    }

    /**
     * Writes every jar entry that still has a line isExpired accepts as one UTF entry
     * "domain;path;lines", then "end", to the record named by storageKey. Session-marked cookies
     * are left out because their date counts as past; errors are printed and the record is not
     * written.
     */
    private static synchronized void saveCookies() {
        DataOutputStream outStream = null;
        try {
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            outStream = new DataOutputStream(baStream);

            // The class lock, also held by storeCookie and getCookieHeader, keeps the jar stable
            // during the walk.
            Enumeration keys = cookieJar.keys();
            while (keys.hasMoreElements()) {
                Object nextElement;
                // Keys are "domain;path", so the entry written is "domain;path;lines", which
                // loadCookies splits at its first two ';'.
                String key = ((nextElement = keys.nextElement()) == null) ? "" : nextElement.toString();
                String cookies = ((nextElement = cookieJar.get(key)) == null) ? "" : nextElement.toString();

                String line = null;
                StringBuffer sb4line, sb;
                sb = new StringBuffer();
                sb4line = new StringBuffer();
                char[] cs = null;
                if (cookies != null) {
                    cs = cookies.toCharArray();
                    for (int i = 0; i < cs.length; i++) {
                        if (cs[i] == '\n') {
                            line = sb4line.toString();
                            sb4line.setLength(0);
                        } else if (i == cs.length - 1) {
                            sb4line.append(cs[i]);
                            line = sb4line.toString();
                            sb4line.setLength(0);
                        } else {
                            sb4line.append(cs[i]);
                            continue;
                        }

                        line.trim();
                        int pos;
                        // Any line with a non-final ';' is tested here, even one that skips the
                        // stricter form check used elsewhere.
                        if ((pos = line.indexOf(';')) >= 0 && pos != line.length() - 1) {
                            String tmp = line.substring(pos + 1);
                            // Takes the text after the first '=' of "expires=<date>;<flag>" and
                            // strips ";<flag>" to get the date.
                            tmp = tmp.substring(tmp.indexOf('=') + 1);
                            String date = tmp.substring(0, tmp.length() - 2);
                            boolean expire = isExpired(date);
                            if (!expire) {
                                if (sb.length() != 0) {
                                    sb.append('\n');
                                }
                                sb.append(line);
                            }
                        }
                    }

                    // Entries with no lines left are not written, so expired entries disappear
                    // from storage.
                    if (sb.length() > 0) {
                        outStream.writeUTF(new StringBuffer().append(key).append(";").append(sb.toString()).toString());
                    }
                }
            }
            // End marker that loadCookies stops at.
            outStream.writeUTF("end");
            outStream.flush();
            outStream.close();
            byte[] record = baStream.toByteArray();
            // The final false argument is passed to WebUtils.writeRecord together with the record
            // name set by loadCookies.
            WebUtils.writeRecord(storageKey, record, false);
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Empties the jar in memory and then overwrites the stored record with just the end marker.
     */
    public static synchronized void clearCookies() {
        cookieJar.clear();
        saveCookies();
    }

    /**
     * Builds the Cookie header for a request by looking up "domain;path" keys for each parent
     * domain and each parent path of the URL. Non-proxy results look like "a=1;b=2;". Proxy
     * results carry expiry, domain and path for each cookie and begin with a cacheflag marker.
     */
    private static synchronized String getCookieHeader(HttpRequest request) {
        int tmp = 0;
        boolean setcookie = false;
        String url = request.url;
        boolean wapProxy = false;

        // The same page-address recovery as in storeCookie, except that the referer is also cut at
        // the first '&'.
        wapProxy = url.startsWith(new StringBuffer().append("http://").append(Settings.serverHost).toString());
        if (wapProxy) {    //domain,path,and url should be got from fact url
            // Same 25-character offset as in storeCookie, so lookups see the same address that
            // storing used.
            if ((tmp = url.indexOf("convert.cgi?url=http")) > 0) {
                url = new StringBuffer().append("http://").append(url.substring(tmp + 25)).toString();
                //fetch real url from wapproxy url
                if ((tmp = url.indexOf('&')) > 0) {
                    url = url.substring(0, tmp);
                }
            } else {
                // The referer set by submitRequest or openStream is used only for a submit.cgi
                // POST.
                if ((url.endsWith("submit.cgi") || url.endsWith("submit.cgi?")) && request.method.equalsIgnoreCase("POST") && request.referer.length() > 0) {
                    url = request.referer;
                    if ((tmp = url.indexOf('&')) > 0) {
                        url = url.substring(0, tmp);
                    }
                }
            }
            // Only addresses recovered through the server are decoded.
            url = decodeUrl(url);
        }
        // The fragment is stripped, as in storeCookie, so both derive the same path.
        if ((tmp = url.indexOf("#")) > 0) {
            url = url.substring(0, tmp);
        }

        // Cookies from every matching key are appended in the order the keys are visited.
        StringBuffer rst = new StringBuffer();
        String domain = getHost(url);
        String path = getPath(url);
        String cookieinfo;
        int i;
        boolean cookieRes;


        // The leading dot lets the loop below find each parent domain by cutting at the next dot.
        if (!domain.startsWith(".")) {
            domain = new StringBuffer().append(".").append(domain).toString();
        }
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }
        int pos1 = 0;
        int pos2 = 0;
        String path_ = null;
        // The loop needs a dot, then at least one character, then another dot in the domain.
        while ((pos1 = domain.indexOf('.')) >= 0 && (pos2 = domain.substring(pos1 + 1).indexOf('.')) > 0) {
            // Each domain level walks the path again from the full request path.
            path_ = path;

            //1. domain is same,path_ is bigger subpath of path
            if (!path_.endsWith("/") && path_.lastIndexOf('/') == 0) {
                // A path with only a leading '/' and no trailing '/', such as "/index.html", is
                // looked up as a whole here, because the loop below skips it.
                cookieinfo = null;
                if ((cookieinfo = (String) cookieJar.get(new StringBuffer().append(domain.trim()).append(";").append(path_.trim()).toString())) != null) {
                    String[] tmpcookie = new String[1];
                    cookieRes = extractCookies(cookieinfo.toString(), tmpcookie, wapProxy, domain.trim(), path_.trim());
                    if (tmpcookie[0] != null && tmpcookie[0].length() > 0) {
                        rst.append(tmpcookie[0]);
                        if (cookieRes) {
                            setcookie = true;
                        }
                    }
                }
                cookieinfo = null;
                // The key without the leading dot, matching cookies stored under the exact host.
                if ((cookieinfo = (String) cookieJar.get(new StringBuffer().append(domain.substring(1).trim()).append(";").append(path_.trim()).toString())) != null) {
                    String tmpcookie[] = new String[1];
                    cookieRes = extractCookies(cookieinfo.toString(), tmpcookie, wapProxy, domain.trim(), path_.trim());
                    if (tmpcookie[0] != null && tmpcookie[0].length() > 0) {
                        rst.append(tmpcookie[0]);
                        if (cookieRes) {
                            setcookie = true;
                        }
                    }
                }
            }
            // Path walk example for "/a/b/c.html": it looks up "/a/b/c.html", then "/a/b/", then
            // "/a/". It leaves i at 0, so the block below then looks up "/".
            while ((i = path_.lastIndexOf('/')) > 0) {
                // tmp is the '/' before the last one; it is used to step past a trailing '/'.
                if ((tmp = path_.substring(0, i).lastIndexOf('/')) >= 0) {
                    cookieinfo = null;

                    //2. domain is like .x.y.z , path_ is bigger subpath of path
                    if ((cookieinfo = (String) cookieJar.get(new StringBuffer().append(domain.trim()).append(";").append(path_.trim()).toString())) != null) {
                        // Cookies for the dotted domain at the current path.
                        String tmpcookie[] = new String[1];
                        cookieRes = extractCookies(cookieinfo.toString(), tmpcookie, wapProxy, domain.trim(), path_.trim());

                        if (tmpcookie[0] != null && tmpcookie[0].length() > 0) {
                            rst.append(tmpcookie[0]);
                            if (cookieRes) {
                                setcookie = true;
                            }
                        }
                    }
                    cookieinfo = null;
                    //3. domain is like x.y.z , path_ is bigger subpath of path
                    if ((cookieinfo = (String) cookieJar.get(new StringBuffer().append(domain.substring(1).trim()).append(";").append(path_.trim()).toString())) != null) {
                        // Cookies for the undotted domain at the current path.
                        String tmpcookie[] = new String[1];
                        cookieRes = extractCookies(cookieinfo.toString(), tmpcookie, wapProxy, domain.trim(), path_.trim());

                        if (tmpcookie[0] != null && tmpcookie[0].length() > 0) {
                            rst.append(tmpcookie[0]);
                            if (cookieRes) {
                                setcookie = true;
                            }
                        }
                    }

                    // With a trailing '/', the path is cut to the previous directory; otherwise
                    // the file name is dropped and the trailing '/' kept.
                    if (i == path_.length() - 1) {
                        path_ = path_.substring(0, tmp + 1);
                    } else {
                        path_ = path_.substring(0, i + 1);
                    }

                } else {
                    break;
                }
            }
            // i is 0 once the path is reduced to "/", or when it started as a single-level path,
            // so root cookies are added last for each domain.
            if (i == 0) {
                cookieinfo = null;
                //domain=.x.y.z , path=/
                if ((cookieinfo = (String) cookieJar.get(new StringBuffer().append(domain.trim()).append(";/").toString())) != null) {
                    String tmpcookie[] = new String[1];
                    cookieRes = extractCookies(cookieinfo.toString(), tmpcookie, wapProxy, domain.trim(), "/");
                    if (tmpcookie[0] != null && tmpcookie[0].length() > 0) {
                        rst.append(tmpcookie[0]);
                        if (cookieRes) {
                            setcookie = true;
                        }
                    }
                }

                cookieinfo = null;
                //domain=x.y.z , path=/
                if ((cookieinfo = (String) cookieJar.get(new StringBuffer().append(domain.substring(1).trim()).append(";/").toString())) != null) {
                    String tmpcookie[] = new String[1];
                    cookieRes = extractCookies(cookieinfo.toString(), tmpcookie, wapProxy, domain.trim(), "/");
                    if (tmpcookie[0] != null && tmpcookie[0].length() > 0) {
                        rst.append(tmpcookie[0]);
                        if (cookieRes) {
                            setcookie = true;
                        }
                    }
                }
            }
            // Moves to the parent domain, keeping its leading dot: pos1 is the first dot and pos2
            // the offset of the next one.
            domain = domain.substring((pos1 + 1 + pos2));
        }
        // For the server, the header starts with cacheflag=0 when any returned cookie carries flag
        // 1, and cacheflag=1 otherwise.
        if (wapProxy && rst.length() > 0) {
            if (setcookie) {
                rst.insert(0, "cacheflag=0--cookie--");
            } else {
                rst.insert(0, "cacheflag=1--cookie--");
            }
        }
        return rst.toString();
    }

    /**
     * Picks the usable lines from one jar value and puts them in result[0], or "" when none
     * qualify. It returns true when any kept line carries flag 1. Callers pass their proxy flag as
     * isSession, which selects the longer per-cookie format.
     */
    private static boolean extractCookies(String cookieinfo, String[] result, boolean isSession, String domain, String path) {
        String line, tmp;
        StringBuffer sb4line, sb4result;
        sb4result = new StringBuffer();
        boolean setcookie = false;
        // For empty input result[0] is left untouched, and callers check it for null.
        if (cookieinfo == null || cookieinfo.length() == 0) {
            return false;
        }
        // 复制文本行至字符串line，直至回车结尾
        line = null;
        sb4line = new StringBuffer();
        char[] cs = cookieinfo.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] == '\n') {
                line = sb4line.toString();
                sb4line.setLength(0);
            } else if (i == cs.length - 1) {
                sb4line.append(cs[i]);
                line = sb4line.toString();
                sb4line.setLength(0);
            } else {
                sb4line.append(cs[i]);
                continue;
            }

            line.trim();
            int pos;
            String n;
            int pos2;
            int skip;

            // Same split at the first ';' as the other line parsers.
            if ((pos = line.indexOf(';')) >= 0 && pos != line.length() - 1) {
                n = line.substring(0, pos);
                tmp = line.substring(pos + 1);

                // Same form check as in loadCookies and storeCookie.
                if ((pos2 = n.indexOf('=')) >= 0 && pos2 != n.length() - 1 && (skip = tmp.indexOf('=')) >= 0 && skip != tmp.length() - 1 && tmp.substring(0, skip).equalsIgnoreCase("expires") && tmp.indexOf(";") == tmp.length() - 2) {

                    // The date is the text after "expires=" with ";<flag>" removed.
                    String expiryDate = tmp.substring(skip + 1);
                    String time = expiryDate.substring(0, expiryDate.length() - 2);
                    // A session cookie carries the marker date, which isExpired counts as past, so
                    // it is let through by exact text match and sent for the rest of the run.
                    if (!isExpired(time) || time.equalsIgnoreCase("Sat,1-Jan-00 00:00:00 GMT")) {

                        // The flag is the last character of the line.
                        if (tmp.substring(tmp.length() - 1).equalsIgnoreCase("1")) {
                            setcookie = true;
                        }
                        // The plain form is "name=value;" for each cookie.
                        if (!isSession) {//normal wapserver
                            sb4result.append(n);
                            sb4result.append(";");
                        } else {	//wap server
                            sb4result.append(n);
                            sb4result.append(';');
                            // The server form is name=value, then expires (left out for session
                            // cookies), domain and path, ending with the "--cookie--" separator.
                            if (!time.equalsIgnoreCase("Sat,1-Jan-00 00:00:00 GMT")) {
                                sb4result.append(tmp.substring(0, tmp.length() - 2));
                                sb4result.append(';');
                            }
                            sb4result.append(new StringBuffer().append("domain=").append(domain).append(";").toString());
                            sb4result.append(new StringBuffer().append("path=").append(path).append("--cookie--").toString());
                        }
                    }
                }
            }
        }
        // Cookies from this key are joined in their stored order.
        result[0] = sb4result.length() == 0 ? "" : sb4result.toString();
        // True if any kept line had flag 1; getCookieHeader uses this to pick the cacheflag value.
        return setcookie;
    }

    // 供同包的辅助类访问内部状态
    static boolean isRunning(CookieHttpClient client) {
        // Read without the queue lock.
        return client.running;
    }

    static Vector getRequestQueue(CookieHttpClient client) {
        // Returns the live queue, not a copy, so holders must synchronize on it as submitRequest
        // and run() do.
        return client.requestQueue;
    }

    static HttpConnection getConnection(CookieHttpClient client) {
        // The current connection, or null between requests or after closeConnection.
        return client.connection;
    }

    static HttpConnection clearConnection(CookieHttpClient client, HttpConnection connection) {
        // Only nulls the field without closing the connection; the second argument is not used and
        // null is always returned.
        client.connection = null;
        return null;
    }

    static InputStream getInputStream(CookieHttpClient client) {
        return client.inputStream;
    }

    static InputStream clearInputStream(CookieHttpClient client, InputStream stream) {
        // Only nulls the field without closing the stream; the second argument is not used and
        // null is always returned.
        client.inputStream = null;
        return null;
    }
}
