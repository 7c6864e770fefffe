/*
 * Full-size status panel that fills a ContentPage with either an error message or page properties,
 * plus one centred button. The static showError and showPageInfo calls rebuild the page and set
 * mode. onWidgetEvent reads mode when the form fires event 16387: mode 0 asks the host to navigate
 * history with 0 before onTransitionEnd runs, and other modes only end. Keys go to the superclass
 * first, then to the form, and are reported as consumed. onHidden empties the form.
 */
package com.pellanex.xbrowser;

import unnamed.AbstractWidget;
import unnamed.Widget;
import unnamed.ContentPage;
import unnamed.GraphicsContext;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.WidgetListener;

final class PageStatusScreen extends AbstractWidget implements WidgetListener {

    private final TabBrowserScreen host;

    /**
     * Child page that holds all visible content; each show call rebuilds it from scratch and
     * onHidden empties it.
     */
    private ContentPage form;

    // 0 while a connection error is shown; its button then asks the host to retry
    private int mode;

    /**
     * Widget and form share the same n by n2 size. The screen listens to its own form, so button
     * presses come back through onWidgetEvent. Mode starts at -1, so a press before any show call
     * never asks the host to navigate.
     */
    private PageStatusScreen(final TabBrowserScreen host, final int n, final int n2) {
        super(1, 0, 0, n, n2);
        this.host = host;
        this.form = new ContentPage(0, 0, n, n2);
        this.form.setListener(this);
        this.form.setBgColor(16777215);
        this.addChild(this.form);
        this.mode = -1;
    }

    protected final void drawContent(final GraphicsContext graphicsContext) {
    }

    protected final void paintContent(final GraphicsContext graphicsContext) {
        // The nine-patch is grown outward by its corner sizes, so the frame sits around the form's
        // bounds rather than inside them. The form is painted on top afterwards.
        WebUtils.drawNinePatch(graphicsContext, this.form.posX, this.form.posY, this.form.getWidth(), this.form.getHeight(), false, UiTheme.imageBorderFrames, 100);
        this.paintChild(graphicsContext, this.form);
    }

    public final void onWidgetEvent(final Widget container, final int n, final Object o, final int n2) {
        // Only event 16387 from this screen's own form is acted on; other sources and codes are
        // ignored.
        if(container == this.form && n == 16387) {
            if(this.mode == 0) {
                this.host.navigateHistory(0);
            }
            this.onTransitionEnd();
        }
    }

    public final boolean onKeyPress(final int n) {
        // Superclass handling wins. Otherwise the form gets the key, and only a right soft key the
        // form left unused ends the screen. Every path returns true, so every key is reported as
        // consumed.
        if(super.onKeyPress(n)) {
            return true;
        }
        if(!this.form.onKeyPress(n) && n == Platform.softKeyRight) {
            this.onTransitionEnd();
        }
        return true;
    }

    public final boolean onKeyUp(final int n) {
        this.form.onKeyUp(n);
        return true;
    }

    public final boolean onKeyDown(final int n) {
        this.form.onKeyDown(n);
        return true;
    }

    protected final void onHidden() {
        // Because content is dropped here, showError or showPageInfo must run before each showing
        // for anything to be displayed.
        this.form.clearPage();
    }

    protected final void onShown() {
    }

    protected final void onHideStart() {
    }

    protected final boolean hasPendingTransition() {
        return false;
    }

    /**
     * Package-visible entry point; the AccessTag argument is ignored and construction is delegated
     * to the private constructor.
     */
    PageStatusScreen(final TabBrowserScreen host, final int n, final int n2, final AccessTag tag) {
        this(host, n, n2);
    }

    /**
     * Rebuilds the form for the given mode. Mode 0 shows a connection message naming the server
     * host taken from s; any other value shows s2 as the body. The stored mode later decides what
     * the button's event does.
     */
    static void showError(final PageStatusScreen pageStatusScreen, final int mode, final String s, final String s2) {
        final PageStatusScreen pageStatusScreen2 = pageStatusScreen;
        final int n = mode;
        final String s3 = s2;
        final String s4 = s;
        pageStatusScreen2.mode = n;
        pageStatusScreen2.form.clearPage();
        pageStatusScreen2.form.addImageBlock(Picture.loadImage("/page/page_error.png"), 16, 6, -1, null);
        if(n == 0) {
            pageStatusScreen2.form.addText("\u8fde\u63a5\u5f02\u5e38", UiTheme.tileSlot1Mode16, 0, 32, 20, null);
            pageStatusScreen2.form.addSeparator(100, 1, 13421772, 4);
            String substring;
            // s must be non-null in this branch; an empty URL is replaced by a fixed placeholder
            // instead of a host.
            if(s4.length() == 0) {
                substring = "<\u7a7a>";
            }
            else {
                int start = 0;
                if(s4.startsWith("http://")) {
                    start = 7;
                }
                else if(s4.startsWith("https://")) {
                    start = 8;
                }
                int indexOf;
                if((indexOf = s4.indexOf("/", start)) != -1) {
                    substring = s4.substring(start, indexOf);
                }
                else {
                    substring = s4.substring(start);
                }
            }
            pageStatusScreen2.form.addText(new StringBuffer().append("\u4f4d\u4e8e").append(substring).append("\u7684\u670d\u52a1\u5668\u54cd\u5e94\u65f6\u95f4\u8fc7\u957f\u6216\u7f51\u7edc\u5f02\u5e38\u3002\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u6253\u5f00\u3002").toString(), UiTheme.tileSlot0Mode0, 0, 16, 6, null);
            pageStatusScreen2.form.addSeparator(100, 1, 13421772, 4);
            pageStatusScreen2.form.addText("", UiTheme.tileSlot0Mode0, 0, 16, 20, null);
            final int n2 = 12;
            // The left offset centres the button: label width plus 24 (two paddings of 12) is
            // taken from the form width less 8, then halved. For example, width 240 and label 40
            // give (240-8-64)/2 = 84.
            pageStatusScreen2.form.addMenuItem(1, "\u91cd\u8bd5", "  \u91cd\u8bd5  ", null, UiTheme.tileSlot0Mode8, 0, 0, 2147483647, 32, (pageStatusScreen2.form.getWidth() - 8 - (UiTheme.tileSlot0Mode8.stringWidth("  \u91cd\u8bd5  ") + (n2 << 1))) / 2);
        }
        else {
            pageStatusScreen2.form.addText("\u529f\u80fd\u53d7\u9650", UiTheme.tileSlot1Mode16, 0, 32, 20, null);
            pageStatusScreen2.form.addSeparator(100, 1, 13421772, 4);
            // Only the caller's message s2 is shown in this branch; s is not used.
            pageStatusScreen2.form.addText(s3, UiTheme.tileSlot0Mode0, 0, 16, 6, null);
            pageStatusScreen2.form.addSeparator(100, 1, 13421772, 4);
            pageStatusScreen2.form.addText("", UiTheme.tileSlot0Mode0, 0, 16, 20, null);
            final int n3 = 12;
            pageStatusScreen2.form.addMenuItem(1, "\u786e\u8ba4", "  \u786e\u8ba4  ", null, UiTheme.tileSlot0Mode8, 0, 0, 2147483647, 32, (pageStatusScreen2.form.getWidth() - 8 - (UiTheme.tileSlot0Mode8.stringWidth("  \u786e\u8ba4  ") + (n3 << 1))) / 2);
        }
    }

    /**
     * Replaces the form with a properties view of three labelled values from s, s2 and s3, each
     * null shown as an empty string.
     */
    static void showPageInfo(final PageStatusScreen pageStatusScreen, String s, String s2, String s3) {
        final PageStatusScreen pageStatusScreen2 = pageStatusScreen;
        String s4 = s;
        final String s5 = s3;
        String s6 = s2;
        pageStatusScreen2.form.clearPage();
        if(s4 == null) {
            s4 = "";
        }
        if(s6 == null) {
            s6 = "";
        }
        if(s5 == null) {
            // Assigning the parameter itself makes the later addText(s3) see the empty string.
            s3 = "";
        }
        pageStatusScreen2.form.addImageBlock(Picture.loadImage("/page/page_info.png"), 16, 0, -1, null);
        pageStatusScreen2.form.addText("\u9875\u9762\u5c5e\u6027", UiTheme.tileSlot0Mode0, 0, 32, 20, null);
        pageStatusScreen2.form.addSeparator(100, 1, 13421772, 10);
        pageStatusScreen2.form.addText("\u6807\u9898\uff1a", UiTheme.tileSlot0Mode8, 0, 16, 10, null);
        pageStatusScreen2.form.addText(s4, UiTheme.tileSlot0Mode8, 0, 32, 4, null);
        pageStatusScreen2.form.addText("\u5730\u5740\uff1a", UiTheme.tileSlot0Mode8, 0, 16, 10, null);
        pageStatusScreen2.form.addText(s6, UiTheme.tileSlot0Mode8, 0, 32, 4, null);
        pageStatusScreen2.form.addText("\u7f16\u7801\uff1a", UiTheme.tileSlot0Mode8, 0, 16, 10, null);
        pageStatusScreen2.form.addText(s3, UiTheme.tileSlot0Mode8, 0, 32, 4, null);
        pageStatusScreen2.form.addSeparator(100, 1, 13421772, 10);
        pageStatusScreen2.form.addText("", UiTheme.tileSlot0Mode0, 0, 16, 12, null);
        final int n = 12;
        pageStatusScreen2.form.addMenuItem(1, "\u5173\u95ed", "  \u5173\u95ed  ", null, UiTheme.tileSlot0Mode8, 0, 0, 2147483647, 32, (pageStatusScreen2.form.getWidth() - 8 - (UiTheme.tileSlot0Mode8.stringWidth("  \u5173\u95ed  ") + (n << 1))) / 2);
        // Mode 2 is set last; since it is not 0, pressing the button only ends the screen.
        pageStatusScreen2.mode = 2;
    }

}
