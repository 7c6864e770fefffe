/*
 * Check-box widget holding a label, a value and a selected flag, sized to the checkOn image. The
 * select action or key code 53 flips the flag, and listener2 is notified with event 259.
 * setSelected sets a separate enabled flag. When enabled, paintContent uses the tinted icons built
 * once in the static block instead of the plain theme icons.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

public final class ToggleButton extends WidgetContainer implements KeyHandler, Selectable {
	public static Picture selectedIcon;
	public static Picture normalIcon;
	private String label;
	private String value;
	private boolean selected;

	private boolean enabled;

	public ToggleButton(String value, String key, boolean selected) {
		super(0, 0, 0, 0, 0);
		// The value parameter is stored as the label and key as the value.
		this.label = value;
		this.value = key;
		super.setSize(UiTheme.checkOn.getWidth(), UiTheme.checkOn.getHeight());
		this.setSelectedState(selected);
	}

	public final String getLabelText() {
		return this.label;
	}

	public final String getValue() {
		return this.value;
	}

	private void setSelectedState(boolean mode) {
		this.selected = mode;
		// Fires on every change, including the initial state set by the constructor when a
		// listener is already present.
		if (this.listener2 != null) {
			this.listener2.onWidgetEvent(this, 259, null, 0);
		}

	}

	public final boolean isSelected() {
		return this.selected;
	}

    @Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);
	}

    @Override
	protected final void paintContent(GraphicsContext g) {
		Picture icon;
		if (this.enabled) {
			// normalIcon is the tinted checkOn and selectedIcon the tinted checkOff, so a selected
			// box shows the checked image in both branches.
			icon = this.selected ? normalIcon : selectedIcon;
		} else {
			icon = this.selected ? UiTheme.checkOn : UiTheme.checkOff;
		}

		icon.draw(g, 0, 0, 20);
	}

    @Override
	public final String getLabel() {
		return this.label;
	}

    @Override
	public final void setSelected(boolean mode) {
		this.enabled = mode;
	}

    @Override
	public final boolean onKeyPress(int keyCode) {
		boolean mode = false;
		int action;
		if ((action = Platform.mapKey(keyCode)) == 8 || keyCode == 53) {
			this.setSelectedState(!this.selected);
			mode = true;
		}

		return mode;
	}

    @Override
	public final boolean onKeyUp(int keyCode) {
		return false;
	}

    @Override
	public final boolean onKeyDown(int keyCode) {
		return false;
	}

	static {
		TintEffect tint;
		(tint = new TintEffect(1, 0, 30)).setSource(UiTheme.checkOn);
		normalIcon = tint.getCache();
		tint.setSource(UiTheme.checkOff);
		selectedIcon = tint.getCache();
	}
}
