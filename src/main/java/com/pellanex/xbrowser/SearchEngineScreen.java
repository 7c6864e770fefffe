/*
 * Builds a search form with a keyword box, a group of radio options named "engine" and a search
 * item, then turns a submission into a redirect URL for the chosen engine. Submission comes either
 * from the form itself or from the left soft key, and both arrive in onWidgetEvent as event 16387
 * with a ValueProperty. That handler stores the URL and engine type and calls showMenu, which
 * slides the toolbar out with this screen as its listener. When the toolbar then reports event
 * 258, the browser screen is opened with the stored URL. onShow must run before any key handling,
 * because it builds the form and only then enables the screen.
 */
package com.pellanex.xbrowser;

import unnamed.ActionBar;
import unnamed.ContentPage;
import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.KeyedValue;
import unnamed.MenuItem2;
import unnamed.NamedList;
import unnamed.OptionButton;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.RadioOption;
import unnamed.Settings;
import unnamed.ValueProperty;
import unnamed.Widget;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;

/**
 * 高级搜索引擎选择界面。用户输入关键词并选择搜索引擎后，
 * 构造搜索URL并导航到该URL。
 */
public final class SearchEngineScreen extends unnamed.WidgetContainer2 implements WidgetListener {

    private ContentPage menuForm;
    private String pendingUrl;
    private int engineType;

    public SearchEngineScreen() {
        // The screen stays disabled until onShow has built the form. The form covers the whole
        // display and reports its events to this screen.
        super(30);
        pendingUrl = null;
        engineType = 0;
        setEnabled(false);

        menuForm = new ContentPage(
            0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
        menuForm.setBgColor(-1);
        menuForm.setListener(this);
    }

    public final void onShow() {
        // 绘制背景
        Picture bgImage = Picture.createBlankImage(
            DisplayManager.getWidth(), DisplayManager.getHeight());
        GraphicsContext g = bgImage.getGraphics();
        g.setColor(0xEEEEEE);
        g.fillRect(0, 0, bgImage.getWidth(), bgImage.getHeight());

        // 绘制装饰图层
        Picture deco = Picture.loadImage("/theme/bg_deco_" + Settings.backgroundImage + ".png");
        // Only backgrounds 0 and 1 have offsets; any other value draws the decoration at offset 0.
        int decoOffsetX = 0, decoOffsetY = 0;
        if (Settings.backgroundImage == 0) {
            decoOffsetX = 15; decoOffsetY = 8;
        } else if (Settings.backgroundImage == 1) {
            decoOffsetX = 20; decoOffsetY = 12;
        }
        deco.draw(g, bgImage.getWidth() + decoOffsetX, bgImage.getHeight() + decoOffsetY,
            40);

        // 绘制水印
        Picture watermark = Picture.loadImage("/about/product_powered.png");
        watermark.setAlpha(60);
        watermark.draw(g, bgImage.getWidth() / 2, bgImage.getHeight() - 10,
            33);

        setBackground(bgImage, 4098);

        // 构建搜索表单
        menuForm.beginScript("search engine", "");

        // 将输入框背景切分为三段
        Picture inputBg = Picture.loadImage("/homepage/entrybar_bg.png");
        Picture[] inputParts = new Picture[3];
        int partWidth = inputBg.getWidth() / 3;
        inputParts[0] = Picture.cropImage(inputBg, 0, 0, partWidth,
            inputBg.getHeight(), 0);
        inputParts[1] = Picture.cropImage(inputBg, partWidth, 0, partWidth,
            inputBg.getHeight(), 0);
        inputParts[2] = Picture.cropImage(inputBg, partWidth + partWidth, 0, partWidth,
            inputBg.getHeight(), 0);

        // onWidgetEvent takes the keyword from whichever submitted entry is an OptionButton, which
        // is the type of this input box.
        OptionButton inputWidget = menuForm.addButton("inputbox", "",
            UiTheme.tileSlot0Mode8, menuForm.getWidth(), 1,
            256, 0, UiTheme.toolbar.getHeight() + 4);
        inputWidget.setHint("请输入搜索信息");
        menuForm.setScriptVariable("inputbox", inputWidget);

        menuForm.pushMargin();
        menuForm.addRadioOption("engine", "YYSearch", false, 16, 10);
        // The name "engine" is bound again after every radio option, so each option of the group
        // is registered under the same name.
        menuForm.setScriptVariable("engine", menuForm.getCookieJar());
        menuForm.addImageBlock(Picture.loadImage("/page_thumb_icon/icon_yy.png"),
            32, 10, -1, null);
        menuForm.addText("YY搜索", UiTheme.tileSlot0Mode8, 0, 32, 6, null);

        menuForm.addRadioOption("engine", "YYSearch(MP3)", false, 16, 4);
        menuForm.setScriptVariable("engine", menuForm.getCookieJar());
        menuForm.addImageBlock(Picture.loadImage("/page_thumb_icon/icon_yy.png"),
            32, 10, -1, null);
        menuForm.addText("YY搜索MP3", UiTheme.tileSlot0Mode8, 0, 32, 6, null);

        menuForm.addRadioOption("engine", "Google(WWW)", false, 16, 4);
        menuForm.setScriptVariable("engine", menuForm.getCookieJar());
        menuForm.addImageBlock(Picture.loadImage("/page_thumb_icon/icon_google.png"),
            32, 10, -1, null);
        menuForm.addText("Google", UiTheme.tileSlot0Mode8, 0, 32, 6, null);

        menuForm.addRadioOption("engine", "Baidu(WAP)", false, 16, 4);
        menuForm.setScriptVariable("engine", menuForm.getCookieJar());
        menuForm.addImageBlock(Picture.loadImage("/page_thumb_icon/icon_baidu.png"),
            32, 10, -1, null);
        menuForm.addText("百度WAP", UiTheme.tileSlot0Mode8, 0, 32, 6, null);

        menuForm.addRadioOption("engine", "Baidu(WWW)", false, 16, 4);
        menuForm.setScriptVariable("engine", menuForm.getCookieJar());
        menuForm.addImageBlock(Picture.loadImage("/page_thumb_icon/icon_baidu.png"),
            32, 10, -1, null);
        menuForm.addText("百度", UiTheme.tileSlot0Mode8, 0, 32, 6, null);

        menuForm.addRadioOption("engine", "yicha", false, 16, 4);
        menuForm.setScriptVariable("engine", menuForm.getCookieJar());
        menuForm.addImageBlock(Picture.loadImage("/page_thumb_icon/icon_yicha.png"),
            32, 10, -1, null);
        menuForm.addText("易查", UiTheme.tileSlot0Mode8, 0, 32, 6, null);
        menuForm.popMargin();

        // 搜索按钮
        MenuItem2 searchBtn = menuForm.addMenuItem(
            1, "search", "  搜索  ",
            null, UiTheme.tileSlot0Mode8, 0, 0, Integer.MAX_VALUE, 16, 10);
        menuForm.setScriptVariable("search", searchBtn);

        // The form is added to the screen only after all of its items exist.
        addWidget((Widget) menuForm);

        // 设置工具栏和菜单
        UiTheme.toolbar.setTitle("高级搜索");
        UiTheme.toolbar.show(this, false);
        UiTheme.menuHandler.show(this,
            ActionBar.selectIcon, ActionBar.closeIcon);

        // Enabling comes last, so no key reaches a half-built form.
        setEnabled(true);
    }

    public final void onHide() {
        menuForm.clearPage();
        menuForm = null;
        XBrowser.self.CleanupPrevScreen();
    }

    public final void onKeyPressed(int keyCode) {
        // The form gets each key first; only keys it does not consume reach the handling below.
        if (menuForm.onKeyPress(keyCode)) {
            return;
        }
        // The right soft key and key code 48 open the menu, the left soft key submits, and every
        // other key is ignored.
        if (keyCode != Platform.softKeyRight && keyCode != 48) {
            if (keyCode == Platform.softKeyLeft) {
                // 提交当前焦点所在的表单项
                Widget focused = menuForm.getFocusedWidget();
                if (focused != null) {
                    Object target = focused;
                    // A focused radio option is looked up through its group, so whichever engine
                    // has focus, the same property as the group's is found.
                    if (focused instanceof RadioOption) {
                        target = ((RadioOption) focused).getGroup();
                    }
                    ValueProperty prop = menuForm.findScript(target);
                    if (prop != null) {
                        // Submitting by key raises the same event the form raises, so both paths
                        // build the URL in this class's onWidgetEvent.
                        onWidgetEvent(menuForm, 16387, prop, 1);
                    }
                }
            }
            return;
        }
        showMenu();
    }

    public final void onKeyReleased(int keyCode) {
        menuForm.onKeyUp(keyCode);
    }

    public final void onPointerMoved(int keyCode) {
        menuForm.onKeyDown(keyCode);
    }

    /**
     * 处理表单事件，构造搜索URL。
     *
     * @param widget     触发事件的控件
     * @param eventType  事件类型
     * @param value      属性值
     * @param button     按键码
     */
    public final void onWidgetEvent(Widget widget, int eventType, Object value, int button) {
        if (widget == menuForm) {
            if (eventType == 16387) {
                ValueProperty prop = (ValueProperty) value;
                String keyword = "";
                String engine = "";
                // Entries are told apart by type: an OptionButton gives the keyword and a
                // NamedList gives the selected engine's name. If several match, the last one wins;
                // if none match, the empty defaults remain.
                for (int i = 0; i < prop.events.size(); i++) {
                    KeyedValue entry = (KeyedValue) prop.events.get(i);
                    if (entry.value instanceof OptionButton) {
                        OptionButton optionBtn = (OptionButton) entry.value;
                        keyword = optionBtn.moveUp();
                    } else if (entry.value instanceof NamedList) {
                        NamedList group = (NamedList) entry.value;
                        RadioOption selected = group.findFirstEntry();
                        // The selected engine's value is one of the names given to addRadioOption in
                        // onShow.
                        engine = selected.getLabel2();
                    }
                }

                // 根据搜索引擎名称构造URL
                String searchUrl = keyword;
                // Each known name maps to the same redirect address with its own id, followed by
                // the keyword form-encoded as UTF-8 after skey. The last branch sets engineType 2
                // and the others set 1. A name matching no branch leaves the raw keyword as the
                // URL and engineType unchanged.
                if (engine.equals("Google(WWW)")) {
                    searchUrl = "http://links.example/link2.aspx?id=479&skey="
                        + WebUtils.formEncode(searchUrl, "utf-8");
                    engineType = 1;
                } else if (engine.equals("Baidu(WWW)")) {
                    searchUrl = "http://links.example/link2.aspx?id=475&skey="
                        + WebUtils.formEncode(searchUrl, "utf-8");
                    engineType = 1;
                } else if (engine.equals("Baidu(WAP)")) {
                    searchUrl = "http://links.example/link2.aspx?id=491&skey="
                        + WebUtils.formEncode(searchUrl, "utf-8");
                    engineType = 1;
                } else if (engine.equals("YYSearch")) {
                    searchUrl = "http://links.example/link2.aspx?id=476&skey="
                        + WebUtils.formEncode(searchUrl, "utf-8");
                    engineType = 1;
                } else if (engine.equals("YYSearch(MP3)")) {
                    searchUrl = "http://links.example/link2.aspx?id=481&skey="
                        + WebUtils.formEncode(searchUrl, "utf-8");
                    engineType = 1;
                } else if (engine.equals("yicha")) {
                    searchUrl = "http://links.example/link2.aspx?id=474&skey="
                        + WebUtils.formEncode(searchUrl, "utf-8");
                    engineType = 2;
                }
                // The URL is only stored here; navigation waits for the toolbar event that
                // showMenu leads to.
                pendingUrl = searchUrl;
                showMenu();
            }
        } else if (widget == UiTheme.toolbar) {
            if (eventType == 258) {
                // The listener is cleared before navigating, so this screen gets no further
                // toolbar events. If nothing was submitted, the browser is opened with an empty
                // string.
                UiTheme.toolbar.setListener((WidgetListener) null);
                XBrowser.self.gotoBrowserScreen(0,
                    pendingUrl == null ? "" : pendingUrl, engineType);
            }
        }
    }

    /**
     * Disables this screen, resets the menu handler and registers this screen as toolbar listener
     * before the toolbar slides out, so the toolbar's follow-up event reaches onWidgetEvent.
     */
    private void showMenu() {
        setEnabled(false);
        UiTheme.menuHandler.reset();
        UiTheme.toolbar.setListener(this);
        UiTheme.toolbar.slideOut(true);
    }
}
