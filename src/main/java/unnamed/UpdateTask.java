/*
 * Fetches an XML list over HTTP in the background and fills a DownloadCache with up to 10 named
 * groups of title and link text. fetchList drives a pull parser, keeping open tag names on
 * tagStack and using inTypeTag to tell when text belongs to a group. run then serializes the cache
 * into a record and notifies the listener. The listener gets onPause after a successful fetch and
 * onResume after a failed one, and gets nothing once clearListener has run.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;

/**
 * Task - 下载列表更新任务
 *
 */
public final class UpdateTask implements Runnable {
    private DownloadCache model;
    private InputStream input;
    private CookieHttpClient http;
    private XmlParser xmlParser;
    private Stack tagStack;
    private UpdateScreen listener;
    private boolean inTypeTag;

    public UpdateTask(final UpdateScreen listener) {
        this.model = new DownloadCache();
        this.xmlParser = new XmlParser();
        this.tagStack = new Stack();
        this.listener = null;
        this.inTypeTag = false;
        this.listener = listener;
    }

    /**
     * Drops the listener whatever argument is passed, so run makes no callback after this.
     */
    public final void clearListener(final UpdateScreen listener) {
        this.listener = null;
    }

    /**
     * The record holds an int entry count, then for each entry its name, an int pair count and
     * that many key and value strings, with nulls written as empty strings. A failure while saving
     * is only printed, and the listener is still told of success.
     */
    public final void run() {
        if (this.fetchList()) {
            if (this.model != null) {
                final DownloadCache cache = this.model;
                try {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final DataOutputStream outputStream = new DataOutputStream(baos);
                    outputStream.writeInt(cache.count);
                    for (int i = 0; i < cache.count; ++i) {
                        outputStream.writeUTF((cache.entries[i].name == null) ? "" : cache.entries[i].name);
                        outputStream.writeInt(cache.entries[i].position);
                        for (int j = 0; j < cache.entries[i].position; ++j) {
                            outputStream
                                    .writeUTF((cache.entries[i].keys[j] == null) ? "" : cache.entries[i].keys[j]);
                            outputStream.writeUTF((cache.entries[i].values[j] == null) ? "" : cache.entries[i].values[j]);
                        }
                    }
                    WebUtils.writeRecord("X_DOWNLOAD_DATA", baos.toByteArray(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (this.listener != null) {
                this.listener.onPause();
                return;
            }
        } else if (this.listener != null) {
            this.listener.onResume();
        }
    }

    /**
     * 下载并解析下载列表 XML
     */
    private boolean fetchList() {
        // Every return path, including the failure paths, calls startBackgroundTask on the client.
        try {
            this.http = new CookieHttpClient();
            // The counter is raised by one and clamped to the range 0 through 100000.
            Settings.widgetUpdateCount = Math.max(0, Math.min(Settings.widgetUpdateCount + 1, 100000));
            this.input = this.http
                    .openStream("http://downloads.example/widgets/list/readXML.aspx", "Get", null, null, null, null);
            if (this.input == null) {
                this.http.startBackgroundTask();
                return false;
            }
            this.xmlParser.parse(this.input, null);
            // Event codes as used here: 1 ends the loop, 2 opens a tag, 3 closes one and 4 is
            // text; any other code only advances the parser.
            int n = this.xmlParser.getEventType();
            while (n != 1) {
                try {
                    if (n != 0) {
                        if (n == 2) {
                            // A tag opened directly inside a tag whose name starts with type marks
                            // the start of that group's content.
                            if (!this.tagStack.empty()) {
                                final String lowerCase = this.tagStack.peek().toString();
                                if (lowerCase.toLowerCase().startsWith("type")) {
                                    this.inTypeTag = true;
                                }
                            }
                            this.tagStack.push(this.xmlParser.getName());
                            // The group's name comes from its first attribute called name, in any
                            // case; at most 10 groups are recorded.
                            if (this.xmlParser.getName().toLowerCase().startsWith("type") && this.model.count < 10) {
                                for (int i = 0; i < this.xmlParser.getAttributeCount(); ++i) {
                                    if (this.xmlParser.getAttributeName(i) != null
                                            && this.xmlParser.getAttributeName(i).equalsIgnoreCase("name")) {
                                        this.model.entries[this.model.count].name = this.xmlParser
                                                .getAttributeValue(i);
                                        break;
                                    }
                                }
                            }
                        } else if (n == 3) {
                            final String lowerCase2 = this.tagStack.pop().toString().toLowerCase();
                            // Closing a type tag finishes the current group and moves on to the
                            // next slot, stopping at 10.
                            if (lowerCase2.startsWith("type")) {
                                this.inTypeTag = false;
                                if (this.model.count < 10) {
                                    ++this.model.count;
                                }
                            } else if (lowerCase2.startsWith("link") && this.model.count < 10
                                    && this.model.entries[this.model.count].position < 6) {
                                ++this.model.entries[this.model.count].position;
                            }
                        } else if (n == 4) {
                            final String text = this.xmlParser.getText();
                            boolean b = false;
                            if (text != null && text.length() > 0) {
                                // 去掉换行并合并连续空格
                                final StringBuffer sb = new StringBuffer();
                                final char[] charArray = text.toCharArray();
                                for (int j = 0; j < charArray.length; ++j) {
                                    if (charArray[j] != '\r' && charArray[j] != '\n') {
                                        if (charArray[j] != ' ' || (charArray[j] == ' ' && !b)) {
                                            sb.append(charArray[j]);
                                        }
                                        if (charArray[j] == ' ') {
                                            b = true;
                                        } else {
                                            b = false;
                                        }
                                    }
                                }
                                final String trim;
                                if ((trim = sb.toString().trim()) != null && trim.length() > 0) {
                                    final String string = trim;
                                    final String lowerCase3 = this.tagStack.peek().toString();
                                    // Text counts only inside a group and only when the innermost
                                    // open tag is exactly title or link, ignoring case; it fills
                                    // the slot at the current position.
                                    if (this.inTypeTag) {
                                        if (lowerCase3.equalsIgnoreCase("title")) {
                                            if (this.model.count < 10
                                                    && this.model.entries[this.model.count].position < 6) {
                                                this.model.entries[this.model.count].keys[this.model.entries[this.model.count].position] = string;
                                            }
                                        } else if (lowerCase3.equalsIgnoreCase("link") && this.model.count < 10
                                                && this.model.entries[this.model.count].position < 6) {
                                            this.model.entries[this.model.count].values[this.model.entries[this.model.count].position] = string;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    n = this.xmlParser.next();
                } catch (Exception ex) {
                    final String message;
                    // An error whose message contains &nbsp; after its first character is skipped.
                    // n becomes -1, which the next pass treats as an unknown code and simply
                    // advances the parser; any other error abandons the fetch.
                    if ((message = ex.getMessage()) != null && message.indexOf("&nbsp;") > 0) {
                        n = -1;
                        continue;
                    }
                    this.http.startBackgroundTask();
                    return false;
                }
            }
        } catch (Exception ex2) {
            this.http.startBackgroundTask();
            return false;
        }
        this.http.startBackgroundTask();
        return true;
    }

}
