/*
 * Fetches a news feed over HTTP, parses it into a NewsData, saves it as a record, then fetches the
 * feed's image and hands it to the listener. run() drives the sequence. fetchNews() walks parser
 * events, using a tag stack and the section field to route each text node into the top, image,
 * channel or navigation slots. The listener gets onResume or stop before the image step.
 * detachListener may clear the listener at any time, so every callback is guarded by a null check.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;

public final class NewsLoader implements Runnable {
	private NewsData newsData;

	private InputStream responseStream;

	private CookieHttpClient http;

	private XmlParser parser;

	private Stack tagStack;

	private NewsWidget listener;

	/** Feed section currently being parsed, 0 when outside any section */
	private int section;

	public NewsLoader(NewsWidget listener) {
		newsData = new NewsData();
		responseStream = null;
		http = null;
		parser = new XmlParser();
		tagStack = new Stack();
		this.listener = null;
		section = 0;
		this.listener = listener;
	}

	/**
	 * Clears the listener whatever argument is passed; later callbacks in run() are then skipped.
	 */
	public void detachListener(NewsWidget l) {
		listener = null;
	}

	public void run() {
		boolean ok = fetchNews();
		if (ok) {
			if (newsData != null) {
				NewsData d = newsData;
				try {
					ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
					DataOutputStream w = new DataOutputStream(bos1);
					// Record layout: an int count with title/url pairs, three strings, an int
					// count with key/value pairs, then an int count with name/value pairs. Nulls
					// are written as empty strings, so every slot holds a UTF entry.
					w.writeInt(d.topNews.count);
					int i = 0;
					while (i < d.topNews.count) {
						w.writeUTF((d.topNews.titles[i] == null) ? "" : d.topNews.titles[i]);
						w.writeUTF((d.topNews.urls[i] == null) ? "" : d.topNews.urls[i]);
						i++;
					}
					w.writeUTF((d.headline == null) ? "" : d.headline);
					w.writeUTF((d.summary == null) ? "" : d.summary);
					w.writeUTF((d.source == null) ? "" : d.source);
					w.writeInt(d.localNews.count);
					i = 0;
					while (i < d.localNews.count) {
						w.writeUTF((d.localNews.keys[i] == null) ? "" : d.localNews.keys[i]);
						w.writeUTF((d.localNews.values[i] == null) ? "" : d.localNews.values[i]);
						i++;
					}
					w.writeInt(d.hotNews.count);
					i = 0;
					while (i < d.hotNews.count) {
						w.writeUTF((d.hotNews.names[i] == null) ? "" : d.hotNews.names[i]);
						w.writeUTF((d.hotNews.values[i] == null) ? "" : d.hotNews.values[i]);
						i++;
					}
					byte[] bytes = bos1.toByteArray();
					WebUtils.writeRecord("X_NEWS_DATA", bytes, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (listener != null)
				listener.onResume();
		} else {
			if (listener != null)
				listener.stop();
		}
		// Runs whether or not the fetch succeeded; headline holds the text of the ImgUrl element
		// and is requested as an image.
		if (null != newsData.headline) {
			CookieHttpClient c = new CookieHttpClient();
			InputStream in = c.openStream(newsData.headline, "Get", null, null, null,
					null);
			Picture img = null;
			if (null == in) {
				c.startBackgroundTask();
				// Copying listener to a local keeps the null check and the call on one reference
				// even if detachListener runs in between.
				NewsWidget l = listener;
				if (l != null)
					l.setImage(img);
				return;
			} else {
				ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Reads 1024-byte chunks until read returns zero or less or throws; bytes read
				// before an error are still decoded.
				while (true) {
					int size = 0;
					try {
						size = in.read(buf, 0, buf.length);
					} catch (Exception e) {
						break;
					}
					if (size > 0) {
						baos1.write(buf, 0, size);
					} else
						break;
				}
				byte[] bits = baos1.toByteArray();
				img = Picture.decodeImage(new ByteArrayInputStream(bits));
				NewsWidget l = listener;
				if (l != null)
					l.setImage(img);
				WebUtils.writeRecord("X_NEWS_PIC", bits, true);
				c.startBackgroundTask();
				System.gc();
			}
		} else {
			NewsWidget l = listener;
			if (l != null)
				l.setImage((Picture) null);
		}
		return;
	}

	/**
	 * Returns true only when the document parses through to its end event; a null stream or any
	 * abort returns false. Each return path calls startBackgroundTask on the client.
	 */
	private boolean fetchNews() {
		try {
			http = new CookieHttpClient();
			// Incremented and clamped to 0..100000, so a counter already at 100000 stays 100000.
			Settings.widgetUpdateCount = Math.max(0, Math.min((Settings.widgetUpdateCount + 1), 100000));
			responseStream = http.openStream(
					"http://3g.cn/widgets/GoNews/readXML.aspx", "Get", null, null,
					null, null);
			if (responseStream == null) {
				http.startBackgroundTask();
				return false;
			}
			parser.parse(responseStream, null);
			int type = parser.getEventType();
			// event types: 0 document start, 1 document end, 2 start tag, 3 end tag, 4 text
			while (type != 1) {
				try {
					if (type == 0) {
					} else if (type == 2) {
						// Each start tag is pushed and each end tag popped, so the stack top is
						// the element enclosing the current text. A section is entered only from
						// section 0, so nested section tags do not switch it.
						tagStack.push(parser.getName());
						if (parser.getName().equalsIgnoreCase("TopNews")
								&& 0 == section)
							section = 1;
						else if (parser.getName().equalsIgnoreCase("ImgNews")
								&& 0 == section)
							section = 2;
						else if (parser.getName().equalsIgnoreCase("ChannelNews")
								&& 0 == section)
							section = 3;
						else if (parser.getName().equalsIgnoreCase("Daohang")
								&& 0 == section)
							section = 4;
					} else if (type == 3) {
						String tag = tagStack.pop().toString();
						switch (section) {
							case 1 :
								if (tag.equalsIgnoreCase("TopNews"))
									section = 0;
								else if (tag.equalsIgnoreCase("link")
										&& newsData.topNews.count < 5)
									newsData.topNews.count++;
								break;

							case 2 :
								if (tag.equalsIgnoreCase("ImgNews"))
									section = 0;
								break;

							case 3 :
								if (tag.equalsIgnoreCase("ChannelNews"))
									section = 0;
								else if (tag.equalsIgnoreCase("link")
										&& newsData.localNews.count < 15)
									newsData.localNews.count++;
								break;

							case 4 :
								if (tag.equalsIgnoreCase("Daohang"))
									section = 0;
								else if (tag.equalsIgnoreCase("link")
										&& newsData.hotNews.count < 10)
									newsData.hotNews.count++;
								break;
						}
					} else if (type == 4) {
						// Line breaks are removed without ending a space run, then spaces collapse
						// and the ends are trimmed: "  a\n  b " becomes " a b " and then "a b".
						String s = parser.getText();
						String text = null;
						if (s != null && s.length() > 0) {
							// drop line breaks and collapse runs of spaces
							boolean lastIsWhiteSpace = false;
							StringBuffer sb = new StringBuffer();
							char[] block = s.toCharArray();
							for (int i = 0; i < block.length; ++i) {
								if (block[i] != '\r' && block[i] != '\n') {
									if (block[i] != ' '
											|| block[i] == ' '
											&& !lastIsWhiteSpace) {
										sb.append(block[i]);
									}
									lastIsWhiteSpace = block[i] == ' ';
								}
							}
							s = sb.toString();
							text = s.trim();
						}
						if (text != null && text.length() > 0) {
							String ctext = text;
							String s1 = tagStack.peek().toString();
							switch (section) {
								case 1 :
									if (s1.equalsIgnoreCase("title")) {
										if (newsData.topNews.count < 5)
											newsData.topNews.titles[newsData.topNews.count] = ctext;
									} else if (s1.equalsIgnoreCase("link")
											&& newsData.topNews.count < 5)
										newsData.topNews.urls[newsData.topNews.count] = ctext;
									break;

								case 2 :
									// The image section keeps a single item, so a later value
									// overwrites an earlier one.
									if (s1.equalsIgnoreCase("ImgUrl"))
										newsData.headline = ctext;
									else if (s1.equalsIgnoreCase("title"))
										newsData.summary = ctext;
									else if (s1.equalsIgnoreCase("link"))
										newsData.source = ctext;
									break;

								case 3 :
									if (s1.equalsIgnoreCase("title")) {
										if (newsData.localNews.count < 15)
											newsData.localNews.keys[newsData.localNews.count] = ctext;
									} else if (s1.equalsIgnoreCase("link")
											&& newsData.localNews.count < 15)
										newsData.localNews.values[newsData.localNews.count] = ctext;
									break;

								case 4 :
									if (s1.equalsIgnoreCase("title")) {
										if (newsData.hotNews.count < 10)
											newsData.hotNews.names[newsData.hotNews.count] = ctext;
									} else if (s1.equalsIgnoreCase("link")
											&& newsData.hotNews.count < 10)
										newsData.hotNews.values[newsData.hotNews.count] = ctext;
									break;
							}
						}
					}
					type = parser.next();
				} catch (Exception e) {
					// An error whose message contains the entity text after its first character
					// sets type to -1. That value matches no branch, so the next pass only
					// advances the parser; any other error aborts with false.
					String emsg = e.getMessage();
					if (emsg != null && emsg.indexOf("&nbsp;") > 0)
						type = -1;
					else {
						http.startBackgroundTask();
						return false;
					}
				}
			}
		} catch (Exception exce) {
			http.startBackgroundTask();
			return false;
		}
		http.startBackgroundTask();
		return true;
	}

}
