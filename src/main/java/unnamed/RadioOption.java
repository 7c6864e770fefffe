/*
 * A radio button that belongs to a named group. Construction registers it in the group's item
 * list, and checking one option clears the checked flag on every other item in that list. The
 * focused flag, set through setSelected, chooses between the theme icons and tinted copies
 * prepared once in the static block. Key action 8 or key 53 checks the option; when the state
 * changes, the listener receives event 259.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

public final class RadioOption extends WidgetContainer implements KeyHandler, Selectable {
    private static Picture focusedIcon;
    private static Picture focusedCheckedIcon;
    private String value;
    private String label;
    private boolean checked;
    private boolean focused;
    private NamedList group;

    static {
        TintEffect e = new TintEffect(1, 0, 30);
        e.setSource(UiTheme.radioOn);
        focusedCheckedIcon = e.getCache();
        e.setSource(UiTheme.radioOff);
        focusedIcon = e.getCache();
    }

    public RadioOption(String value2, String label2, boolean defaultSelected, NamedList parent) {
        super(0, 0, 0, 0, 0);
        // A null parent, or a value different from the group's name, is rejected.
        if (parent == null || !value2.equals(NamedList.readName(parent))) {
            throw Exceptions.illegalArg;
        }
        this.value = value2;
        this.label = label2;
        this.group = parent;
        // Sized to the icons: the width of the checked icon and the height of the unchecked one.
        super.setSize(UiTheme.radioOn.getWidth(), UiTheme.radioOff.getHeight());
        NamedList.readItems(parent).add(this);
        // A default-selected option unchecks options added before it. Options added later start
        // unchecked and leave it checked.
        if (defaultSelected) {
            selectExclusive();
        } else {
            this.checked = false;
        }
    }

    public final String getLabel2() {
        return this.label;
    }

    public final NamedList getGroup() {
        return this.group;
    }

    /** Checks this option and unchecks every other option of the group. */
    private void selectExclusive() {
        // An option that is already checked changes nothing and sends no event.
        if (!this.checked) {
            this.checked = true;
            for (int i = 0; i < NamedList.readItems(this.group).size(); i++) {
                // Every item of the group list is cast to RadioOption, so the list must hold only
                // options.
                RadioOption o = (RadioOption) NamedList.readItems(this.group).get(i);
                if (o != this) {
                    o.checked = false;
                }
            }
            if (this.listener2 != null) {
                this.listener2.onWidgetEvent(this, 259, null, 0);
            }
        }
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
    }

    protected final void paintContent(GraphicsContext g) {
        Picture icon = null;
        if (this.focused) {
            icon = this.checked ? focusedCheckedIcon : focusedIcon;
        } else {
            icon = this.checked ? UiTheme.radioOn : UiTheme.radioOff;
        }
        // The icon chosen from the focus and checked flags is drawn at the widget's origin.
        icon.draw(g, 0, 0, 20);
    }

    public final String getLabel() {
        return this.value;
    }

    public final void setSelected(boolean selected) {
        this.focused = selected;
    }

    public final boolean onKeyPress(int key) {
        boolean result = false;
        int action = Platform.mapKey(key);
        if (action == 8 || key == 53) {
            selectExclusive();
            result = true;
        }
        return result;
    }

    public final boolean onKeyUp(int keyCode) {
        return false;
    }

    public final boolean onKeyDown(int key) {
        return false;
    }

    /**
     * Static accessor for the checked flag of a given option.
     */
    static boolean isChecked(RadioOption option) {
        return option.checked;
    }
}
