/*
 * Fetches a stock feed for one stock code in run, pulls up to six news items, up to two stock
 * records and a picture address out of the XML into a FinanceStore, and stores the serialized
 * result under the record X_FINANCE_DATA. Control runs loadNews, then saveData and the callback's
 * onReturn on success or onDetach on failure, and afterwards downloads the picture, hands the
 * decoded image to the callback and stores its raw bytes under X_FINANCE_PIC. The tag stack and
 * the two block flags carry parsing state from one XML event to the next.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;

/**
 * Finance data loader.<br>
 * Parser use a XML pull parser.<br>
 */
public final class FinanceLoader implements Runnable {
	/** parsed market information from service provider. */
	private FinanceStore data = new FinanceStore();
	
	/** response stream from service provider. */
	private InputStream stream;
	
	/** connection to service provider. */
	private CookieHttpClient connection;
	
	/** pull parser for finanace XML feed. */
	private XmlParser xmlReader = new XmlParser();
	
	/** stack used to record tree depth of XML tags. */
	private Stack tagStack = new Stack();
	
	/** callback to be notified when parsing finished. */
	private FinanceWidget callback = null;
	
	/** requested stock code. */
	private String stockCode = "";
	
	/**
	 * Set by the start tag of a NewsInfo or StockInfo block and cleared by its end tag; text is
	 * routed by them, so they decide which store slot a value lands in.
	 */
	private boolean inNewsInfo = false;
	private boolean inStockInfo = false;

	public FinanceLoader(String stockCode, FinanceWidget callback) {
		this.stockCode = stockCode;
		this.callback = callback;
	}

	/**
	 * The argument is not compared: any call drops the current callback, and run then skips every
	 * notification.
	 */
	public void clearCallback(FinanceWidget callback) {
		this.callback = null;
	}

	public void run() {
		boolean result = this.loadNews(this.stockCode);
		if (result) {
			this.saveData();
			if (callback != null) {
				callback.onReturn();
			}
		} else {
			if (callback != null) {	// parse error.
				callback.onDetach();
			}
		}
		// Runs whether loading succeeded or not; baseCurrency holds the last PictureUrl text, and
		// without it the callback gets a null icon.
		if (null != this.data.baseCurrency) {
			CookieHttpClient client = new CookieHttpClient();
			InputStream stream = client.openStream(this.data.baseCurrency, "Get", null, null, null, null);
			if (null == stream) {
				client.startBackgroundTask();
				if (callback != null) {
					callback.setIcon(null);
				}
				return;
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] cache = new byte[1024];
				int readSize = 0;
				// Reads 1024-byte chunks until read returns zero or less or throws; bytes read
				// before a failure are kept and still decoded.
				while (true) {
					try {
						readSize = stream.read(cache, 0, cache.length);
					} catch (Exception e) {
						break;
					}
					if (readSize > 0) {
						bos.write(cache, 0, readSize);
					} else {
						break;
					}
				}
				byte[] data = bos.toByteArray();
				Picture bicon = Picture.decodeImage(new ByteArrayInputStream(data));
				if (callback != null) {
					callback.setIcon(bicon);
				}
				// The raw downloaded bytes are stored, not the decoded picture, and the connection
				// is released only after that.
				WebUtils.writeRecord("X_FINANCE_PIC", data, true);
				client.startBackgroundTask();
				System.gc();
				return;
			}
		} else {
			if (callback != null) {
				callback.setIcon(null);
			}
		}
	}

	/**
	 * Serialize parsed finance data and store it.
	 */
	private void saveData() {
		if (this.data != null) {
			FinanceStore store = this.data;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Layout: int news count, then a text and a url string per item, the picture
				// address, int record count, then seven strings per record; null fields become
				// empty strings. One item and one record give an int, two strings, one string, an
				// int and seven strings.
				dos.writeInt(store.count);
				for (int i = 0; i < store.count; i++) {
					dos.writeUTF(store.accounts[i].text == null ? "" : store.accounts[i].text);
					dos.writeUTF(store.accounts[i].url == null ? "" : store.accounts[i].url);
				}
				dos.writeUTF(store.baseCurrency == null ? "" : store.baseCurrency);
				dos.writeInt(store.recordCount);
				for (int i = 0; i < store.recordCount; i++) {
					dos.writeUTF(store.records[i].stockId == null ? "" : store.records[i].stockId);
					dos.writeUTF(store.records[i].stockName == null ? "" : store.records[i].stockName);
					dos.writeUTF(store.records[i].nowPrice == null ? "" : store.records[i].nowPrice);
					dos.writeUTF(store.records[i].yesToday == null ? "" : store.records[i].yesToday);
					dos.writeUTF(store.records[i].openPrice == null ? "" : store.records[i].openPrice);
					dos.writeUTF(store.records[i].maxPrice == null ? "" : store.records[i].maxPrice);
					dos.writeUTF(store.records[i].minPrice == null ? "" : store.records[i].minPrice);
				}
				WebUtils.writeRecord("X_FINANCE_DATA", bos.toByteArray(), true);
			} catch (Exception e) {
				// Failures are only printed, so run still reports onReturn when storing fails.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load company finance from service provider.
	 * 
	 * @return <code>true</code> if web service susccess,
	 *         <code>false</code> if network down or parse error occured.
	 */
	private boolean loadNews(String stockCode) {
		try {
			this.connection = new CookieHttpClient();
			// Counts fetches, clamped to 0..100000; at 100000 it stays 100000.
			Settings.widgetUpdateCount = Math.max(0, Math.min(Settings.widgetUpdateCount + 1, 100000));
			this.stream = this.connection.openStream("http://caijing.3g.cn/widgets/caijingwidgets.aspx?st=" + stockCode, "Get", null, null, null, null);
			if (this.stream == null) {
				this.connection.startBackgroundTask();
				return false;
			}
			this.xmlReader.parse(this.stream, null);
			int event = this.xmlReader.next();
			while (event != 1) {	// until end of document.
				try {
					switch (event) {
						case 0:	// start of document.
							break;
						case 2:	// start tag.
							// Every start tag is pushed so that its end tag can pop it and text
							// can peek at the innermost open element.
							this.tagStack.push(this.xmlReader.getName());
							if (this.xmlReader.getName().equalsIgnoreCase("NewsInfo")) {
								this.inNewsInfo = true;
							} else if (this.xmlReader.getName().equalsIgnoreCase("StockInfo")) {
								this.inStockInfo = true;
							}
							break;
						case 3:	// end tag.
							String endTag = this.tagStack.pop().toString();
							if (endTag.equalsIgnoreCase("NewsInfo")) {
								if (this.inNewsInfo) {
									// The slot being filled is index count; closing a block
									// advances it, and once six news items or two records are
									// complete the count stops and the text checks skip any
									// further blocks.
									if (this.data.count < 6) {
										this.data.count++;
									}
									this.inNewsInfo = false;
								}
							} else if (endTag.equalsIgnoreCase("StockInfo")) {
								if (this.inStockInfo) {
									if (this.data.recordCount < 2) {
										this.data.recordCount++;
									}
									this.inStockInfo = false;
								}
							}
							break;
						case 4:	// text.
							String t = this.xmlReader.getText();
							if (t != null && t.length() > 0) {
								// Drops CR and LF, keeps only the first space of a run and trims;
								// line breaks do not reset the space flag, so "  12.5 \r\n  up"
								// becomes "12.5 up".
								StringBuffer buffer = new StringBuffer();
								char[] caT = t.toCharArray();
								boolean space = false;
								for (int i = 0; i < caT.length; i++) {
									if (caT[i] == '\r' || caT[i] == '\n') {
										continue;
									}
									if (caT[i] != ' ' || (caT[i] == ' ' && space == false)) {
										buffer.append(caT[i]);
									}
									if (caT[i] == ' ') {
										space = true;
									} else {
										space = false;
									}
								}
								t = buffer.toString().trim();
								if (t != null && t.length() > 0) {
									String text = t;
									// Peek gives the innermost open element, which names the field
									// the text belongs to.
									String tag = this.tagStack.peek().toString();
									if (this.inNewsInfo) {
										// Url text goes into the slot's text field and Title text
										// into its url field, and saveData writes them out in that
										// same order.
										if (tag.equalsIgnoreCase("Url")) {
											if (this.data.count < 6) {
												this.data.accounts[this.data.count].text = text;
											}
										} else if (tag.equalsIgnoreCase("Title")) {
											if (this.data.count < 6) {
												this.data.accounts[this.data.count].url = text;
											}
										}
									} else if (this.inStockInfo) {
										if (tag.equalsIgnoreCase("StockId")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].stockId = text;
											}
										} else if (tag.equalsIgnoreCase("StockName")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].stockName = text;
											}
										} else if (tag.equalsIgnoreCase("NowPrice")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].nowPrice = text;
											}
										} else if (tag.equalsIgnoreCase("YesToday")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].yesToday = text;
											}
										} else if (tag.equalsIgnoreCase("OpenPrice")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].openPrice = text;
											}
										} else if (tag.equalsIgnoreCase("MaxPrice")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].maxPrice = text;
											}
										} else if (tag.equalsIgnoreCase("MinPrice")) {
											if (this.data.recordCount < 2) {
												this.data.records[this.data.recordCount].minPrice = text;
											}
										}
									} else {
										// Outside both blocks only PictureUrl is kept; a later
										// PictureUrl replaces an earlier one.
										if (tag.equalsIgnoreCase("PictureUrl")) {
											this.data.baseCurrency = text;
										}
									}
								}
							}
							break;
						default:
					}
					event = this.xmlReader.next();
				} catch (Exception e) {
					String message = e.getMessage();
					// An entity error mentioning &nbsp; is skipped. Setting event to -1 matches no
					// case, so the loop moves to the next event instead of failing.
					if (message != null && message.indexOf("&nbsp;") > 0) {
						// The entity text must appear past position zero of the message; a message
						// that starts with it still aborts the load.
						event = -1;
						continue;	// ignore this exception.
					} else {	// unknow parse error.
						// Any other parse error ends the load as a failure after releasing the
						// connection.
						this.connection.startBackgroundTask();
						return false;
					}
				}
			}
		} catch (Exception e) {	// network or server problem.
			// Network or stream errors end the load as a failure, so run calls onDetach.
			this.connection.startBackgroundTask();
			return false;
		}
		this.connection.startBackgroundTask();
		return true;
	}
}
