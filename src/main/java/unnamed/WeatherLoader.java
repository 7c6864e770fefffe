/*
 * Fetches a weather feed for one city code in run and fills the entries of a WeatherStore, then
 * saves the store and calls cancelUpdate, or calls onUpdateFinished when loading fails.
 * handleStartTag reads the days count under city, capped at five, and marks children of a day
 * element; text events then use the tag stack, inDay and dayIndex to fill the current day's entry.
 * The first day's date is packed into the store's count, temperatures are split into two ints and
 * the weather text is mapped to a small code.
 */
package unnamed;

import java.io.InputStream;
import java.util.Stack;

/**
 * Weather XML data loader.
 * <br> Parser use a XML pull parser.
 */
public final class WeatherLoader implements Runnable {
	/** weather information in XML from service provider. */
	private WeatherStore forecast = new WeatherStore(this);
	
	/** input stream looks like &lt;day&gt;&lt;dayname&gt;&lt;weather&gt;&lt;temperature&gt;&lt;/day&gt;. */
	private InputStream stream;
	
	/** connection to service provider. */
	private CookieHttpClient connection;
	
	/** pull parser for weather XML feed. */
	private XmlParser xmlReader = new XmlParser();
	
	/** stack used to record tree depth of XML tags. */
	private Stack tagStack = new Stack();
	
	/**
	 * Set when an element opens directly under day and cleared by any end tag, so text is read
	 * only from children of day, not from day itself.
	 */
	private boolean inDay = false;
	
	/**
	 * Counts closed day elements and selects the store entry that text is written to.
	 */
	private int dayIndex = 0;
	
	/** callback to be notified when parsing finished. */
	private WeatherWidget callback = null;
	
	/** current city code. */
	private String cityCode;

	public WeatherLoader(String cityCode, WeatherWidget callback) {
		this.cityCode = cityCode;
		this.callback = callback;
	}

	/**
	 * Ignores its argument and drops the callback, so run then notifies nobody.
	 */
	public void clearCallback(WeatherWidget callback) {
		this.callback = null;
	}

	public void run() {
		boolean result = this.loadWeather(this.cityCode);
		if (result) {
			if (this.forecast != null) {
				this.forecast.save();
			}
			if (callback != null) {
				callback.cancelUpdate();
			}
		} else {
			if (callback != null) {	// parse error.
				callback.onUpdateFinished();
			}
		}
	}

	/**
	 * Load weather information from service provider.
	 * 
	 * @return <code>true</code> if web service susccess,
	 *         <code>false</code> if network down or parse error occured.
	 */
	private boolean loadWeather(String cityCode) {
		try {
			this.connection = new CookieHttpClient();
			// Counts fetches, clamped to 0..100000.
			Settings.widgetUpdateCount = Math.max(0, Math.min(Settings.widgetUpdateCount + 1, 100000));
			this.stream = this.connection.openStream("http://news.3g.net.cn/foryou/weather/Widgets/readXML.aspx?cid=" + cityCode, "Get", null, null, null, null);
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
							this.handleStartTag();
							break;
						case 3:	// end tag.
							this.inDay = false;
							// Pops the element being closed; only a closing day moves text on to
							// the next entry.
							if (this.tagStack.pop().toString().equalsIgnoreCase("day")) {
								this.dayIndex++;	// one day end.
							}
							break;
						case 4:	// text.
							String t;
							t = this.xmlReader.getText();
							if (t != null && t.length() > 0) {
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
									// Text is used only inside a day child and only when the store
									// returns an entry for the current index.
									WeatherEntry weather = this.forecast.getEntry(this.dayIndex);
									if (this.inDay && null != weather && null != text) {
										String tag = this.tagStack.peek().toString();
										if (tag.equalsIgnoreCase("dayname")) {
											// e.g. 1月15日.
											if (0 == this.dayIndex) {
												// Only day zero's name is parsed: "1月15日" gives
												// month 1 and day 15, stored as (1 << 16) + 15 =
												// 65551. A non-numeric part makes parseInt throw,
												// which fails the whole load.
												int dividerPos = text.indexOf(26376);	// 月.
												int dividerPos2 = text.indexOf(26085);	// 日.
												if (dividerPos > 0 && dividerPos2 > 0) {
													String month = text.substring(0, dividerPos);
													String day = text.substring(dividerPos + 1, dividerPos2);
													int monthValue = Integer.parseInt(month);
													int dayValue = Integer.parseInt(day);
													this.forecast.count = (monthValue << 16) + dayValue;
												}
											}
										} else if (tag.equalsIgnoreCase("temperature")) {
											// eg 12℃/3℃.
											String high, low;
											// "12℃/3℃" splits at the slash into "12" and "3" after
											// cutting each part at its ℃ sign; the first goes into
											// code and the second into high. Both parts need text
											// before the slash and before the sign.
											int dividerPos = text.indexOf('/');
											if (dividerPos > 0) {
												high = text.substring(0, dividerPos);
												low = text.substring(dividerPos + 1);
												int dividerPos1 = high.indexOf("℃");
												int dividerPos2 = low.indexOf("℃");
												if (dividerPos1 > 0 && dividerPos2 > 0) {
													high = high.substring(0, dividerPos1);
													low = low.substring(0, dividerPos2);
													weather.code = Integer.parseInt(high);
													weather.high = Integer.parseInt(low);
												}
											}
										} else if (tag.equalsIgnoreCase("weather")) {
											weather.name = text;
											// Checks run in a fixed order and the first match
											// wins, so text with both 雷 and 雨 gives 5, not 4, and
											// text with 晴 but no 云 keeps 0. The result is stored
											// in low.
											int code = 0;
											if (text.indexOf("雾") >= 0) {
												code = 8;	// wu.
											} else if (text.indexOf("雹") >= 0) {
												code = 7;	// bao.
											} else if (text.indexOf("雪") >= 0) {
												code = 6;	// xue.
											} else if (text.indexOf("雷") >= 0) {
												code = 5;	// lei.
											} else if (text.indexOf("雨") >= 0) {
												code = 4;	// yu.
											} else if (text.indexOf("阴") >= 0) {
												code = 3;	// yin.
											} else if (text.indexOf("云") >= 0 && text.indexOf("晴") < 0) {
												code = 2;	// duoyun.
											} else if (text.indexOf("云") >= 0 && text.indexOf("晴") >= 0) {
												code = 1;	// qing.
											}
											weather.low = code;
										} else if (tag.equalsIgnoreCase("wind")) {
											// not used.
										} else if (tag.equalsIgnoreCase("pic1")) {
											// not used.
										} else if (tag.equalsIgnoreCase("pic2")) {
											// not used.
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
					// An &nbsp; entity error, found past position zero, is skipped by routing -1
					// through the default case on to the next event.
					if (message != null && message.indexOf("&nbsp;") > 0) {
						event = -1;
						continue;	// ignore this exception.
					} else {	// unknow parse error.
						// Any other error, including a parseInt failure, ends the load as a
						// failure.
						this.connection.startBackgroundTask();
						return false;
					}
				}
			}
		} catch (Exception e) {	// network or server problem.
			this.connection.startBackgroundTask();
			return false;
		}
		this.connection.startBackgroundTask();
		return true;
	}
	
	/**
	 * Inspects the parent, the stack top, before pushing the new element, so the first start tag
	 * is pushed unchecked.
	 */
	private void handleStartTag() {
		if (!this.tagStack.empty()) {
			String tag = this.tagStack.peek().toString();
			if (tag.equalsIgnoreCase("city")) {	// <days count="...">.
				if (this.xmlReader.getName().equalsIgnoreCase("days")) {
					for (int i = 0; i < this.xmlReader.getAttributeCount(); i++) {
						if (this.xmlReader.getAttributeName(i) != null && this.xmlReader.getAttributeName(i).equalsIgnoreCase("count")) {
							// A count of 7 is stored as 5; a non-numeric count throws into the
							// caller's handler.
							WeatherStore.setSize(this.forecast, Integer.parseInt(this.xmlReader.getAttributeValue(i)));
							if (WeatherStore.getSize(this.forecast) > 5) {
								WeatherStore.setSize(this.forecast, 5);
							}
						}
					}
				}
			} else if (tag.equalsIgnoreCase("day")) {	// parent.
				this.inDay = true;
			}
		}
		// Pushed last so that later text and end tags see this element on top.
		this.tagStack.push(this.xmlReader.getName());
	}
}
