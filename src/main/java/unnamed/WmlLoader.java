/*
 * Fetches one WML page, parses it token by token and builds the page in a ContentPage, reporting
 * progress to a PageController through numeric event codes. run() first looks for a stored copy
 * keyed by the SiteRecord's title and category. If there is none, openConnection() makes the HTTP
 * request and checks the content type. parseContent() then walks the tokens and feeds text, links,
 * inputs, selects, images, tasks and events to the view. Parsing state lives in fields: a stack of
 * SavedState per open element holds its label and style bits, and the inAnchor/inLink/inGo flags
 * buffer content that endElement() flushes when the element closes. gap and layoutFlags set the
 * spacing of the next item.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import com.pellanex.xbrowser.XBrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

public final class WmlLoader implements Runnable {
    /**
     * Set by release(). The parse loop checks it before each token, and every listener callback
     * checks it first, so a stop suppresses later events.
     */
    private boolean stopped = false;
    private boolean pendingClose = false;
    private CookieHttpClient connection = null;
    private InputStream stream = null;
    private XmlParser parser = null;
    /**
     * Replaced by the connection's last URL after redirects, so relative links resolve against the
     * page actually served.
     */
    private String url = "";
    /**
     * Directory part of url, ending in a slash; relative references are appended to it.
     */
    private String baseUrl = "";
    private String hostUrl = "";
    private String method = "GET";
    private byte[] postData = null;
    private String referer;

    private ContentPage view = null;
    private ObjectList cache = null;
    private PageController listener = null;

    /**
     * Holds one SavedState for every open element, pushed on its start tag and popped in
     * endElement(). The top entry decides which font text uses and which branch handles it.
     */
    private Stack contextStack = new Stack();
    /**
     * True after a wml or card start tag until the first non-empty text run. While it is set, p
     * and untitled table start tags use a gap of 4 instead of 12.
     */
    private boolean inWml = true;

    /**
     * Marks that a block element (table, tr, br, p, do) has been seen with no text since. When it
     * is set, the next block adds the current font's width to its gap, so consecutive breaks grow
     * the spacing. Any emitted text clears it.
     */
    private boolean hasContent = false;
    /**
     * Spacing passed to the next view item, but only when layoutFlags is 16; with any other value
     * the calls pass 4.
     */
    private int gap = 4;
    /**
     * 16 after block elements and 32 after resetLayout(). Buffered link items use it only for
     * their first piece.
     */
    private int layoutFlags = 32;
    /**
     * Recomputed from the top of contextStack before each text run and start tag handling, so it
     * reflects the innermost element's style.
     */
    private TextMetrics font = fontFor(0, 8);

    private boolean inAnchor = false;
    private String targetUrl = "";
    /**
     * LabelEntry pieces gathered inside anchor, do and onevent, each tagged with the element that
     * held the text. They are written out as submit text when the anchor ends.
     */
    private Vector anchorItems = new Vector();
    private boolean inLink = false;
    private String linkHref = "";
    /**
     * LabelEntry pieces gathered inside an a element. They are written out with linkHref as their
     * target when the a ends.
     */
    private Vector linkItems = new Vector();
    /**
     * Only while this is set are postfield elements stored as script variables.
     */
    private boolean inGo = false;

    private String selectName = "";
    /**
     * StringPair entries (option value, option text) collected for the current select. They are
     * emptied when a select starts and after it is added.
     */
    private Vector options = new Vector();
    /**
     * Value attribute of the open option. It pairs with the option's text and is reset to "" when
     * the option ends.
     */
    private String optionValue = "";
    /**
     * Next image index, handed to both the view block and its ImageLoader so each fetch can find
     * its block.
     */
    private int imageCount = 0;
    /**
     * Resolved ontimer URL of the first card that has one; a later card does not overwrite it.
     * runOnTimer() consumes it once.
     */
    private String ontimerUrl = null;
    private String doLabel = null;
    private String eventType = null;

    /**
     * Supplies the keyword, title and category used for the stored-copy lookup and the buffer
     * handed to the HTTP client.
     */
    private SiteRecord request = null;

    /**
     * Set when the Content-Encoding header, or the X_Enc header when the first is absent, says
     * gzip.
     */
    private boolean gzipped = false;
    /**
     * True when the page was read from a stored record rather than the network. The image loaders
     * are keyed differently in that case.
     */
    private boolean fromCache = false;

    /**
     * After openConnection() succeeds, this is the final URL rather than the one passed to the
     * constructor.
     */
    public final String getUrl() {
        return this.url;
    }

    public final boolean isGzipped() {
        return this.gzipped;
    }

    public final boolean isFromCache() {
        return this.fromCache;
    }

    /**
     * Each image found while parsing adds an ImageLoader to this list, and parseContent() clears
     * it first. With null, no image loaders are created.
     */
    public final void setCache(ObjectList cache) {
        this.cache = cache;
    }

    /**
     * Any method other than POST (ignoring case) becomes GET. Base and host URLs come from the
     * requested URL here and are worked out again after the response arrives.
     */
    public WmlLoader(String url, String method, byte[] postData, String referer, ContentPage view, PageController listener, SiteRecord request) {
        this.url = url;
        this.view = view;
        this.listener = listener;
        this.method = (method.equalsIgnoreCase("POST")) ? "POST" : "GET";
        this.postData = postData;
        this.referer = referer;
        this.parser = new XmlParser();

        this.request = request;
        this.baseUrl = resolveBaseUrl(this.url);
        this.hostUrl = resolveHostUrl(this.url);
    }


    /**
     * Runs one load from start to finish: stored copy or network, then the start event (code 16)
     * and parsing. Every early exit goes through release(), and parseContent() does its own
     * closing.
     */
    public final void run() {
		try {
			// The stored copy is tried only when the request carries a keyword. Any exception
			// while reading it is printed and the network path is used instead, since stream stays
			// null.
			if (request.keyword != null) {
				String cacheKey = null;
				// The category, when present, adds an underscore and its hash. For example, title
				// hash 42 with no category gives the key page_42_cache.
				String postfix = (request.category != null) ? ("_" + request.category.hashCode()) : "";
				cacheKey = "page_" + request.title.hashCode() + postfix + "_cache";
				System.out.println("load cache_name = " + cacheKey);
				byte[] cacheBytes = WebUtils.readRecord(cacheKey, false);
				DataInputStream cacheData = null;
				if (cacheBytes != null) {
					System.out.println("loda data size = " + cacheBytes.length);
					cacheData = new DataInputStream(new ByteArrayInputStream(cacheBytes));
				}
				if (cacheData != null) {
					// The record starts with two header bytes. The second must be 1, or the load
					// ends with code 4 and the keyword. A nonzero first byte means the rest is
					// gzip data and is wrapped in GzipInputStream. An empty record reads -1 for
					// both bytes, so it takes the code 4 path.
					int flag1 = cacheData.read();
					int flag2 = cacheData.read();
					if (flag2 != 1) {
						if (this.listener != null) {
							this.listener.onRequestEvent(this, 4, request.keyword);
						}
						cacheData.close();
						release();
						return;
					}
					if (flag1 != 0) {
						this.stream = new GzipInputStream(cacheData);
					} else {
						this.stream = cacheData;
					}
					this.fromCache = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The network is used only when no stored copy opened a stream. A failed connection has
        // already reported its own event code.
        if (null == this.stream &&
                !openConnection()) {
            release();
            return;
        }

        if (null == this.stream) {
            release();
            return;
        }

        // Code 16 goes out only once a stream is ready, just before parsing starts.
        if (this.listener != null) {
            this.listener.onRequestEvent(this, 16, null);
        }

        try {
            parseContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * May be called more than once: each step checks for null first, and close errors are ignored.
     * Clearing listener stops every later callback, even from code that skips the stopped check.
     */
    public final void release() {
        this.stopped = true;
        this.listener = null;

        if (null != this.request) {
            // Tells the SiteRecord its buffer is no longer in use for this load.
            this.request.setBuffered(false);
        }

        if (null != this.stream) {
            try {
                this.stream.close();
                this.stream = null;
            } catch (Exception e) {
            }
        }

        if (null != this.connection) {
            try {
                // The client's startBackgroundTask() is run before the reference is dropped, here
                // and in the finally block of parseContent().
                this.connection.startBackgroundTask();
                this.connection = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * The stored ontimer URL is used only once and then cleared. Later ticks run the script that
     * an onevent of type ontimer registered under the name ##(ontimer)##; if there is no such
     * script, dispatchEvent() sends nothing.
     */
    public final void runOnTimer() {
        if (this.ontimerUrl != null && this.ontimerUrl.length() > 0) {
            dispatchAction(this.ontimerUrl);
            this.ontimerUrl = null;
        } else {
            dispatchEvent("##(ontimer)##");
        }
    }

    /**
     * Maps a task target to a listener event: "prev" gives code 6, "refresh" code 7 (both ignoring
     * case), and any other string code 5 with the URL. Nothing is sent once stopped or without a
     * listener.
     */
    private void dispatchAction(String _targetUrl) {
        if (_targetUrl.equalsIgnoreCase("prev")) {
            if (!this.stopped &&
                    this.listener != null) {
                this.listener.onRequestEvent(this, 6, null);
            }
        } else if (_targetUrl.equalsIgnoreCase("refresh")) {
            if (!this.stopped &&
                    this.listener != null) {
                this.listener.onRequestEvent(this, 7, null);
            }
        } else if (!this.stopped &&
                this.listener != null) {
            this.listener.onRequestEvent(this, 5, _targetUrl);
        }
    }

    /**
     * Code 8 carries the ValueProperty the view returns for the event name. If there is no script
     * with that name, no event is sent.
     */
    private void dispatchEvent(String event) {
        ValueProperty prop = this.view.findScript(event);

        if (!this.stopped &&
                this.listener != null &&
                prop != null) {
            this.listener.onRequestEvent(this, 8, prop);
        }
    }

    /**
     * Returns true only when a WML stream is open. Every other outcome returns false after
     * reporting: code 3 when opening fails or throws, code 4 for other markup, code 9 for a JAD
     * file, and code 2 after handing the URL to the download manager.
     */
    private boolean openConnection() {
        try {
            this.connection = new CookieHttpClient();

            KeyValuePair[] headerFields = null;

            // The Referer header is the only extra header, and it is sent only when a referer was
            // given.
            if (this.referer != null) {
                KeyValuePair refererKvp = new KeyValuePair("Referer", this.referer);

                headerFields = new KeyValuePair[]{refererKvp};
            }


            // Counts one more page request and keeps the total between 0 and 100000. At 100000 the
            // count stays at 100000.
            Settings.wapPageCount = Math.max(0, Math.min(Settings.wapPageCount + 1, 100000));

            this.stream = this.connection.openStream(this.url, this.method, headerFields, null, this.postData, this.request.buffer);

            if (this.stream == null) {
                if (!this.stopped &&
                        this.listener != null) {
                    this.listener.onRequestEvent(this, 3, "can not open url");
                }

                return false;
            }

            // The last URL after redirects replaces url, and base and host are worked out again. A
            // redirect from one directory to another then resolves relative links against the new
            // one.
            this.url = this.connection.getLastUrl();
            this.baseUrl = resolveBaseUrl(this.url);
            this.hostUrl = resolveHostUrl(this.url);

            String contentType = this.connection.getHeader("Content-Type");

            // Content types containing vnd.wap.wml are parsed. JAD descriptors are handed to the
            // platform. Anything else is treated as markup or as a download.
            if (!this.stopped &&
                    (contentType == null || (contentType.toLowerCase().indexOf("vnd.wap.wml") < 0 && (contentType.toLowerCase().indexOf("vnd.sun.j2me.app-descriptor") < 0)))) {


                // A non-WML type that still mentions wap, text or xml is reported with code 4 and
                // the final URL instead of being downloaded.
                if (this.listener != null &&
                        contentType != null &&
                        (contentType.toLowerCase().indexOf("wap") >= 0 ||
                                contentType.indexOf("text") >= 0 ||
                                contentType.toLowerCase().indexOf("xml") >= 0)) {
                    this.listener.onRequestEvent(this, 4, this.connection.getLastUrl());
                    return false;
                }
                // One-element array used as an out value. When addDownload returns null, its first
                // slot tells whether the task already existed (first message) or adding failed
                // (second message).
                boolean[] existArray = new boolean[1];
                if (null == DownloadManager.getInstance().addDownload(existArray, this.url, referer, null, true, true)) {
                    if (existArray[0] == true) {
                        String info = "下载任务已存在，可进入［下载管理］查看。";
                        MessageBox.show(info, 2000);
                    } else {
                        String info = "添加下载任务失败。";
                        MessageBox.show(info, 2000);
                    }
                } else {
                    String info = "已加入到下载任务中，可进入［下载管理］查看。";
                    MessageBox.show(info, 2000);
                }
                if (this.listener != null) {
                    this.listener.onRequestEvent(this, 2, null);
                }
                return false;
            } else if (contentType.toLowerCase().indexOf("vnd.sun.j2me.app-descriptor") >= 0) {
                // A JAD descriptor is passed to the platform through XBrowser.self.platformRequest
                // and reported with code 9; the page is not parsed.
                XBrowser.self.platformRequest(this.connection.getLastUrl());
                this.listener.onRequestEvent(this, 9, "download jad file");
                return false;
            }


            // Content-Encoding takes priority; X_Enc is read only when Content-Encoding is
            // missing. Only the value gzip, ignoring case, sets the flag.
            String httpEncoding = this.connection.getHeader("Content-Encoding");

            if (httpEncoding == null) {
                httpEncoding = this.connection.getHeader("X_Enc");
            }

            if (httpEncoding != null &&
                    httpEncoding.equalsIgnoreCase("gzip")) {
                this.gzipped = true;
            }

            return true;
        } catch (Exception e) {
            if (this.listener != null &&
                    !this.stopped) {
                this.listener.onRequestEvent(this, 3, null);
            }
        }
        return false;
    }

    /**
     * Pulls tokens until the parser reports 1 or a stop, keeps the element stack in step, and
     * always closes the stream and connection in the finally block. On a normal end it sends code
     * 2; an exception outside the per-token handling sends code 3.
     */
    private void parseContent() {
        // Clears stopped, so release() stops this loader only if it runs after this point.
        this.stopped = false;
        this.pendingClose = false;

        if (this.cache != null) {
            this.cache.clear();
        }

        // Leftover entries from an earlier parse would otherwise skew the font and label lookups,
        // so the stack starts from a single root entry labelled default.
        this.contextStack.removeAllElements();

        SavedState state = new SavedState(this, null);
        state.label = "default";
        state.length = 0;
        // The base size comes from Settings.fontSize: level 0 gives position 16, level 1 gives 0, and
        // any other level gives 8. See fontFor for how these pick a font.
        state.position = (Settings.fontSize == 0) ? 16 : ((Settings.fontSize == 1) ? 0 : 8);
        this.contextStack.push(state);

        this.layoutFlags = 16;
        this.gap = 4;
        this.font = fontFor(state.length, state.position);

        try {
            try {
                // A failure to start parsing only prints and returns. The finally block below
                // still closes the stream and connection, but no event code is sent.
                this.parser.parse(this.stream, null);
            } catch (PositionException e) {
                e.printStackTrace();
                return;
            }

            this.listener.onRequestEvent(this, 0, "begin parse");

            // Stays 1 through the first loop pass and decides whether a tokenizer error may be
            // retried. The loop reads its first event with next() and every later one with
            // nextToken().
            int trueEvent = 1;
            int event = this.parser.next();
            while (!this.stopped && event != 1) {
                try {
                    switch (event) {
                        case 4:
                            String text = null;

                            text = this.parser.getText();

                            // Removes CR and LF outright, with no space in their place, and keeps
                            // one space from each run of spaces. For example, " a \r\n  b" becomes
                            // " a b" and then "a b" after the trim.
                            if (text != null && text.length() > 0) {
                                StringBuffer sb = new StringBuffer();
                                char[] textArray = text.toCharArray();
                                boolean lastIsSpace = false;
                                for (int i = 0; i < textArray.length; i++) {
                                    if (textArray[i] == '\r' || textArray[i] == '\n') {
                                    } else {
                                        if (textArray[i] != ' ' || (textArray[i] == ' ' && !lastIsSpace)) {
                                            sb.append(textArray[i]);
                                        }
                                        if (textArray[i] == ' ') {
                                            lastIsSpace = true;
                                        } else {
                                            lastIsSpace = false;
                                        }
                                    }
                                }

                                text = sb.toString().trim();

                                // Text that is empty after collapsing is dropped and leaves the
                                // layout state as it was.
                                if (text != null && text.length() > 0) {
                                    if (this.inWml) {
                                        this.inWml = false;
                                    }

                                    if (this.hasContent) {
                                        this.hasContent = false;
                                    }

                                    // The top of the stack is the innermost open element. Its
                                    // label picks the branch below, and its style bits pick the
                                    // font.
                                    state = (SavedState) this.contextStack.peek();

                                    String key = state.label;
                                    this.font = fontFor(state.length, state.position);

                                    // Text inside wml, card or td goes straight to the view. Text
                                    // inside structural elements such as head, table or tr is
                                    // dropped. Text directly under the root label default matches
                                    // no branch and is dropped as well.
                                    if (key.equalsIgnoreCase("wml")) {
                                        this.view.addText(text, this.font, 0, this.layoutFlags,
                                                (this.layoutFlags == 16) ? this.gap : 4, null);
                                    } else if (key.equalsIgnoreCase("head")) {
                                    } else if (key.equalsIgnoreCase("access")) {
                                    } else if (key.equalsIgnoreCase("meta")) {
                                    } else if (key.equalsIgnoreCase("template")) {
                                    } else if (key.equalsIgnoreCase("card")) {
                                        this.view.addText(text, this.font, 0, this.layoutFlags,
                                                (this.layoutFlags == 16) ? this.gap : 4, null);
                                    } else if (key.equalsIgnoreCase("table")) {
                                    } else if (key.equalsIgnoreCase("tr")) {
                                    } else if (key.equalsIgnoreCase("td")) {
                                        this.view.addText(text, this.font, 0, this.layoutFlags,
                                                (this.layoutFlags == 16) ? this.gap : 4, null);
                                    } else if (key.equalsIgnoreCase("br") || key.equalsIgnoreCase("p")) {
                                        // Inside an anchor, do or onevent the text is buffered for
                                        // the submit item; inside an a it is buffered for the
                                        // link. If both flags are set, the anchor wins. The
                                        // element label is kept so the flush can lay out p and br
                                        // pieces as blocks.
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("b")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("big")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("em")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("i")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("small")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("strong")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("u")) {
                                        if (this.inAnchor) {
                                            LabelEntry anchorItem = new LabelEntry(this, key, this.font, text);
                                            this.anchorItems.addElement(anchorItem);
                                        } else if (this.inLink) {
                                            LabelEntry linkItem = new LabelEntry(this, key, this.font, text);
                                            this.linkItems.addElement(linkItem);
                                        } else {
                                            this.view.addText(text, this.font, 0, this.layoutFlags,
                                                    (this.layoutFlags == 16) ? this.gap : 4, null);
                                        }
                                    } else if (key.equalsIgnoreCase("fieldset")) {
                                    } else if (key.equalsIgnoreCase("input")) {
                                    } else if (key.equalsIgnoreCase("optgroup")) {
                                    } else if (key.equalsIgnoreCase("option")) {
                                        // The option's text becomes the second half of the pair
                                        // and its value the first; endElement() splits them into
                                        // the select's two arrays.
                                        this.options.addElement(new StringPair(this, this.optionValue, text));
                                    } else if (key.equalsIgnoreCase("select")) {
                                    } else if (key.equalsIgnoreCase("a")) {
                                        // Text placed directly in an a or anchor is tagged normal
                                        // and laid out inline when flushed.
                                        LabelEntry linkItem = new LabelEntry(this, "normal", this.font, text);
                                        this.linkItems.addElement(linkItem);
                                    } else if (key.equalsIgnoreCase("anchor")) {
                                        LabelEntry anchorItem = new LabelEntry(this, "normal", this.font, text);
                                        this.anchorItems.addElement(anchorItem);
                                    } else if (key.equalsIgnoreCase("go")) {
                                    } else if (key.equalsIgnoreCase("noop")) {
                                    } else if (key.equalsIgnoreCase("prev")) {
                                    } else if (key.equalsIgnoreCase("refresh")) {
                                    } else if (key.equalsIgnoreCase("img")) {
                                    } else if (key.equalsIgnoreCase("do")) {
                                    } else if (key.equalsIgnoreCase("onevent")) {
                                    } else if (key.equalsIgnoreCase("postfield")) {
                                    } else if (key.equalsIgnoreCase("setvar")) {
                                    } else if (key.equalsIgnoreCase("timer")) {
                                    }
                                    // Every text run, even a dropped one, resets the gap to 4.
                                    // Outside links and anchors it also switches layoutFlags to 32
                                    // for the items that follow.
                                    resetLayout();
                                }
                            }
                            break;
                        case 3:
                            endElement();
                            break;
                        case 2:
                            // Each start tag gets a fresh SavedState. It is pushed at the end of
                            // this case whatever the tag, so end tags always pop the matching
                            // entry, unknown elements included.
                            state = new SavedState(this, null);

                            String key = this.parser.getName();
                            state.label = key;

                            Hashtable annotations = new Hashtable();

                            int i = 0;
                            // Attribute names are lowercased and null values skipped. A later
                            // attribute whose lowercased name equals an earlier one's replaces it.
                            while (i < this.parser.getAttributeCount()) {
                                if (this.parser.getAttributeValue(i) != null) {
                                    annotations.put(this.parser.getAttributeName(i).toLowerCase(), this.parser.getAttributeValue(i));
                                }
                                i++;
                            }

                            if (key.equalsIgnoreCase("wml")) {
                                this.inWml = true;
                            } else if (key.equalsIgnoreCase("head")) {
                            } else if (key.equalsIgnoreCase("access")) {
                            } else if (key.equalsIgnoreCase("meta")) {
                            } else if (key.equalsIgnoreCase("template")) {
                            } else if (key.equalsIgnoreCase("card")) {
                                // A card title sets the view's page info with utf-8 and is
                                // reported with code 1.
                                this.inWml = true;
                                if (annotations.containsKey("title")) {
                                    String itemText = annotations.get("title").toString();
                                    if (this.view != null) {
                                        this.view.setPageInfo(itemText, this.url, this.hostUrl, "utf-8", null);
                                    }
                                    if (!this.stopped &&
                                            this.listener != null) {
                                        this.listener.onRequestEvent(this, 1, itemText);
                                    }
                                }

                                // Only the first ontimer is kept. A value starting with "/" is
                                // joined to hostUrl; one without "://" after its first character
                                // that does not start with "#" is joined to baseUrl; full URLs and
                                // fragments stay as they are. For example, "/next.wml" becomes
                                // hostUrl plus next.wml.
                                if (annotations.containsKey("ontimer") && this.ontimerUrl == null) {
                                    this.ontimerUrl = annotations.get("ontimer").toString();
                                    if (this.ontimerUrl != null && this.ontimerUrl.startsWith("/")) {
                                        this.ontimerUrl = this.hostUrl + this.ontimerUrl.substring(1);
                                    } else if ((this.ontimerUrl == null || this.ontimerUrl.indexOf("://") <= 0) && (this.ontimerUrl == null || !this.ontimerUrl.startsWith("#"))) {
                                        this.ontimerUrl = this.baseUrl + this.ontimerUrl;
                                    }
                                }

                                annotations.containsKey("onenterbackward");

                                // An onenterforward attribute is acted on as soon as the card
                                // opens, through dispatchAction(), so prev and refresh keep their
                                // special codes.
                                if (annotations.containsKey("onenterforward")) {
                                    dispatchAction(annotations.get("onenterforward").toString());
                                }
                            } else if (key.equalsIgnoreCase("table")) {
                                // A titled table first adds its title as a block in the font at
                                // style 1, size 0, with spacing 4 inside a card and 12 otherwise.
                                // The gap then grows by the font width only if a block was already
                                // pending.
                                if (annotations.containsKey("title")) {
                                    this.view.addText(annotations.get("title").toString(), fontFor(1, 0), 0, 16,
                                            this.inWml ? 4 : 12, null);
                                    if (this.hasContent) {
                                        this.gap = fontFor(((SavedState) this.contextStack.peek()).length, ((SavedState) this.contextStack.peek()).position).getWidth() + 4;
                                    } else {
                                        this.gap = 4;
                                    }
                                    this.hasContent = true;
                                } else if (this.inWml) {
                                    this.gap = 4;
                                } else {
                                    if (this.hasContent) {
                                        this.gap = fontFor(((SavedState) this.contextStack.peek()).length, ((SavedState) this.contextStack.peek()).position).getWidth() + 12;
                                    } else {
                                        this.gap = 12;
                                    }
                                    this.hasContent = true;
                                }
                                this.layoutFlags = 16;
                            } else if (key.equalsIgnoreCase("tr")) {
                                // tr and br share one rule: gap 4 when no block is pending,
                                // otherwise the font's getWidth() value plus 4. For example, two
                                // br tags in a row give 4 and then width plus 4.
                                if (this.hasContent) {
                                    this.gap = fontFor(((SavedState) this.contextStack.peek()).length, ((SavedState) this.contextStack.peek()).position).getWidth() + 4;
                                } else {
                                    this.gap = 4;
                                }
                                this.hasContent = true;
                                this.layoutFlags = 16;
                            } else if (key.equalsIgnoreCase("td")) {
                            } else if (key.equalsIgnoreCase("br")) {
                                if (this.hasContent) {
                                    this.gap = fontFor(((SavedState) this.contextStack.peek()).length, ((SavedState) this.contextStack.peek()).position).getWidth() + 4;
                                } else {
                                    this.gap = 4;
                                }
                                this.hasContent = true;

                                this.layoutFlags = 16;
                            } else if (key.equalsIgnoreCase("p")) {
                                // p follows the table rule: 4 straight after wml or card,
                                // otherwise 12 or width plus 12 when a block is already pending.
                                if (this.inWml) {
                                    this.gap = 4;
                                } else {
                                    if (this.hasContent) {
                                        this.gap = fontFor(((SavedState) this.contextStack.peek()).length, ((SavedState) this.contextStack.peek()).position).getWidth() + 12;
                                    } else {
                                        this.gap = 12;
                                    }
                                    this.hasContent = true;
                                }
                                this.layoutFlags = 16;
                            } else if (key.equalsIgnoreCase("b")) {
                                // Style bits are ORed into this element's entry: 1 for b and
                                // strong, 2 for em and i, 4 for u. Size bits go into position: 16
                                // for big, 8 for small. fontFor() turns the pair into a font.
                                state.length |= 1;
                            } else if (key.equalsIgnoreCase("big")) {
                                state.position |= 16;
                            } else if (key.equalsIgnoreCase("em")) {
                                state.length |= 2;
                            } else if (key.equalsIgnoreCase("i")) {
                                state.length |= 2;
                            } else if (key.equalsIgnoreCase("small")) {
                                state.position |= 8;
                            } else if (key.equalsIgnoreCase("strong")) {
                                state.length |= 1;
                            } else if (key.equalsIgnoreCase("u")) {
                                state.length |= 4;
                            } else if (key.equalsIgnoreCase("fieldset")) {
                            } else if (key.equalsIgnoreCase("input")) {
                                // Without attributes, the name is the literal string "null", the
                                // type text, the value empty, and both limits -1. A maxlength or
                                // size that is not a number throws, and the outer handler turns
                                // that into the format-error text and ends parsing.
                                String name = "null";
                                String type = "text";
                                String value = "";
                                int maxLength = -1;
                                int size = -1;

                                if (annotations.containsKey("name")) {
                                    name = annotations.get("name").toString();
                                }

                                if (annotations.containsKey("value")) {
                                    value = annotations.get("value").toString();
                                }

                                if (annotations.containsKey("type")) {
                                    type = annotations.get("type").toString();
                                }

                                if (annotations.containsKey("maxlength")) {
                                    maxLength = Integer.parseInt(annotations.get("maxlength").toString());
                                }

                                if (annotations.containsKey("size")) {
                                    size = Integer.parseInt(annotations.get("size").toString());
                                }


                                // Hidden inputs, and any type other than "text" or "password", create no field.
                                if (!type.equalsIgnoreCase("hidden")) {

                                    if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {

                                        TextMetrics font = this.font;

                                        // A positive size sets the width to size times the width
                                        // of one wide character, plus frame padding: 12 without
                                        // frame images, otherwise twice the first frame's width.
                                        // For example, a 12-wide character with size 5 and no
                                        // frames gives 72. Otherwise the box takes the full view
                                        // width.
                                        int width = (size > 0) ? (font.charWidth('啊') * size + ((UiTheme.inputBoxFrames == null) ? 12 : (UiTheme.inputBoxFrames[0].getWidth() << 1))) : this.view.getWidth();

                                        // Password inputs get the flag 65536, text inputs get 0.
                                        OptionButton input = this.view.addButton(name, value, font, width, 1, maxLength, (type.equalsIgnoreCase("password")) ? 65536 : 0,
                                                (this.layoutFlags == 16) ? this.gap : 4);

                                        // The field is registered under its name, so postfield
                                        // values of the form $(name) can find it later.
                                        this.view.setScriptVariable(name, input);

                                        resetLayout();
                                    }
                                }
                            } else if (key.equalsIgnoreCase("optgroup")) {
                            } else if (key.equalsIgnoreCase("option")) {
                                if (annotations.containsKey("value")) {
                                    this.optionValue = annotations.get("value").toString();
                                }
                            } else if (key.equalsIgnoreCase("select")) {
                                // A select without a name keeps the name left by the previous one,
                                // which endElement() resets to "".
                                if (annotations.containsKey("name")) {
                                    this.selectName = annotations.get("name").toString();
                                }

                                this.options.removeAllElements();
                            } else if (key.equalsIgnoreCase("a")) {
                                // Starts buffering for an a element. The href follows the same
                                // resolution rule as ontimer; an a without href keeps an empty
                                // linkHref.
                                this.inLink = true;
                                this.linkHref = "";
                                this.linkItems.removeAllElements();

                                if (annotations.containsKey("href")) {
                                    this.linkHref = annotations.get("href").toString();
                                    if (this.linkHref != null && this.linkHref.startsWith("/")) {
                                        this.linkHref = this.hostUrl + this.linkHref.substring(1);
                                    } else if ((this.linkHref == null || this.linkHref.indexOf("://") <= 0) && (this.linkHref == null || !this.linkHref.startsWith("#"))) {
                                        this.linkHref = this.baseUrl + this.linkHref;
                                    }
                                }
                            } else if (key.equalsIgnoreCase("anchor")) {
                                this.inAnchor = true;
                                this.targetUrl = "";
                                this.anchorItems.removeAllElements();
                                // Opens a script on the view for the anchor. The go, postfield and
                                // submit text that follow are set up before clearScripts() closes
                                // it in endElement().
                                this.view.beginScript((String) null, (String) null);
                            } else if (key.equalsIgnoreCase("go")) {
                                this.inGo = true;
                                // A go element is added to the view only when it has an href. The
                                // method defaults to get, and sendreferer counts only when it is
                                // exactly true, ignoring case.
                                if (annotations.containsKey("href")) {
                                    this.targetUrl = annotations.get("href").toString();
                                    if (this.targetUrl != null && this.targetUrl.startsWith("/")) {
                                        this.targetUrl = this.hostUrl + this.targetUrl.substring(1);
                                    } else if ((this.targetUrl == null || this.targetUrl.indexOf("://") <= 0) && (this.targetUrl == null || !this.targetUrl.startsWith("#"))) {
                                        this.targetUrl = this.baseUrl + this.targetUrl;
                                    }

                                    String methodNameNew = "get";
                                    if (annotations.containsKey("method")) {
                                        methodNameNew = annotations.get("method").toString();
                                    }
                                    boolean sendReferer = false;
                                    if (annotations.containsKey("sendreferer")) {
                                        sendReferer = annotations.get("sendreferer").toString().equalsIgnoreCase("true");
                                    }
                                    this.view.addGo(this.targetUrl, methodNameNew, sendReferer);

                                }
                            } else if (key.equalsIgnoreCase("noop")) {
                                // noop, prev and refresh are stored as go tasks with the fixed
                                // targets #, prev and refresh. dispatchAction() recognises the
                                // last two by name.
                                this.targetUrl = "#";
                                this.view.addGo(this.targetUrl, "get", false);
                            } else if (key.equalsIgnoreCase("prev")) {
                                this.targetUrl = "prev";
                                this.view.addGo(this.targetUrl, "get", false);
                            } else if (key.equalsIgnoreCase("refresh")) {
                                this.targetUrl = "refresh";
                                this.view.addGo(this.targetUrl, "get", false);
                            } else if (key.equalsIgnoreCase("img")) {
                                String imgAlt = "";
                                String imgHref = "";
                                String imgSrc = "";

                                if (annotations.containsKey("alt")) {
                                    imgAlt = annotations.get("alt").toString();
                                }

                                if (annotations.containsKey("href")) {
                                    imgHref = annotations.get("href").toString();
                                    // Unlike the other attributes, src is resolved without the "#"
                                    // exception, so a value starting with "#" is prefixed with
                                    // baseUrl.
                                    if (imgHref != null && imgHref.startsWith("/")) {
                                        imgHref = this.hostUrl + imgHref.substring(1);
                                    } else if ((imgHref == null || imgHref.indexOf("://") <= 0) && (imgHref == null || !imgHref.startsWith("#"))) {
                                        imgHref = this.baseUrl + imgHref;
                                    }
                                }

                                if (annotations.containsKey("src")) {
                                    imgSrc = annotations.get("src").toString();
                                    if (imgSrc.startsWith("/")) {
                                        imgSrc = this.hostUrl + imgSrc.substring(1);
                                    } else if (imgSrc.indexOf("://") <= 0) {
                                        imgSrc = this.baseUrl + imgSrc;
                                    }
                                }

                                // The index is used up even when the fallback image is shown, so
                                // indices match the order of img tags.
                                int imageIndex = this.imageCount++;
                                ImageBlock imageItem = null;
                                // When Settings.imageQuality is 3 or more, a fixed fallback image is
                                // shown and no fetch is queued.
                                if (Settings.imageQuality < 3) {
                                    imageItem = this.view.addImageBlock(imgAlt, imageIndex, 0, 0, this.layoutFlags,
                                            (this.layoutFlags == 16) ? this.gap : 4, -1, imgHref);
                                } else {
                                    imageItem = this.view.addImageBlock(ImageBlock.failImage, this.layoutFlags, (this.layoutFlags == 16)? this.gap : 4, -1, imgHref);
                                }
                                imageItem.setListener(this.view);

                                if (this.cache != null) {
                                    // The loader key is the URL's hash, plus an underscore and the
                                    // post data's hash for POST requests. It goes in the first
                                    // constructor slot when the page came from a stored copy and
                                    // in the second otherwise.
                                    String md5Signature = "" + this.url.hashCode() + ((this.postData != null) ? "_" + this.postData.hashCode() : "");
                                    boolean isFromCache = this.fromCache;
                                    // images are only fetched in the first display modes
                                    if (Settings.imageQuality < 3) {
                                        ImageLoader loader = new ImageLoader((isFromCache) ? md5Signature : null, (isFromCache) ? null : md5Signature,
                                                (this.listener != null && this.listener instanceof PageController) ? (PageController) this.listener : null);
                                        loader.setReferer(this.referer);
                                        loader.addRequest(imageIndex, imgSrc, imageItem);
                                        this.cache.add(loader);
                                    }
                                }

                                resetLayout();
                            } else if (key.equalsIgnoreCase("do")) {
                                // A do marked optional="true" is skipped entirely. Any other do
                                // behaves like an anchor whose visible text is its label
                                // attribute.
                                if (!annotations.containsKey("optional") || !annotations.get("optional").toString().equalsIgnoreCase("true")) {
                                    this.targetUrl = "";
                                    this.inAnchor = true;
                                    if (annotations.containsKey("label")) {
                                        this.doLabel = annotations.get("label").toString();
                                    }
                                    this.view.beginScript((String) null, (String) null);
                                }
                            } else if (key.equalsIgnoreCase("onevent")) {
                                String eventName;
                                // Only onenterbackward, onenterforward, onpick and ontimer open a
                                // script. Other types leave inAnchor unset, so their content goes
                                // where it would without the onevent.
                                if (annotations.containsKey("type") && (((eventName = annotations.get("type").toString()).equalsIgnoreCase("onenterbackward")) ||
                                        (eventName).equalsIgnoreCase("onenterforward") ||
                                        (eventName).equalsIgnoreCase("onpick") || (eventName).equalsIgnoreCase("ontimer"))) {
                                    this.eventType = eventName;
                                    this.targetUrl = "";
                                    this.inAnchor = true;
                                    this.view.beginScript((String) null, (String) null);
                                }
                            } else if (key.equalsIgnoreCase("postfield")) {
                                // A postfield counts only inside a go. A value of the form $(name)
                                // copies the named view variable's value, or null if there is
                                // none; other values are copied as text. Without a value attribute
                                // the variable is set to null.
                                if (this.inGo) {
                                    if (annotations.containsKey("name")) {
                                        String varName = annotations.get("name").toString();
                                        Object varValue = null;
                                        String fv;
                                        if (annotations.containsKey("value")) {
                                            fv = annotations.get("value").toString();
                                            if (fv != null && fv.startsWith("$(") && fv.endsWith(")")) {
                                                String fn = fv.substring(2, fv.length() - 1);
                                                KeyedValue var = this.view.findVariable(fn);
                                                if (var != null) {
                                                    varValue = var.value;
                                                }
                                            } else if (fv == null) {
                                                varValue = "";
                                            } else {
                                                varValue = fv;
                                            }
                                        }
                                        this.view.setScriptVariable(varName, varValue);
                                    }
                                }
                            } else if (key.equalsIgnoreCase("setvar")) {
                            } else if (key.equalsIgnoreCase("timer") &&
                                    annotations.containsKey("value")) {
                                // WML timer values are in tenths of a second. Values under 20 are
                                // doubled, values from 20 to 199 get 50 added, values over 1000
                                // become 1000, and the result times 100 is the delay in
                                // milliseconds. For example, 10 gives 2000 ms, 100 gives 15000 ms,
                                // and 5000 gives 100000 ms.
                                int timerValue = Integer.parseInt(annotations.get("value").toString());
                                if (timerValue < 20) {
                                    timerValue += timerValue;
                                } else if (timerValue < 200) {
                                    timerValue += 50;
                                } else if (timerValue > 1000) {
                                    timerValue = 1000;
                                }

                                // Each timer element schedules its own java.util.Timer. The task
                                // calls back into this loader, and a timer without a value
                                // attribute schedules nothing.
                                new Timer().schedule(new ScheduledTask(this, this), timerValue * 100);
                            }

                            this.contextStack.push(state);
                            break;
                    }

                    try {
                        // After the first event, nextToken() is used. Token kinds other than
                        // start, end and text fall through the switch and are skipped.
                        event = this.parser.nextToken();
                    } catch (PositionException e) {
                        if (0 == trueEvent) {
                            throw new Exception(e.getMessage());
                        }

                        // before the first token succeeds, retry the tokenizer a few times
                        int count = 0;

                        while (count < 3) {
                            try {
                                event = this.parser.nextToken();
                                break;
                            } catch (PositionException ioe) {
                                count++;
                            } catch (Exception ioe) {
                                break;
                            }
                        }

                        // Loops back without clearing trueEvent. If all three retries fail, the
                        // error is rethrown and ends up in the error handling below.
                        if (count >= 3) {
                            throw new Exception(e.getMessage());
                        }
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    String err = e.getMessage();

                    // an unknown &nbsp; entity is rendered as a blank and parsing goes on
                    if (err != null && (err.indexOf("&nbsp;") > 0)) {
                        this.view.addText(" ", this.font, 0, this.layoutFlags,
                                (this.layoutFlags == 16) ? this.gap : 4, null);
                        // Setting the event to -1 matches no case, so the next pass goes straight
                        // to reading the next token.
                        event = -1;
                        continue;
                    }

                    // Any other error adds the format-error text at the current spacing and leaves
                    // the loop. Code 2 is still sent below and the stream closed.
                    this.view.addText("网页格式出错",
                            this.font, 0, this.layoutFlags, (this.layoutFlags == 16) ? this.gap : 4, null);
                    break;
                }

                // Cleared after the first full pass, so only the first token read gets the retry.
                if (1 == trueEvent) {
                    trueEvent = 0;
                }
            }

            if (!this.stopped &&
                    this.listener != null) {
                this.listener.onRequestEvent(this, 2, null);
            }

            this.stream.close();
            this.stream = null;

        } catch (Exception e) {
            e.printStackTrace();

            if (this.listener != null &&
                    !this.stopped) {
                this.listener.onRequestEvent(this, 3, null);
            }
        } finally {

            if (null != this.stream) {
                try {
                    this.stream.close();
                    this.stream = null;
                } catch (Exception e) {
                }
            }

            if (null != this.connection) {
                try {
                    this.connection.startBackgroundTask();
                    this.connection = null;
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Pops the element's own entry and uses its style to size any spacing. Block closings set a
     * pending gap, and closing a, anchor, do, select or onevent writes the buffered content to the
     * view.
     */
    private void endElement() {
        SavedState preState = (SavedState) this.contextStack.pop();
        String key = preState.label;

        if (key.equalsIgnoreCase("wml")) {
        } else if (key.equalsIgnoreCase("head")) {
        } else if (key.equalsIgnoreCase("access")) {
        } else if (key.equalsIgnoreCase("meta")) {
        } else if (key.equalsIgnoreCase("template")) {
        } else if (key.equalsIgnoreCase("card")) {
        } else if (key.equalsIgnoreCase("table")) {
            // Closing a table or p gives a gap of 12, or the element's font width plus 12 when a
            // block is already pending. Closing a tr uses 4 in the same way.
            if (this.hasContent) {
                this.gap = fontFor(preState.length, preState.position).getWidth() + 12;
            } else {
                this.gap = 12;
            }
            this.hasContent = true;
            this.layoutFlags = 16;
        } else if (key.equalsIgnoreCase("tr")) {
            if (this.hasContent) {
                this.gap = fontFor(preState.length, preState.position).getWidth() + 4;
            } else {
                this.gap = 4;
            }
            this.hasContent = true;
            this.layoutFlags = 16;
        } else if (key.equalsIgnoreCase("td")) {
        } else if (key.equalsIgnoreCase("br")) {
        } else if (key.equalsIgnoreCase("p")) {
            if (this.hasContent) {
                this.gap = fontFor(preState.length, preState.position).getWidth() + 12;
            } else {
                this.gap = 12;
            }
            this.hasContent = true;
            this.layoutFlags = 16;
        } else if (key.equalsIgnoreCase("b")) {
        } else if (key.equalsIgnoreCase("big")) {
        } else if (key.equalsIgnoreCase("em")) {
        } else if (key.equalsIgnoreCase("i")) {
        } else if (key.equalsIgnoreCase("small")) {
        } else if (key.equalsIgnoreCase("strong")) {
        } else if (key.equalsIgnoreCase("u")) {
        } else if (key.equalsIgnoreCase("fieldset")) {
        } else if (key.equalsIgnoreCase("input")) {
        } else if (key.equalsIgnoreCase("optgroup")) {
        } else if (key.equalsIgnoreCase("option")) {
            this.optionValue = "";
        } else if (key.equalsIgnoreCase("select")) {
            // The arrays are index-aligned: the first holds the option values and the second the
            // visible texts, in document order. An empty select still adds a menu with no entries.
            String[] optionItems = new String[this.options.size()];
            String[] optionSelections = new String[this.options.size()];

            for (int i = 0; i < this.options.size(); i++) {
                optionItems[i] = ((StringPair) this.options.elementAt(i)).first;
                optionSelections[i] = ((StringPair) this.options.elementAt(i)).second;
            }

            OptionMenu optionMenu = this.view.addSelect(this.selectName, optionItems, optionSelections, null, 0, this.font, this.layoutFlags, (this.layoutFlags == 16) ? this.gap : 4);
            this.view.setScriptVariable(this.selectName, optionMenu);

            this.options.removeAllElements();
            this.selectName = "";

            resetLayout();
        } else if (key.equalsIgnoreCase("a")) {
            // A br piece goes on its own line with spacing 4, or 0 directly after a p piece. A p
            // piece uses 12 (0 after another p) and is followed by an empty line with spacing 12.
            // Inline pieces use the current layout only when they come first and then flow with 32
            // and 4. For example, pieces normal A then b B put A on a block and B next to it.
            boolean hasParagraph = false;

            for (int i = 0; i < this.linkItems.size(); i++) {
                LabelEntry linkItem = (LabelEntry) this.linkItems.elementAt(i);

                if (linkItem.key.equalsIgnoreCase("br")) {
                    this.view.addText(linkItem.text, linkItem.font, 255, 16, (!hasParagraph) ? 4 : 0,
                            this.linkHref);
                    hasParagraph = false;
                } else if (linkItem.key.equalsIgnoreCase("p")) {
                    this.view.addText(linkItem.text, linkItem.font, 255, 16,
                            (!hasParagraph) ? 12 : 0, this.linkHref);
                    this.view.addText("", linkItem.font, 255, 16, 12, this.linkHref);

                    hasParagraph = true;
                } else if (linkItem.key.equalsIgnoreCase("normal") || linkItem.key.equalsIgnoreCase("b") || linkItem.key.equalsIgnoreCase("big") || linkItem.key.equalsIgnoreCase("em") || linkItem.key.equalsIgnoreCase("i") || linkItem.key.equalsIgnoreCase("small") || linkItem.key.equalsIgnoreCase("strong") || linkItem.key.equalsIgnoreCase("u")) {
                    if (i == 0) {
                        this.view.addText(linkItem.text, linkItem.font, 255, this.layoutFlags,
                                (this.layoutFlags == 16) ? this.gap : 4, this.linkHref);
                    } else {
                        this.view.addText(linkItem.text, linkItem.font, 255, 32, 4, this.linkHref);
                    }
                    hasParagraph = false;
                }
            }
            this.linkHref = "";
            this.linkItems.removeAllElements();
            this.inLink = false;

            resetLayout();
        } else if (key.equalsIgnoreCase("anchor")) {
            boolean hasParagraph = false;

            // Laid out the same way as a links, but each piece targets the submit marker string
            // and is registered under it as a script variable. Pieces whose element label is not
            // listed produce nothing.
            for (int i = 0; i < this.anchorItems.size(); i++) {
                TextItem text = null;
                LabelEntry anchorItem = (LabelEntry) this.anchorItems.elementAt(i);

                if (anchorItem.key.equalsIgnoreCase("br")) {
                    text = this.view.addText(anchorItem.text, anchorItem.font, 255, 16, (!hasParagraph) ? 4 : 0,
                            "#@[wml_submit]@#");
                    hasParagraph = false;
                } else if (anchorItem.key.equalsIgnoreCase("p")) {
                    text = this.view.addText(anchorItem.text, anchorItem.font, 255, 16,
                            (!hasParagraph) ? 12 : 0, "#@[wml_submit]@#");
                    this.view.addText("", anchorItem.font, 255, 16, 12, "#@[wml_submit]@#");
                    hasParagraph = true;
                } else if (anchorItem.key.equalsIgnoreCase("normal") || anchorItem.key.equalsIgnoreCase("b") || anchorItem.key.equalsIgnoreCase("big") || anchorItem.key.equalsIgnoreCase("em") || anchorItem.key.equalsIgnoreCase("i") || anchorItem.key.equalsIgnoreCase("small") || anchorItem.key.equalsIgnoreCase("strong") || anchorItem.key.equalsIgnoreCase("u")) {
                    if (i == 0) {
                        text = this.view.addText(anchorItem.text, anchorItem.font, 255, this.layoutFlags,
                                (this.layoutFlags == 16) ? this.gap : 4, "#@[wml_submit]@#");
                    } else {
                        text = this.view.addText(anchorItem.text, anchorItem.font, 255, 32, 4, "#@[wml_submit]@#");
                    }
                    hasParagraph = false;
                }
                if (text != null) {
                    this.view.setScriptVariable("#@[wml_submit]@#", text);
                }
            }

            this.targetUrl = "";
            this.anchorItems.removeAllElements();
            this.inAnchor = false;

            // clearScripts closes the anchor's script, so later widgets are not bound to it.
            this.view.clearScripts();
            resetLayout();
        } else if (key.equalsIgnoreCase("go")) {
            this.inGo = false;
        } else if (key.equalsIgnoreCase("noop")) {
        } else if (key.equalsIgnoreCase("prev")) {
        } else if (key.equalsIgnoreCase("refresh")) {
        } else if (key.equalsIgnoreCase("img")) {
        } else if (key.equalsIgnoreCase("do")) {
            // inAnchor here is true when the do opened its own script, or when an enclosing anchor
            // or onevent set it. The button text is the label, or one space when there is none,
            // placed on a new block with the current gap.
            if (this.inAnchor) {
                TextItem text = null;

                if (this.doLabel != null && this.doLabel.length() > 0) {
                    text = this.view.addText(this.doLabel, this.font, 0, 16, this.gap, "#@[wml_submit]@#");
                } else {
                    text = this.view.addText(" ", this.font, 0, 16, this.gap, "#@[wml_submit]@#");
                }

                if (text != null) {
                    this.view.setScriptVariable("#@[wml_submit]@#", text);
                }
                this.view.clearScripts();
            }

            // inAnchor is cleared even when the do was optional. doLabel is reset to "", which the
            // length check treats the same as null.
            this.inAnchor = false;
            this.targetUrl = "";
            this.doLabel = "";
            this.gap = 4;
            this.layoutFlags = 16;
            this.hasContent = true;
        } else if (key.equalsIgnoreCase("onevent")) {
            // Registers the event name, such as ##(ontimer)##, as a variable bound to its own
            // name, then closes the script. Only onenterforward runs straight away, through the
            // same script lookup runOnTimer() uses.
            if (this.inAnchor && this.eventType != null) {
                String event = "##(" + this.eventType + ")##";
                this.view.setScriptVariable(event, (Object) event);
                this.view.clearScripts();

                if (this.eventType.equalsIgnoreCase("onenterbackward")) {
                } else if (this.eventType.equalsIgnoreCase("onenterforward")) {
                    dispatchEvent("##(onenterforward)##");
                } else if (this.eventType.equalsIgnoreCase("onpick")) {
                } else if (this.eventType.equalsIgnoreCase("ontimer")) {
                }
            }

            this.inAnchor = false;
            this.targetUrl = "";
            this.eventType = "";
        } else if (key.equalsIgnoreCase("postfield")) {
        } else if (key.equalsIgnoreCase("setvar")) {
        } else if (key.equalsIgnoreCase("timer")) {
        }
    }

    /**
     * Keeps layoutFlags at its block value while a link or anchor is open, so its buffered pieces
     * still start on their own block when flushed.
     */
    private void resetLayout() {
        this.gap = 4;

        if (!this.inLink &&
                !this.inAnchor) {
            this.layoutFlags = 32;
        }
    }

    /**
     * Chooses among three ranges of UiTheme.tileSlots: position 16 uses the first, 0 the second,
     * and anything else the third, each offset by the style bits. For example, style 3 with
     * position 0 gives slot 11, and style 7 with position 8 gives slot 23.
     */
    private static TextMetrics fontFor(int length, int position) {
        if (position == 16) {
            return UiTheme.tileSlots[length];
        } else {
            return UiTheme.tileSlots[(position == 0) ? (length + 8) : (length + 16)];
        }
    }

    private static String resolveBaseUrl(String url) {

        if (null == url || "".equals(url)) {
            return "";
        }

        if (!url.startsWith("http://")) {
            return "";
        }

        String path = url.substring("http://".length());

        if (path.indexOf('?') > 0) {
            path = path.substring(0, path.indexOf('?'));
        }

        int pos = path.lastIndexOf('/');

        if (pos > 0 && pos < path.length() - 1) {
            // 判断最后一部分是否是文件
            String tmp = path.substring(pos + 1, path.length());
            if (tmp.indexOf('.') >= 0) {
                String result = "http://" + path.substring(0, pos) + "/";
                return result;
            } else {
                return "http://" + path + "/";
            }
        } else if (pos == path.length() - 1) {
            // 以 / 结尾的url
            return "http://" + path;
        } else {
            // A host with no slash, such as h, gives the prefix plus h/. The bare prefix alone has
            // an empty path and was already returned unchanged by the branch above.
            if (pos <= 0) {
                return "http://" + path + "/";
            }
            return "";
        }

    }

    private static String resolveHostUrl(String url) {

        if (null == url || "".equals(url)) {
            return "";
        }

        if (!url.startsWith("http://")) {
            return "";
        }
        String path = url.substring("http://".length());
        if (path.indexOf('?') > 0) {
            path = path.substring(0, path.indexOf('?'));
        }


        int pos = path.indexOf('/');

        if (pos < 0) {
            return "http://" + path + "/";
        } else {
            return "http://" + path.substring(0, pos) + "/";

        }

    }

    /**
     * Returns the live element stack itself, so code in this package that changes it changes what
     * the parser sees.
     */
    static Stack getStack(WmlLoader loader) {
        return loader.contextStack;
    }
}
