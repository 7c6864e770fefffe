/*
 * Draws and edits one row of a settings list: an icon, a shortened label and a right-hand value.
 * That value is one of a list of choices, a hint text, or a clamped number with a suffix. The
 * first constructor builds a choice-list row and the second a numeric row; each ends by formatting
 * valueText, which paintContent draws after the label. Key handling acts only on numeric rows,
 * stepping the value while editing is on, and setFocused switches editing on when a numeric row
 * gains focus. In checkbox mode, activateExclusive marks one row active and clears the rest of its
 * group.
 */
package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.TextUtil;
import unnamed.Widget;

/**
 * The package-visible constructors take an unused EmptyMarker2 and forward to the private ones;
 * the static methods at the end give other classes in the package access to the private state.
 */
final class ChoiceItem extends Widget {

    private final SettingsScreen owner;    // 外部类引用
    private Picture icon;      // 图标
    private String label;           // 标签内容
    private String choices[];       // 选项列表
    private String hint;            // 替代显示的文本
    private String suffix;          // 值后缀
    private OptionMenu group;     // 互斥组
    /**
     * List rows store SettingsScreen.getMaxValue() here as a marker, and setFocused, handleKey and
     * handleKeyPress treat that value as "not numeric" and leave editing off.
     */
    private int value;             // 当前值(用于数值项)
    private int minValue;          // 最小值(用于数值项)
    private int maxValue;          // 最大值(用于数值项)
    private int step;               // 步长(用于数值项)
    private String valueText;     // 显示的值文本
    private int selectedIndex;    // 选中索引(用于选项列表)
    private boolean focused;       // 焦点状态
    private boolean expanded;     // 勾选模式
    private boolean editing;       // 数值编辑状态 (方向键模式)
    private boolean active;       // 勾选状态

    // 带 choices 参数的构造函数
    private ChoiceItem(SettingsScreen owner, Picture icon, String label,
                              String choices[], int selectedIndex, OptionMenu group, boolean expanded) {
        // Row height follows the icon, so a null icon fails here before any field is set.
        super(0, 0, 0, SettingsScreen.getItemWidth(owner), icon.getHeight());

        this.owner = owner;
        this.icon = icon;
        // 缩短标签文字
        this.label = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, label, width - 18 - 25, "..");
        this.choices = choices;
        this.group = group;
        this.expanded = expanded;

        // Storing the getMaxValue marker makes this a list row, so the numeric key paths stay off;
        // it has to be set before setFocused, which reads it.
        this.value = SettingsScreen.getMaxValue();
        setFocused(false);
        // When choices is not null, selectedIndex must be a valid index into it, or the array
        // access in setSelectedIndex throws.
        setSelectedIndex(selectedIndex);
        this.editing = false;
    }

    // 带数值范围参数的构造函数
    private ChoiceItem(SettingsScreen owner, Picture icon, String label,
                              int value, int minValue, int maxValue,
                              int step, String suffix, OptionMenu group) {
        super(0, 0, 0, SettingsScreen.getItemWidth(owner), icon.getHeight());

        this.owner = owner;
        this.icon = icon;
        // 缩短标签文字
        this.label = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, label, width - 18 - 25, "..");
        // Clamps using the arguments, since the fields are not set yet: min 0, max 10 and value 15
        // give 10; if minValue exceeds maxValue the result is minValue.
        this.value = Math.max(minValue, Math.min(maxValue, value));
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.suffix = suffix;
        this.group = group;
        this.choices = null;
        this.expanded = false;

        setFocused(false);
        // setValue clamps again against the fields just stored and builds valueText.
        setValue(this.value);
        this.editing = false;
    }

    /**
     * Gaining focus switches editing on only for numeric rows; losing focus, or any list row,
     * forces it off.
     */
    private void setFocused(boolean focused) {
        this.focused = focused;
        if (this.focused && this.value != SettingsScreen.getMaxValue()) {
            this.editing = true;
        } else {
            this.editing = false;
        }
    }

    /**
     * The value text may use the row width minus 35 and minus the label width: a 200-pixel row
     * with a 60-pixel label leaves 105 pixels. For numeric rows choices is null and only the index
     * is stored.
     */
    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (this.choices != null) {
            int availableWidth = width - 18 - 17 - UiTheme.tileSlot0Mode8.stringWidth(this.label);
            this.valueText = TextUtil.ellipsize(UiTheme.tileSlot0Mode8,
                                                  this.choices[this.selectedIndex], availableWidth, "..");
        }
    }

    /**
     * Formats the clamped value plus suffix, so value 5 with suffix "%" gives "5%"; a null suffix
     * is replaced by an empty string and kept that way.
     */
    private void setValue(int value) {
        this.value = Math.max(this.minValue, Math.min(this.maxValue, value));
        StringBuffer sb = new StringBuffer();
        sb.append(this.value);
        if (this.suffix == null) {
            this.suffix = "";
        }
        sb.append(this.suffix);
        String valueStr = sb.toString();
        int availableWidth = width - 18 - 17 - UiTheme.tileSlot0Mode8.stringWidth(this.label);
        this.valueText = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, valueStr, availableWidth, "..");
    }

    /**
     * Left to right: icon, label at x 8, then valueText placed at x near the right edge, which
     * moves 6 pixels further in when the checkbox is drawn at the far right.
     */
    protected final void paintContent(GraphicsContext graphics) {
        // 绘制图标
        if (this.icon != null) {
            this.icon.draw(graphics, 0, 0, 20);
        }

        // Focused rows draw their text in white; others use the owner's highlight colour.
        graphics.setColor(focused ? 0xFFFFFF : SettingsScreen.getHighlightColor(owner));

        // 绘制标签
        UiTheme.tileSlot0Mode8.drawString2(
            graphics, this.label, 8,
            height / 2, 6);

        // 绘制值文本和图标
        if (valueText != null) {
            // The next arrow appears on list and hint rows outside checkbox mode; numeric rows
            // without a hint get none.
            if (!this.expanded && (this.choices != null || this.hint != null)) {
                Picture nextIcon = focused ? SettingsScreen.getNextIcon(owner) : SettingsScreen.getNextIconScaled(owner);
                nextIcon.draw(graphics, width - 7, height / 2, 10);
            }

            int x = width - (expanded ? 25 : 19);
            UiTheme.tileSlot0Mode8.drawString2(graphics, valueText, x, height / 2, 10);

            // 编辑模式下绘制左右箭头
            if (this.editing) {
                // Two arrow icons bracket the value: one 5 pixels right of x, and a transformed
                // copy offset by the value text's width plus 5 to the left.
                SettingsScreen.getNextIcon(owner).draw(graphics, x + 5, height / 2, 6);
                int valueWidth = UiTheme.tileSlot0Mode8.stringWidth(this.valueText);
                SettingsScreen.getNextIcon(owner).drawTransformed(graphics, x - valueWidth - 5, height / 2, 2, 10);
            }
        }

        // 绘制勾选框
        if (expanded) {
            // Checkbox rows show the ticked icon when active and the scaled variant otherwise.
            Picture icon = active ? SettingsScreen.getTickedIcon(owner) : SettingsScreen.getTickedIconScaled(owner);
            icon.draw(graphics, width - 7, height / 2, 10);
        }
    }

    /**
     * Returns false on each tick; nothing in this row changes over time.
     */
    protected final boolean onTick() {
        return false;
    }

    /**
     * Consumes keys only on numeric rows. While editing, action 5 adds step and action 2 subtracts
     * it, then setValue clamps: value 8, step 5 and max 10 give 13, stored as 10. Action 8 toggles
     * editing and the right soft key ends it; anything else returns false so the caller can handle
     * it.
     */
    public final boolean handleKey(int keyCode) {
        if (this.value != SettingsScreen.getMaxValue()) {
            int gameAction = Platform.getGameAction2(keyCode);

            if (this.editing && (gameAction == 2 || gameAction == 5)) {
                int oldValue = this.value;
                int newValue = this.value + (gameAction == 5 ? this.step : -this.step);
                // A zero step leaves the value unchanged, so formatting is skipped but the key
                // still counts as consumed.
                if (newValue != oldValue) {
                    setValue(newValue);
                }
                return true;
            }

            if (gameAction == 8) {
                // 切换编辑状态
                this.editing = !this.editing;
                return true;
            }

            if (this.editing && keyCode == Platform.softKeyRight) {
                // 退出编辑状态
                this.editing = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Passes only actions 2 and 5 on to handleKey, so toggling editing and the soft-key exit
     * happen only when handleKey is called directly.
     */
    public final boolean handleKeyPress(int keyCode) {
        if (this.value != SettingsScreen.getMaxValue()) {
            int gameAction = Platform.getGameAction2(keyCode);

            // 只处理左右方向键
            if (gameAction == 2 || gameAction == 5) {
                return handleKey(keyCode);
            }
        }
        return false;
    }

    ChoiceItem(SettingsScreen owner, Picture icon, String label,
               String choices[], int selectedIndex, OptionMenu group, boolean expanded, EmptyMarker2 access) {
        this(owner, icon, label, choices, selectedIndex, group, expanded);
    }

    /**
     * Height follows the new icon while width stays; a null icon throws on getHeight after the
     * field has already been replaced.
     */
    static void setIcon(ChoiceItem item, Picture icon) {
        item.icon = icon;
        item.setSize(item.width, icon.getHeight());
    }

    ChoiceItem(SettingsScreen owner, Picture icon, String label,
               int value, int minValue, int maxValue,
               int step, String suffix, OptionMenu group, EmptyMarker2 access) {
        this(owner, icon, label, value, minValue, maxValue, step, suffix, group);
    }

    static void setFocused(ChoiceItem item, boolean focused) { item.setFocused(focused); }

    static String[] getChoices(ChoiceItem item) { return item.choices; }

    /**
     * Only checkbox rows react. The row becomes active and every other row in the group's
     * sub-list, or in the group itself when there is no sub-list, is cleared; every child there
     * must be a ChoiceItem or the cast throws.
     */
    static void activateExclusive(ChoiceItem item) {
        if (item.expanded) {
            item.active = true;
            if (item.group != null) {
                if (OptionMenu.getSubList(item.group) != null) {
                    for (int i = 0; i < OptionMenu.getSubList(item.group).getChildCount(); i++) {
                        ChoiceItem choiceItem = (ChoiceItem) OptionMenu.getSubList(item.group).getChild(i);
                        if (choiceItem != item) {
                            choiceItem.active = false;
                        }
                    }
                } else {
                    for (int i = 0; i < item.group.getChildCount(); i++) {
                        ChoiceItem choiceItem = (ChoiceItem) item.group.getChild(i);
                        if (choiceItem != item) {
                            choiceItem.active = false;
                        }
                    }
                }
            }
        }
    }

    static int getSelectedIndex(ChoiceItem item) { return item.selectedIndex; }

    static void setSelectedIndex(ChoiceItem item, int selectedIndex) {
        item.setSelectedIndex(selectedIndex);
    }

    static String getLabel(ChoiceItem item) { return item.label; }

    /**
     * valueText is cleared first, so a null hint leaves the row with no value text at all, even a
     * numeric row, until setValue or setSelectedIndex runs again; a hint uses the same width rule
     * as list values.
     */
    static void setHint(ChoiceItem item, String hint) {
        item.hint = null;
        item.valueText = null;
        item.hint = hint;
        if (item.hint != null) {
            int availableWidth = item.width - 18 - 17 - UiTheme.tileSlot0Mode8.stringWidth(item.label);
            item.valueText = TextUtil.ellipsize(UiTheme.tileSlot0Mode8, item.hint, availableWidth, "..");
        }
    }

    static void setValue(ChoiceItem item, int value) { item.setValue(value); }

    static int getValue(ChoiceItem item) { return item.value; }
}
