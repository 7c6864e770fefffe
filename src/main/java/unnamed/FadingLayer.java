package unnamed;

/**
 * Content layer of fading menu panel item.
 */
final class FadingLayer extends WidgetContainer implements Lifecycle {
	/** text of this fading menu panel entry. */
	private ScrollingLabel label;
	
	/** indicate whether this entry is selected. */
	private boolean expanded;
	
	/** indicate whether the cursor is shown at this entry. */
	private boolean highlighted;
	
	private FadingLayer(MenuPanel menu, String text, int h) {
		// The width passed is the menu callback width plus 4; the constructor's h becomes the
		// label's extent.
		super(1, 0, 0, h, MenuPanel.getCallback(menu).getWidth() + 4);
	
		// The label starts after the left gap, the cursor image and a second gap, so the cursor
		// drawn in paintContent never covers the text.
		int labelStart = MenuPanel.getPageSize() + MenuPanel.getCursorImage().getWidth() + MenuPanel.getPageSize();
		label = new ScrollingLabel(1, labelStart, 0, h - labelStart - MenuPanel.getPageSize(), this.height, true, text, null, null, MenuPanel.getCallback(menu), 0, 2, 0, 0, 0);
		this.addChild(label);
	}
	
	/**
	 * Render fading menu panel entry.
	 */
	protected void paintContent(GraphicsContext g) {
		// expanded and selected, draw selection background color.
		if (expanded) {
			g.setColor(MenuPanel.getShadowColor());
			g.fillRect(0, 0, this.width, this.height);
		}
		// draw cursor image.
		if (highlighted) {
			Picture pic = expanded ? MenuPanel.getCursorOverlay() : MenuPanel.getCursorImage();
			pic.draw(g, MenuPanel.getPageSize(), this.height / 2, 6);	// left, vertical center.
		}
		// draw text of the fading menu panel item.
		this.paintChildren(g);
	}
	
	/**
	 * Notify this entry that it has been selected and can start scroll animation of it's label.
	 */
	public void onShow() {
		this.expanded = true;
		this.label.reset();
		// The offset is set after scrolling starts; onHide sets it back to the default value.
		// Both must use the same base value to stay in step.
		this.label.setScrollDelay(60);
		this.label.setOffset(0xFFFFFF - MenuPanel.getDefaultValue());
	}

	/**
	 * Notify this entry that it has been unselected and should stop scroll animation.
	 */
	public void onHide() {
		this.expanded = false;
		this.label.pause();
		this.label.recalculate();
		this.label.setOffset(MenuPanel.getDefaultValue());
	}

	FadingLayer(MenuPanel menu, String text, int h, EmptyHolder2 marker) {
		this(menu, text, h);
	}

	static void setHighlighted(FadingLayer item, boolean highlighted) {
		item.highlighted = highlighted;
	}

	// implements widget lifecycle.
	public void onEnter() {	}
	public void onLeave() {	}
}
