/*
 * Builds a bordered popup that holds a CandidateList of FadingLayer items and an initially hidden
 * scroll bar, and listens to the list's events. addItem also recomputes the scroll bar's range and
 * bar height. Keys move the list selection. Confirming highlights the selected item, stores it in
 * selectedIndex and sends event 259 to listener2, while the right soft key restores the stored
 * index. List events drive the scroll bar, and static accessors expose the callback, the cursor
 * pictures and the constants.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

/**
 * Popup menu panel.
 * <p>
 * Displays a scrollable list of menu items with key navigation.
 */
public final class MenuPanel extends AbstractWidget implements WidgetListener {

	// ---- Fields ----

	private TextMetrics callback;
	/**
	 * Gets one FadingLayer per addItem call; selectIndex and the key handler cast every child to
	 * FadingLayer.
	 */
	private CandidateList menuList;
	private ScrollBar scrollBar;
	/**
	 * Last confirmed index; the right soft key puts the list back to it, which drops unconfirmed
	 * moves.
	 */
	private int selectedIndex;

	private static Picture cursorImage2;
	private static Picture cursorOverlay;

	private static final int pageSize = 6;
	private static final int shadowColor = 0x909090;

	// ---- Constructor ----

	public MenuPanel(int width, int height, TextMetrics context) {
		super(1, 0, 0, width, height, true);
		setColor(0xEFEFEF);
		setBorder(1, 0xB5B5B5);
		callback = context;

		// Inset 2 pixels on each side, so the list is 4 narrower and 4 shorter than the panel.
		menuList = new CandidateList(2, 2, width - 4, height - 4, false, false, 4);
		menuList.setListener(this);
		menuList.setMargins(0, 10, 10, 0, 0);
		addChild(menuList);

		scrollBar = new ScrollBar(width - 8, 1, 7, height - 2, false,
				UiTheme.scrollTop, UiTheme.scrollBottom, UiTheme.scrollMiddle);
		scrollBar.setVisible(false);
		addChild(scrollBar);
	}

	// ---- Public API ----

	public final void addItem(String text) {
		FadingLayer item = new FadingLayer(this, text, menuList.getWidth(), null);
		menuList.addChild(item);
		// The range is the hidden part of the content, and the bar is sized by the visible share.
		// With a panel 102 high (list 98, bar 100) and 294 of content, the range is 196 and the
		// bar height is 98*100/294 = 33. When the content is shorter than the list, the bar takes
		// its full height and the range is negative.
		int totalHeight = menuList.getContentHeight();
		int visibleHeight = menuList.getHeight();
		int contentHeight = totalHeight - visibleHeight;
		int barHeight = (totalHeight < visibleHeight)
				? scrollBar.getHeight()
				: visibleHeight * scrollBar.getHeight() / totalHeight;
		scrollBar.setRange(contentHeight, barHeight, 0);
	}

	public final void selectIndex(int idx) {
		// Highlights only the item at idx and records it as confirmed, without notifying
		// listener2.
		menuList.setSelectedIndex(idx);
		ObjectList items = menuList.children2;
		for (int i = 0; i < items.size(); i++) {
			FadingLayer item = (FadingLayer) items.get(i);
			FadingLayer.setHighlighted(item, idx == i);
		}
		selectedIndex = idx;
	}

	public final int getSelectedIndex() {
		return menuList.getSelectedIndex();
	}

	public final void resetScroll(boolean direction) {
		if (scrollBar != null) {
			scrollBar.setVisible(false);
		}
	}

	// ---- Transition hooks ----

	protected final void onShown() {
	}

	protected final boolean hasPendingTransition() {
		return false;
	}

	protected final void onHideStart() {
	}

	protected final void onHidden() {
	}

	// ---- Rendering ----

	protected final void drawContent(GraphicsContext g) {
		paintChildren(g);
	}

	// ---- Widget events ----

	public final void onWidgetEvent(Widget widget, int eventType, Object eventData, int value) {
		if (widget == menuList) {
			// Event 261 moves the bar to value when value is 0 or more; a value of -1 is passed up
			// to listener2 as event 260 instead.
			if (eventType == 261) {
				scrollBar.stopTransition();
				if (value >= 0) {
					scrollBar.updateOffset(value);
				}
				if (listener2 != null && value == -1) {
					listener2.onWidgetEvent(this, 260, null, 0);
				}
			} else if (eventType == 260) {
				scrollBar.startTransition(true);
			}
		}
	}

	// ---- Input ----

	public final boolean onKeyPress(int keyCode) {
		// Keys the base widget declines are handled here, and true is returned in every case, so
		// the panel consumes all keys.
		if (super.onKeyPress(keyCode)) {
			return true;
		}
		int mapped = Platform.mapKey(keyCode);
		// Up/down navigation, also taken from the 2 and 8 key codes; down moves the selection
		// forward.
		if (mapped == 1 || mapped == 6 || keyCode == 50 || keyCode == 56) {
			menuList.moveSelection(mapped == 6 || keyCode == 56);
		} else if (mapped == 8 || keyCode == 53) {
			// Confirm: re-highlight from the list's current selection, store it as confirmed, tell
			// listener2 with event 259, then end the transition.
			ObjectList items = menuList.children2;
			for (int i = 0; i < items.size(); i++) {
				FadingLayer item = (FadingLayer) items.get(i);
				FadingLayer.setHighlighted(item, menuList.getSelectedIndex() == i);
			}
			selectedIndex = menuList.getSelectedIndex();
			if (listener2 != null) {
				listener2.onWidgetEvent(this, 259, null, 0);
			}
			onTransitionEnd();
		} else if (keyCode == Platform.softKeyRight) {
			// Cancel: the list selection returns to the last confirmed index before the transition
			// ends.
			menuList.setSelectedIndex(selectedIndex);
			onTransitionEnd();
		}
		return true;
	}

	public final boolean onKeyUp(int keyCode) {
		super.onKeyUp(keyCode);
		return true;
	}

	public final boolean onKeyDown(int keyCode) {
		if (super.onKeyDown(keyCode)) {
			return true;
		}
		// Key-down falls through to the same handling as a key press.
		return onKeyPress(keyCode);
	}

	// ---- Accessors (bridge methods for nested/inner access) ----

	static TextMetrics getCallback(MenuPanel self) {
		return self.callback;
	}

	static int getPageSize() {
		return pageSize;
	}

	static Picture getCursorImage() {
		return cursorImage2;
	}

	static int getShadowColor() {
		return shadowColor;
	}

	static Picture getCursorOverlay() {
		return cursorOverlay;
	}

	static int getDefaultValue() {
		return 0;
	}

	// ---- Static init ----

	static {
		// The overlay is the tick picture passed through a TintEffect and read back from the
		// effect's cache.
		cursorOverlay = null;
		cursorImage2 = UiTheme.formTick;
		TintEffect overlay = new TintEffect(1, 0xFFFFFF, 100);
		overlay.setSource(cursorImage2);
		cursorOverlay = overlay.getCache();
	}
}
