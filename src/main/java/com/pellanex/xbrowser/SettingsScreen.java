/*
 * Builds and runs the browser's settings screen: five section menus in a main list, a sub list
 * that slides in to edit one entry, and the code that writes the chosen values back into Settings.
 * The constructor fills each section menu from the current Settings fields, and onShow enables
 * input and fills the shared popup menu. Choices reach this class through onWidgetEvent. Keys
 * reach it through onKeyPressed, which either slides between the two lists or calls applySettings.
 * applySettings copies every widget value into Settings, saves, and tears the screen down. It then
 * slides the toolbar out, and the toolbar's finishing event navigates to the screen chosen in
 * pendingAction.
 */
package com.pellanex.xbrowser;

import javax.microedition.rms.RecordStore;

import unnamed.ActionBar;
import unnamed.AboutScreen;
import unnamed.CandidateList;
import unnamed.ConfirmBar;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.GraphicsContext;
import unnamed.HelpDialog;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.PopupMenu;
import unnamed.SiteRecord;
import unnamed.SplineMotion;
import unnamed.Settings;
import unnamed.TextInputField;
import unnamed.TintEffect;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;
import unnamed.CookieHttpClient;
import unnamed.MessageBox;
import unnamed.Widget;

/**
 * One instance acts as the listener for its own section menus, the toolbar, the shared popup menu,
 * the about screen and the path input dialog, and onWidgetEvent tells these apart by the widget
 * and event code.
 */
public final class SettingsScreen
extends WidgetContainer2
implements WidgetListener
{

    /**
     * Holds the five section menus, and the position of each section and of each entry is fixed.
     * applySettings and onWidgetEvent find values by these child indices, so reordering the
     * constructor's calls shifts every lookup.
     */
    private CandidateList mainList;
    /**
     * Holds at most one OptionMenu. It is built fresh each time an entry with choices is opened,
     * and it lists that entry's choices.
     */
    private CandidateList subList;
    /**
     * Either mainList or subList. Key handling compares it with both to decide whether the right
     * soft key or left action slides back or applies the settings.
     */
    private CandidateList currentList;
    /**
     * The four bar images and the icons below are exposed through the static accessors. The width
     * of the top bar sets the width of both lists.
     */
    private Picture barSingleImage;
    private Picture barTopImage;
    private Picture barMiddleImage;
    private Picture barBottomImage;
    private Picture tickedIcon;
    /**
     * A copy of the ticked icon with alpha 80, built once so no copy is made per item.
     */
    private Picture tickedIconScaled;
    private Picture nextIcon;
    private Picture nextIconScaled;
    /**
     * One icon per section, in the same order as the sections are added to mainList.
     */
    private Picture sectionIcons[];
    private int itemWidth;
    /**
     * The theme colour (themeIndex forced opaque by OR with 0xff000000), blended with white
     * (16777215) by the amount 62.
     */
    private int highlightColor;
    /**
     * The about screen opened from the last section. If it closes with a non-null URL, that URL
     * becomes selectedPath and the settings are applied.
     */
    private AboutScreen fileBrowser;
    /**
     * URL opened by the default navigation branch once the toolbar has slid out. An empty string
     * is passed when this is null.
     */
    private String selectedPath;
    /**
     * 2 while the download-path dialog is open. The right soft key sets -1, so the dialog's close
     * handling, which needs a value above 0, skips saving the path.
     */
    private int inputMode;
    private ConfirmBar inputDialog;
    /**
     * Starts at -1. Keys '0' and '3' store 10005 and 10012, and popup commands store 7 to 10. The
     * toolbar's slide-out event reads this value to choose the next screen.
     */
    private int pendingAction;
    private static int maxValue = 0x7fffffff;

    /**
     * Static accessors expose per-instance images and sizes to code that holds a SettingsScreen
     * reference.
     */
    static int getItemWidth(SettingsScreen screen)
    {
        return screen.itemWidth;
    }

    static int getMaxValue()
    {
        return maxValue;
    }

    static int getHighlightColor(SettingsScreen screen)
    {
        return screen.highlightColor;
    }

    static Picture getNextIcon(SettingsScreen screen)
    {
        return screen.nextIcon;
    }

    static Picture getNextIconScaled(SettingsScreen screen)
    {
        return screen.nextIconScaled;
    }

    static Picture getTickedIcon(SettingsScreen screen)
    {
        return screen.tickedIcon;
    }

    static Picture getTickedIconScaled(SettingsScreen screen)
    {
        return screen.tickedIconScaled;
    }

    static Picture getBarSingleImage(SettingsScreen screen)
    {
        return screen.barSingleImage;
    }

    static Picture getBarTopImage(SettingsScreen screen)
    {
        return screen.barTopImage;
    }

    static Picture getBarMiddleImage(SettingsScreen screen)
    {
        return screen.barMiddleImage;
    }

    static Picture getBarBottomImage(SettingsScreen screen)
    {
        return screen.barBottomImage;
    }

    /**
     * When flag is true, the main list slides up from below the screen. Otherwise it is placed at
     * the top at once.
     */
    public SettingsScreen(boolean flag)
    {
        super(30);
        barSingleImage = Picture.loadImage("/settings/bar_single.png");
        barTopImage = Picture.loadImage("/settings/bar_top.png");
        barMiddleImage = Picture.loadImage("/settings/bar_middle.png");
        barBottomImage = Picture.loadImage("/settings/bar_bottom.png");
        tickedIcon = Picture.loadImage("/settings/icon_ticked.png");
        // The faded variants are derived from the loaded icons, so the icons must be loaded first.
        tickedIconScaled = (new Picture(tickedIcon)).setAlpha(80).applyTransforms();
        nextIcon = Picture.loadImage("/settings/icon_next.png");
        nextIconScaled = (new Picture(nextIcon)).setAlpha(80).applyTransforms();
        // Every list and item width comes from this value. Example: a 240-pixel screen and a
        // 200-pixel bar give lists at x = (240 - 200) / 2 = 20.
        itemWidth = barTopImage.getWidth();
        highlightColor = TintEffect.blendColor(1, 0xff000000 | UiTheme.themeIndex, 16777215, 62);
        // Input stays off until onShow has set up the toolbar and menus.
        super.setEnabled(false);
        pendingAction = -1;
        sectionIcons = new Picture[5];
        sectionIcons[0] = Picture.loadImage("/settings/icon_theme.png");
        sectionIcons[1] = Picture.loadImage("/settings/icon_page.png");
        sectionIcons[2] = Picture.loadImage("/settings/icon_browser.png");
        sectionIcons[3] = Picture.loadImage("/settings/icon_network.png");
        sectionIcons[4] = Picture.loadImage("/settings/icon_other.png");
        mainList = new CandidateList((DisplayManager.getWidth() - itemWidth) / 2, 0, itemWidth, DisplayManager.getHeight(), false, false, 1);
        mainList.setListener(this);
        mainList.setMargins(10, UiTheme.toolbar.getHeight(), 4, UiTheme.toolbar.getHeight(), 4);
        subList = new CandidateList((DisplayManager.getWidth() - itemWidth) / 2, 6, itemWidth, DisplayManager.getHeight(), false, false, 1);
        subList.setListener(this);
        OptionMenu optionmenu;
        OptionMenu optionmenu1;
        OptionMenu optionmenu2;
        OptionMenu optionmenu3;
        OptionMenu optionmenu4;
        SplineMotion splinemotion;
        // The entries of each section are added in the order that applySettings and onWidgetEvent
        // index them. The child number of each entry is its position among the addChoice and
        // addMenuItem calls of its section.
        optionmenu = new OptionMenu(this, sectionIcons[0], "\u4E3B\u9898\u8BBE\u7F6E", -1, null);
        optionmenu.setListener(this);
        // This entry has no choices array, so opening it does not build a sub list. onWidgetEvent
        // matches its label and opens the theme-colour screen.
        OptionMenu.addChoice(optionmenu, "\u4E3B\u9898\u989C\u8272", null, 0, optionmenu, false);
        OptionMenu.addChoice(optionmenu, "\u80CC\u666F\u56FE\u7247", new String[] {
            "\u96EA\u82B1", "\u82B1\u8513", "\u6F29\u6DA1"
        }, Settings.backgroundImage, optionmenu, false);
        // This boolean is stored as index 0 for true and 1 for false. applySettings reverses the
        // mapping with "== 0".
        OptionMenu.addChoice(optionmenu, "\u591C\u666F\u6A21\u5F0F", new String[] {
            "\u5F00\u542F", "\u5173\u95ED"
        }, Settings.nightMode ? 0 : 1, optionmenu, false);
        mainList.addChild(optionmenu);
        optionmenu1 = new OptionMenu(this, sectionIcons[1], "\u9875\u9762\u8BBE\u7F6E", -1, null);
        optionmenu1.setListener(this);
        OptionMenu.addChoice(optionmenu1, "\u5B57\u4F53\u5927\u5C0F", new String[] {
            "\u5927", "\u4E2D", "\u5C0F"
        }, Settings.fontSize, optionmenu1, false);
        OptionMenu.addChoice(optionmenu1, "\u94FE\u63A5\u4E0B\u5212\u7EBF", new String[] {
            "\u6DF1", "\u6D45", "\u65E0"
        }, Settings.linkUnderline, optionmenu1, false);
        OptionMenu.addChoice(optionmenu1, "\u7F51\u9875\u56FE\u7247\u8D28\u91CF", new String[] {
            "\u5168\u5F69", "\u6807\u51C6", "\u7CBE\u7B80", "\u65E0\u56FE"
        }, Settings.imageQuality, optionmenu1, false);
        // Unlike the other booleans, true is index 1 here, and applySettings reads it back with
        // "== 1".
        OptionMenu.addChoice(optionmenu1, "\u6D4F\u89C8\u6A21\u5F0F", new String[] {
            "\u9ED8\u8BA4", "\u5206\u9875"
        }, Settings.pagedMode ? 1 : 0, optionmenu1, false);
        mainList.addChild(optionmenu1);
        optionmenu2 = new OptionMenu(this, sectionIcons[2], "\u6D4F\u89C8\u5668\u8BBE\u7F6E", -1, null);
        optionmenu2.setListener(this);
        OptionMenu.addChoice(optionmenu2, "\u52A8\u6001\u6548\u679C", new String[] {
            "\u5F00\u542F", "\u5173\u95ED"
        }, Settings.animations ? 0 : 1, optionmenu2, false);
        // The slider value is kept in Settings.backlightDelay and ranges from 0 to 600 in steps of 10.
        OptionMenu.addMenuItem(optionmenu2, "\u80CC\u5149\u706F\u5EF6\u65F6", Settings.backlightDelay, 0, 600, 10, "\u79D2", optionmenu2);
        OptionMenu.addChoice(optionmenu2, "\u56FE\u7247\u7F13\u5B58", new String[] {
            "\u5F00\u542F", "\u5173\u95ED"
        }, Settings.imageCache ? 0 : 1, optionmenu2, false);
        OptionMenu.addChoice(optionmenu2, "\u63D0\u9192\u65B9\u5F0F", new String[] {
            "\u65E0\u63D0\u793A", "\u9707\u52A8", "\u94C3\u97F3"
        }, Settings.alertMode, optionmenu2, false);
        // Indices 0 and 1 only show a message when picked. Index 2 opens the path input dialog and
        // shows the current path as its hint.
        OptionMenu.addChoice(optionmenu2, "\u4E0B\u8F7D\u4FDD\u5B58", new String[] {
            "\u624B\u673A", "\u5B58\u50A8\u5361", "\u81EA\u5B9A\u4E49"
        }, Settings.storageMode, optionmenu2, false);
        mainList.addChild(optionmenu2);
        optionmenu3 = new OptionMenu(this, sectionIcons[3], "\u7F51\u7EDC\u8BBE\u7F6E", -1, null);
        optionmenu3.setListener(this);
        OptionMenu.addChoice(optionmenu3, "WAP\u4E2D\u8F6C", new String[] {
            "\u9ED8\u8BA4", "\u4E0D\u4F7F\u7528"
        }, Settings.wapRelay ? 0 : 1, optionmenu3, false);
        mainList.addChild(optionmenu3);
        optionmenu4 = new OptionMenu(this, sectionIcons[4], "\u5176\u4ED6\u529F\u80FD", -1, null);
        optionmenu4.setListener(this);
        // These four empty strings only make getChoices non-null so the entry opens a sub list.
        // onWidgetEvent replaces them with four fixed action labels.
        OptionMenu.addChoice(optionmenu4, "\u6E05\u9664\u8BB0\u5F55", new String[] {
            "", "", "", ""
        }, 0, optionmenu4, false);
        // Entries with null choices are handled only by matching their label in onWidgetEvent.
        OptionMenu.addChoice(optionmenu4, "\u6062\u590D\u9ED8\u8BA4\u8BBE\u7F6E", null, 0, optionmenu4, false);
        OptionMenu.addChoice(optionmenu4, "\u5173\u4E8E", null, 0, optionmenu4, false);
        mainList.addChild(optionmenu4);
        if(flag)
        {
            // slide the main list in from the bottom of the screen
            splinemotion = new SplineMotion(1, 2, mainList.posX, DisplayManager.getHeight(), mainList.posX, 0, 15, 0.0F, -DisplayManager.getHeight() * 0.25F);
            splinemotion.start2(2, 10L);
            mainList.setOverlay(splinemotion);
        } else
        {
            mainList.posY = 0;
        }
        // mainList is added before subList. The sub list is moved one screen width to the right so
        // switchList can slide it in.
        addWidget(mainList);
        // the sub list starts off-screen to the right
        subList.posX = subList.posX + DisplayManager.getWidth();
        addWidget(subList);
        // The screen starts on the main list with its first section selected.
        mainList.setSelectedIndex(0);
        currentList = mainList;
        return;
    }

    /**
     * Deletes every record store whose name ends in "_cache". If one deletion fails, the loop
     * still tries the rest, and a failure while listing the stores is ignored.
     */
    public static void clearPageCache()
    {
        try
        {
            String as[];
            int i;
            if((as = RecordStore.listRecordStores()) != null)
                for(i = 0 ; i < as.length; i++)
                    if(as[i].endsWith("_cache"))
                        try
                        {
                            RecordStore.deleteRecordStore(as[i]);
                        }
                        catch(Exception exception) { }

        }
        catch(Exception exception3) { }
    }

    /**
     * Copies every widget value into Settings in the fixed child-index order, then saves. It then
     * empties and removes the lists and starts the toolbar slide-out, whose finishing event
     * performs the navigation stored in pendingAction.
     */
    private void applySettings()
    {
        // Input is disabled first, so no key can reach lists that are being emptied.
        setEnabled(false);
        int e;
        OptionMenu optionmenu;
        OptionMenu optionmenu1;
        OptionMenu optionmenu2;
        OptionMenu optionmenu3;
        // The old storage mode is kept so a change can be detected after the widgets overwrite it.
        e = Settings.storageMode;
        optionmenu = (OptionMenu)mainList.getChild(0);
        Settings.backgroundImage = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu.getChild(1));
        // Index 0 means true here. For pagedMode below, index 1 means true.
        Settings.nightMode = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu.getChild(2)) == 0;
        optionmenu1 = (OptionMenu)mainList.getChild(1);
        Settings.fontSize = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu1.getChild(0));
        Settings.linkUnderline = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu1.getChild(1));
        Settings.imageQuality = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu1.getChild(2));
        Settings.pagedMode = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu1.getChild(3)) == 1;
        optionmenu2 = (OptionMenu)mainList.getChild(2);
        Settings.animations = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu2.getChild(0)) == 0;
        // The backlight entry is a slider, so its value is read with getValue rather than a choice
        // index.
        Settings.backlightDelay = ChoiceItem.getValue((ChoiceItem)optionmenu2.getChild(1));
        Settings.imageCache = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu2.getChild(2)) == 0;
        Settings.alertMode = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu2.getChild(3));
        Settings.storageMode = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu2.getChild(4));
        optionmenu3 = (OptionMenu)mainList.getChild(3);
        Settings.wapRelay = ChoiceItem.getSelectedIndex((ChoiceItem)optionmenu3.getChild(0)) == 0;
        // Paths are rebuilt only when the storage mode changed and basePath is set. With downloads
        // running, the directory stays as it is and a message is shown for 2000.
        if(Settings.basePath != null && e != Settings.storageMode) {
            if (DownloadManager.getInstance().countActive() == 0) {
                Settings.initPaths();
                DownloadManager.initDefaultPaths();
                DownloadManager.getInstance().setDirectory(DownloadManager.defaultDirectory);
            } else {
                String text ="\u5f53\u524d\u6709\u4e0b\u8f7d\u4efb\u52a1\u8fd0\u884c\u4e2d\uff0c\u4e0b\u8f7d\u8def\u5f84\u66f4\u6539\u5c06\u5728\u4e0b\u6b21\u7a0b\u5e8f\u542f\u52a8\u65f6\u751f\u6548";
                MessageBox.show(text, 2000);

            }
        }
        // Saved only after every field has been assigned, so the stored settings come from a
        // single pass over the widgets.
        Settings.save();
        if(mainList != null)
            mainList.removeAllChildren();
        if(subList != null)
            subList.removeAllChildren();
        removeAllWidgets();
        UiTheme.menuHandler.hide();
        // The title bar listener is what triggers the onWidgetEvent branch that performs the
        // navigation. It is only attached while the bar is shown.
        if(!UiTheme.toolbar.isIdle())
        {
            UiTheme.toolbar.setListener(this);
            UiTheme.toolbar.slideOut(true);
        }
        return;
    }

    /**
     * Sets the background, title and soft-key icons, then refills the shared popup with command
     * labels. onWidgetEvent acts on ids 7 to 10 and 24 from this popup and ignores the other ids.
     */
    public final void onShow()
    {
        setBackground(UiTheme.backgroundImage, 4098);
        UiTheme.toolbar.setTitle("\u7a0b\u5e8f\u8bbe\u7f6e");
        UiTheme.toolbar.show(this, false);
        UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
        UiTheme.menuPopup.clearItems();
        UiTheme.menuPopup.addItem(5, UiTheme.commandLabels[5], -1, null, false);
        UiTheme.menuPopup.addItem(6, UiTheme.commandLabels[6], -1, null, false);
        UiTheme.menuPopup.addItem(7, UiTheme.commandLabels[7], -1, null, true);
        UiTheme.menuPopup.addItem(8, UiTheme.commandLabels[8], -1, null, true);
        UiTheme.menuPopup.addItem(4, UiTheme.commandLabels[4], -1, null, false);
        UiTheme.menuPopup.addItem(9, UiTheme.commandLabels[9], -1, null, true);
        UiTheme.menuPopup.addItem(1, UiTheme.commandLabels[1], -1, null, false);
        UiTheme.menuPopup.addItem(10, UiTheme.commandLabels[10], -1, null, true);
        UiTheme.menuPopup.addItem(24, UiTheme.commandLabels[24], -1, null, true);
        // The popup is shared, so this screen takes over its listener here and onHide clears it
        // again.
        UiTheme.menuPopup.setListener(this);
        // Matches the setEnabled(false) in the constructor. Keys are handled only from this point
        // on.
        setEnabled(true);
    }

    /**
     * Releases the shared popup and toolbar and drops this screen's lists and images. It then has
     * XBrowser.self clean up the previous screen.
     */
    public final void onHide()
    {
        UiTheme.menuPopup.setListener((WidgetListener) null);
        UiTheme.menuPopup.onTransitionEnd();
        UiTheme.menuHandler.hide();
        if(!UiTheme.toolbar.isIdle())
            UiTheme.toolbar.slideOut(false);
        int i = 0;
        do
        {
            if(i >= mainList.getChildCount())
                break;
            mainList.getChild(i);
            i++;
        } while(true);
        int j = 0;
        do
        {
            if(j >= subList.getChildCount())
                break;
            subList.getChild(j);
            j++;
        } while(true);
        // After these nulls the screen cannot be used again, because applySettings and the key
        // handlers dereference the lists.
        mainList = null;
        subList = null;
        barSingleImage = null;
        barTopImage = null;
        barMiddleImage = null;
        barBottomImage = null;
        tickedIcon = null;
        tickedIconScaled = null;
        nextIcon = null;
        nextIconScaled = null;
        XBrowser.self.CleanupPrevScreen();
    }

    /**
     * The right soft key is checked in priority order: first an open input dialog is closed, then
     * the sub list slides back, and only on the main list are the settings applied.
     */
    public final void onKeyPressed(int i)
    {
        int action = Platform.getGameAction2(i);
        if(i == Platform.softKeyRight)
        {
            inputMode = -1;
            if(inputDialog != null && !inputDialog.isIdle())
            {
                inputDialog.hide();
                return;
            }
            if(currentList == subList)
            {
                switchList(false, "\u7A0B\u5E8F\u8BBE\u7F6E");
                return;
            }
            if(currentList == mainList)
                try
                {
                    // An exception from applySettings is printed, and the key press then ends.
                    applySettings();
                    return;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            return;
        }
        // keys '0' and '3' leave the settings and open another browser screen
        if(i == 48 || i == 51)
        {
            if(i == 48)
                pendingAction = 10005;
            else
                pendingAction = 10012;
            applySettings();
            return;
        }
        // Action 6 moves the selection with true and action 1 with false. Other actions fall
        // through to the checks below.
        if(action == 1 || action == 6)
        {
            if(currentList != null)
            {
                boolean flag;
                if(action == 6)
                    flag = true;
                else
                    flag = false;
                currentList.moveSelection(flag);
            }
            return;
        }
        // The left action returns from the sub list like the right soft key, but it does nothing
        // on the main list.
        if(action == 2 && currentList == subList)
        {
            switchList(false, "\u7A0B\u5E8F\u8BBE\u7F6E");
            return;
        }
        // Key code 35 ('#') opens the shared popup centred on the screen.
        if(i == 35)
            UiTheme.centerPopup(UiTheme.menuPopup, 8193);
    }

    /**
     * Only move actions 1 and 6 are forwarded. Passing the raw value to onKeyPressed relies on
     * Platform.getGameAction2 mapping it to the same action.
     */
    public final void onPointerMoved(int i)
    {
        switch(Platform.mapKey(i))
        {
        case 1:
        case 6:
            onKeyPressed(i);
            break;
        }
        return;
    }

    /**
     * Handles four sources: section menus (259 picks an entry), the toolbar (258 after its
     * slide-out), the about screen (258 on close) and the popup or the path dialog.
     */
    public final void onWidgetEvent(Widget widget, int i, Object obj, int j)
    {
        if((widget instanceof OptionMenu) && i == 259)
        {
            if(currentList == subList)
            {
                // Only the choice just picked stays marked as active in the sub list.
                ChoiceItem.activateExclusive((ChoiceItem)obj);
                OptionMenu optionmenu = (OptionMenu)mainList.getChild(mainList.getSelectedIndex());
                ChoiceItem option = (ChoiceItem)optionmenu.getChild(OptionMenu.getSelectedIndex(optionmenu));
                int oldIndex = ChoiceItem.getSelectedIndex(option);
                // The pick is written back into the main-list entry, because applySettings reads
                // values only from the main list.
                ChoiceItem.setSelectedIndex(option, j);
                // A changed background (section 0, entry 1) is stored and reloaded at once as a
                // preview. The return skips the checks below.
                if(oldIndex != j && mainList.getSelectedIndex() == 0 && OptionMenu.getSelectedIndex((OptionMenu)mainList.getChild(0)) == 1)
                {
                    Settings.backgroundImage = ChoiceItem.getSelectedIndex(option);
                    UiTheme.loadBackground();
                    return;
                }
                // Section 4, entry 0 acts at once on the picked index: 0 clears history, 1 clears
                // the page cache, 2 clears cookies, 3 deletes data stores. No value is kept for
                // applySettings.
                if(mainList.getSelectedIndex() == 4 && OptionMenu.getSelectedIndex((OptionMenu)mainList.getChild(4)) == 0)
                {
                    if(ChoiceItem.getSelectedIndex(option) == 0)
                    {
                        // remove every history entry; a removed entry shifts the next one into its index
                        int index = 0;
                        SiteRecord record;
                        while((record = SiteRecord.getRecord(index++)) != null)
                        {
                            // Only entries for which removeFlag with flag 2 returns true step the
                            // index back.
                            if(SiteRecord.removeFlag(record, 2))
                                index--;
                        }
                        String text = "\u5386\u53f2\u8bb0\u5f55\u5df2\u6e05\u9664";
                        MessageBox.show(text, 2000);
                        return;
                    }
                    if(ChoiceItem.getSelectedIndex(option) == 1)
                    {
                        clearPageCache();
                        String text = "\u9875\u9762\u7f13\u5b58\u5df2\u6e05\u9664";
                        MessageBox.show(text, 2000);
                        return;
                    }
                    if(ChoiceItem.getSelectedIndex(option) == 2)
                    {
                        CookieHttpClient.clearCookies();
                        String text = "Cookies\u5df2\u6e05\u9664";
                        MessageBox.show(text, 2000);
                        return;
                    }
                    if(ChoiceItem.getSelectedIndex(option) == 3)
                    {
                        try
                        {
                            String as[];
                            // Only stores named with the prefix "X_" and one of the suffixes
                            // "_CFG", "_DATA" or "_PIC" are deleted. A failed deletion does not
                            // stop the loop.
                            if((as = RecordStore.listRecordStores()) != null)
                                for(int k = 0; k < as.length; k++)
                                    if(as[k].startsWith("X_") && (as[k].endsWith("_CFG")
                                            || as[k].endsWith("_DATA") || as[k].endsWith("_PIC")))
                                        try
                                        {
                                            RecordStore.deleteRecordStore(as[k]);
                                        }
                                        catch(Exception exception) { }
                        }
                        catch(Exception exception) { }
                        String text = "\u7ec4\u4ef6\u6570\u636e\u5df2\u6e05\u9664";
                        MessageBox.show(text, 2000);
                        return;
                    }
                }
                else if(mainList.getSelectedIndex() == 2 && OptionMenu.getSelectedIndex((OptionMenu)mainList.getChild(2)) == 4) {
                        if (j == 0) {
                            String text = "\u4e0b\u8f7d\u5c06\u4fdd\u5b58\u5728\uff08\u624b\u673a\\other\\go_java\\downloads\uff09\u76ee\u5f55\u4e0b";
                            MessageBox.show(text, 2000);
                        } else if (j == 1) {
                            String text = "\u4e0b\u8f7d\u5c06\u4fdd\u5b58\u5728\uff08\u5b58\u50a8\u5361\\other\\go_java\\downloads\uff09\u76ee\u5f55\u4e0b";
                            MessageBox.show(text, 2000);
                        } else if (j == 2) {
                            // Any earlier dialog is detached and hidden first, so its close event
                            // does not reach this listener.
                            if (inputDialog != null) {
                                inputDialog.setListener((WidgetListener) null);
                                inputDialog.hide();
                            }
                            inputDialog = null;
                            String path = Settings.downloadPath != null && Settings.downloadPath.startsWith("file:///") ? Settings.downloadPath.substring("file:///".length()) : "";
                            inputDialog = new ConfirmBar(DisplayManager.getWidth() * 8 / 10, 150, "\u8f93\u5165", UiTheme.tileSlot1Mode8, path, true, 8, 16777215);
                            inputDialog.setListener(this);
                            inputDialog.setColor(0);
                            // Id 8193 is the text field of the dialog. The close handler reads the
                            // typed path from the same id.
                            TextInputField textfield = inputDialog.getButtonById(8193);
                            textfield.setSize(inputDialog.getWidth() - 20, 70);
                            textfield.posX = 10;
                            textfield.posY = UiTheme.tileSlot1Mode8.getWidth() + 18;
                            textfield.setCaretColor(16777215);
                            textfield.setButtonColors(15921906, 10526880);
                            textfield.setButtonTextColor(10526880);
                            textfield.setBorderColors(2105376, 4210752);
                            textfield.setTextColor(16777215);
                            textfield.setSelection(UiTheme.themeIndex, 0);
                            textfield.setUnderline(true, 3158064, 3158064);
                            // The target position centres the dialog horizontally and places it 10
                            // pixels below the vertical centre.
                            inputDialog.setAnimatedPosition(4098, new int[] {
                                    (DisplayManager.getWidth() - inputDialog.getWidth()) / 2, (DisplayManager.getHeight() - inputDialog.getHeight()) / 2 + 10, 4130
                            });
                            inputDialog.attachTo(this, false, false);
                            // Marks the open dialog as the download-path dialog for the close
                            // handler.
                            inputMode = 2;
                        }
                    }
                return;
            } else if(currentList == mainList) {
                // On the main list, the label of the selected entry decides the action. Entries
                // with null choices are matched first, then any other entry opens a sub list.
                OptionMenu optionmenu = (OptionMenu)mainList.getChild(mainList.getSelectedIndex());
                ChoiceItem option = (ChoiceItem)optionmenu.getChild(OptionMenu.getSelectedIndex(optionmenu));
                String label = ChoiceItem.getLabel(option);
                if (label.equals("\u4e3b\u9898\u989c\u8272")) {
                    UiTheme.menuHandler.hide();
                    // The current screen is captured before the preview is drawn. Both images are
                    // passed to the theme-colour screen.
                    Picture picture = captureScreen();
                    // The preview is drawn off-screen: the background image, then the main list,
                    // then the toolbar.
                    Picture picture1 = Picture.createBlankImage(DisplayManager.getWidth(), DisplayManager.getHeight());
                    GraphicsContext graphicscontext = picture1.getGraphics();
                    Picture picture2 = Picture.loadImage("/theme/bg1.png");
                    picture2.draw(graphicscontext, 0, 0, 20);
                    mainList.paintAt(graphicscontext, mainList.posX, mainList.posY);
                    UiTheme.toolbar.paint(graphicscontext, UiTheme.toolbar.posX, UiTheme.toolbar.posY, UiTheme.titleBarBgSource);
                    XBrowser.self.gotoThemeColorScreen(picture, picture1);
                } else {
                    // Default values are set in Settings and then mirrored into the widgets.
                    // applySettings overwrites Settings from the widgets, and nothing is saved
                    // until it runs.
                    if (label.equals("\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e")) {
                        try {
                            Settings.fontSize = 2;
                            Settings.imageQuality = 2;
                            Settings.storageMode = 0;
                            Settings.alertMode = 0;
                            Settings.linkUnderline = 2;
                            Settings.wapRelay = true;
                            Settings.pagedMode = true;
                            Settings.imageCache = true;
                            Settings.animations = true;
                            Settings.backlightDelay = 50;
                            OptionMenu optionmenu3 = (OptionMenu) mainList.getChild(0);
                            ChoiceItem themeOption = (ChoiceItem) optionmenu3.getChild(1);
                            // The background is reloaded only if it differs from the default index
                            // 1, so no reload is wasted.
                            if (Settings.backgroundImage != 1) {
                                ChoiceItem.setSelectedIndex(themeOption, 1);
                                Settings.backgroundImage = 1;
                                UiTheme.loadBackground();
                            }
                            // Index 1 of this choice maps to nightMode = false in applySettings.
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu3.getChild(2), 1);
                            OptionMenu optionmenu4 = (OptionMenu) mainList.getChild(1);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu4.getChild(0), Settings.fontSize);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu4.getChild(1), Settings.linkUnderline);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu4.getChild(2), Settings.imageQuality);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu4.getChild(3), Settings.pagedMode ? 1 : 0);
                            OptionMenu optionmenu5 = (OptionMenu) mainList.getChild(2);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu5.getChild(0), Settings.animations ? 0 : 1);
                            ChoiceItem.setValue((ChoiceItem) optionmenu5.getChild(1), Settings.backlightDelay);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu5.getChild(2), Settings.imageCache ? 0 : 1);
                            // A literal 0 here equals the alertMode just set above.
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu5.getChild(3), 0);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu5.getChild(4), Settings.storageMode);
                            OptionMenu optionmenu6 = (OptionMenu) mainList.getChild(3);
                            ChoiceItem.setSelectedIndex((ChoiceItem) optionmenu6.getChild(0), Settings.wapRelay ? 0 : 1);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        String text = "\u5df2\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e";
                        MessageBox.show(text, 2000);
                    } else if (label.equals("\u5173\u4e8e")) {
                        // When this screen closes, the fileBrowser branch below receives its 258
                        // event.
                        fileBrowser = new AboutScreen();
                        fileBrowser.setListener(this);
                        fileBrowser.attachTo(this, false, false);
                    } else {
                        // The slider entry and entries without choices have no sub list to show.
                        if (label.equals("\u80cc\u5149\u706f\u5ef6\u65f6") || ChoiceItem.getChoices(option) == null)
                            return;
                        subList.removeAllChildren();
                        // flag3 is passed to every addChoice. The clear-records entry uses false
                        // and its four fixed action labels.
                        boolean flag3 = true;
                        String as[];
                        if (label.equals("\u6e05\u9664\u8bb0\u5f55")) {
                            flag3 = false;
                            as = new String[]{"\u8bbf\u95ee\u5386\u53f2", "\u9875\u9762\u7f13\u5b58", "Cookies", "\u7ec4\u4ef6\u6570\u636e"};
                        } else {
                            as = ChoiceItem.getChoices(option);
                        }
                        try {
                            OptionMenu optionmenu6 = new OptionMenu(this, null, null, subList.getHeight(), null);
                            optionmenu6.setListener(this);
                            int k1 = 0;
                            do {
                                if (k1 >= as.length)
                                    break;
                                OptionMenu.addChoice(optionmenu6, as[k1], null, 0, optionmenu6, flag3);
                                // the custom download location shows the current path as its hint
                                if (mainList.getSelectedIndex() == 2 && OptionMenu.getSelectedIndex((OptionMenu) mainList.getChild(2)) == 4 && k1 >= 2) {
                                    ChoiceItem pathOption = (ChoiceItem) OptionMenu.getSubList(optionmenu6).getChild(k1);
                                    // A missing, empty or over-256-character path is rebuilt with
                                    // initPaths before it is shown.
                                    if (Settings.downloadPath == null || Settings.downloadPath.length() <= 0 || Settings.downloadPath.length() > 256)
                                        Settings.initPaths();
                                    String path = Settings.downloadPath != null && Settings.downloadPath.startsWith("file:///") ? Settings.downloadPath.substring("file:///".length()) : "";
                                    ChoiceItem.setHint(pathOption, path);
                                }
                                k1++;
                            } while (true);
                            // The sub list opens with the entry's stored choice selected and
                            // marked active.
                            optionmenu6.setSelectedIndex(ChoiceItem.getSelectedIndex(option));
                            if (OptionMenu.getSubList(optionmenu6) != null) {
                                ChoiceItem.activateExclusive((ChoiceItem) OptionMenu.getSubList(optionmenu6).getChild(OptionMenu.getSelectedIndex(optionmenu6)));
                            } else {
                                ChoiceItem.activateExclusive((ChoiceItem) optionmenu6.getChild(OptionMenu.getSelectedIndex(optionmenu6)));
                            }
                            subList.addChild(optionmenu6);
                            // The entry's label becomes the toolbar title while the sub list is
                            // shown.
                            switchList(true, ChoiceItem.getLabel(option));
                            return;
                        } catch (Exception exception1) {
                            exception1.printStackTrace();
                        }
                        return;
                    }
                }
            }
        }
        else if(widget == UiTheme.toolbar && i == 258)
        {
            // The listener is removed first, so a second slide-out event cannot navigate twice.
            UiTheme.toolbar.setListener((WidgetListener) null);
            // Key codes are stored with 10000 added. Example: key '0' stores 10005, and 10005 -
            // 10000 = 5 opens browser screen mode 1.
            if(pendingAction >= 10000)
            {
                if(pendingAction - 10000 == 5)
                    XBrowser.self.gotoBrowserScreen(1, null, 0);
                else
                if(pendingAction - 10000 == 12)
                    XBrowser.self.gotoBrowserScreen(3, null, 0);
                return;
            }
            if(pendingAction == 7)
            {
                XBrowser.self.gotoAboutScreen();
                return;
            }
            if(pendingAction == 8)
            {
                XBrowser.self.gotoBrowserScreen(4, null, 0);
                return;
            }
            if(pendingAction == 9)
            {
                XBrowser.self.gotoBookmarkScreen();
                return;
            }
            if(pendingAction == 10)
            {
                XBrowser.self.gotoHistoryScreen();
                return;
            }
            // With no pending command, the browser opens selectedPath in mode 0. This is the path
            // taken after the right soft key or the about screen.
            try
            {
                XBrowser.self.gotoBrowserScreen(0, selectedPath != null ? selectedPath : "", 0);
            }
            catch(Exception exception2)
            {
                exception2.printStackTrace();
            }
            return;
        }
        else
        {
            if(widget == fileBrowser && i == 258)
            {
                // A null URL only drops the about screen. The settings are applied only when it
                // returns a URL.
                if(fileBrowser.getUrl() != null)
                {
                    selectedPath = fileBrowser.getUrl();
                    applySettings();
                }
                fileBrowser = null;
                return;
            }
            if(widget instanceof PopupMenu)
            {
                if(i == 259)
                {
                    // Commands 7 to 10 apply the settings first and navigate after the toolbar
                    // slides out. Command 24 opens help without leaving.
                    if(j == 7 || j == 8 || j == 9 || j == 10)
                    {
                        pendingAction = j;
                        applySettings();
                        return;
                    }
                    if(j == 24)
                        HelpDialog.showHelp(this, 1, 0);
                    return;
                }
                // Codes 257 and 16385 restore the soft-key icons. 257 restores both the select and
                // close icons, and 16385 restores only the close icon.
                if(i == 257)
                {
                    UiTheme.menuHandler.show(this, ActionBar.selectIcon, ActionBar.closeIcon);
                    return;
                }
                if(i == 16385)
                {
                    UiTheme.menuHandler.show(this, null, ActionBar.closeIcon);
                    return;
                }
            } else
            if(widget == inputDialog && i == 258)
            {
                // The path is used only while inputMode is positive and layoutText returns 1. In
                // every other case the dialog is just dropped.
                if(inputMode > 0 && inputDialog.layoutText() == 1)
                {
                    TextInputField textfield1;
                    String s7;
                    if(!(s7 = (textfield1 = inputDialog.getButtonById(8193)).getText()).endsWith("/"))
                        s7 += "/";
                    String s6;
                    if(!s7.startsWith("file:///"))
                    {
                        s6 = "file:///" + s7;
                    } else
                    {
                        s6 = s7;
                        s7 = s7.substring("file:///".length());
                    }
                    if(inputMode == 2)
                    {
                        String text;
                        // downloadPath changes only if the directories could be created. Otherwise
                        // an error message is shown for 2000.
                        if(WebUtils.createDirectories(s6)) {
                            Settings.downloadPath = s6;
                            // Child 0 of subList is the menu built for the download entry. Its
                            // selected item shows the new bare path as its hint.
                            OptionMenu optionmenu2 = (OptionMenu)subList.getChild(0);
                            if (OptionMenu.getSubList(optionmenu2) != null) {
                                ChoiceItem pathOption = (ChoiceItem) OptionMenu.getSubList(optionmenu2).getChild(OptionMenu.getSelectedIndex(optionmenu2));
                                String text1 = s7;
                                ChoiceItem.setHint(pathOption, text1);
                            } else {
                                ChoiceItem pathOption = (ChoiceItem) optionmenu2.getChild(OptionMenu.getSelectedIndex(optionmenu2));
                                String text1 = s7;
                                ChoiceItem.setHint(pathOption, text1);
                            }
                        }
                        else
                        {
                            text = "没有权限访问该路径";
                            MessageBox.show(text, 2000);

                        }
                    }
                }
                // The reference is cleared in every case, so the next custom-path pick builds a
                // new dialog.
                inputDialog = null;
            }
        }
    }


    /**
     * Slides both lists with SplineMotion overlays. true brings in the sub list and false returns
     * to the main list, and s becomes the toolbar title.
     */
    private void switchList(boolean flag, String s)
    {
        if(flag)
        {
            // Example: with a 240-pixel screen and 200-pixel lists, the main list moves to -220
            // (fully off the left), and the sub list to 240 / 2 - 100 = 20.
            int i = -DisplayManager.getWidth() / 2 - mainList.getWidth() / 2;
            SplineMotion splinemotion = new SplineMotion(1, 2, mainList.posX, mainList.posY, i, mainList.posY, 10, -(DisplayManager.getWidth() / 2 + mainList.getWidth() / 2 - mainList.posX) * 0.25F, 0.0F);
            mainList.setOverlay(splinemotion);
            int j = DisplayManager.getWidth() / 2 - subList.getWidth() / 2;
            // The last-but-one argument is a quarter of the distance the sub list travels.
            splinemotion = new SplineMotion(1, 2, subList.posX, subList.posY, j, subList.posY, 10, (j - subList.posX) * 0.25F, 0.0F);
            subList.setOverlay(splinemotion);
            currentList = subList;
            subList.setSelectedIndex(0);
        } else
        {
            int k = DisplayManager.getWidth() / 2 - mainList.getWidth() / 2;
            SplineMotion splinemotion1 = new SplineMotion(1, 2, mainList.posX, mainList.posY, k, mainList.posY, 10, (k - mainList.posX) * 0.25F, 0.0F);
            mainList.setOverlay(splinemotion1);
            // Same example: the sub list moves back to 360 - 100 = 260, one screen width right of
            // the centred position.
            int l = DisplayManager.getWidth() * 3 / 2 - subList.getWidth() / 2;
            splinemotion1 = new SplineMotion(1, 2, subList.posX, subList.posY, l, subList.posY, 10, (l - subList.posX) * 0.25F, 0.0F);
            subList.setOverlay(splinemotion1);
            currentList = mainList;
            OptionMenu optionmenu = (OptionMenu)mainList.getChild(mainList.getSelectedIndex());
            // The section whose entry was just edited in the sub list is shown again.
            optionmenu.onShow();
        }
        UiTheme.toolbar.setTitle(s);
    }


}

// Local Variables:
// mode: java
// c-basic-offset: 8
// tab-width: 8
// End:
