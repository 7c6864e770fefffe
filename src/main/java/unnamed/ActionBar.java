package unnamed;

/**
 * Action icon bar.
 * <p>
 * A widget placed at the bottom of the screen which shows the left and right
 * action icons.
 */
public final class ActionBar extends AbstractWidget {
	/** menu panel for option item, commonly use for left soft key. */
	public static final Picture menuIcon = Picture.loadImage("/icon/general/menu.png");
	
	/** close icon, commonly use for right soft key. */
	public static final Picture closeIcon = Picture.loadImage("/icon/general/close.png");
	
	/** select item icon. */
	public static final Picture selectIcon = Picture.loadImage("/icon/general/select.png");
	
	private Picture leftIcon;
	
	private Picture rightIcon;
	
	public ActionBar() {
		super(1, 0, 0, 0, 0, false);
		
		// The bar is 3 pixels shorter than the menu icon, so icons drawn at y 0 overhang the
		// bottom edge.
		this.setSize(DisplayManager.getWidth(), ActionBar.menuIcon.getHeight() - 3);
		this.posX = 0;
		this.posY = DisplayManager.getHeight() - this.height;
		
		this.leftIcon = ActionBar.menuIcon;
		this.rightIcon = ActionBar.closeIcon;
	}
	
	public void show(WidgetContainer2 container, Picture leftIcon, Picture rightIcon) {
		// Any transition still running is ended before the icons are swapped and the bar is
		// attached again.
		this.onTransitionEnd();
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.attachTo(container, false, false);
	}
	
	protected void paintContent(GraphicsContext g) {
		if (this.leftIcon != null) {
			// A negative x shifts the icon 3 pixels past the left edge.
			this.leftIcon.draw(g, -3, 0, 20);	// left, top; 3 pixel padding.
		}
		if (this.rightIcon != null) {
			// Subtracting -3 adds 3, so the right icon is also shifted 3 pixels past the right
			// edge.
			this.rightIcon.draw(g, this.width - this.rightIcon.getWidth() - -3, 0, 20);	// left, top; 3 pixel padding.
		}
	}
	
	/**
	 * Set up the show transition animation.
	 */
	protected boolean hasPendingTransition() {
		// The bar slides up from just below the screen to rest at the bottom. The method returns
		// false after setting the transition.
		super.setTransitions(new SplineMotion(1, 2, 0, DisplayManager.getHeight(), 0, DisplayManager.getHeight() - this.height, 5, 0.0f, -this.height * 0.4f), null, null, 0, null);
		return false;
	}
	
	protected void drawContent(GraphicsContext g) {
		// nothing to draw here.
	}

	protected void onShown() {
		// nothing to do here.
	}

	protected void onHideStart() {
		// nothing to do here.
	}

	protected void onHidden() {
		// nothing to do here.
	}

	public boolean onKeyPress(int index) {
		// Menubar can be shown at any screen index.
		return true;
	}
	
	public boolean onKeyDown(int index) {
		// Menubar can be show hovered at any screen index.
		return true;
	}

	public boolean onKeyUp(int index) {
		// Menubar can be enabled at any at any screen index.
		return true;
	}
}
