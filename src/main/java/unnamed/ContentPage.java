/*
 * Builds and shows a scrolling page of laid-out widgets: text, images, form controls, separators,
 * list ordinals and expandable sections. Each add method records an Object[6] layout entry, places
 * the widget in a flowing row model (cursorY, lineHeight, lineWidth, lineItems) and then adds it
 * as a child. The children list holds the scroll bar first when there is one, so a layout entry's
 * index is the child index minus that offset. Key handlers move focus among selectable children
 * and scroll, with animation done through SplineMotion children driven by onTick. onWidgetEvent
 * lays out a paragraph again when a child changes size and shifts everything below it. Building
 * methods hold lock; key handling and painting do not take it.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import java.util.Stack;

public final class ContentPage extends WidgetContainer implements WidgetListener, KeyHandler {
	private String title;

	private String url;

	private String baseUrl;

	private String charset;

	/**
	 * Kept only when setPageInfo gets a non-null root; clearPage resets it to null.
	 */
	private Picture rootElement;

	/**
	 * Horizontal and vertical spacing unit. It is the right margin, the base indent and the
	 * per-level list indent, and it is added below the content bottom.
	 */
	public int margin;

	/**
	 * Passed to TextItem.layout and used as the gap above text that wraps onto a fresh row.
	 */
	public int lineSpacing;

	/**
	 * Negative values turn off background fill, the empty-page placeholder and night-mode handling
	 * of capture bands in paintContent.
	 */
	private int bgColor;

	/**
	 * Null when the page was built without a scroll bar. When present it is always child 0, and
	 * the index arithmetic elsewhere depends on this.
	 */
	private ScrollBar scrollBar;

	/**
	 * Vertical translation of the content. It is 0 at the top and negative when scrolled down,
	 * kept within [height - contentHeight, 0], so getScrollOffset reports it as a positive
	 * distance.
	 */
	private int scrollY;

	/**
	 * Target of the running scroll motion. scrollBy jumps scrollY here before starting a new
	 * motion, so repeated presses add up instead of restarting from a mid-animation position.
	 */
	private int pendingOffset;

	/**
	 * Bottom of the laid-out content plus margin, set through setContentBottom. A value of 0 or
	 * less makes paintContent draw the empty placeholder.
	 */
	private int contentHeight;

	/**
	 * True between onKeyDown and onKeyUp of an up/down key in scroll mode 1, so a held key starts
	 * its fling only once.
	 */
	private boolean pressing;

	/**
	 * Signed pixels per tick for a held up/down key. Positive means down, and onTick grows its
	 * size by one each tick.
	 */
	private int flingVelocity;

	/**
	 * Child index of the selected widget, or -1 when nothing has focus.
	 */
	private int focusIndex;

	/**
	 * Candidate focus index. updateFocusOnScroll promotes it once the candidate scrolls into view.
	 */
	private int nextFocus;

	/**
	 * Focus index stored by toggleFocus(true) and restored by toggleFocus(false).
	 */
	private int savedFocus;

	/**
	 * 1 scrolls by pages and picks focus from what is visible; 2 moves focus first and scrolls a
	 * line only when focus cannot move.
	 */
	private int scrollMode;

	/**
	 * X where rows start. It equals margin plus the current list indent.
	 */
	private int leftMargin;

	/**
	 * Top of the row now being filled.
	 */
	private int cursorY;

	/**
	 * Horizontal extent already used on the current row, measured from leftMargin.
	 */
	private int lineWidth;

	/**
	 * Height of the current row. Inline items are bottom-aligned to it.
	 */
	private int lineHeight;

	private int defaultPadding;

	/**
	 * Widgets on the current row, kept so they can be aligned again when a taller item joins.
	 */
	private ObjectList lineItems;

	// One Object[6] per laid out child: widget, gap, alignment flags,
	// low flag bits, left margin, enclosing expandable item.
	private ObjectList layoutEntries;

	/**
	 * Open list Buckets, pushed by addDivider and popped by endList. While it is not empty, the
	 * first inline item of a row is not turned into a row start.
	 */
	private Stack containerStack;

	/**
	 * Cumulative indents pushed by pushMargin. The top value plus margin gives leftMargin.
	 */
	private Stack marginStack;

	/**
	 * Radio group of the most recent radio option. Consecutive options with the same name share
	 * it.
	 */
	private NamedList namedList;

	/**
	 * True while onWidgetEvent replays a paragraph. It stops the place methods from moving the
	 * content bottom and stops onTick from scrolling.
	 */
	private boolean relayouting;

	/**
	 * ValueProperty objects in creation order. Variables go to the last one while currentScript is
	 * set.
	 */
	private ObjectList scripts;

	/**
	 * Non-null between beginScript and clearScripts. While it is null, variables go to
	 * defaultScript.
	 */
	private ValueProperty currentScript;

	/**
	 * Created on demand for variables that arrive with no current script. findVariable searches
	 * only this one.
	 */
	private ValueProperty defaultScript;

	/**
	 * Background bands as int[3] {top, bottom, color} in content coordinates, filled by
	 * popCapture.
	 */
	private ObjectList clearRanges;

	/**
	 * Open captures as int[3] whose top is the content height at beginCapture.
	 */
	private Stack captureStack;

	/**
	 * Open expandable section. While it is set, new entries record it in slot 5, and text and
	 * images register with it.
	 */
	private ExpandableItem expandableItem;

	/**
	 * Scroll animation. It is added as a child so it is ticked, and removed once done.
	 */
	private SplineMotion motion;

	/**
	 * Monitor for the building and event methods, guarding the layout state shared with
	 * onWidgetEvent.
	 */
	private Object lock;

	/**
	 * When true, key codes 52 and 54 no longer page the view; mapped actions 2 and 5 still do.
	 */
	private boolean scrollLocked;

	/**
	 * -1 means no limit. Otherwise addText refuses text once the content would exceed this height.
	 */
	private int maxViewportHeight;

	/**
	 * Incremented per repeated up/down key down outside scroll mode 1; nothing here reads it.
	 */
	private int keyPressCount;

	/**
	 * The x argument is ignored, and the page is always placed at x 0 with a scroll bar.
	 */
	public ContentPage(int x, int y, int width, int height) {
		// Delegates with the scroll bar on, so every page built this way has one as child 0.
		this(0, y, width, height, true);
	}

	public ContentPage(int x, int y, int width, int height, boolean withScrollBar) {
		// All working collections must exist before clearPage runs at the end, because clearPage
		// clears them rather than creating them.
		super(1, x, y, width, height);
		this.scrollMode = 1;
		this.namedList = null;
		this.relayouting = false;
		this.scripts = null;
		this.defaultScript = null;
		this.clearRanges = null;
		this.expandableItem = null;
		this.lock = new Object();
		this.scrollLocked = false;
		this.keyPressCount = 1;
		this.margin = 4;
		this.lineSpacing = 1;
		if (withScrollBar) {
			// A 7 pixel bar flush with the right edge, one pixel below the top, spanning height
			// minus one.
			this.scrollBar = new ScrollBar(width - 7 - 1, 1, 7, height - 1, false,
					UiTheme.scrollTop, UiTheme.scrollBottom,
					UiTheme.scrollMiddle);
			this.addChild(this.scrollBar);
		}
		this.lineItems = new ObjectList();
		this.layoutEntries = new ObjectList();
		this.containerStack = new Stack();
		this.marginStack = new Stack();
		this.captureStack = new Stack();
		this.scripts = new ObjectList();
		this.clearRanges = new ObjectList();
		this.maxViewportHeight = -1;
		// Resets title, layout and focus state and puts the scroll bar back as the first child.
		this.clearPage();
	}

	/**
	 * Each null argument leaves the current value untouched, so the page info can be filled in
	 * over several calls.
	 */
	public final void setPageInfo(String title, String url, String baseUrl, String charset, Picture root) {
		if (title != null) {
			this.title = title;
		}
		if (url != null) {
			this.url = url;
		}
		if (baseUrl != null) {
			int slash;
			// 47 is '/'. A value that already ends with a slash is kept as is.
			if ((slash = baseUrl.lastIndexOf(47)) == baseUrl.length() - 1) {
				this.baseUrl = baseUrl;
			} else if (slash == 6 || slash == 7) {
				// the only slashes are those after the scheme
				this.baseUrl = new StringBuffer().append(baseUrl).append("/")
						.toString();
			} else {
				// Drops the last path segment and keeps the slash. With no slash at all, slash is
				// -1 and substring(0, 0) leaves it empty.
				this.baseUrl = baseUrl.substring(0, slash + 1);
			}
		}
		if (charset != null) {
			this.charset = charset;
		}
		if (root != null) {
			this.rootElement = root;
		}
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getUrl() {
		return this.url;
	}

	public final String getBaseUrl() {
		return this.baseUrl;
	}

	public final String getCharset() {
		return this.charset;
	}

	public final Picture getRootElement() {
		return this.rootElement;
	}

	public final void setBgColor(int color) {
		this.bgColor = color;
	}

	public final void setScrollMode(int mode) {
		this.scrollMode = 2;
	}

	/**
	 * Adds an image loaded from a source. flags carries the row placement in its high nibble and a
	 * sub-position in its low nibble.
	 */
	public final ImageBlock addImageBlock(String source, int sourceType, int width, int height, int flags,
			int gap, int style, String link) {
		Object[] entry;
		synchronized (this.lock) {
			// 32 joins the current row, and any other value starts a new row. subPos is stored in
			// the entry but not used for placement.
			int pos = flags & 240;
			int subPos = flags & 15;
			// The first inline item with no row under way and outside any list is re-added as a
			// row start (16), so it begins at leftMargin.
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addImageBlock(source, sourceType, width, height, 16, gap, style, link);
			}
			ImageBlock image = new ImageBlock(width, height, style, source, sourceType, link);
			// Slot order: widget, gap, placement, sub-position, left margin at add time, owning
			// expandable section. onWidgetEvent reads these back when it lays a paragraph out
			// again.
			entry = new Object[6];
			entry[0] = image;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			// The entry is recorded before addChild so entry i stays matched with child i plus the
			// scroll bar offset.
			this.layoutEntries.add(entry);
			this.placeWidget(image, gap, pos);
			if (this.expandableItem != null) {
				this.expandableItem.addContent(image, null);
			}
			this.addChild(image);
			// The first focusable widget added to a page without focus is selected, provided
			// moveFocusTo finds it on screen.
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return image;
		}
	}

	/**
	 * Same as the source-based overload but wraps an already decoded Picture.
	 */
	public final ImageBlock addImageBlock(Picture picture, int flags, int gap, int style,
			String link) {
		Object[] entry;
		synchronized (this.lock) {
			int pos = flags & 240;
			int subPos = flags & 15;
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addImageBlock(picture, 16, gap, style, link);
			}
			ImageBlock image = new ImageBlock(picture, style, link);
			entry = new Object[6];
			entry[0] = image;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(image, gap, pos);
			if (this.expandableItem != null) {
				this.expandableItem.addContent(image, null);
			}
			this.addChild(image);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return image;
		}
	}

	/**
	 * Adds a run of text that may wrap across rows. Returns null once maxViewportHeight is
	 * exceeded.
	 */
	public final TextItem addText(String text, TextMetrics metrics, int style, int flags,
			int gap, String link) {
		Object[] entry;
		synchronized (this.lock) {
			int pos = flags & 240;
			int subPos = flags & 15;
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addText(text, metrics, style, 16, gap, link);
			}
			// Content already past the height limit: nothing more is laid out.
			if (this.maxViewportHeight > 0
					&& this.contentHeight > this.maxViewportHeight) {
				return null;
			}
			TextItem textItem = new TextItem(text, metrics, style, link);
			entry = new Object[6];
			entry[0] = textItem;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.placeText(textItem, gap, pos);
			// This text would push the content past the limit. It is returned as null without
			// being recorded, registered or added as a child, although placeText has already
			// advanced the row state.
			if (this.maxViewportHeight > 0
					&& this.contentHeight > this.maxViewportHeight) {
				return null;
			}
			// Recorded after placement, which is still before addChild, so entry and child indices
			// stay aligned.
			this.layoutEntries.add(entry);
			if (this.expandableItem != null) {
				this.expandableItem.addContent(textItem, text);
			}
			this.addChild(textItem);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return textItem;
		}
	}

	/**
	 * Adds a menu or input control whose events come back through onWidgetEvent. Unlike text and
	 * images, it is not registered with an open expandable section.
	 */
	public final MenuItem2 addMenuItem(int id, String name, String label, String hint,
			TextMetrics metrics, int columns, int rows, int maxLength, int flags, int gap) {
		Object[] entry;
		synchronized (this.lock) {
			int pos = flags & 240;
			int subPos = flags & 15;
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addMenuItem(id, name, label, hint, metrics, columns, rows, maxLength, 16, gap);
			}
			Object obj = null;
			MenuItem2 menuItem;
			// A label with maxLength at Integer.MAX_VALUE picks the labelled form sized to the
			// remaining row width; anything else builds the form from columns, rows and maxLength.
			if (label != null && maxLength == Integer.MAX_VALUE) {
				menuItem = new MenuItem2(id, name, label, hint, metrics, this.getWidth()
						- this.leftMargin - this.margin);
			} else {
				menuItem = new MenuItem2(id, name, hint, columns, rows, maxLength);
			}
			menuItem.setListener((WidgetListener) this);
			entry = new Object[6];
			entry[0] = menuItem;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(menuItem, gap, pos);
			this.addChild(menuItem);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return menuItem;
		}
	}

	/**
	 * Adds a drop-down choice sized to the width between leftMargin and the right margin.
	 * Selection changes reach onWidgetEvent as type 260.
	 */
	public final OptionMenu addSelect(String name, String[] labels, String[] values,
			String[] hints, int selected, TextMetrics metrics, int flags, int gap) {
		Object[] entry;
		synchronized (this.lock) {
			int pos = flags & 240;
			int subPos = flags & 15;
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addSelect(name, labels, values, hints, selected, metrics, 16, gap);
			}
			OptionMenu optionMenu = new OptionMenu(name, labels, values, hints, selected, metrics, this.getWidth()
					- this.leftMargin - this.margin);
			optionMenu.setListener((WidgetListener) this);
			entry = new Object[6];
			entry[0] = optionMenu;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(optionMenu, gap, pos);
			this.addChild(optionMenu);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return optionMenu;
		}
	}

	/**
	 * Always starts a new row (16) with sub-position 0; the flags argument does not affect
	 * placement.
	 */
	private OptionButton addOptionButton(String name, String label, TextMetrics metrics,
			int width, int style, int foreground, int background, int flags, int gap, Picture[] images) {
		Object[] entry;
		synchronized (this.lock) {
			// Width is capped at the room left on a row. For example, a page 240 wide with
			// leftMargin 4 and margin 4 allows at most 232.
			OptionButton button = new OptionButton(name, label, metrics, Math.min(width, this
					.getWidth()
					- this.leftMargin - this.margin), style, foreground, background, images);
			entry = new Object[6];
			entry[0] = button;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(16);
			entry[3] = new Integer(0);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(button, gap, 16);
			this.addChild(button);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return button;
		}
	}

	public final OptionButton addButton(String name, String label, TextMetrics metrics,
			int width, int style, int foreground, int background, int gap) {
		return this.addOptionButton(name, label, metrics, width, style, foreground, background, 16, gap, null);
	}

	/**
	 * Adds a radio option and groups it with the previous option when the names match.
	 */
	public final RadioOption addRadioOption(String name, String value, boolean checked,
			int flags, int gap) {
		Object[] entry;
		synchronized (this.lock) {
			int pos = flags & 240;
			int subPos = flags & 15;
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addRadioOption(name, value, checked, 16, gap);
			}
			boolean newGroup = false;
			// Only consecutive options share a group. Names A, B, A produce three groups, because
			// each change of name makes a new NamedList.
			if (this.namedList == null || !name.equals(this.namedList.getName())) {
				this.namedList = new NamedList(name);
				newGroup = true;
			}
			// The first option of each new group is created checked whatever the caller passed.
			RadioOption radio = new RadioOption(name, value, newGroup ? true : checked,
					this.namedList);
			entry = new Object[6];
			entry[0] = radio;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(radio, gap, pos);
			this.addChild(radio);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return radio;
		}
	}

	/**
	 * Adds a checkbox-style toggle; placement follows the same flags rules as the other controls.
	 */
	public final ToggleButton addToggleButton(String name, String value, boolean checked,
			int flags, int gap) {
		Object[] entry;
		synchronized (this.lock) {
			int pos = flags & 240;
			int subPos = flags & 15;
			if (this.lineItems.size() == 0 && pos == 32
					&& this.containerStack.empty()) {
				return this.addToggleButton(name, value, checked, 16, gap);
			}
			ToggleButton toggle = new ToggleButton(name, value, checked);
			entry = new Object[6];
			entry[0] = toggle;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(pos);
			entry[3] = new Integer(subPos);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(toggle, gap, pos);
			this.addChild(toggle);
			if (this.focusIndex == -1) {
				this.moveFocusTo(true, false, 0);
			}
			this.releaseBuffer();
			return toggle;
		}
	}

	/**
	 * Adds a horizontal rule on its own row, spanning the full width between leftMargin and the
	 * right margin.
	 */
	public final Separator addSeparator(int percent, int thickness, int color, int gap) {
		Object[] entry;
		synchronized (this.lock) {
			int separatorWidth = (this.getWidth() - this.leftMargin - this.margin) * 100 / 100;
			Separator separator = new Separator(separatorWidth, thickness, color);
			entry = new Object[6];
			entry[0] = separator;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(16);
			entry[3] = new Integer(0);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			this.placeWidget(separator, gap, 16);
			this.addChild(separator);
			this.releaseBuffer();
			return separator;
		}
	}

	/**
	 * Opens a list: its Bucket becomes the source for startListItem labels, and the indent grows
	 * one level.
	 */
	public final void addDivider(int listType, int start, int style) {
		synchronized (this.lock) {
			Bucket bucket = new Bucket(listType, start, style);
			this.containerStack.push(bucket);
			this.pushMargin();
		}
	}

	/**
	 * Closes the innermost list and its indent. An extra call with no open list does nothing.
	 */
	public final void endList() {
		synchronized (this.lock) {
			if (this.containerStack.empty()) {
				return;
			}
			this.containerStack.pop();
			this.popMargin();
		}
	}

	/**
	 * Starts a list item by placing its ordinal label so it ends at leftMargin, hanging in the
	 * indent. Returns null outside a list.
	 */
	public final OrdinalLabel startListItem() {
		Object[] entry;
		synchronized (this.lock) {
			if (this.containerStack.empty()) {
				return null;
			}
			OrdinalLabel label = new OrdinalLabel((Bucket) this.containerStack.peek());
			entry = new Object[6];
			entry[0] = label;
			// Gap 6 and placement 16 match the manual placement below, and onWidgetEvent handles
			// OrdinalLabel entries specially when it lays them out again.
			entry[1] = new Integer(6);
			entry[2] = new Integer(16);
			entry[3] = new Integer(0);
			entry[4] = new Integer(this.leftMargin);
			entry[5] = this.expandableItem;
			this.layoutEntries.add(entry);
			// The new row begins 6 pixels below the current row. The label's height becomes the
			// row height, so following inline items align to it.
			this.cursorY = this.cursorY + this.lineHeight + 6;
			this.lineHeight = label.getHeight();
			label.posY = this.cursorY;
			label.posX = this.leftMargin - label.getWidth();
			this.lineWidth = 0;
			this.lineItems.clear();
			this.setContentBottom(this.cursorY + this.lineHeight + this.margin);
			if (this.expandableItem != null) {
				this.expandableItem.addContent(label, null);
			}
			this.addChild(label);
			this.releaseBuffer();
			return label;
		}
	}

	public final void pushMargin() {
		synchronized (this.lock) {
			// Each nested level adds margin on top of the level above. Example: margin 4 gives a
			// left margin of 8 inside one level and 12 inside two.
			int i = 0;
			if (!this.marginStack.empty()) {
				i = ((Integer) this.marginStack.peek()).intValue();
			}
			i += this.margin;
			this.marginStack.push(new Integer(i));
			this.leftMargin = i + this.margin;
		}
	}

	/**
	 * Drops one indent level. For example, with margin 4 the stack [4, 8] gives leftMargin 12; one
	 * pop gives 8, and the next gives 4, the value clearPage starts from.
	 */
	public final void popMargin() {
		synchronized (this.lock) {
			int i = 0;
			if (!this.marginStack.empty()) {
				this.marginStack.pop();
				if (!this.marginStack.empty()) {
					i = ((Integer) this.marginStack.peek()).intValue();
				}
			}
			this.leftMargin = i + this.margin;
		}
	}

	/**
	 * Opens a script block that later setScriptVariable calls fill. A null name is stored as an
	 * empty string.
	 */
	public final void beginScript(String name, String method) {
		synchronized (this.lock) {
			if (name == null) {
				name = "";
			}
			ValueProperty script = new ValueProperty(this, name, method, null);
			this.currentScript = script;
			this.scripts.add(script);
		}
	}

	/**
	 * Sets the target of the last script: action resolved against baseUrl, method defaulting to
	 * "get", and the flag stored as changed. Ignored when no script is current.
	 */
	public final void addGo(String action, String method, boolean flag) {
		synchronized (this.lock) {
			if (this.scripts.size() == 0 || this.currentScript == null) {
				return;
			}
			ValueProperty script = (ValueProperty) this.scripts.get(this.scripts
					.size() - 1);
			script.label = WebUtils.resolveUrl(action == null ? "" : action, this.baseUrl);
			script.accessorPrefix = method == null ? "get" : method;
			script.changed = flag;
		}
	}

	/**
	 * Ends the current script but keeps every script in the list, so findScript still sees them.
	 * Later variables go to defaultScript.
	 */
	public final void clearScripts() {
		synchronized (this.lock) {
			this.currentScript = null;
		}
	}

	/**
	 * Records a variable on the current script, or on defaultScript when none is current. A null
	 * key is ignored and a null value is stored as "".
	 */
	public final void setScriptVariable(String key, Object value) {
		synchronized (this.lock) {
			if (key == null) {
				return;
			}
			if (value == null) {
				value = "";
			}
			if(this.scripts.size() == 0 || this.currentScript == null) {
				if (this.defaultScript == null) {
					this.defaultScript = new ValueProperty(this, "default",
							"get", null);
				}
				ValueProperty.postEvent(this.defaultScript, key, value);
			} else {
				ValueProperty script = (ValueProperty) this.scripts
				.get(this.scripts.size() - 1);
				ValueProperty.postEvent(script, key, value);
			}
		}
	}

	/**
	 * Searches only defaultScript from its newest event backwards, so the latest value set for a
	 * key wins. Returns null when nothing matches or no default script exists.
	 */
	public final KeyedValue findVariable(String key) {
		if (key == null || this.defaultScript == null) {
			return null;
		}
		for (int i = this.defaultScript.events.size() - 1; i >= 0; --i) {
			KeyedValue keyed = (KeyedValue) this.defaultScript.events.get(i);
			if (key.equals(keyed.key)) {
				return keyed;
			}
		}
		return null;
	}

	public final NamedList getCookieJar() {
		return this.namedList;
	}

	/**
	 * Finds the first script, in creation order, that holds an event whose value equals the given
	 * object. That event is stored as the script's pendingEvent before the script is returned.
	 * onKeyPress and onWidgetEvent pass a widget here to find the script it belongs to.
	 */
	public final ValueProperty findScript(Object value) {
		if (value == null || this.scripts.size() == 0) {
			return null;
		}
		ValueProperty obj = null;
		for (int i = 0; i < this.scripts.size(); i++) {
			ValueProperty script = (ValueProperty) this.scripts.get(i);
			for (int j = 0; j < script.events.size(); j++) {
				KeyedValue keyed = (KeyedValue) script.events.get(j);
				if (keyed.value.equals(value)) {
					script.pendingEvent = keyed;
					return script;
				}
			}
		}
		return null;
	}

	/**
	 * Opens a background band starting at the current content bottom. The bottom stays -1 until
	 * popCapture. Always returns true.
	 */
	public final boolean beginCapture(int color) {
		synchronized (this.lock) {
			int[] range = new int[3];
			range[0] = this.contentHeight;
			range[1] = -1;
			range[2] = color;
			this.captureStack.push(range);
			return true;
		}
	}

	/**
	 * Closes the innermost band and keeps it only if content was added since it opened. For
	 * example, opened at 100 and closed at 160, it covers 99 to 158.
	 */
	public final void popCapture() {
		synchronized (this.lock) {
			if (this.captureStack.empty()) {
				return;
			}
			int[] range = (int[]) this.captureStack.pop();
			if (range[0] < this.contentHeight) {
				range[0]--;
				range[1] = this.contentHeight - 2;
				this.clearRanges.add(range);
			}
		}
	}

	/**
	 * Opens a collapsible section across the remaining width. While one is open, further calls are
	 * ignored, so sections do not nest.
	 */
	public final void beginExpandable(TextMetrics metrics, int gap) {
		Object[] entry;
		synchronized (this.lock) {
			if (this.expandableItem != null) {
				return;
			}
			int i = this.getWidth() - this.leftMargin - this.margin;
			this.expandableItem = new ExpandableItem(i, metrics);
			this.expandableItem.setListener((WidgetListener) this);
			entry = new Object[6];
			entry[0] = this.expandableItem;
			entry[1] = new Integer(gap);
			entry[2] = new Integer(16);
			entry[3] = new Integer(0);
			entry[4] = new Integer(this.leftMargin);
			// The section has no owner itself; the entries added after it point to it.
			entry[5] = null;
			this.layoutEntries.add(entry);
			this.placeWidget(this.expandableItem, gap, 16);
			this.addChild(this.expandableItem);
			this.releaseBuffer();
		}
	}

	/**
	 * Closes the open expandable section and moves the cursor below its full height, starting a
	 * fresh empty row. contentHeight is set directly here, without the scroll bar update that
	 * setContentBottom does.
	 */
	public final void endCapture() {
		synchronized (this.lock) {
			if (this.expandableItem == null) {
				return;
			}
			this.cursorY = this.expandableItem.posY
					+ this.expandableItem.getHeight();
			this.lineHeight = this.lineWidth = 0;
			this.lineItems.clear();
			this.contentHeight = this.cursorY + this.lineHeight + this.margin;
			this.expandableItem = null;
		}
	}

	/**
	 * Empties the page and resets every layout, focus, script and scroll field to its starting
	 * value. It must run before a new document is built into the page.
	 */
	public final void clearPage() {
		this.title = this.baseUrl = this.url = this.charset = null;
		this.rootElement = null;
		this.removeAllChildren();
		this.scrollY = 0;
		this.contentHeight = 0;
		this.nextFocus = this.savedFocus = this.focusIndex = -1;
		// Content starts one margin in from the left and one margin down from the top.
		this.leftMargin = this.cursorY = this.margin;
		this.lineHeight = 0;
		this.lineWidth = 0;
		this.defaultPadding = 4;
		this.lineItems.clear();
		this.layoutEntries.clear();
		this.containerStack.removeAllElements();
		this.marginStack.removeAllElements();
		this.scripts.clear();
		this.currentScript = null;
		this.defaultScript = null;
		this.clearRanges.clear();
		this.captureStack.removeAllElements();
		this.expandableItem = null;
		// The scroll bar is hidden with a full range and then re-added, so it is child 0 again
		// after removeAllChildren.
		if (this.scrollBar != null) {
			this.scrollBar.setRange(this.scrollBar.getHeight(), this.scrollBar
					.getHeight(), 0);
			this.scrollBar.setVisible(false);
			this.addChild(this.scrollBar);
		}
		this.removeChild(this.motion);
		this.motion = null;
		this.pressing = false;
		this.flingVelocity = 0;
		this.namedList = null;
		this.relayouting = false;
		this.scrollLocked = false;
	}

	public final int getScrollOffset() {
		return -this.scrollY;
	}

	public final int getContentHeight() {
		return this.contentHeight;
	}

	public final Widget getFocusedWidget() {
		if (this.focusIndex >= 0) {
			return (Widget) this.children2.get(this.focusIndex);
		}
		return null;
	}

	public final int getFocusIndex() {
		return this.focusIndex;
	}

	/**
	 * Returns the label of the focused child, or null when nothing is focused.
	 */
	public final String getFocusedLabel() {
		String label = null;
		Widget widget = this.getFocusedWidget();
		Selectable selectable = (Selectable) widget;
		if (widget != null && selectable != null) {
			label = selectable.getLabel();
		}
		return label;
	}

	/**
	 * Text items give their text, and image blocks give a fixed caption. Any other focused widget
	 * gives null.
	 */
	public final String getFocusedText() {
		String text = null;
		Widget widget = this.getFocusedWidget();
		Selectable selectable = (Selectable) widget;
		if (widget != null && selectable != null) {
			if (widget instanceof TextItem) {
				text = ((TextItem) widget).getText();
			} else if (widget instanceof ImageBlock) {
				text = "图片链接";
			}
		}
		return text;
	}

	/**
	 * With hide true, saves and clears the focus and always returns true. With hide false,
	 * restores the saved focus and returns whether any focus came back.
	 */
	public final boolean toggleFocus(boolean hide) {
		if (hide) {
			this.savedFocus = this.focusIndex;
			if (this.focusIndex >= 0) {
				Selectable selectable = (Selectable) this.children2
						.get(this.focusIndex);
				selectable.setSelected(false);
			}
			this.focusIndex = -1;
			return true;
		}
		this.focusIndex = this.savedFocus;
		if (this.focusIndex >= 0) {
			Selectable selectable = (Selectable) this.children2.get(this.focusIndex);
			selectable.setSelected(true);
		}
		if (this.focusIndex >= 0) {
			return true;
		}
		return false;
	}

	public final void enableScrollLock() {
		this.scrollLocked = true;
	}

	public final void setViewportHeight(int limit) {
		this.maxViewportHeight = limit;
	}

	/**
	 * Jumps without animation to a content offset, clamped to [0, contentHeight - height], and
	 * sets focus as well. For example, content 1000, view 300 and offset 900 give scrollY -700.
	 * Nothing happens on an empty page or when both arguments are -1.
	 */
	public final void scrollAndFocus(int offset, int index) {
		if (this.contentHeight > 0 && (offset != -1 || index != -1)) {
			int target = -1 * Math.min(Math.max(0, this.contentHeight - this.height), Math
					.max(0, offset));
			boolean changeFocus = false;
			// Integer.MAX_VALUE asks for focus chosen from the offset rather than a given child.
			if (index == Integer.MAX_VALUE) {
				if (offset > 0 && offset < this.contentHeight) {
					// Focus is searched among items visible at the target, in the direction of
					// travel.
					this.moveFocusTo(target < this.scrollY, true, target);
				} else {
					// An offset at or before the top focuses the first focusable child; one at or
					// past the end focuses the last.
					if (offset <= 0) {
						this.nextFocus = this.findFocusable(-1, true);
					} else {
						this.nextFocus = this.findFocusable(this.getChildCount(),
								false);
					}
					changeFocus = true;
				}
			} else if (index >= 0 && index < this.children2.size()) {
				boolean hasLabel = false;
				Widget widget = (Widget) this.children2.get(index);
				Selectable selectable;
				if (widget.isVisible()
						&& widget instanceof Selectable
						&& (selectable = ((Selectable) widget)).getLabel() != null
						&& selectable.getLabel().length() > 0) {
					hasLabel = true;
				}
				if (hasLabel) {
					this.nextFocus = index;
				} else {
					this.nextFocus = this.findFocusable(index, true);
				}
				changeFocus = true;
			}
			if (changeFocus && this.nextFocus != -1) {
				if (this.focusIndex != -1) {
					Selectable selectable = (Selectable) this.children2
							.get(this.focusIndex);
					selectable.setSelected(false);
				}
				this.focusIndex = this.nextFocus;
				Selectable selectable = (Selectable) this.children2.get(this.focusIndex);
				selectable.setSelected(true);
			}
			this.pendingOffset = target;
			this.scrollY = this.pendingOffset;
			this.updateScrollBar(true, -this.scrollY);
			this.updateScrollBar(false, 0);
			this.releaseBuffer();
		}
	}

	/**
	 * Advances the scroll animation or the held-key fling once per tick and reports whether more
	 * ticks are needed. Nothing moves while a relayout is under way.
	 */
	protected final boolean onTick() {
		boolean busy = false;
		if (!this.relayouting) {
			try {
				if (this.motion != null) {
					// A finished motion is removed, and the scroll bar is handed to its idle
					// transition.
					if (this.motion.isDone()) {
						this.removeChild(this.motion);
						this.motion = null;
						this.updateScrollBar(false, 0);
					} else {
						int oldY = this.scrollY;
						// scrollY follows the motion, and a pending focus candidate is promoted as
						// it comes into view.
						this.scrollY = this.motion.getCurrentY();
						this.updateFocusOnScroll(oldY, this.scrollY);
						this.updateScrollBar(true, -this.scrollY);
					}
					busy = true;
				} else if (this.flingVelocity != 0) {
					// A fling first steps focus. Only when focus cannot move does it scroll by the
					// current speed with no animation (mode 2).
					if (!this.moveFocusTo(this.flingVelocity > 0, false, 0)) {
						this.scrollBy(this.flingVelocity > 0, false, 2);
					}
					// Speed grows by one pixel per tick, so a held key goes 10, 11, 12 and so on.
					this.flingVelocity += (this.flingVelocity > 0 ? 1 : -1);
					busy = true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return busy;
	}

	/**
	 * Draws the background, capture bands and only the children near the view, working outward
	 * from the focused child. The focused child is drawn last so it sits on top.
	 */
	protected final void paintContent(GraphicsContext g) {
		if (this.bgColor >= 0) {
			g.setColor(Settings.nightMode ? 723984 : this.bgColor);
			g.fillRect(0, 0, this.width, this.height);
		}
		// An empty page shows only a centered placeholder, and only when a background is drawn.
		if (this.contentHeight <= 0) {
			if (this.bgColor >= 0) {
				g.setColor(14277081);
				UiTheme.tileSlot0Mode0.drawString2(g, "<空白页>", this.width / 2,
						this.height / 2, 3);
			}
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Clips to the page and shifts by scrollY so children paint at their content coordinates.
		g.clipRect(0, 0, this.width, this.height);
		int offset = this.scrollY;
		g.translate(0, offset);
		try {
			// Bands are painted from last added to first. Inner captures close first, so they are
			// added first and painted last, on top of the outer ones.
			if ((this.bgColor < 0 || !Settings.nightMode) && this.clearRanges.size() > 0) {
				for (int i = this.clearRanges.size() - 1; i >= 0; --i) {
					int[] range = (int[]) this.clearRanges.get(i);
					int top = range[0];
					int bottom = range[1];
					g.setColor(range[2]);
					g.fillRect(0, top, this.width, bottom - top);
				}
			}
			ContentPage page = this;
			int focus = this.focusIndex;
			if (focus < page.children2.size()) {
				// The scroll bar at child 0 is skipped here and painted separately after the
				// translation is undone.
				int firstChild = page.scrollBar == null ? 0 : 1;
				int i = focus - 1;
				while (true) {
					// paint backwards from the focused child until one lies fully above the view
					if (i >= firstChild) {
						if (i < 0 || i > page.children2.size() - 1) {
							break;
						}
						Widget widget = (Widget) page.children2.get(i);
						if (!widget.isVisible()) {
							i--;
							continue;
						}
						// Widgets that overflow the right margin are drawn shifted left so their
						// right edge stays one margin from the page edge; posX itself is not
						// changed.
						boolean visible = GraphicsUtil.rectsIntersect(0, 0, page.width, page.height,
								widget.posX, widget.posY + page.scrollY, widget.getWidth(), widget.getHeight());
						if (visible) {
							if (widget.posX + widget.getWidth() + page.margin > page.width) {
								widget.paintAt(g, page.width - widget.getWidth() - page.margin, widget.posY);
							} else {
								widget.paintAt(g, widget.posX, widget.posY);
							}
						}
						// The backward walk continues while widgets are visible or still end below
						// the view top. The first widget lying fully above the view ends it.
						if (visible || widget.posY + page.scrollY + widget.getHeight() >= 0) {
							i--;
							continue;
						}
					}
					// then forwards until a new row starts below the view
					int rowBottom = 0;
					// rowBottom tracks the lowest bottom seen, and belowView notes that the last
					// visible widget lay wholly below the view. The next widget that extends
					// rowBottom after that ends the walk.
					boolean belowView = false;
					for (int j = focus + 1; j < page.children2.size(); j++) {
						if (j >= 0) {
							Widget widget = (Widget) page.children2.get(j);
							if (widget.isVisible()) {
								int top = widget.posY + page.scrollY;
								int height = widget.getHeight();
								if (top + height > rowBottom) {
									if (belowView) {
										break;
									}
									rowBottom = top + height;
								}
								boolean visible = GraphicsUtil.rectsIntersect(0, 0, page.width, page.height,
										widget.posX, top, widget.getWidth(), height);
								if (visible) {
									if (widget.posX + widget.getWidth() + page.margin > page.width) {
										widget.paintAt(g, page.width - widget.getWidth() - page.margin, widget.posY);
									} else {
										widget.paintAt(g, widget.posX, widget.posY);
									}
									belowView = false;
								} else if (top >= page.height) {
									belowView = true;
								} else {
									belowView = false;
								}
							}
						}
					}
					break;
				}
			}
			Widget selectedChild;
			// The focused child is painted once more after the others so its selection is not
			// covered.
			if (this.focusIndex != -1 && this.focusIndex < this.children2.size()
					&& (selectedChild = (Widget) this.children2.get(this.focusIndex)).isVisible()
					&& GraphicsUtil.rectsIntersect(0, 0, this.width, this.height,
							selectedChild.posX, selectedChild.posY + this.scrollY, selectedChild.getWidth(), selectedChild.getHeight())) {
				if (selectedChild.posX + selectedChild.getWidth() + this.margin > this.width) {
					selectedChild.paintAt(g, this.width - selectedChild.getWidth() - this.margin,
							selectedChild.posY);
				} else {
					selectedChild.paintAt(g, selectedChild.posX, selectedChild.posY);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Translation and clip are restored before the scroll bar is painted, so the bar stays
		// fixed while the content scrolls.
		g.translate(0, -offset);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (this.scrollBar != null && this.scrollBar.isVisible()) {
			this.scrollBar.paintAt(g, this.scrollBar.posX, this.scrollBar.posY);
		}
	}

	/**
	 * The focused child gets the key first. Otherwise up/down move focus or scroll, left/right
	 * page, and fire sends the focused item's label or script to the listener.
	 */
	public final boolean onKeyPress(int keyCode) {
		boolean handled = false;
		if (this.focusIndex != -1) {
			Widget widget = (Widget) this.children2.get(this.focusIndex);
			if (widget instanceof KeyHandler) {
				KeyHandler handler = (KeyHandler) widget;
				handled = handler.onKeyPress(keyCode);
			}
			if (handled) {
				return true;
			}
		}
		int action = Platform.mapKey(keyCode);
		// Mapped actions 1 and 6, or keys '2' and '8', are up and down. Down is action 6 or '8'.
		if (action == 1 || action == 6 || keyCode == 50 || keyCode == 56) {
			boolean down = action == 6 || keyCode == 56;
			if (!(this.moveFocusTo(down, this.scrollMode == 2, 0))) {
				// scrollBy returns true at an edge, so event 16388 with direction ±1 reports that
				// the page could not scroll further.
				if (this.scrollBy(down, false, 0)) {
					if (this.listener2 != null) {
						this.listener2.onWidgetEvent(this, 16388, null,
								down ? 1 : -1);
					}
				}
			}
			handled = true;
		} else if ((action == 2 || action == 5)
				|| (!this.scrollLocked && (keyCode == 52 || keyCode == 54))) {
			boolean down = action == 5 || keyCode == 54;
			// Paging in mode 1 scrolls 11/12 of the view, then focuses an item in the region
			// expected after scrolling. It aims 9/10 of the view ahead unless the edge was hit.
			// For example, height 300 leads 270 pixels.
			if (this.scrollMode == 1) {
				boolean atEdge = this.scrollBy(down, true, 0);
				this.moveFocusTo(down, true,
						-this.scrollY + (atEdge ? 0 : this.getHeight() * 9 / 10
								* (down ? 1 : -1)));
			} else if (this.scrollMode == 2) {
				if (!this.moveFocusTo(down, false, 0)) {
					this.scrollBy(down, false, 0);
				}
			}
			handled = true;
		} else if (action == 8 || keyCode == 53) {
			if (this.focusIndex != -1) {
				Widget widget = (Widget) this.children2.get(this.focusIndex);
				String label = ((Selectable) widget).getLabel();
				// Items carrying the submit marker label send the script that owns them as event
				// 16387; other items send their label as event 259.
				if ("#@[wml_submit]@#".equals(label)) {
					ValueProperty script = this.findScript(widget);
					if (this.listener2 != null) {
						this.listener2.onWidgetEvent(this, 16387, script, 1);
					}
				} else if (this.listener2 != null) {
					this.listener2.onWidgetEvent(this, 259, label, 0);
				}
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Releasing up/down in mode 1 ends the fling. If no animation is running, one animated line
	 * step follows. A stale focus index that throws is treated as handled.
	 */
	public final boolean onKeyUp(int keyCode) {
		boolean handled = false;
		if (this.focusIndex != -1) {
			try {
				Widget widget = (Widget) this.children2.get(this.focusIndex);
				if (widget instanceof KeyHandler) {
					KeyHandler handler = (KeyHandler) widget;
					handled = handler.onKeyUp(keyCode);
				}
			} catch (IndexOutOfBoundsException e) {
				return true;
			}
			if (handled) {
				return true;
			}
		}
		int action = Platform.mapKey(keyCode);
		if (action == 1 || action == 6 || keyCode == 50 || keyCode == 56) {
			boolean down = action == 6 || keyCode == 56;
			if (this.scrollMode == 1 && this.pressing) {
				this.pressing = false;
				this.flingVelocity = 0;
				if (this.motion == null) {
					this.scrollBy(down, false, 0);
				}
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * In mode 1, holding up/down starts a fling at ±10 pixels per tick, and repeats are ignored
	 * until key up. Other modes act on each key down as a press.
	 */
	public final boolean onKeyDown(int keyCode) {
		boolean handled = false;
		if (this.focusIndex != -1) {
			Widget widget = (Widget) this.children2.get(this.focusIndex);
			if (widget instanceof KeyHandler) {
				KeyHandler handler = (KeyHandler) widget;
				handled = handler.onKeyDown(keyCode);
			}
			if (handled) {
				return true;
			}
		}
		int action = Platform.mapKey(keyCode);
		if (action == 1 || action == 6 || keyCode == 50 || keyCode == 56) {
			boolean down = action == 6 || keyCode == 56;
			if (this.scrollMode == 1) {
				if (!this.pressing) {
					this.pressing = true;
					this.flingVelocity = down ? 10 : -10;
				}
			} else {
				this.onKeyPress(keyCode);
				this.keyPressCount++;
			}
			handled = true;
		} else if ((action == 2 || action == 5)
				|| (!this.scrollLocked && (keyCode == 52 || keyCode == 54))) {
			handled = this.onKeyPress(keyCode);
		}
		return handled;
	}

	/**
	 * Handles child events: size changes trigger relayout, menu and select actions are forwarded
	 * to the listener, and expandable toggles shift the content below.
	 */
	public final void onWidgetEvent(Widget w, int type, Object obj, int param) {
		synchronized (this.lock) {
			try {
				int hasScrollBar = this.scrollBar == null ? 0 : 1;
				if (type == 12289 || type == 12289) {
					// a child changed its size: lay out its paragraph again and shift what follows
					this.relayouting = true;
					int savedLeftMargin = this.leftMargin;
					int savedCursorY = this.cursorY;
					int savedLineWidth = this.lineWidth;
					int savedLineHeight = this.lineHeight;
					int savedPadding = this.defaultPadding;
					// Row state is saved with a copy of lineItems, because replaying clears and
					// refills the live list. Appending resumes from the saved state afterwards.
					ObjectList savedLineItems = new ObjectList();
					int lineCount = this.lineItems.size();
					for (int i = 0; i < lineCount; i++) {
						savedLineItems.add(this.lineItems.get(i));
					}
					int savedContentHeight = this.contentHeight;
					int index = this.indexOfChild(w) - hasScrollBar;
					// The paragraph runs from the nearest row-start entry (placement 16) at or
					// before the changed one up to the entry before the next row start.
					int first = index;
					while (first >= 0
							&& ((Integer) ((Object[]) this.layoutEntries.get(first))[2]).intValue() != 16) {
						first--;
					}
					int previous = first - 1;
					int last = index + 1;
					while (last < this.layoutEntries.size()
							&& ((Integer) ((Object[]) this.layoutEntries.get(last))[2]).intValue() != 16) {
						last++;
					}
					last--;

					int oldBottom;
					if (index == last) {
						// When the changed widget ends the paragraph, param is its height change,
						// so subtracting it gives the old bottom. Otherwise the last widget has
						// not moved yet and its current bottom is the old one.
						oldBottom = w.posY + w.getHeight() - param;
					} else {
						Widget lastWidget = (Widget) ((Object[]) this.layoutEntries.get(last))[0];
						oldBottom = lastWidget.posY + lastWidget.getHeight();
					}
					this.leftMargin = ((Integer) ((Object[]) this.layoutEntries.get(first))[4]).intValue();
					if (previous < 0) {
						this.cursorY = this.margin;
					} else {
						Object[] entry = (Object[]) this.layoutEntries.get(previous);
						Widget widget = (Widget) entry[0];
						int hiddenHeight = 0;
						// If the previous entry is the last child of a collapsed section, the
						// section's hidden children height is taken off so the replay starts at
						// its visible bottom.
						if (entry[5] != null) {
							ExpandableItem expandable = (ExpandableItem) entry[5];
							if (widget == expandable.lastChild() && !expandable.isExpanded()) {
								hiddenHeight = expandable.getChildrenHeight();
							}
						}
						this.cursorY = widget.posY + widget.getHeight() - hiddenHeight;
					}
					this.lineHeight = 0;
					this.lineWidth = 0;
					this.defaultPadding = 4;
					this.lineItems.clear();
					for (int i = first; i <= last; i++) {
						Object[] entry = (Object[]) this.layoutEntries.get(i);
						Widget widget = (Widget) entry[0];
						// Ordinal labels are not placed again; they only start a new row 6 pixels
						// lower with their height, as startListItem did.
						if (widget instanceof OrdinalLabel) {
							this.cursorY += 6;
							this.lineHeight = ((OrdinalLabel) widget)
							.getHeight();
							this.lineWidth = 0;
							this.lineItems.clear();
						} else if (widget instanceof TextItem) {
							((TextItem) widget).reset3();
							TextItem textItem = (TextItem) widget;
							int gap = ((Integer) entry[1]).intValue();
							int align = ((Integer) entry[2]).intValue();
							((Integer) entry[3]).intValue();
							this.placeText(textItem, gap, align);
						} else {
							int gap = ((Integer) entry[1]).intValue();
							int align = ((Integer) entry[2]).intValue();
							((Integer) entry[3]).intValue();
							this.placeWidget(widget, gap, align);
						}
					}
					ExpandableItem expandable = null;
					int expandableLast = -1;
					Object[] ownEntry = (Object[]) this.layoutEntries.get(this
							.indexOfChild(w)
							- hasScrollBar);
					if (ownEntry[5] != null) {
						expandable = (ExpandableItem) ownEntry[5];
						expandableLast = this.indexOfChild(expandable
								.lastChild())
								- hasScrollBar;
					}

					// dh is how far the paragraph's bottom moved. For example, an old bottom of
					// 120 and a new one of 140 give dh 20.
					if (this.cursorY + this.lineHeight != oldBottom) {
						int dh = this.cursorY + this.lineHeight - oldBottom;
						int entryCount = this.layoutEntries.size();
						for (int i = last + 1; i < entryCount; i++) {
							Widget widget = (Widget) ((Object[]) this.layoutEntries.get(i))[0];
							// Inside a collapsed section, only entries up to the section's last
							// child move. Content after the section stays where it is.
							if (expandable == null || i <= expandableLast
								|| expandable.isExpanded()) {
								widget.posY += dh;
							}
						}

						if (expandable == null || expandable.isExpanded()) {
							this.setContentBottom(savedContentHeight + dh);
							this.cursorY = savedCursorY + dh;
							int rangeCount = this.clearRanges.size();
							// Bands that reach the old bottom either stretch when they started
							// above it or move down whole. For example, with dh 20 and old bottom
							// 120, 50..200 becomes 50..220 and 130..180 becomes 150..200.
							for (int i = 0; i < rangeCount; i++) {
								int[] range = (int[]) this.clearRanges.get(i);
								if (range[1] >= oldBottom) {
									if (range[0] < oldBottom) {
										range[1] += dh;
									} else {
										range[0] += dh;
										range[1] += dh;
									}
								}
							}

						}
						if (expandable != null) {
							expandable.setChildrenHeight(expandable.getChildrenHeight() + dh);
						}
					} else {
						this.setContentBottom(savedContentHeight);
						this.cursorY = savedCursorY;
					}
					this.leftMargin = savedLeftMargin;
					this.lineWidth = savedLineWidth;
					this.lineHeight = savedLineHeight;
					this.defaultPadding = savedPadding;
					this.lineItems = savedLineItems;
					this.relayouting = false;
				} else if (w instanceof MenuItem2) {
					MenuItem2 menuItem = (MenuItem2) w;
					int id = menuItem.getId();

					// Menu id 2 is ignored. Id 4 with a hint forwards the hint as event 259, and
					// every other id sends its owning script as event 16387.
					if (type == 259 && id != 2) {
						if (id == 4 && menuItem.getHint() != null) {
							if (this.listener2 != null) {
								this.listener2.onWidgetEvent(this, 259,
										menuItem.getHint(), 0);
							}
						} else {
							ValueProperty script = this.findScript(menuItem);
							if (this.listener2 != null) {
								this.listener2.onWidgetEvent(this, 16387,
										script, 1);
							}
						}
					}
				} else if (w instanceof ExpandableItem) {
					if (type == 12290) {
						ExpandableItem expandable = (ExpandableItem) w;
						// param scales the section's children height, so 1 with 80 pixels of
						// children moves every later child down 80, and -1 moves them up.
						int dh = param * expandable.getChildrenHeight();
						int savedCursorY = this.cursorY;
						int savedContentHeight = this.contentHeight;
						int start = this.indexOfChild(expandable.lastChild()) + 1;
						int childCount = this.children2.size();
						for (int i = start; i < childCount; i++) {
							Widget widget = (Widget) this.children2
							.get(i);
							widget.posY += dh;
						}
						this.setContentBottom(savedContentHeight + dh);
						this.cursorY = savedCursorY + dh;
						int rangeCount = this.clearRanges.size();
						for (int i = 0; i < rangeCount; i++) {
							int[] range = (int[]) this.clearRanges.get(i);
							if (range[1] >= expandable.posY) {
								if (range[0] < expandable.posY) {
									range[1] += dh;
								} else {
									range[0] += dh;
									range[1] += dh;
								}
							}
						}
					}
				} else if (w instanceof OptionMenu) {
					OptionMenu optionMenu = (OptionMenu) w;
					// A changed selection forwards the chosen option's hint as event 16389.
					if (type == 260) {
						String hint = optionMenu.getSelectedHint();
						if (this.listener2 != null) {
							this.listener2.onWidgetEvent(this, 16389,
									hint, 0);
						}
					}
				}
			} catch (Exception exception) {
				// Clears the flag so a failed relayout does not stop scrolling in onTick for good.
				this.relayouting = false;
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Places a fixed-size widget. Inline placement (32) joins the current row unless it would
	 * cross the right margin; any other placement starts a new row gap pixels below.
	 */
	private void placeWidget(Widget widget, int gap, int align) {
		if (align == 32) {
			int right = this.leftMargin + this.lineWidth + gap + widget.getWidth();
			int limit = this.getWidth() - this.margin;
			// For example, with width 240, margin 4, leftMargin 4, lineWidth 100, gap 3 and widget
			// width 140, right is 247 > 236, so the widget wraps to a row 6 pixels lower.
			if (right > limit) {
				this.cursorY = this.cursorY + this.lineHeight + 6;
				this.lineHeight = widget.getHeight();
				widget.posY = this.cursorY;
				widget.posX = this.leftMargin;
				this.lineWidth = widget.getWidth();
				this.lineItems.clear();
			} else {
				// A taller widget raises the row, and earlier items on it are moved down so all
				// bottoms line up.
				if (this.lineHeight < widget.getHeight()) {
					this.lineHeight = widget.getHeight();
					this.alignWidgets(this.lineItems, this.cursorY
							+ this.lineHeight, 32);
				}
				widget.posY = this.cursorY + this.lineHeight - widget.getHeight();
				widget.posX = this.leftMargin + this.lineWidth + gap;
				this.lineWidth = this.lineWidth + gap + widget.getWidth();
			}
		} else {
			this.cursorY = this.cursorY + this.lineHeight + gap;
			this.lineHeight = widget.getHeight();
			widget.posY = this.cursorY;
			widget.posX = this.leftMargin;
			this.lineWidth = widget.getWidth();
			this.lineItems.clear();
		}
		this.lineItems.add(widget);
		if (!this.relayouting) {
			this.setContentBottom(this.cursorY + this.lineHeight + this.margin);
		}
	}

	/**
	 * Places text, which TextItem.layout may split into several rows. Afterwards the row state
	 * describes the text's last row so following inline items continue beside it.
	 */
	private void placeText(TextItem textItem, int gap, int align) {
		if (align == 32) {
			int right = this.leftMargin + this.lineWidth + gap + textItem.getWidth();
			int limit = this.getWidth() - this.margin;
			if (right > limit) {
				textItem.posX = this.leftMargin;
				int room = this.getWidth() - this.leftMargin - this.margin
						- this.lineWidth - gap;
				// When isDragBeyond accepts the room left, the first row is indented by the used
				// width and continues the current row. Otherwise the text starts a fresh row
				// lineSpacing below.
				if (room > 0 && textItem.isDragBeyond(room)) {
					// continue on the current row and wrap the rest
					textItem.layout(this.getWidth() - this.leftMargin - this.margin,
							this.lineWidth + gap, this.lineSpacing);
					if (this.lineHeight < textItem.getRowHeight()) {
						this.lineHeight = textItem.getRowHeight();
						this.alignWidgets(this.lineItems, this.cursorY
								+ this.lineHeight, 32);
					}
					textItem.posY = this.cursorY + this.lineHeight
							- textItem.getRowHeight();
				} else {
					textItem.layout(this.getWidth() - this.leftMargin - this.margin,
							0, this.lineSpacing);
					textItem.posY = this.cursorY + this.lineHeight
							+ this.lineSpacing;
				}
				// The cursor moves to the top of the text's last row, and that row's height
				// becomes lineHeight. lineWidth takes getBottom().
				this.cursorY = textItem.posY + textItem.getHeight()
				- textItem.getRowHeight();
				this.lineHeight = textItem.getRowHeight();
				this.lineWidth = textItem.getBottom();
				this.lineItems.clear();
			} else {
				if (this.lineHeight < textItem.getHeight()) {
					this.lineHeight = textItem.getHeight();
					this.alignWidgets(this.lineItems, this.cursorY
							+ this.lineHeight, 32);
				}
				textItem.posY = this.cursorY + this.lineHeight - textItem.getHeight();
				textItem.posX = this.leftMargin + this.lineWidth + gap;
				this.lineWidth = this.lineWidth + gap + textItem.getWidth();
			}
		} else {
			int right = this.leftMargin + textItem.getWidth();
			int limit = this.getWidth() - this.margin;
			// Row-start text wider than the available width is wrapped at the full width, gap
			// pixels below the current row.
			if (right > limit) {
				textItem.layout(this.getWidth() - this.leftMargin - this.margin, 0,
						this.lineSpacing);
				textItem.posY = this.cursorY + this.lineHeight + gap;
				this.cursorY = this.cursorY + this.lineHeight + gap;
				this.cursorY = this.cursorY + textItem.getHeight()
				- textItem.getRowHeight();
				this.lineHeight = textItem.getRowHeight();
				this.lineWidth = textItem.getBottom();
			} else {
				this.cursorY = this.cursorY + this.lineHeight + gap;
				this.lineHeight = textItem.getHeight();
				this.lineWidth = textItem.getWidth();
				textItem.posY = this.cursorY;
			}
			textItem.posX = this.leftMargin;
			this.lineItems.clear();
		}
		this.lineItems.add(textItem);
		if (!this.relayouting) {
			this.setContentBottom(this.cursorY + this.lineHeight + this.margin);
		}
	}

	/**
	 * Bottom-aligns the given row items to bottom. Text items that have children are adjusted with
	 * the row height instead of being moved.
	 */
	private void alignWidgets(ObjectList items, int bottom, int align) {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Widget widget = (Widget) items.get(i);
			if (!(widget instanceof TextItem)
					|| !((TextItem) widget).hasChildren()) {
				widget.posY = bottom - widget.getHeight();
			} else {
				((TextItem) widget).adjustScroll(this.lineHeight);
			}
		}
	}

	/**
	 * Sets the content bottom and updates the scroll bar range only when content is taller than
	 * the view. For example, content 1200, view 300 and bar 299 give a maximum of 900 and a thumb
	 * of 299*300/1200 = 74.
	 */
	private void setContentBottom(int bottom) {
		try {
			this.contentHeight = bottom;
			if (this.scrollBar != null) {
				if (this.contentHeight > this.height) {
					this.scrollBar.setRange(this.contentHeight - this.height,
							this.scrollBar.getHeight() * this.height
							/ this.contentHeight, -this.scrollY);
				}
				this.scrollBar.stopTransition();
				this.scrollBar.startTransition(true);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Scrolls one step and returns true when an edge was hit or the content fits in the view. The
	 * step is 11/12 of the height for a page, |flingVelocity| in mode 2, or a third of the height
	 * otherwise, for example 275 or 100 for a height of 300.
	 */
	private boolean scrollBy(boolean down, boolean page, int mode) {
		if (this.contentHeight < this.height) {
			if (this.motion == null) {
				this.scrollY = 0;
			}
			return true;
		}
		boolean atEdge = false;
		int step = page ? this.getHeight() * 11 / 12 : (mode == 2 ? Math.abs(this.flingVelocity) : this.getHeight() / 3);
		// At the bottom, scrollY is clamped to height - contentHeight. For example, content 1000
		// and view 300 give -700. A running motion is left to finish.
		if (down && -this.scrollY + this.height >= this.contentHeight) {
			this.scrollY = -this.contentHeight + this.height;
			atEdge = true;
			if (this.motion != null) {
				return true;
			}
		} else if (!down && this.scrollY >= 0) {
			this.scrollY = 0;
			atEdge = true;
			if (this.motion != null) {
				return true;
			}
		} else {
			int target = down ? Math.max(this.scrollY - step, this.height
					- this.contentHeight) : Math.min(this.scrollY
							+ step, 0);
			// Animation is used only for mode 0 and distances of at least 5 pixels. Modes 1 and 2
			// jump straight to the target and update focus.
			if (Settings.animations && mode != 1 && mode != 2) {
				if (Math.abs(this.scrollY - target) >= 5) {
					if (this.motion != null) {
						this.scrollY = this.pendingOffset;
					}
					this.removeChild(this.motion);
					if (page) {
						this.motion = new SplineMotion(1, 2, 0, this.scrollY, 0, target, 13, 0.0F,
								(target - this.scrollY) * 0.21F);
					} else {
						this.motion = new SplineMotion(1, 2, 0, this.scrollY, 0, target, 10, 0.0F,
								(target - this.scrollY) * 0.25F);
					}
					this.addChild(this.motion);
					this.pendingOffset = target;
				}
			} else {
				int oldY = this.scrollY;
				this.scrollY = target;
				this.updateFocusOnScroll(oldY, this.scrollY);
				this.updateScrollBar(true, -this.scrollY);
			}
			// Event 16386 fires when the target comes within 10 pixels of the content end.
			if (down && -target + this.height > this.contentHeight - 10 && this.listener2 != null) {
				this.listener2.onWidgetEvent(this, 16386, null, 0);
			}
		}
		// At an edge, any motion is replaced, in scroll mode 1, by a short bounce that starts and
		// ends at the clamped position. A downward edge also sends event 16386.
		if (atEdge) {
			this.removeChild(this.motion);
			this.motion = null;
			if (this.scrollMode == 1) {
				// short bounce at the edge
				this.motion = new SplineMotion(1, 2, 0, this.scrollY, 0, this.scrollY, 16, 0.0F, down ? -8.0F : 8.0F);
				this.addChild(this.motion);
			}
			if (down && this.listener2 != null) {
				this.listener2.onWidgetEvent(this, 16386, null, 0);
			}
		}
		if (this.motion != null) {
			this.updateScrollBar(true, -this.scrollY);
		} else {
			this.updateScrollBar(false, 0);
		}
		return atEdge;
	}

	/**
	 * While active, moves the thumb to offset and stops any transition that is running. Otherwise
	 * starts the bar's idle transition.
	 */
	private void updateScrollBar(boolean active, int offset) {
		if (this.scrollBar == null) {
			return;
		}
		if (active) {
			this.scrollBar.updateOffset(offset);
			if (!this.scrollBar.isIdle()) {
				this.scrollBar.stopTransition();
				return;
			}
		} else {
			this.scrollBar.startTransition(true);
		}
	}

	/**
	 * Promotes the pending focus candidate once it comes more than 10 pixels into the view from
	 * the edge being scrolled toward. For example, in a view of 300 a candidate at posY 500 takes
	 * focus when scrollY drops below -210.
	 */
	private void updateFocusOnScroll(int oldY, int newY) {
		if (oldY == newY) {
			return;
		}
		int firstChild = this.scrollBar == null ? 0 : 1;
		if (this.nextFocus != this.focusIndex && this.nextFocus >= firstChild
				&& this.nextFocus < this.children2.size()) {
			boolean down = newY < oldY;
			Widget widget = (Widget) this.children2.get(this.nextFocus);
			if ((down && widget.posY + newY < this.height - 10)
					|| (!down && widget.posY + widget.getHeight() + newY > 10)) {
				if (this.focusIndex != -1) {
					Selectable selectable = ((Selectable) this.children2
							.get(this.focusIndex));
					selectable.setSelected(false);
				}
				this.focusIndex = this.nextFocus;
				Selectable selectable = (Selectable) this.children2.get(this.focusIndex);
				selectable.setSelected(true);
			}
		}
	}

	/**
	 * Returns the nearest child after (forward) or before from that is visible, selectable and has
	 * a non-null label, or -1 when there is none. Empty labels still count here.
	 */
	private int findFocusable(int from, boolean forward) {
		if (forward) {
			Widget widget;
			for (int i = from + 1; i < this.children2.size(); i++) {
				widget = (Widget) this.children2.get(i);
				if (widget.isVisible()
						&& widget instanceof Selectable
						&& ((Selectable) widget).getLabel() != null) {
					return i;
				}
			}
			return -1;
		}
		Widget widget;
		for (int i = from - 1; i >= 0; i--) {
			widget = (Widget) this.children2.get(i);
			if (widget.isVisible() && widget instanceof Selectable
					&& ((Selectable) widget).getLabel() != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tries to step focus in a direction and returns true only when focus moved. A false result
	 * tells callers to scroll instead. With visibleOnly, the search is limited to what is on
	 * screen at the given offset, or paragraph by paragraph in mode 2.
	 */
	private boolean moveFocusTo(boolean down, boolean visibleOnly, int offset) {
		if (visibleOnly) {
			if (this.focusIndex != -1) {
				Widget focused = (Widget) this.children2.get(this.focusIndex);
				if (this.scrollMode == 1) {
					// If the focused widget still extends past the edge being moved toward, focus
					// stays so the view can scroll to reveal the rest of it.
					if ((down && focused.posY + focused.getHeight() - offset > this.height)
							|| (!down && focused.posY - offset < 0)) {
						return false;
					}
				} else if (this.scrollMode == 2) {
					if ((down && focused.posY + focused.getHeight() + this.scrollY > this.height)
							|| (!down && focused.posY + this.scrollY < 0)) {
						return false;
					}
				}
			}
			Selectable selectable;
			Widget widget;
			this.nextFocus = this.focusIndex;
			while (true) {
				this.nextFocus = this.findFocusable(this.nextFocus, down);
				if (this.nextFocus == -1) {
					return false;
				}
				widget = (Widget) this.children2.get(this.nextFocus);
				if (this.scrollMode == 1) {
					// Mode 1 takes the first candidate that intersects the view shifted by offset.
					// The search stops once a candidate lies wholly beyond the edge.
					if (GraphicsUtil.rectsIntersect(0, 0, this.width, this.height, widget.posX,
							widget.posY - offset, widget.getWidth(), widget.getHeight())) {
						if (this.focusIndex != -1) {
							selectable = (Selectable) this.children2.get(this.focusIndex);
							selectable.setSelected(false);
						}
						this.focusIndex = this.nextFocus;
						selectable = ((Selectable) this.children2.get(this.focusIndex));
						selectable.setSelected(true);
						return true;
					}
					if ((down && widget.posY - offset > this.height)
							|| (!down && widget.posY + widget.getHeight() - offset < 0))
						return false;
					continue;
				}
				if (this.scrollMode == 2) {
					// find the paragraph that holds the candidate
					int entryIndex = this.nextFocus - (this.scrollBar == null ? 0 : 1);
					int first = entryIndex;
					while (first >= 0
							&& ((Integer) ((Object[]) this.layoutEntries.get(first))[2]).intValue() != 16) {
						first--;
					}
					if (this.scrollBar != null) {
						first++;
					}
					int entryCount = this.layoutEntries.size();
					int last;
					for (last = entryIndex; last < entryCount; last++) {
						if (((Integer) ((Object[]) this.layoutEntries.get(last))[2]).intValue() == 16) {
							last--;
							break;
						}
					}
					if (this.scrollBar != null) {
						last++;
					}

					// Focus jumps to the first focusable item of the next paragraph. Candidates
					// inside the focused paragraph are skipped by continuing the loop.
					if (first > this.focusIndex || last < this.focusIndex) {
						this.nextFocus = this.findFocusable(first - 1, true);
						if (this.nextFocus == -1) {
							return false;
						}
						Widget target = (Widget) this.children2.get(this.nextFocus);
						if ((down && target.posY + this.scrollY > this.height - 5)
								|| (!down && target.posY + target.getHeight()
										+ this.scrollY < 5)) {
							return false;
						}
						if (this.focusIndex != -1) {
							selectable = (Selectable) this.children2.get(this.focusIndex);
							selectable.setSelected(false);
						}
						this.focusIndex = this.nextFocus;
						selectable = ((Selectable) this.children2.get(this.focusIndex));
						selectable.setSelected(true);
						return true;
					}
				}
			}
		}
		// Plain stepping also refuses while the focused widget overhangs the view edge in that
		// direction.
		this.nextFocus = this.focusIndex;
		if (this.focusIndex != -1) {
			Widget focused = (Widget) this.children2.get(this.focusIndex);
			if ((down && focused.posY + focused.getHeight() + this.scrollY > this.height)
					|| (!down && focused.posY + this.scrollY < 0)) {
				return false;
			}
		}
		this.nextFocus = this.findFocusable(this.focusIndex, down);
		if (this.nextFocus == -1) {
			return false;
		}
		Widget widget = (Widget) this.children2.get(this.nextFocus);
		// The next item must start no more than 5 pixels outside the view; otherwise the caller
		// scrolls first.
		if ((down && widget.posY + this.scrollY > this.height - 5)
				|| (!down && widget.posY + widget.getHeight() + this.scrollY < 5)) {
			return false;
		}
		if (this.focusIndex != -1) {
			Selectable selectable = (Selectable) this.children2.get(this.focusIndex);
			selectable.setSelected(false);
		}
		this.focusIndex = this.nextFocus;
		Selectable selectable = (Selectable) this.children2.get(this.focusIndex);
		selectable.setSelected(true);
		return true;
	}

	/**
	 * Static access to a page's base URL.
	 */
	static String baseUrlOf(ContentPage page) {
		return page.baseUrl;
	}
}
