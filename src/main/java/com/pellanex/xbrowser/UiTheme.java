/*
 * Holds the browser's shared look: fonts, sliced and tinted skin pictures, and a few shared
 * widgets, all kept in static fields that other code reads directly. initTileSlots must run before
 * loadImages, which loads the pictures from resources, splits strips into frames and eight-piece
 * borders, points the displayed fields at the untinted sources, and builds the popups, rotary
 * menu, title bar and input screen with those fonts. applyTheme then recolors the title bar, menu,
 * info popup, progress and label pictures from the kept sources, rebuilds the page background
 * through loadBackground, and pushes the results into the shared widgets. centerPopup and
 * centerPopupOffset place a PopupMenu on the current screen, and the static initializer fills two
 * label tables.
 */
package com.pellanex.xbrowser;

import unnamed.ActionBar;
import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.TintEffect;
import unnamed.Picture;
import unnamed.PinyinInputScreen;
import unnamed.Platform;
import unnamed.PopupMenu;
import unnamed.RotaryMenu;
import unnamed.Settings;
import unnamed.TextFont;
import unnamed.TextMetrics;
import unnamed.TitleBar2;
import unnamed.WidgetContainer2;

public final class UiTheme {
    /**
     * Shared widgets created once by loadImages; they are null before it runs, and applyTheme
     * dereferences popupMenu and toolbar, so it must not be called earlier.
     */
    public static PinyinInputScreen contentPanel;
    public static TitleBar2 toolbar;
    public static RotaryMenu popupMenu;
    public static PopupMenu alertPopup;
    public static PopupMenu confirmPopup;
    public static PopupMenu menuPopup;
    public static ActionBar menuHandler;
    /**
     * Twenty-four fonts, all built by initTileSlots with the same first argument 64 and differing
     * only in a slot value 0 to 7 and a mode value of 16, 0 or 8; each stays null until that
     * method runs.
     */
    public static TextMetrics tileSlot0Mode16;
    public static TextMetrics tileSlot1Mode16;
    private static TextMetrics tileSlot2Mode16;
    private static TextMetrics tileSlot4Mode16;
    private static TextMetrics tileSlot3Mode16;
    private static TextMetrics tileSlot5Mode16;
    private static TextMetrics tileSlot6Mode16;
    private static TextMetrics tileSlot7Mode16;
    public static TextMetrics tileSlot0Mode0;
    public static TextMetrics tileSlot1Mode0;
    private static TextMetrics tileSlot2Mode0;
    private static TextMetrics tileSlot4Mode0;
    private static TextMetrics tileSlot3Mode0;
    private static TextMetrics tileSlot5Mode0;
    private static TextMetrics tileSlot6Mode0;
    private static TextMetrics tileSlot7Mode0;
    public static TextMetrics tileSlot0Mode8;
    public static TextMetrics tileSlot1Mode8;
    private static TextMetrics tileSlot2Mode8;
    private static TextMetrics tileSlot4Mode8;
    private static TextMetrics tileSlot3Mode8;
    private static TextMetrics tileSlot5Mode8;
    private static TextMetrics tileSlot6Mode8;
    private static TextMetrics tileSlot7Mode8;
    /**
     * The same 24 fonts in one table, indexed as mode group times 8 plus slot, with mode 16 as
     * group 0, mode 0 as group 1 and mode 8 as group 2; for example tileSlot3Mode0 sits at 1 * 8 +
     * 3 = 11.
     */
    public static TextMetrics[] tileSlots;
    /**
     * Color last passed to applyTheme, and also the tint loadBackground uses; -1 means no theme
     * yet, so the first applyTheme call with any other value does the full work, while a call with
     * -1 returns at once.
     */
    public static int themeIndex = -1;
    public static Picture backgroundImage;
    /**
     * Untinted frames kept apart from the displayed arrays so each applyTheme call tints from the
     * original pictures rather than from an already tinted copy.
     */
    private static Picture[] progressOverSource;
    /**
     * Background frames of the progress bar; applyTheme never tints them, and loadImages makes
     * progressBgFrames this very array.
     */
    private static Picture[] progressBgSource;
    public static Picture[] progressOverFrames;
    public static Picture[] progressBgFrames;
    /**
     * Untinted title bar picture; titleBarBg starts as this same object and is replaced with a
     * tinted copy on each theme change.
     */
    public static Picture titleBarBgSource;
    public static Picture titleBarBg;
    public static Picture scrollTop;
    public static Picture scrollMiddle;
    public static Picture scrollBottom;
    public static Picture formTick;
    public static Picture radioOn;
    public static Picture radioOff;
    public static Picture checkOn;
    public static Picture checkOff;
    /**
     * Button, dropdown, expand group and input box frames each hold three equal-width slices of
     * one horizontal strip, index 0 being the leftmost slice.
     */
    public static Picture[] buttonFrames;
    public static Picture[] dropdownFrames;
    /**
     * Eight frame pieces: even indices are corners and odd indices are edges, all derived from one
     * corner square and one edge strip; borderFrames uses the same layout.
     */
    public static Picture[] imageBorderFrames;
    public static Picture[] expandGroupFrames;
    public static Picture[] inputBoxFrames;
    public static Picture hourglassIcon;
    public static Picture hourglassTinted;
    public static Picture bookmarkIcon;
    public static Picture historyIcon;
    public static Picture pageIcon;
    public static Picture searchIcon;
    /**
     * Sixteen menu icons and four submenu icons, loaded inside one try block in loadImages.
     */
    public static Picture[] menuIcons;
    public static Picture[] subMenuIcons;
    public static final String[][] menuLabels;
    private static Picture menuItemBgSource;
    private static Picture menuSubItemBgSource;
    public static Picture menuItemBg;
    public static Picture menuSubItemBg;
    public static final String[] commandLabels;
    private static Picture infoPopupBgSource;
    public static Picture infoPopupBg;
    public static Picture[] borderFrames;
    private static Picture[] labelFrameSourceArray;
    public static Picture[] labelFrames;
    public static Picture indicatorImage;
    public static Picture clockDigits;
    
    /**
     * Builds the 24 fonts and the tileSlots table. It must run before loadImages, which passes
     * tileSlot0Mode8, tileSlot1Mode8 and tileSlot0Mode0 to widget constructors; calling it again
     * replaces every font and the table with new objects.
     */
    public static void initTileSlots() {
        UiTheme.tileSlot0Mode16 = new TextFont(64, 0, 16);
        UiTheme.tileSlot1Mode16 = new TextFont(64, 1, 16);
        UiTheme.tileSlot2Mode16 = new TextFont(64, 2, 16);
        UiTheme.tileSlot4Mode16 = new TextFont(64, 4, 16);
        UiTheme.tileSlot3Mode16 = new TextFont(64, 3, 16);
        UiTheme.tileSlot5Mode16 = new TextFont(64, 5, 16);
        UiTheme.tileSlot6Mode16 = new TextFont(64, 6, 16);
        UiTheme.tileSlot7Mode16 = new TextFont(64, 7, 16);
        UiTheme.tileSlot0Mode0 = new TextFont(64, 0, 0);
        UiTheme.tileSlot1Mode0 = new TextFont(64, 1, 0);
        UiTheme.tileSlot2Mode0 = new TextFont(64, 2, 0);
        UiTheme.tileSlot4Mode0 = new TextFont(64, 4, 0);
        UiTheme.tileSlot3Mode0 = new TextFont(64, 3, 0);
        UiTheme.tileSlot5Mode0 = new TextFont(64, 5, 0);
        UiTheme.tileSlot6Mode0 = new TextFont(64, 6, 0);
        UiTheme.tileSlot7Mode0 = new TextFont(64, 7, 0);
        UiTheme.tileSlot0Mode8 = new TextFont(64, 0, 8);
        UiTheme.tileSlot1Mode8 = new TextFont(64, 1, 8);
        UiTheme.tileSlot2Mode8 = new TextFont(64, 2, 8);
        UiTheme.tileSlot4Mode8 = new TextFont(64, 4, 8);
        UiTheme.tileSlot3Mode8 = new TextFont(64, 3, 8);
        UiTheme.tileSlot5Mode8 = new TextFont(64, 5, 8);
        UiTheme.tileSlot6Mode8 = new TextFont(64, 6, 8);
        UiTheme.tileSlot7Mode8 = new TextFont(64, 7, 8);
        (UiTheme.tileSlots = new TextMetrics[24])[0] = UiTheme.tileSlot0Mode16;
        UiTheme.tileSlots[1] = UiTheme.tileSlot1Mode16;
        UiTheme.tileSlots[2] = UiTheme.tileSlot2Mode16;
        UiTheme.tileSlots[3] = UiTheme.tileSlot3Mode16;
        UiTheme.tileSlots[4] = UiTheme.tileSlot4Mode16;
        UiTheme.tileSlots[5] = UiTheme.tileSlot5Mode16;
        UiTheme.tileSlots[6] = UiTheme.tileSlot6Mode16;
        UiTheme.tileSlots[7] = UiTheme.tileSlot7Mode16;
        UiTheme.tileSlots[8] = UiTheme.tileSlot0Mode0;
        UiTheme.tileSlots[9] = UiTheme.tileSlot1Mode0;
        UiTheme.tileSlots[10] = UiTheme.tileSlot2Mode0;
        UiTheme.tileSlots[11] = UiTheme.tileSlot3Mode0;
        UiTheme.tileSlots[12] = UiTheme.tileSlot4Mode0;
        UiTheme.tileSlots[13] = UiTheme.tileSlot5Mode0;
        UiTheme.tileSlots[14] = UiTheme.tileSlot6Mode0;
        UiTheme.tileSlots[15] = UiTheme.tileSlot7Mode0;
        UiTheme.tileSlots[16] = UiTheme.tileSlot0Mode8;
        UiTheme.tileSlots[17] = UiTheme.tileSlot1Mode8;
        UiTheme.tileSlots[18] = UiTheme.tileSlot2Mode8;
        UiTheme.tileSlots[19] = UiTheme.tileSlot3Mode8;
        UiTheme.tileSlots[20] = UiTheme.tileSlot4Mode8;
        UiTheme.tileSlots[21] = UiTheme.tileSlot5Mode8;
        UiTheme.tileSlots[22] = UiTheme.tileSlot6Mode8;
        UiTheme.tileSlots[23] = UiTheme.tileSlot7Mode8;
    }
    
    /**
     * Loads and slices the skin pictures, sets the displayed fields to the untinted versions and
     * builds the shared widgets. It needs initTileSlots first, and applyTheme needs this method
     * first because it reads the source arrays, popupMenu and toolbar.
     */
    public static void loadImages() {
        Picture titleBar;
        titleBarBgSource =
                titleBar =
                Picture.loadImage("/theme/titlebar_bg.png");
        Picture.loadImage("/page/imageblock_fail.png");
        Picture.loadImage("/page/imageblock_corner.png");
        Picture progressOver = Picture.loadImage("/theme/titlebar_progress_over.png");
        UiTheme.progressOverSource = new Picture[3];
        // Integer division: a 100-pixel strip gives frames 33 wide at x 0, 33 and 66, so the last
        // column is dropped; only a width that is a multiple of three uses every column. The same
        // split is used for every three-frame strip below.
        int frameWidth = progressOver.getWidth() / 3;
        UiTheme.progressOverSource[0] = Picture.cropImage(progressOver, 0, 0, frameWidth, progressOver.getHeight(), 0);
        UiTheme.progressOverSource[1] = Picture.cropImage(progressOver, frameWidth, 0, frameWidth, progressOver.getHeight(), 0);
        UiTheme.progressOverSource[2] = Picture.cropImage(progressOver, frameWidth + frameWidth, 0, frameWidth, progressOver.getHeight(), 0);
        Picture progressBg = Picture.loadImage("/theme/titlebar_progress_bg.png");
        UiTheme.progressBgSource = new Picture[3];
        int bgFrameWidth = progressBg.getWidth() / 3;
        UiTheme.progressBgSource[0] = Picture.cropImage(progressBg, 0, 0, bgFrameWidth, progressBg.getHeight(), 0);
        UiTheme.progressBgSource[1] = Picture.cropImage(progressBg, bgFrameWidth, 0, bgFrameWidth, progressBg.getHeight(), 0);
        UiTheme.progressBgSource[2] = Picture.cropImage(progressBg, bgFrameWidth + bgFrameWidth, 0, bgFrameWidth, progressBg.getHeight(), 0);
        Picture scrollbar;
        // The scrollbar strip's width doubles as the cap height: for an 8x40 picture the top cap
        // is 8x8 at y 0, the middle 8x24 at y 8 and the bottom cap 8x8 at y 32. The picture must
        // be at least twice as tall as it is wide or the middle height goes negative.
        int scrollSize = (scrollbar = Picture.loadImage("/theme/scrollbar.png")).getWidth();
        UiTheme.scrollTop = Picture.cropImage(scrollbar, 0, 0, scrollSize, scrollSize, 0);
        UiTheme.scrollMiddle = Picture.cropImage(scrollbar, 0, scrollSize, scrollSize, scrollbar.getHeight() - scrollSize - scrollSize, 0);
        UiTheme.scrollBottom = Picture.cropImage(scrollbar, 0, scrollbar.getHeight() - scrollSize, scrollSize, scrollSize, 0);
        UiTheme.formTick = Picture.loadImage("/page/form_tick.png");
        UiTheme.radioOn = Picture.loadImage("/page/form_radio_on.png");
        UiTheme.radioOff = Picture.loadImage("/page/form_radio_off.png");
        UiTheme.checkOn = Picture.loadImage("/page/form_check_on.png");
        UiTheme.checkOff = Picture.loadImage("/page/form_check_off.png");
        Picture button;
        int buttonFrameWidth = (button = Picture.loadImage("/page/form_button.png")).getWidth() / 3;
        UiTheme.buttonFrames = new Picture[3];
        UiTheme.buttonFrames[0] = Picture.cropImage(button, 0, 0, buttonFrameWidth, button.getHeight(), 0);
        UiTheme.buttonFrames[1] = Picture.cropImage(button, buttonFrameWidth, 0, buttonFrameWidth, button.getHeight(), 0);
        UiTheme.buttonFrames[2] = Picture.cropImage(button, buttonFrameWidth + buttonFrameWidth, 0, buttonFrameWidth, button.getHeight(), 0);
        Picture dropdown;
        int dropdownFrameWidth = (dropdown = Picture.loadImage("/page/form_dropdown.png")).getWidth() / 3;
        UiTheme.dropdownFrames = new Picture[3];
        UiTheme.dropdownFrames[0] = Picture.cropImage(dropdown, 0, 0, dropdownFrameWidth, dropdown.getHeight(), 0);
        UiTheme.dropdownFrames[1] = Picture.cropImage(dropdown, dropdownFrameWidth, 0, dropdownFrameWidth, dropdown.getHeight(), 0);
        UiTheme.dropdownFrames[2] = Picture.cropImage(dropdown, dropdownFrameWidth + dropdownFrameWidth, 0, dropdownFrameWidth, dropdown.getHeight(), 0);
        Picture border;
        // Alpha 150 is applied before slicing, so all eight border pieces share it; the picture
        // height sets the corner size and the rest of the width becomes the edge strip.
        int borderSize = (border = Picture.loadImage("/page/imageblock_border.png").setAlpha(150).applyTransforms()).getHeight();
        UiTheme.imageBorderFrames = new Picture[8];
        UiTheme.imageBorderFrames[0] = Picture.cropImage(border, 0, 0, borderSize, borderSize, 0);
        UiTheme.imageBorderFrames[1] = Picture.cropImage(border, borderSize, 0, border.getWidth() - borderSize, borderSize, 0);
        // Corners 2, 4 and 6 are the corner at index 0 passed through different transform codes of
        // cropImage, so indices 0 and 1 must be filled before these crops read them.
        UiTheme.imageBorderFrames[2] = Picture.cropImage(UiTheme.imageBorderFrames[0], 0, 0, borderSize, borderSize, 2);
        UiTheme.imageBorderFrames[4] = Picture.cropImage(UiTheme.imageBorderFrames[0], 0, 0, borderSize, borderSize, 3);
        UiTheme.imageBorderFrames[6] = Picture.cropImage(UiTheme.imageBorderFrames[0], 0, 0, borderSize, borderSize, 1);
        // Edges 3, 5 and 7 come the same way from the edge at index 1, cropped whole with their
        // own transform codes.
        UiTheme.imageBorderFrames[3] = Picture.cropImage(UiTheme.imageBorderFrames[1], 0, 0, UiTheme.imageBorderFrames[1].getWidth(), UiTheme.imageBorderFrames[1].getHeight(), 5);
        UiTheme.imageBorderFrames[5] = Picture.cropImage(UiTheme.imageBorderFrames[1], 0, 0, UiTheme.imageBorderFrames[1].getWidth(), UiTheme.imageBorderFrames[1].getHeight(), 1);
        UiTheme.imageBorderFrames[7] = Picture.cropImage(UiTheme.imageBorderFrames[1], 0, 0, UiTheme.imageBorderFrames[1].getWidth(), UiTheme.imageBorderFrames[1].getHeight(), 6);
        Picture expand;
        int expandFrameWidth = (expand = Picture.loadImage("/page/expandgroup_bg.png")).getWidth() / 3;
        UiTheme.expandGroupFrames = new Picture[3];
        UiTheme.expandGroupFrames[0] = Picture.cropImage(expand, 0, 0, expandFrameWidth, expand.getHeight(), 0);
        UiTheme.expandGroupFrames[1] = Picture.cropImage(expand, expandFrameWidth, 0, expandFrameWidth, expand.getHeight(), 0);
        UiTheme.expandGroupFrames[2] = Picture.cropImage(expand, expandFrameWidth + expandFrameWidth, 0, expandFrameWidth, expand.getHeight(), 0);
        Picture inputbox;
        int inputFrameWidth = (inputbox = Picture.loadImage("/page/form_inputbox.png")).getWidth() / 3;
        UiTheme.inputBoxFrames = new Picture[3];
        UiTheme.inputBoxFrames[0] = Picture.cropImage(inputbox, 0, 0, inputFrameWidth, inputbox.getHeight(), 0);
        UiTheme.inputBoxFrames[1] = Picture.cropImage(inputbox, inputFrameWidth, 0, inputFrameWidth, inputbox.getHeight(), 0);
        UiTheme.inputBoxFrames[2] = Picture.cropImage(inputbox, inputFrameWidth + inputFrameWidth, 0, inputFrameWidth, inputbox.getHeight(), 0);
        UiTheme.bookmarkIcon = Picture.loadImage("/icon/general/bookmark.png");
        UiTheme.hourglassIcon = Picture.loadImage("/icon/general/hourglass.png");
        UiTheme.historyIcon = Picture.loadImage("/icon/general/history.png");
        Picture.loadImage("/icon/general/save.png");
        UiTheme.pageIcon = Picture.loadImage("/icon/general/page.png");
        UiTheme.searchIcon = Picture.loadImage("/icon/general/search.png");
        // This tint is fixed at load time; applyTheme does not rebuild hourglassTinted.
        TintEffect imageBuilder = new TintEffect(1, 16777215, 100);
        imageBuilder.setSource(UiTheme.hourglassIcon);
        UiTheme.hourglassTinted = imageBuilder.getCache();
        // Failures here are printed and swallowed so loading continues; each array is allocated
        // before its first load, so a failure leaves the later entries null, and a failure among
        // the menu icons leaves subMenuIcons itself unassigned.
        try {
            (UiTheme.menuIcons = new Picture[16])[0] = Picture.loadImage("/icon/menu/backward.png");
            UiTheme.menuIcons[1] = Picture.loadImage("/icon/menu/bookmark.png");
            UiTheme.menuIcons[2] = Picture.loadImage("/icon/menu/close.png");
            UiTheme.menuIcons[3] = Picture.loadImage("/icon/menu/forward.png");
            UiTheme.menuIcons[4] = Picture.loadImage("/icon/menu/history.png");
            UiTheme.menuIcons[5] = Picture.loadImage("/icon/menu/home.png");
            UiTheme.menuIcons[6] = Picture.loadImage("/icon/menu/refresh.png");
            UiTheme.menuIcons[7] = Picture.loadImage("/icon/menu/setting.png");
            UiTheme.menuIcons[8] = Picture.loadImage("/icon/menu/tab.png");
            UiTheme.menuIcons[9] = Picture.loadImage("/icon/menu/exit.png");
            UiTheme.menuIcons[10] = Picture.loadImage("/icon/menu/download.png");
            UiTheme.menuIcons[11] = Picture.loadImage("/icon/menu/widget.png");
            UiTheme.menuIcons[12] = Picture.loadImage("/icon/menu/lastpage.png");
            UiTheme.menuIcons[13] = Picture.loadImage("/icon/menu/enterurl.png");
            UiTheme.menuIcons[14] = Picture.loadImage("/icon/menu/help.png");
            UiTheme.menuIcons[15] = Picture.loadImage("/icon/menu/refer.png");
            (UiTheme.subMenuIcons = new Picture[4])[0] = Picture.loadImage("/icon/menu/sub_bookmark_add.png");
            UiTheme.subMenuIcons[1] = Picture.loadImage("/icon/menu/sub_bookmark_view.png");
            UiTheme.subMenuIcons[2] = Picture.loadImage("/icon/menu/sub_tab_view.png");
            UiTheme.subMenuIcons[3] = Picture.loadImage("/icon/menu/sub_tab_add.png");
        }
        catch (Exception e) {
            Exception ee = e;
            ee.printStackTrace();
        }
        Picture menuItemImage = Picture.loadImage("/theme/menu_item_bg.png");
        Picture menuSubItemImage = Picture.loadImage("/theme/menu_subitem_bg.png");
        // Kept as sources so applyTheme can tint fresh copies on every theme change.
        UiTheme.menuItemBgSource = menuItemImage;
        UiTheme.menuSubItemBgSource = menuSubItemImage;
        Picture infoPopup;
        UiTheme.infoPopupBgSource = infoPopup = Picture.loadImage("/theme/infopopup_bg.png");
        UiTheme.borderFrames = new Picture[8];
        Picture borderWhite;
        // Same eight-piece layout as imageBorderFrames but without an alpha change; the picture
        // height again sets the corner size.
        int cornerSize = (borderWhite = Picture.loadImage("/theme/border_white_3_shadow.png")).getHeight();
        UiTheme.borderFrames[0] = Picture.cropImage(borderWhite, 0, 0, cornerSize, cornerSize, 0);
        UiTheme.borderFrames[1] = Picture.cropImage(borderWhite, cornerSize, 0, borderWhite.getWidth() - cornerSize, cornerSize, 0);
        UiTheme.borderFrames[2] = Picture.cropImage(UiTheme.borderFrames[0], 0, 0, cornerSize, cornerSize, 2);
        UiTheme.borderFrames[4] = Picture.cropImage(UiTheme.borderFrames[0], 0, 0, cornerSize, cornerSize, 3);
        UiTheme.borderFrames[6] = Picture.cropImage(UiTheme.borderFrames[0], 0, 0, cornerSize, cornerSize, 1);
        UiTheme.borderFrames[3] = Picture.cropImage(UiTheme.borderFrames[1], 0, 0, UiTheme.borderFrames[1].getWidth(), UiTheme.borderFrames[1].getHeight(), 5);
        UiTheme.borderFrames[5] = Picture.cropImage(UiTheme.borderFrames[1], 0, 0, UiTheme.borderFrames[1].getWidth(), UiTheme.borderFrames[1].getHeight(), 1);
        UiTheme.borderFrames[7] = Picture.cropImage(UiTheme.borderFrames[1], 0, 0, UiTheme.borderFrames[1].getWidth(), UiTheme.borderFrames[1].getHeight(), 6);
        Picture labelBg = Picture.loadImage("/theme/label_bg.png");
        UiTheme.labelFrameSourceArray = new Picture[3];
        int labelFrameWidth = labelBg.getWidth() / 3;
        UiTheme.labelFrameSourceArray[0] = Picture.cropImage(labelBg, 0, 0, labelFrameWidth, labelBg.getHeight(), 0);
        UiTheme.labelFrameSourceArray[1] = Picture.cropImage(labelBg, labelFrameWidth, 0, labelFrameWidth, labelBg.getHeight(), 0);
        UiTheme.labelFrameSourceArray[2] = Picture.cropImage(labelBg, labelFrameWidth + labelFrameWidth, 0, labelFrameWidth, labelBg.getHeight(), 0);
        Picture indicator = Picture.loadImage("/theme/indicator.png");
        Picture clockDigit = Picture.loadImage("/homepage/clock_digit.png");
        UiTheme.indicatorImage = indicator;
        UiTheme.clockDigits = clockDigit;
        System.gc();
        // Start with the untinted images; applyTheme replaces them later
        UiTheme.titleBarBg = UiTheme.titleBarBgSource;
        UiTheme.menuItemBg = UiTheme.menuItemBgSource;
        UiTheme.menuSubItemBg = UiTheme.menuSubItemBgSource;
        // progressBgFrames may share its source array because applyTheme never writes into it; the
        // two fresh arrays below are needed because applyTheme overwrites their elements, which
        // would otherwise replace the untinted sources that later tints start from.
        UiTheme.progressBgFrames = UiTheme.progressBgSource;
        UiTheme.progressOverFrames = new Picture[3];
        UiTheme.infoPopupBg = UiTheme.infoPopupBgSource;
        UiTheme.labelFrames = new Picture[3];
        for (int i = 0; i < 3; ++i) {
            UiTheme.progressOverFrames[i] = UiTheme.progressOverSource[i];
            UiTheme.labelFrames[i] = UiTheme.labelFrameSourceArray[i];
        }
        // The rotary menu spans the screen width with its y equal to the screen height; its
        // backgrounds are set later by applyTheme.
        UiTheme.popupMenu = new RotaryMenu(0, DisplayManager.getHeight(), DisplayManager.getWidth(), 80, 130, 40, UiTheme.tileSlot0Mode8, 16777215, null, null, null);
        UiTheme.contentPanel = new PinyinInputScreen(UiTheme.tileSlot0Mode8, UiTheme.tileSlot0Mode8);
        UiTheme.toolbar = new TitleBar2(tileSlot0Mode0);
        // selectKey is static on PopupMenu, so this one assignment applies to every popup,
        // including the three built next.
        PopupMenu.selectKey = Platform.softKeyRight;
        // confirmPopup and alertPopup take identical arguments except the second-to-last value, 6
        // versus 4; menuPopup also differs in its first argument and uses tileSlot1Mode8 as its
        // first font.
        UiTheme.confirmPopup = new PopupMenu(1, UiTheme.tileSlot0Mode8, UiTheme.tileSlot0Mode8, 0, 0, false, true, 16777215, 11579568, (byte)100, 13684944, (byte)100, null, 8, 2, 2, 2, 6, 12632256);
        UiTheme.alertPopup = new PopupMenu(1, UiTheme.tileSlot0Mode8, UiTheme.tileSlot0Mode8, 0, 0, false, true, 16777215, 11579568, (byte)100, 13684944, (byte)100, null, 8, 2, 2, 2, 4, 12632256);
        UiTheme.menuPopup = new PopupMenu(0, UiTheme.tileSlot1Mode8, UiTheme.tileSlot0Mode8, 0, 0, false, true, 16777215, 11579568, (byte)100, 13684944, (byte)100, null, 8, 2, 2, 2, 4, 12632256);
        UiTheme.menuHandler = new ActionBar();
    }
    
    /**
     * Recolors the theme-dependent pictures with themeColor and hands them to the shared widgets.
     * It is synchronized on the class so two callers cannot interleave the in-place array writes,
     * and a repeated color returns without doing any work.
     */
    public static synchronized void applyTheme(final int themeColor) {
        if (UiTheme.themeIndex == themeColor) {
            return;
        }
        // Stored before loadBackground runs, because that method tints with themeIndex instead of
        // taking the color as an argument.
        UiTheme.themeIndex = themeColor;
        loadBackground();
        TintEffect imageBuilder;
        (imageBuilder = new TintEffect(2, themeColor, 100)).setSource(UiTheme.titleBarBgSource);
        UiTheme.titleBarBg = imageBuilder.getCache();
        imageBuilder.setSource(UiTheme.menuItemBgSource);
        UiTheme.menuItemBg = imageBuilder.getCache();
        imageBuilder.setSource(UiTheme.menuSubItemBgSource);
        UiTheme.menuSubItemBg = imageBuilder.getCache();
        imageBuilder.setSource(UiTheme.infoPopupBgSource);
        UiTheme.infoPopupBg = imageBuilder.getCache();
        // Writes into the arrays loadImages created, so code holding a reference to
        // progressOverFrames or labelFrames sees the new frames without re-reading the field.
        for (int i = 0; i < 3; ++i) {
            imageBuilder.setSource(UiTheme.progressOverSource[i]);
            UiTheme.progressOverFrames[i] = imageBuilder.getCache();
            imageBuilder.setSource(UiTheme.labelFrameSourceArray[i]);
            UiTheme.labelFrames[i] = imageBuilder.getCache();
        }
        TintEffect clockBuilder;
        (clockBuilder = new TintEffect(1, themeColor, 100)).setSource(UiTheme.clockDigits);
        UiTheme.clockDigits = clockBuilder.getCache();
        System.gc();
        // Widgets only pick up the new pictures here: popupMenu gets the menu and label pictures,
        // toolbar the title bar.
        UiTheme.popupMenu.setBackground(UiTheme.menuItemBg, UiTheme.menuSubItemBg, UiTheme.labelFrames);
        UiTheme.popupMenu.setBackground(UiTheme.menuItemBg, UiTheme.menuSubItemBg, UiTheme.labelFrames);
        UiTheme.toolbar.setImage(UiTheme.titleBarBg);
    }
    
    /**
     * Builds the page background from bg1 plus a decoration picked by Settings.backgroundImage, then tints
     * it with themeIndex. The current screen gets the new background unless it is a SplashScreen
     * or there is no screen.
     */
    public static void loadBackground() {
        Picture bg1;
        Picture canvasImage;
        // The canvas takes the size of bg1, and bg1 is drawn first so the decoration is painted on
        // top of it.
        GraphicsContext graphics = (canvasImage = Picture.createBlankImage((bg1 = Picture.loadImage("/theme/bg1.png")).getWidth(), bg1.getHeight())).getGraphics();
        bg1.draw(graphics, 0, 0, 20);
        // The decoration file name depends on Settings.backgroundImage. Only backgrounds 0 and 1 get an extra
        // offset; any other background draws at offset 0.
        Picture deco = Picture.loadImage("/theme/bg_deco_" + Settings.backgroundImage + ".png");
        int decoX = 0;
        int decoY = 0;
        if (Settings.backgroundImage == 0) {
            decoX = 15;
            decoY = 8;
        }
        else if (Settings.backgroundImage == 1) {
            decoX = 20;
            decoY = 12;
        }
        deco.draw(graphics, canvasImage.getWidth() + decoX, canvasImage.getHeight() + decoY, 40);
        TintEffect imageBuilder;
        (imageBuilder = new TintEffect(2, UiTheme.themeIndex, 100)).setSource(canvasImage);
        UiTheme.backgroundImage = imageBuilder.getCache();
        System.gc();
        WidgetContainer2 container;
        if ((container = DisplayManager.getCurrentScreen()) != null && !(container instanceof SplashScreen)) {
            container.setBackground(UiTheme.backgroundImage, 4098);
        }
    }
    
    /**
     * Centres a popup on the current screen and shows it. Nothing happens when there is no screen or
     * the popup is already showing.
     */
    public static void centerPopup(final PopupMenu popup, final int forceLayout) {
        WidgetContainer2 container;
        if ((container = DisplayManager.getCurrentScreen()) != null && popup.isIdle()) {
            // Lays out at the origin first so getWidth and getHeight reflect the popup's current
            // content, then lays out again at the centred spot; for a 240x320 screen and a 200x100
            // popup that is x 20, y 110.
            popup.layoutItems(0, 0, 8193);
            int x = (DisplayManager.getWidth() - popup.getWidth()) / 2;
            int y = (DisplayManager.getHeight() - popup.getHeight()) / 2;
            // A popup larger than the screen gets a positive offset of the same size rather than a
            // negative one: a 260-pixel-wide popup on a 240-pixel screen gives x = -10, turned
            // into 10.
            if (x < 0) {
                x = -x;
            }
            if (y < 0) {
                y = -y;
            }
            popup.layoutItems(x, y, 8193);
            popup.attachTo(container, false, false);
        }
    }
    
    /**
     * Places a popup as centerPopup does, with the same screen and idle checks, but 50 pixels
     * below the centred position.
     */
    public static void centerPopupOffset(final PopupMenu popup, final int forceLayout, final int extraOffset) {
        WidgetContainer2 container;
        if ((container = DisplayManager.getCurrentScreen()) != null && popup.isIdle()) {
            popup.layoutItems(0, 0, 8193);
            int x = (DisplayManager.getWidth() - popup.getWidth()) / 2;
            int y = (DisplayManager.getHeight() - popup.getHeight()) / 2;
            if (x < 0) {
                x = -x;
            }
            if (y < 0) {
                y = -y;
            }
            // For a 240x320 screen and a 200x100 popup this lands at x 20, y 160.
            popup.layoutItems(x, y + 50, 8193);
            popup.attachTo(container, false, false);
        }
    }
    
    static {
        // menuLabels has 21 rows: rows 1 and 8 hold three strings and every other row holds one.
        // Both tables are written as Unicode escapes, which the compiler turns into characters;
        // the fields are final, so they cannot be reassigned, though their elements can still be
        // changed.
        menuLabels = new String[][]{{"\u540e\u9000\uff08\u5feb\u6377\u952e\uff1a7\uff09"}, {"\u4e66\u7b7e", "\u6dfb\u52a0\uff08\u5feb\u6377\u952e\uff1a#4\uff09", "\u6d4f\u89c8\uff08\u5feb\u6377\u952e\uff1a#2\uff09"}, {"\u5173\u95ed"}, {"\u524d\u8fdb\uff08\u5feb\u6377\u952e\uff1a9\uff09"}, {"\u5386\u53f2"}, {"\u4e3b\u9875\uff08\u5feb\u6377\u952e\uff1a0\uff09"}, {"\u5237\u65b0\uff08\u5feb\u6377\u952e\uff1a*\uff09"}, {"\u8bbe\u7f6e"}, {"\u7a97\u53e3", "\u5207\u6362\uff08\u5feb\u6377\u952e\uff1a#3\uff09", "\u65b0\u5efa\uff08\u5feb\u6377\u952e\uff1a#1\uff09"}, {"\u9000\u51fa"}, {"\u4e0b\u8f7d\u7ba1\u7406"}, {"\u5e94\u7528"}, {"\u8fd4\u56de\u7f51\u9875"}, {"\u8f93\u5165\u7f51\u5740\uff08\u5feb\u6377\u952e\uff1a#0\uff09"}, {"\u5e2e\u52a9"}, {"\u63a8\u8350\u7ed9\u597d\u53cb"}, {"\u6dfb\u52a0"}, {"\u7f16\u8f91"}, {"\u5220\u9664"}, {"\u5bfc\u51fa"}, {"\u5bfc\u5165"}};
        // commandLabels is a flat list of 32 strings, so inserting an entry shifts the index of
        // every later one.
        commandLabels = new String[]{"\u540e\u53f0\u6253\u5f00", "\u5173\u95ed\u6b64\u7a97\u53e3", "\u76ee\u6807\u53e6\u5b58\u4e3a", "\u67e5\u770b\u94fe\u63a5", "\u52a0\u5165\u4e66\u7b7e", "\u8f93\u5165\u7f51\u5740", "\u65b0\u5efa\u7a97\u53e3", "\u6d4f\u89c8\u4e66\u7b7e", "\u5207\u6362\u7a97\u53e3", "\u9ad8\u7ea7\u641c\u7d22", "\u4e0b\u8f7d\u7ba1\u7406", "\u9875\u9762\u5c5e\u6027", "\u4e0b\u8f7d\u539f\u56fe", "\u9875\u9762\u5bfc\u822a", "\u91cd\u8f7d\u56fe\u7247", "\u5237\u65b0\u9875\u9762", "\u540e\u9000", "\u524d\u8fdb", "\u9875\u9996", "\u9875\u5c3e", "\u7f16\u8f91", "\u5220\u9664", "\u5168\u90e8\u5220\u9664", "\u8be6\u7ec6\u4fe1\u606f", "\u5e2e\u52a9", "\u5b57\u4f53\u5927\u5c0f", "\u5927", "\u4e2d", "\u5c0f", "\u53d1\u9001\u7f51\u5740", "\u9875\u9762\u7f51\u5740", "\u5f53\u524d\u8fde\u63a5"};
    }
}
