/*
 * Full-screen about page that shows product lines, a logo and two selectable links in a scrolling
 * ContentPage, and restyles the static TextItem settings while it is open. The constructor saves
 * the current TextItem statics before overwriting them. onTransitionEnd clears the page, writes
 * the saved values back and hides the screen, and every exit goes through it. Key events are
 * forwarded to the page first. The page reports link picks back through onWidgetEvent: a web link
 * is kept in url for getUrl, and a tel link goes to the platform.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import com.pellanex.xbrowser.XBrowser;

public final class AboutScreen extends AbstractWidget implements WidgetListener {
	private Picture aboutIcon = new Picture(UiTheme.backgroundImage);
	private Picture productImage = Picture.loadImage("/about/product_powered.png");
	/**
	 * Three equal horizontal strips of one frame image (top, middle, bottom), drawn by
	 * drawThreePatch in paintContent.
	 */
	private Picture[] frameImages;
	/**
	 * The saved fields hold the TextItem statics as they were before construction; onTransitionEnd
	 * restores them, otherwise the rest of the UI keeps this screen's styling.
	 */
	private int savedColor;
	private int savedFontSize;
	private int savedStyle;
	private boolean savedFlagA;
	private boolean savedFlagB;
	/**
	 * Stays null until a web link is chosen; it is set just before the screen closes.
	 */
	private String url;
	private ContentPage contentPage;

	public AboutScreen() {
		super(1, 0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
		Picture frame = Picture.loadImage("/widget/frame.png");
		// Integer division drops leftover rows, so a frame 92 high gives third 30 and strips
		// starting at y 0, 30 and 60.
		int third = frame.getHeight() / 3;
		this.frameImages = new Picture[3];
		this.frameImages[0] = Picture.cropImage(frame, 0, 0, frame.getWidth(), third, 0);
		this.frameImages[1] = Picture.cropImage(frame, 0, third, frame.getWidth(), third, 0);
		this.frameImages[2] = Picture.cropImage(frame, 0, third + third, frame.getWidth(), third, 0);
		// The old values must be captured here, before the assignments below replace them.
		this.savedColor = TextItem.selectedColor;
		this.savedFontSize = TextItem.defaultColor;
		this.savedStyle = TextItem.shadowStyle;
		this.savedFlagA = TextItem.showHint;
		this.savedFlagB = TextItem.altColorEnabled;
		TextItem.selectedColor = 16777215;
		TextItem.defaultColor = 0;
		TextItem.useShadow = true;
		TextItem.showHint = false;
		TextItem.altColorEnabled = false;
		// The page is inset 16 on each side, 44 from the top for the title, and 58 from the bottom
		// for the product image and close icon.
		this.contentPage = new ContentPage(16, 44, this.width - 16 - 16, this.height - 44 - 58, false);
		this.contentPage.lineSpacing = 4;
		this.contentPage.setListener(this);
		this.contentPage.setBgColor(-1);
		this.contentPage.setScrollMode(2);
		this.addChild(this.contentPage);
		TextMetrics font = UiTheme.tileSlot0Mode8;
		Picture logo = Picture.loadImage("/about/product_logo.png");
		// The empty first line only adds space above the logo.
		this.contentPage.addText("", font, 16777215, 16, 0, null);
		// Centres the logo in the page: page 208 wide with a logo 100 wide gives x 54.
		this.contentPage.addImageBlock(logo, 32, (this.contentPage.getWidth() - logo.getWidth()) / 2, -1, null);
		this.contentPage.addText("GO浏览器", font, 16777215, 16, 0, null);
		this.contentPage.addText("For JAVA平台", font, 16777215, 16, 6, null);
		this.contentPage.addText("版本：" + UpdateChecker.version, font, 16777215, 16, 6, null);
		this.contentPage.addText("网址：", font, 16777215, 16, 6, null);
		// The last argument is the value reported through onWidgetEvent when the line is chosen;
		// lines with null are plain text.
		this.contentPage.addText("http://browser.example", font, 16777215, 32, 0, "http://browser.example");
		this.contentPage.addText("版权所有：示例公司", font, 16777215, 16, 6, null);
		this.contentPage.addText("客服电话：", font, 16777215, 16, 6, null);
		this.contentPage.addText("000-12345678", font, 16777215, 32, 0, "tel:00012345678");
		this.contentPage.addText("客服邮箱：service@browser.example", font, 16777215, 16, 6, null);
	}

    @Override
	protected final void onShown() {
	}

	public final String getUrl() {
		return this.url;
	}

    @Override
	protected final void onHideStart() {
	}

    @Override
	protected final void onHidden() {
	}

    @Override
	public final void onTransitionEnd() {
		// The page is cleared and the statics are restored before hide, so nothing styled by this
		// screen remains once it is gone.
		this.contentPage.clearPage();
		TextItem.selectedColor = this.savedColor;
		TextItem.defaultColor = this.savedFontSize;
		TextItem.shadowStyle = this.savedStyle;
		TextItem.showHint = this.savedFlagA;
		TextItem.altColorEnabled = this.savedFlagB;
		this.hide();
	}

    @Override
	public final boolean onKeyPress(int keyCode) {
		// The page gets the key first; the right soft key closes the screen only when the page did
		// not consume it. Returning true keeps every key from going past this screen.
		if (!this.contentPage.onKeyPress(keyCode) && keyCode == Platform.softKeyRight) {
			this.onTransitionEnd();
		}

		return true;
	}

    @Override
	public final boolean onKeyUp(int keyCode) {
		this.contentPage.onKeyUp(keyCode);
		return true;
	}

    @Override
	public final boolean onKeyDown(int keyCode) {
		this.contentPage.onKeyDown(keyCode);
		return true;
	}

    @Override
	protected final boolean onTick() {
		return false;
	}

    @Override
	protected final boolean hasPendingTransition() {
		return true;
	}

    @Override
	protected final void paintContent(GraphicsContext g) {
		this.aboutIcon.draw(g, 0, 0, 20);
		// One value both centres the frame horizontally and sets its top and bottom margin: width
		// 240 and frame 220 give offset 10, so the frame starts at y 10 and is height minus 20
		// tall.
		int offset = (this.width - this.frameImages[0].getWidth()) / 2;
		WebUtils.drawThreePatch(g, offset, offset, this.height - offset - offset, this.frameImages, false);
		this.productImage.draw(g, this.width / 2, this.height - offset - 7, 33);
		g.setColor(16777215);
		UiTheme.tileSlot0Mode8.drawString2(g, "关于", 20, 15, 6);
		// The page is painted after the background, frame and title so its text lies on top; the
		// close icon comes last.
		this.paintChild(g, this.contentPage);
		ActionBar.closeIcon.draw(g, this.width, this.height, 40);
	}

	public final void onWidgetEvent(Widget source, int eventArgs1, Object eventArgs2, int eventArgs3) {
		// Only code 259 from its own page is handled, and eventArgs2 is cast to String, so the
		// page must send the link text there.
		if (source == this.contentPage && eventArgs1 == 259) {
			String link;
			// A web link is stored and the screen closes; the caller reads it through getUrl
			// afterwards.
			if ((link = (String) eventArgs2).startsWith("http://") || link.startsWith("https://")) {
				this.url = link;
				this.onTransitionEnd();
				return;
			}

			if (link.startsWith("tel:")) {
				try {
					// A tel link is handed to platformRequest and the screen stays open; any
					// exception is ignored.
					XBrowser.self.platformRequest(link);
				} catch (Exception e) {
				}

				return;
			}
		}

	}

    @Override
	protected final void drawContent(GraphicsContext g) {
	}
}
