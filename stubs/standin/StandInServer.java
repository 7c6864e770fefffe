package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every server the browser talks to, for runs and tests on this machine only:
 * - the product's user server: /xmedia/check.php (activation and update check), on any host;
 * - its conversion server: /cgi-bin/convert.cgi and /cgi-bin/submit.cgi on any host, which turn a page of the site
 *   folder into the binary page stream that WmlPageLoader reads, and the image packages of those pages (IMG below);
 * - the widget data feeds at the hosts and paths the loaders name (FEEDS below), built from stubs/standin/data/;
 * - the web: the file stubs/site/HOST/PATH (with byte ranges), and /echo on any host, which echoes what was sent.
 * It is written from what the browser sends and reads; it holds no code of the product's real servers.
 *
 * Start it from the project root with the JDK alone:   java stubs/standin/StandInServer.java 18080
 * or in-process, from tests:   StandInServer server = standin.StandInServer.start(18080); ... server.stop();
 * It listens on 127.0.0.1 only and answers origin-form and proxy requests (GET http://host/path) alike, so every run
 * sets -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080. The system property standin.dir names the folder that
 * holds site/ and standin/data/ (default "stubs", relative to the working directory).
 * Page, image and activation requests arrive twice: the browser's HTTP client (CookieHttpClient) closes the first
 * connection each client object opens and opens it again, by its own design, and those callers make a new client
 * object per request (a form POST is posted twice too).
 */
public class StandInServer implements Runnable {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** Images of converted pages: IMG + hex(page URL) + "/1.pkg[.l|.s]" (the package) or "/image/ID.EXT" (one image). */
    static final String IMG = "/cgi-bin/img/";
    /** Widget feeds: host, path, data file, request parameter that picks the file's section. */
    static final String[][] FEEDS = {
        {"news.3g.net.cn", "/foryou/weather/Widgets/readXML.aspx", "weather.txt", "cid"},
        {"caijing.3g.cn", "/widgets/caijingwidgets.aspx", "finance.txt", "st"},
        {"3g.cn", "/widgets/GoNews/readXML.aspx", "news.txt", null},
        {"astro.3g.cn", "/Widgets/readXML.aspx", "astro.txt", "aid"},
        {"downloads.example", "/widgets/list/readXML.aspx", "downloads.txt", null},
    };

    private final ServerSocket socket = new ServerSocket();
    private final Thread thread = new Thread(this, "stand-in server");
    private final File site;
    private final File data;
    private final Map<String, Integer> users = new HashMap<String, Integer>();
    private int nextUser = 10001;
    private boolean log;

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.log = true;
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + ", site folder " + server.site);
        server.thread.join();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File(System.getProperty("standin.dir", "stubs")));
    }

    StandInServer(int port, File dir) throws IOException {
        site = new File(dir, "site");
        data = new File(dir, "standin/data");
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Closes the listening socket and waits for the accept loop to end. */
    public void stop() {
        try {
            socket.close();
            thread.join(2000);
        } catch (Exception e) {
        }
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread() {
                    public void run() {
                        serve(client);
                    }
                }.start();
            } catch (IOException e) {
            }
        }
    }

    /** One request per connection; every reply says Connection: close. */
    void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            String method = request[0].toUpperCase();
            String target = request.length > 1 ? request[1] : "/";
            Map<String, String> head = new HashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, head);
            String host = head.get("host");
            if (target.startsWith("http://")) { // a proxy request
                int slash = target.indexOf('/', 7);
                host = target.substring(7, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            if (host != null && host.startsWith("10.0.0.172") && head.get("x-online-host") != null) {
                host = head.get("x-online-host"); // the browser's cmwap gateway mode
            }
            host = host == null ? "" : host.toLowerCase().replaceAll(":\\d*$", "");
            Reply reply;
            try {
                reply = method.equals("GET") || method.equals("HEAD") || method.equals("POST")
                        ? answer(host, target, head, body) : new Reply(501, "text/plain", "not implemented");
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", e.toString());
            }
            if (log) System.out.println(method + " " + host + target + " -> " + reply.status + " " + reply.body.length);
            String text = "HTTP/1.1 " + reply.status + (reply.status == 206 ? " Partial Content" : reply.status < 300
                    ? " OK" : reply.status == 404 ? " Not Found" : " Error") + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\n" + reply.headers + "Connection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(text.getBytes(LATIN1));
            if (!method.equals("HEAD")) out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            if (log) System.out.println("request failed: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    Reply answer(String host, String target, Map<String, String> head, byte[] body) throws IOException {
        String path = target.replaceFirst("\\?.*", ""), query = target.substring(path.length()).replaceFirst("^\\?", "");
        if (path.equals("/xmedia/check.php")) return xml(check(form(query, "UTF-8")));
        if (path.equals("/cgi-bin/convert.cgi")) return convert(form(query, "GBK").get("url"), null, null);
        if (path.equals("/cgi-bin/submit.cgi")) {
            Map<String, String> f = form(query + "&" + new String(body, LATIN1), "UTF-8");
            return convert(f.get("url"), f.get("method"), f.get("postdata"));
        }
        if (path.startsWith(IMG)) return images(path.substring(IMG.length()));
        for (int i = 0; i < FEEDS.length; i++) {
            if (host.equals(FEEDS[i][0]) && path.equalsIgnoreCase(FEEDS[i][1])) {
                String text = section(FEEDS[i][2], FEEDS[i][3] == null ? "*" : form(query, "UTF-8").get(FEEDS[i][3]));
                return text == null ? new Reply(404, "text/plain", "no such entry") : xml(text);
            }
        }
        return range(fetch(host, target, body.length > 0 ? body : null), head.get("range"));
    }

    /**
     * Activation and update check: a new user id for each new device id (i=), the latest version in update.txt when
     * the browser's (s=) is older, and the profile in nav.txt.
     */
    synchronized String check(Map<String, String> query) throws IOException {
        String device = or(query.get("i"), "");
        if (!users.containsKey(device)) users.put(device, Integer.valueOf(nextUser++));
        String update = section("update.txt", "*");
        Matcher latest = Pattern.compile("<version>(.*?)</version>").matcher(update);
        if (!latest.find() || !older(or(query.get("s"), ""), latest.group(1).trim())) update = "<sv><result>0</result></sv>\n";
        return "<root>\n<user><result>1</result><msg>" + users.get(device) + "</msg></user>\n" + update
                + "<av><result>0</result></av>\n" + section("nav.txt", "*") + "</root>\n";
    }

    /** Whether dotted version a is older than b, part by part as numbers (a missing or bad part counts 0). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The conversion server: the page the URL names (sent the form data, if any), as a page stream. */
    Reply convert(String url, String method, String postdata) throws IOException {
        Out out = new Out();
        if (url == null || !url.startsWith("http://")) {
            out.i32(400);
        } else {
            url += url.indexOf('/', 7) < 0 ? "/" : "";
            boolean post = postdata != null && "post".equalsIgnoreCase(method);
            if (postdata != null && !post) url += (url.indexOf('?') < 0 ? "?" : "&") + postdata;
            Reply page = fetch(url, post ? postdata.getBytes(LATIN1) : null);
            if (page.status != 200) {
                out.i32(page.status);
            } else if (!page.type.equals("text/html") && !page.type.equals("text/vnd.wap.wml")) {
                out.i32(2002); // not a page: the browser hands the URL to its download manager
            } else {
                Page p = new Page(url, new String(page.body, UTF8));
                out.page(p.title.length() > 0 ? p.title : url, url, IMG + hex(url) + "/", p.card);
            }
        }
        return new Reply(200, "application/octet-stream", out.toByteArray());
    }

    /** Image package 1 of a converted page (the only one, flagged last), or one of its images. */
    Reply images(String rest) throws IOException {
        int slash = rest.indexOf('/');
        if (slash < 0) return new Reply(404, "text/plain", "not found");
        String url = new String(unhex(rest.substring(0, slash)), UTF8), name = rest.substring(slash + 1);
        Reply page = fetch(url, null);
        List<String> srcs = page.status == 200 ? new Page(url, new String(page.body, UTF8)).images : new ArrayList<String>();
        Matcher m = Pattern.compile("image/(\\d+)\\..*").matcher(name);
        int id = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        if (id > 0 && id <= srcs.size()) return fetch(srcs.get(id - 1), null);
        if (!name.matches("1\\.pkg(\\.[ls])?")) return new Reply(404, "text/plain", "no such package");
        Out out = new Out();
        out.i32(srcs.size());
        out.write(1);
        for (int i = 0; i < srcs.size(); i++) {
            Reply img = fetch(srcs.get(i), null);
            int type = Arrays.asList("image/png", "image/jpeg", "image/gif").indexOf(img.type) + 1;
            byte[] bytes = img.status == 200 && type > 0 ? img.body : new byte[0];
            out.i32(i + 1);
            out.i32(img.status == 200 ? type : 1); // type 0 gives the placeholder, length 0 a failed image
            out.i32(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return new Reply(200, "application/octet-stream", out.toByteArray());
    }

    Reply fetch(String url, byte[] post) throws IOException {
        if (!url.startsWith("http://")) return new Reply(404, "text/plain", "not found");
        int slash = url.indexOf('/', 7);
        String host = url.substring(7, slash < 0 ? url.length() : slash).toLowerCase().replaceAll(":\\d*$", "");
        return fetch(host, slash < 0 ? "/" : url.substring(slash), post);
    }

    /** The web: /echo on any host echoes what was sent; anything else is the file stubs/site/HOST/PATH. */
    Reply fetch(String host, String target, byte[] post) throws IOException {
        String path = target.replaceFirst("\\?.*", ""), query = target.substring(path.length()).replaceFirst("^\\?", "");
        if (path.equals("/echo")) return echo(host, query + (post == null ? "" : "&" + new String(post, LATIN1)));
        path = decode(path.replace("+", "%2b"));
        if (host.length() == 0 || host.contains("/") || host.contains("\\") || (host + path).contains("..")) {
            return new Reply(404, "text/plain", "not found");
        }
        File file = new File(site, host + path);
        if (file.isDirectory()) file = new File(file, new File(file, "index.html").isFile() ? "index.html" : "index.wml");
        if (!file.isFile()) return new Reply(404, "text/plain", "not found");
        return new Reply(200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** A page listing the fields sent (query and body): WML on a wap. host, HTML elsewhere. */
    static Reply echo(String host, String pairs) {
        StringBuilder rows = new StringBuilder();
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) rows.append("<p>").append(esc(decode(eq < 0 ? pair : pair.substring(0, eq))))
                    .append(" = ").append(esc(eq < 0 ? "" : decode(pair.substring(eq + 1)))).append("</p>\n");
        }
        if (host.startsWith("wap.")) {
            return new Reply(200, "text/vnd.wap.wml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wml>\n<card id=\"echo\" "
                    + "title=\"Echo\">\n<p>You sent:</p>\n" + rows + "<p><a href=\"/\">Back</a></p>\n</card>\n</wml>\n");
        }
        return new Reply(200, "text/html", "<html><head><title>Echo</title></head><body>\n<p>You sent:</p>\n" + rows
                + "<p><a href=\"/\">Back</a></p>\n</body></html>\n");
    }

    /** The "== KEY" section of a data file, else its "== *" one; {date0}..{date4} become today's date and the next. */
    String section(String name, String key) throws IOException {
        String found = null, fallback = null;
        String[] parts = new String(Files.readAllBytes(new File(data, name).toPath()), UTF8).split("(?m)^== ");
        for (int i = 1; i < parts.length; i++) { // parts[0] is the file's leading comment
            String id = parts[i].substring(0, parts[i].indexOf('\n')).trim();
            String text = parts[i].substring(parts[i].indexOf('\n')).trim() + "\n";
            if (id.equals(key)) found = text;
            if (id.equals("*")) fallback = text;
        }
        found = found == null ? fallback : found;
        Calendar day = Calendar.getInstance();
        for (int i = 0; found != null && i < 5; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            String date = (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
            found = found.replace("{date" + i + "}", date);
        }
        return found;
    }

    static Reply xml(String text) {
        return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + text);
    }

    /** Answers "Range: bytes=a-b" (also a-) with 206 and Content-Range, or 416. */
    static Reply range(Reply reply, String range) {
        if (reply.status != 200) return reply;
        reply.headers = "Accept-Ranges: bytes\r\n";
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (!m.matches()) return reply;
        long length = reply.body.length, first = Long.parseLong(m.group(1)), last = length - 1;
        if (m.group(2).length() > 0) last = Math.min(Long.parseLong(m.group(2)), length - 1);
        Reply part = first > last ? new Reply(416, "text/plain", "")
                : new Reply(206, reply.type, Arrays.copyOfRange(reply.body, (int) first, (int) last + 1));
        String span = first > last ? "*" : first + "-" + last;
        part.headers = reply.headers + "Content-Range: bytes " + span + "/" + length + "\r\n";
        return part;
    }

    static String typeOf(String name) {
        String[] types = {"wml", "text/vnd.wap.wml", "html", "text/html", "htm", "text/html", "txt", "text/plain",
            "xml", "text/xml", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "wav", "audio/x-wav",
            "mp3", "audio/mpeg", "mid", "audio/midi", "amr", "audio/amr", "jad", "text/vnd.sun.j2me.app-descriptor",
            "jar", "application/java-archive"};
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(ext)) return types[i + 1];
        }
        return "application/octet-stream";
    }

    static Map<String, String> form(String text, String charset) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
            } catch (Exception e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static String or(String s, String otherwise) {
        return s == null ? otherwise : s;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(UTF8)) b.append(Integer.toHexString((x & 0xff) | 0x100).substring(1));
        return b.toString();
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException("connection closed");
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), LATIN1);
    }

    /** The request body: Content-Length bytes (the emulator's HTTP connection always sends the length). */
    static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
        // Only a Content-Length body is read. An HTTP/1.1 server must also accept a chunked
        // request body, but here such a body counts as empty and its chunks are never read before
        // the reply is sent and the connection closed.
        byte[] body = new byte[head.get("content-length") == null ? 0 : Integer.parseInt(head.get("content-length"))];
        new DataInputStream(in).readFully(body);
        return body;
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        String headers = "";

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(UTF8));
        }
    }

    /** The page stream's primitives: little-endian ints, length-prefixed UTF-8 strings, node lists, elements. */
    public static class Out extends ByteArrayOutputStream {
        public void i32(int v) {
            write(v);
            write(v >> 8);
            write(v >> 16);
            write(v >> 24);
        }

        void str(String s) {
            byte[] b = s.getBytes(UTF8);
            i32(b.length);
            write(b, 0, b.length);
        }

        /** Pairs of kind and value: an Integer value makes a number node, a String a text node; null is left out. */
        void nodes(Object[] pairs) {
            int count = 0;
            for (int i = 1; i < pairs.length; i += 2) count += pairs[i] == null ? 0 : 1;
            i32(count);
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] == null) continue;
                write(((Integer) pairs[i]).intValue());
                write(pairs[i + 1] instanceof Integer ? 1 : 2);
                if (pairs[i + 1] instanceof Integer) i32(((Integer) pairs[i + 1]).intValue());
                else str((String) pairs[i + 1]);
            }
        }

        /** Leaf: 1, tag, optstr text, params, attrs. Container: 2, tag, child count, optstr, params, attrs, children. */
        void element(El e) {
            write(e.leaf ? 1 : 2);
            write(e.tag);
            if (!e.leaf) i32(e.kids.size());
            write(e.text == null ? 1 : 2);
            if (e.text != null) str(e.text);
            nodes(e.params);
            nodes(new Object[0]);
            for (El kid : e.kids) element(kid);
        }

        /** A page: status 200, version byte, header leaf (title, URL, link base, image base, charset), the card. */
        public void page(String title, String url, String imageBase, El card) {
            i32(200);
            write(new byte[] {0, 1, 1, 1}, 0, 4);
            nodes(new Object[] {96, title, 97, url, 98, url, 99, imageBase, 14, "utf-8"});
            nodes(new Object[0]);
            element(card);
        }
    }

    public static class El {
        int tag;
        boolean leaf;
        String text;
        Object[] params;
        public List<El> kids = new ArrayList<El>();

        public El(int tag, boolean leaf, String text, Object... params) {
            this.tag = tag;
            this.leaf = leaf;
            this.text = text;
            this.params = params;
        }
    }

    /**
     * A plain HTML or WML page scanned into one card of the page stream: the title, paragraphs (p, div, h1-h6, li),
     * text, links, images, line breaks, and forms with text, password, hidden and submit inputs. In WML, a go with
     * postfields makes the whole card one form; its anchor is the submit button.
     */
    static class Page {
        static final Pattern TOKEN = Pattern.compile(
                "<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|(<?[^<]+)", Pattern.DOTALL);
        static final Pattern ATTR = Pattern.compile("([-\\w:.]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))");
        static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li");

        String url;
        String title = "";
        List<String> images = new ArrayList<String>();
        El card = new El(3, false, null, 100, 1); // number node 100 = 1: the last card
        Stack<El> open = new Stack<El>();
        String href;
        StringBuilder anchor;
        boolean inTitle;

        Page(String url, String doc) {
            this.url = url;
            open.push(card);
            Matcher go = Pattern.compile("<go\\s([^>]*)>\\s*<postfield").matcher(doc);
            if (doc.contains("<wml") && go.find()) {
                Map<String, String> a = attrs(go.group(1));
                push(new El(8, false, null, 70, resolve(a.get("href")), 71, or(a.get("method"), "get")));
            }
            Matcher m = TOKEN.matcher(doc);
            while (m.find()) {
                if (m.group(4) != null) text(m.group(4));
                else if (m.group(2) != null) tag(m.group(1).length() > 0, m.group(2).toLowerCase(), attrs(m.group(3)));
            }
        }

        void tag(boolean end, String name, Map<String, String> a) {
            String value = or(a.get("value"), "");
            if (name.equals("title")) {
                inTitle = !end;
            } else if (name.equals("card") && !end && title.length() == 0 && a.containsKey("title")) {
                title = a.get("title");
            } else if (BLOCKS.contains(name)) {
                close(19);
                if (!end) push(new El(19, false, null));
            } else if (name.equals("form")) {
                close(19);
                close(8);
                String action = a.get("action") == null || a.get("action").length() == 0 ? url : resolve(a.get("action"));
                if (!end) push(new El(8, false, null, 70, action, 71, or(a.get("method"), "get").toLowerCase()));
            } else if (name.equals("br")) {
                add(new El(38, true, null));
            } else if (name.equals("a")) {
                href = end ? null : resolve(a.get("href"));
            } else if (name.equals("img") && resolve(a.get("src")) != null) {
                images.add(resolve(a.get("src")));
                String path = a.get("src").replaceAll("[?#].*", "");
                String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.')) : "";
                String file = images.size() + ext.toLowerCase(); // the image's path under the page's image base
                add(new El(22, true, null, 0, images.size(), 2, or(a.get("alt"), ""), 4, file, 3, href));
            } else if (name.equals("input")) {
                String[] types = {"text", "password", "submit", "hidden"};
                int type = Arrays.asList(types).indexOf(or(a.get("type"), "text").toLowerCase());
                value = type == 2 && !a.containsKey("value") ? "Submit" : value;
                if (type >= 0) add(new El(9, true, null, 27, new int[] {0, 1, 5, 8}[type], 9, a.get("name"), 8, value,
                        61, number(a.get("size")), 62, number(a.get("maxlength"))));
            } else if (name.equals("anchor")) {
                if (end && anchor != null) add(new El(9, true, null, 27, 5, 8, anchor.toString()));
                anchor = end ? null : new StringBuilder();
            } else if (name.equals("postfield") && value.indexOf('$') < 0) {
                add(new El(9, true, null, 27, 8, 9, a.get("name"), 8, value));
            }
        }

        void text(String raw) {
            String s = entities(raw).replaceAll("\\s+", " ").trim();
            if (s.length() == 0) return;
            if (inTitle) title = s;
            else if (anchor != null) anchor.append(s);
            else add(href != null ? new El(21, true, s, 3, href) : new El(20, true, s));
        }

        void add(El e) {
            open.peek().kids.add(e);
        }

        void push(El e) {
            add(e);
            open.push(e);
        }

        /** Closes the innermost open container with this tag (and those inside it); empty paragraphs are dropped. */
        void close(int tag) {
            boolean found = false;
            for (int i = open.size() - 1; i > 0; i--) found |= open.get(i).tag == tag;
            while (found) {
                El e = open.pop();
                if (e.kids.isEmpty() && e.tag != 8) open.peek().kids.remove(e);
                found = e.tag != tag;
            }
        }

        /** The absolute http:// URL of a link, or null. */
        String resolve(String link) {
            if (link == null) return null;
            try {
                link = new URI(url).resolve(new URI(link.trim())).toString();
            } catch (Exception e) {
            }
            return link.startsWith("http://") ? link : null;
        }

        static Integer number(String s) {
            return s != null && s.matches("\\d{1,6}") ? Integer.valueOf(s) : null;
        }

        static Map<String, String> attrs(String text) {
            Map<String, String> map = new HashMap<String, String>();
            Matcher m = ATTR.matcher(text);
            while (m.find()) {
                String value = m.group(2) != null ? m.group(2) : or(m.group(3), m.group(4));
                map.put(m.group(1).toLowerCase(), entities(value));
            }
            return map;
        }

        static String entities(String s) {
            return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&nbsp;", " ").replace("&amp;", "&");
        }
    }
}
