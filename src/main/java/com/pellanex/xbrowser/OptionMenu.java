/*
 * A settings-screen container that stacks `ChoiceItem` rows, either directly below an optional
 * icon and label, or inside a `CandidateList` when it is built with a positive height.
 * `addMenuItem` and `addChoice` append rows and re-skin the previous last row, so that the bar
 * images read as single, top, middle and bottom pieces. The key handlers first offer each key to
 * the focused row, then move focus or report event 259 to `listener2`. `selectedIndex` is shared
 * by both layouts and must stay valid for whichever container holds the rows. `onShow` and
 * `onHide` set the focus flags and pass this menu or null to `theme.setOwner`.
 */
package com.pellanex.xbrowser;

import unnamed.CandidateList;
import unnamed.GraphicsContext;
import unnamed.KeyHandler;
import unnamed.Lifecycle;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.WidgetContainer;

final class OptionMenu extends WidgetContainer implements Lifecycle, KeyHandler {

    private final SettingsScreen theme;
    private String label;
    private Picture icon;
    /**
     * Non-null only when the constructor received a positive height; it then replaces direct
     * children as the home of every row.
     */
    private CandidateList subList;
    private int selectedIndex;
    private boolean focused;

    /**
     * When a target menu is given and it is not this menu, nothing is added, so callers may pass
     * either this menu or null. The new row always takes the bottom image, or the single image if
     * it is the first row. On the second add the first row becomes top, and later adds turn the
     * previous last row into middle; three rows end up as top, middle and bottom.
     */
    static void addMenuItem(OptionMenu optionmenu, String s, int i, int j, int k, int l, String s1, OptionMenu optionmenu1) {
        if (optionmenu1 != null && optionmenu1 != optionmenu) {
            return;
        }
        // The list lays out its own rows, so only the skins are set here, and each add resets the
        // list selection to 0.
        if (optionmenu.subList != null) {
            if (optionmenu.subList.getChildCount() == 0) {
                ChoiceItem choiceitem = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarSingleImage(optionmenu.theme), s, i, 0, 600, 10, s1, optionmenu1, null);
                optionmenu.subList.addChild(choiceitem);
            } else if (optionmenu.subList.getChildCount() >= 1) {
                ChoiceItem choiceitem1 = (ChoiceItem) optionmenu.subList.getChild(optionmenu.subList.getChildCount() - 1);
                if (optionmenu.subList.getChildCount() == 1) {
                    ChoiceItem.setIcon(choiceitem1, SettingsScreen.getBarTopImage(optionmenu.theme));
                } else {
                    ChoiceItem.setIcon(choiceitem1, SettingsScreen.getBarMiddleImage(optionmenu.theme));
                }
                ChoiceItem choiceitem2 = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarBottomImage(optionmenu.theme), s, i, 0, 600, 10, s1, optionmenu1, null);
                optionmenu.subList.addChild(choiceitem2);
            }
            optionmenu.subList.setSelectedIndex(0);
            return;
        }
        // Reserves a band for the label line of the tile width plus 10; `paintContent` centres the
        // label at half that value.
        int i1 = optionmenu.label == null ? 0 : UiTheme.tileSlot0Mode0.getWidth() + 10;
        ChoiceItem choiceitem3 = null;
        if (optionmenu.getChildCount() == 0) {
            choiceitem3 = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarSingleImage(optionmenu.theme), s, i, 0, 600, 10, s1, optionmenu1, null);
            choiceitem3.posX = 0;
            choiceitem3.posY = i1;
            optionmenu.addChild(choiceitem3);
        } else if (optionmenu.getChildCount() >= 1) {
            ChoiceItem choiceitem4 = (ChoiceItem) optionmenu.getChild(optionmenu.getChildCount() - 1);
            if (optionmenu.getChildCount() == 1) {
                ChoiceItem.setIcon(choiceitem4, SettingsScreen.getBarTopImage(optionmenu.theme));
            } else {
                ChoiceItem.setIcon(choiceitem4, SettingsScreen.getBarMiddleImage(optionmenu.theme));
            }
            choiceitem3 = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarBottomImage(optionmenu.theme), s, i, 0, 600, 10, s1, optionmenu1, null);
            choiceitem3.posX = 0;
            // Rows are stacked with no gap, each placed at the bottom edge of the previous one.
            choiceitem3.posY = choiceitem4.posY + choiceitem4.getHeight();
            optionmenu.addChild(choiceitem3);
        }
        if (choiceitem3 != null) {
            // The menu grows to the bottom of the last row, and its width is the item width from
            // the settings screen.
            optionmenu.setSize(SettingsScreen.getItemWidth(optionmenu.theme), choiceitem3.posY + choiceitem3.getHeight());
        }
    }

    /**
     * Same layout and skinning rules as `addMenuItem`, but each row is built from an array of
     * options, a starting index and a flag.
     */
    static void addChoice(OptionMenu optionmenu, String s, String as[], int i, OptionMenu optionmenu1, boolean flag) {
        if (optionmenu1 != null && optionmenu1 != optionmenu) {
            return;
        }
        if (optionmenu.subList != null) {
            if (optionmenu.subList.getChildCount() == 0) {
                ChoiceItem choiceitem = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarSingleImage(optionmenu.theme), s, as, i, optionmenu1, flag, null);
                optionmenu.subList.addChild(choiceitem);
            } else if (optionmenu.subList.getChildCount() >= 1) {
                ChoiceItem choiceitem1 = (ChoiceItem) optionmenu.subList.getChild(optionmenu.subList.getChildCount() - 1);
                if (optionmenu.subList.getChildCount() == 1) {
                    ChoiceItem.setIcon(choiceitem1, SettingsScreen.getBarTopImage(optionmenu.theme));
                } else {
                    ChoiceItem.setIcon(choiceitem1, SettingsScreen.getBarMiddleImage(optionmenu.theme));
                }
                ChoiceItem choiceitem2 = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarBottomImage(optionmenu.theme), s, as, i, optionmenu1, flag, null);
                optionmenu.subList.addChild(choiceitem2);
            }
            optionmenu.subList.setSelectedIndex(0);
            return;
        }
        int j = optionmenu.label == null ? 0 : UiTheme.tileSlot0Mode0.getWidth() + 10;
        ChoiceItem choiceitem3 = null;
        if (optionmenu.getChildCount() == 0) {
            choiceitem3 = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarSingleImage(optionmenu.theme), s, as, i, optionmenu1, flag, null);
            choiceitem3.posX = 0;
            choiceitem3.posY = j;
            optionmenu.addChild(choiceitem3);
        } else if (optionmenu.getChildCount() >= 1) {
            ChoiceItem choiceitem4 = (ChoiceItem) optionmenu.getChild(optionmenu.getChildCount() - 1);
            if (optionmenu.getChildCount() == 1) {
                ChoiceItem.setIcon(choiceitem4, SettingsScreen.getBarTopImage(optionmenu.theme));
            } else {
                ChoiceItem.setIcon(choiceitem4, SettingsScreen.getBarMiddleImage(optionmenu.theme));
            }
            choiceitem3 = new ChoiceItem(optionmenu.theme, SettingsScreen.getBarBottomImage(optionmenu.theme), s, as, i, optionmenu1, flag, null);
            choiceitem3.posX = 0;
            choiceitem3.posY = choiceitem4.posY + choiceitem4.getHeight();
            optionmenu.addChild(choiceitem3);
        }
        if (choiceitem3 != null) {
            optionmenu.setSize(SettingsScreen.getItemWidth(optionmenu.theme), choiceitem3.posY + choiceitem3.getHeight());
        }
    }

    private OptionMenu(SettingsScreen settingsscreen, Picture picture, String s, int i) {
        super(i > 0 ? 1 : 0, 0, 0, SettingsScreen.getItemWidth(settingsscreen), 0);
        theme = settingsscreen;
        icon = picture;
        if (icon != null) {
            icon.setCacheEnabled(true);
        }
        label = s;
        if (i > 0) {
            setSize(width, i);
            // The list fills the whole menu, so the label band reserved by the add methods is not
            // used in this layout.
            subList = new CandidateList(0, 0, width, i, false, true, 1);
            subList.setMargins(0, UiTheme.toolbar.getHeight() + 16, 20, UiTheme.toolbar.getHeight(), 4);
            addChild(subList);
        }
        selectedIndex = 0;
        focused = false;
    }

    /**
     * The focused row gets the key first and stops handling when it reports true; an empty menu
     * skips that step.
     */
    public boolean onKeyPress(int i) {
        ChoiceItem choiceitem = null;
        if (subList != null && subList.getChildCount() > 0) {
            choiceitem = (ChoiceItem) subList.getChild(selectedIndex);
        } else if (getChildCount() > 0) {
            choiceitem = (ChoiceItem) getChild(selectedIndex);
        }
        if (choiceitem != null && choiceitem.handleKey(i)) {
            return true;
        }
        boolean flag = false;
        int j;
        if ((j = Platform.getGameAction2(i)) == 1 || j == 6) {
            if (subList == null) {
                int k;
                // Clamps the new index to the row range; with three rows at index 2, action 6
                // gives min(2, 3) = 2, so nothing changes and the key is left unhandled.
                if ((k = Math.min(getChildCount() - 1, Math.max(0, selectedIndex + (j == 6 ? 1 : -1)))) != selectedIndex) {
                    ChoiceItem.setFocused((ChoiceItem) getChild(selectedIndex), false);
                    ChoiceItem.setFocused((ChoiceItem) getChild(k), true);
                    selectedIndex = k;
                    flag = true;
                }
            } else {
                // In list mode the list moves its own selection, and the focus flag follows from
                // the old index to the new one; the key is always consumed here.
                subList.moveSelection(j == 6);
                ChoiceItem.setFocused((ChoiceItem) subList.getChild(selectedIndex), false);
                selectedIndex = subList.getSelectedIndex();
                ChoiceItem.setFocused((ChoiceItem) subList.getChild(selectedIndex), true);
                flag = true;
            }
        } else if (subList == null && (j == 8 || j == 5 && ChoiceItem.getChoices((ChoiceItem) getChild(selectedIndex)) != null)) {
            if (listener2 != null) {
                listener2.onWidgetEvent(this, 259, getChild(selectedIndex), selectedIndex);
            }
            flag = true;
        } else if (subList != null && j == 8) {
            if (listener2 != null) {
                ChoiceItem choiceitem1 = (ChoiceItem) subList.getChild(selectedIndex);
                listener2.onWidgetEvent(this, 259, choiceitem1, selectedIndex);
            }
            flag = true;
        }
        return flag;
    }

    public boolean onKeyDown(int i) {
        ChoiceItem choiceitem = null;
        if (subList != null && subList.getChildCount() > 0) {
            choiceitem = (ChoiceItem) subList.getChild(selectedIndex);
        } else if (getChildCount() > 0) {
            choiceitem = (ChoiceItem) getChild(selectedIndex);
        }
        // Repeats are offered to the row through `handleKeyPress`, not the `handleKey` used by
        // `onKeyPress`.
        if (choiceitem != null && choiceitem.handleKeyPress(i)) {
            return true;
        }
        int j;
        // Only up and down repeats are turned into moves; everything else is unhandled.
        if ((j = Platform.getGameAction2(i)) == 1 || j == 6) {
            return onKeyPress(i);
        } else {
            return false;
        }
    }

    public boolean onKeyUp(int i) {
        return false;
    }

    /**
     * Focus is set on the selected row only and cleared on every other row, so exactly one row
     * looks selected.
     */
    public void onShow() {
        focused = true;
        theme.setOwner(this);
        WidgetContainer widgetcontainer = subList == null ? this : subList;
        for (int i = 0; i < widgetcontainer.getChildCount(); i++) {
            ChoiceItem.setFocused((ChoiceItem) widgetcontainer.getChild(i), i == selectedIndex);
        }

        if (icon != null) {
            icon.setAlpha(255);
        }
    }

    /**
     * Only direct rows lose their focus flags; rows inside the list keep theirs until the next
     * `onShow`. The icon is dimmed to alpha 160.
     */
    public void onHide() {
        focused = false;
        theme.setOwner(null);
        WidgetContainer widgetcontainer = subList == null ? this : subList;
        if (subList == null) {
            for (int i = 0; i < widgetcontainer.getChildCount(); i++) {
                ChoiceItem.setFocused((ChoiceItem) widgetcontainer.getChild(i), false);
            }

        }
        if (icon != null) {
            icon.setAlpha(160);
        }
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    /**
     * Row focus flags are not updated here; they are refreshed on the next `onShow`.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
        if (subList != null) {
            subList.setSelectedIndex(i);
        }
    }

    protected void paintContent(GraphicsContext g) {
        int i = 0;
        // The same label band height that the add methods reserve, halved to centre the icon and
        // label vertically.
        int j = (UiTheme.tileSlot0Mode0.getWidth() + 10) / 2;
        if (icon != null) {
            icon.draw(g, 20, j, 3);
            // The label starts at x 36 when there is an icon, which is drawn centred at x 20, and
            // at x 0 otherwise.
            i = 36;
        }
        if (label != null) {
            // The label is white while focused and uses the settings screen's highlight color
            // otherwise.
            g.setColor(focused ? 0xffffff : SettingsScreen.getHighlightColor(theme));
            UiTheme.tileSlot0Mode0.drawString2(g, label, i, j, 6);
        }
        paintChildren(g);
    }

    /**
     * Delegates unchanged; the extra argument is ignored.
     */
    OptionMenu(SettingsScreen settingsscreen, Picture picture, String s, int i, UnusedHolder unusedholder) {
        this(settingsscreen, picture, s, i);
    }

    /**
     * Static accessors that expose the list and the selection to same-package code.
     */
    static CandidateList getSubList(OptionMenu optionmenu) {
        return optionmenu.subList;
    }

    static int getSelectedIndex(OptionMenu optionmenu) {
        return optionmenu.selectedIndex;
    }
}
