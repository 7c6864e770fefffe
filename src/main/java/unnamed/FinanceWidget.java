/*
 * Market-index tile that shows quotes and a chart image for one chosen index in a scrolling
 * ContentPage, with a popup menu to switch index and an update action. Keys move focus through the
 * three zones held in mode2. Select on the update zone, or a pick in the menu, starts a
 * FinanceLoader on a new thread. The chosen index is kept in the X_FINANCE_CFG record: it is read
 * on the first onEnter and written in stopUpdate. reloadQuotes rebuilds the page from FinanceStore
 * and the X_FINANCE_PIC record. spinnerFrame drives the hourglass in onTick and paintContent.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

public final class FinanceWidget extends BaseWidget implements WidgetListener {
	/**
	 * indexNames and indexCodes are parallel: entry i is both the label drawn and the code handed
	 * to the loader, and all seven fill the menu.
	 */
	private String[] indexNames = { "沪指", "深指", "恒指", "道指", "沪基", "深基", "黄金" };
	private String[] indexCodes = { "lz", "sz", "hz", "dz", "lj", "sj", "hj" };

	/**
	 * Indexes both arrays and the menu; it is drawn in paintContent, so it must stay within 0 to
	 * 6.
	 */
	private int selectedIndex;
	private ContentPage chart;
	/**
	 * Empty image block added while a fetch is running; setIcon puts the fetched picture into it.
	 */
	private ImageBlock chartSnapshot;
	private MenuPanel periodMenu;
	private String statusText;

	private FinanceLoader fetchTask;
	/**
	 * -1 when idle, otherwise the hourglass frame from 0 to 11.
	 */
	private int spinnerFrame;
	// 0: update button, 1: index selector, 2: content list
	private int mode2 = 1;

	public FinanceWidget(int instanceId) {
		super(192);
		setSize(BrowserScreen.frameImages[0].getWidth(), 192);
		this.backgroundImage = Picture.loadImage("/widget/icon/icon_finance.png");

		// Leaves 40 plus one line of the small font plus 6 for the header; the chart starts 10
		// above that.
		int paddingTop = 40 + UiTheme.tileSlot0Mode0.getWidth() + 6;
		this.chart = new ContentPage(6, paddingTop - 10, this.width - 12, 192 - paddingTop, true);
		this.chart.lineSpacing = 4;
		this.chart.margin = 4;
		this.chart.setListener(this);
		this.chart.setBgColor(-1);
		this.chart.setScrollMode(2);
		int firstWidth = UiTheme.tileSlot0Mode8.stringWidth(this.indexNames[0]);
		// Width is the first name plus 36; height fits seven rows plus 32, capped at 128.
		this.periodMenu = new MenuPanel(firstWidth + 36,
				Math.min(UiTheme.tileSlot0Mode8.getWidth() * 7 + 28 + 4, 128),
				UiTheme.tileSlot0Mode8);
		this.periodMenu.resetScroll(false);
		this.periodMenu.setListener(this);
		for (int i = 0; i < 7; i++) {
			this.periodMenu.addItem(this.indexNames[i]);
		}

		this.addChild(this.chart);
		// The shared static banner becomes a hidden child and is shown only while zone 0 has
		// focus.
		BrowserScreen.banner.setVisible(false);
		this.addChild(BrowserScreen.banner);

		this.mode2 = 1;
		this.spinnerFrame = -1;
		this.setVisible(false);
	}

	/**
	 * Frame 0 starts the animation; the loader gets the code of the current index and runs on its
	 * own thread.
	 */
	public final void startUpdate() {
		this.spinnerFrame = 0;
		this.fetchTask = new FinanceLoader(this.indexCodes[this.selectedIndex], this);
		new Thread(this.fetchTask).start();
	}

	/**
	 * Persists the selection, detaches the buffer owner and clears the loader callback, so a late
	 * result no longer reaches this widget.
	 */
	public final void stopUpdate() {
		this.saveOrLoadIndex(false);
		if (this.buffer != null) {
			this.buffer.setOwner((KeyHandler) null);
		}

		if (this.fetchTask != null) {
			this.fetchTask.clearCallback(null);
		}

	}

	public final boolean onKeyPress(int keyCode) {
		boolean handled = false;
		int action;
		// Action 1 moves focus toward zone 0 and action 6 toward zone 2, one zone per key;
		// entering zone 2 focuses the chart. Inside zone 2 the chart takes the key, and it hands
		// focus back through event 16388.
		if ((action = Platform.getGameAction2(keyCode)) == 1 || action == 6) {
			if (this.mode2 == 0) {
				if (action == 6) {
					this.mode2 = 1;
				}
			} else if (this.mode2 == 1) {
				this.mode2 = action == 1 ? 0 : 2;
				if (this.mode2 == 2) {
					this.chart.toggleFocus(false);
				}
			} else if (this.mode2 == 2) {
				this.chart.onKeyPress(keyCode);
			}

			BrowserScreen.banner.setVisible(this.mode2 == 0);
			handled = true;
		} else if (action == 8) {
			if (this.mode2 == 0) {
				this.startUpdate();
			} else if (this.mode2 == 1) {
				this.periodMenu.posX = this.width - this.periodMenu.getWidth() - 15;
				this.periodMenu.posY = this.posY + 40;
				this.periodMenu.selectIndex(this.selectedIndex);
				this.periodMenu.attachTo(this.buffer, false, false);
			} else if (this.mode2 == 2) {
				this.chart.onKeyPress(keyCode);
			}

			handled = true;
		} else if (keyCode == Platform.softKeyRight && this.spinnerFrame >= 0) {
			this.spinnerFrame = -1;
			handled = true;
		}

		return handled;
	}

	/**
	 * Same zone logic as onKeyPress, for key-down events.
	 */
	public final boolean onKeyDown(int keyCode) {
		boolean handled = false;
		int action;
		if ((action = Platform.getGameAction2(keyCode)) == 1 || action == 6) {
			if (this.mode2 == 0) {
				if (action == 6) {
					this.mode2 = 1;
				}
			} else if (this.mode2 == 1) {
				this.mode2 = action == 1 ? 0 : 2;
				if (this.mode2 == 2) {
					this.chart.toggleFocus(false);
				}
			} else if (this.mode2 == 2) {
				this.chart.onKeyDown(keyCode);
			}

			BrowserScreen.banner.setVisible(this.mode2 == 0);
			handled = true;
		} else if (action == 8) {
			if (this.mode2 == 0) {
				this.startUpdate();
			} else if (this.mode2 == 1) {
				this.periodMenu.posX = this.width - this.periodMenu.getWidth() - 15;
				this.periodMenu.posY = this.posY + 40;
				this.periodMenu.selectIndex(this.selectedIndex);
				this.periodMenu.attachTo(this.buffer, false, false);
			} else if (this.mode2 == 2) {
				this.chart.onKeyPress(keyCode);
			}

			handled = true;
		} else if (keyCode == Platform.softKeyRight && this.spinnerFrame >= 0) {
			this.spinnerFrame = -1;
			handled = true;
		}

		return handled;
	}

	public final boolean onKeyUp(int keyCode) {
		boolean handled = false;
		int action;
		// Actions 1 and 6 are consumed in every zone but reach the chart only in zone 2.
		if ((action = Platform.getGameAction2(keyCode)) == 1 || action == 6) {
			if (this.mode2 == 2) {
				this.chart.onKeyUp(keyCode);
			}

			handled = true;
		}

		return handled;
	}

	public final void onEnter() {
		// Loading runs only while hidden, so repeated onEnter calls do not reload or reset the
		// saved index.
		if (!this.isVisible()) {
			this.saveOrLoadIndex(true);
			this.reloadQuotes();
			this.setVisible(true);
		}
	}

	public final void onLeave() {
		BrowserScreen.banner.setVisible(false);
	}

	public final String getTitle() {
		// Title and subtitle come from the focused chart line only in zone 2.
		return this.mode2 == 2 ? this.chart.getFocusedText() : "";
	}

	public final String getSubtitle() {
		return this.mode2 == 2 ? this.chart.getFocusedLabel() : null;
	}

	public final void onWidgetEvent(Widget source, int eventArgs1, Object eventArgs2, int eventArgs3) {
		if (source == this.chart) {
			if (eventArgs1 == 16388) {
				// A negative eventArgs3 returns focus from the chart to the selector zone.
				if (eventArgs3 < 0) {
					this.mode2 = 1;
					this.chart.toggleFocus(true);
				}

			} else {
				if (eventArgs1 == 259 && this.listener2 != null) {
					// Link picks from the chart are passed on to listener2, with this widget as
					// the source.
					this.listener2.onWidgetEvent(this, 259, eventArgs2, eventArgs3);
				}

			}
		} else {
			if (source == this.periodMenu && eventArgs1 == 259) {
				// A menu pick stores the new index and fetches it at once.
				this.selectedIndex = this.periodMenu.getSelectedIndex();
				this.startUpdate();
			}

		}
	}

	public final void onDetach() {
		// Stops the hourglass, closes the placeholder and drops the loader reference; the loader
		// thread itself keeps running.
		this.spinnerFrame = -1;
		if (this.chartSnapshot != null) {
			this.chartSnapshot.onClose();
		}

		this.fetchTask = null;
		this.releaseBuffer();
	}

	public final void onReturn() {
		this.reloadQuotes();
		this.releaseBuffer();
	}

	public final void setIcon(Picture image) {
		if (image != null) {
			if (image.getWidth() > 140) {
				// Wide pictures are scaled by 190/240 in width and 270/320 in height, so 240x320
				// becomes 190x270; reloadQuotes applies the same rule.
				image = image.setSize(image.getWidth() * 190 / 240, image.getHeight() * 270 / 320).applyTransforms();
			}

			if (this.chartSnapshot != null) {
				this.chartSnapshot.setImage(image);
			}
		}

		// The spinner stops even when the image is null.
		this.spinnerFrame = -1;
		this.releaseBuffer();
	}

	protected final boolean onTick() {
		boolean mode = false;
		if (this.spinnerFrame >= 0) {
			// Cycles 0 to 11 and returns true only while spinning.
			this.spinnerFrame = (this.spinnerFrame + 1) % 12;
			mode = true;
		}

		return mode;
	}

	protected final void paintContent(GraphicsContext g) {
		WebUtils.drawThreePatch(g, 0, 0, this.height, BrowserScreen.frameImages, false);
		g.setColor(16777215);
		this.backgroundImage.draw(g, 8, 13, 6);
		UiTheme.tileSlot0Mode8.drawString2(g, "今日财经", 30, 13, 6);
		int fixedHeight = UiTheme.tileSlot0Mode8.stringWidth("更新");
		Picture hourglass;
		if (this.spinnerFrame >= 0) {
			(hourglass = UiTheme.hourglassTinted).drawRegion2(g, this.spinnerFrame * hourglass.getHeight(), 0,
					hourglass.getHeight(), hourglass.getHeight(), 0, this.width - 16 - fixedHeight / 2, 13, 3);
		} else {
			// The label colour marks whether zone 0 has focus.
			g.setColor(this.mode2 == 0 ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow);
			UiTheme.tileSlot0Mode8.drawString2(g, "更新", this.width - 16, 13, 10);
		}

		g.setColor(16777215);
		int indexWidth = UiTheme.tileSlot0Mode16.stringWidth(this.indexNames[this.selectedIndex]);
		UiTheme.tileSlot0Mode16.drawString2(g, this.indexNames[this.selectedIndex], 15, 30, 20);
		if (this.mode2 == 1) {
			// Marker after the index name, shown only while zone 1 has focus.
			BrowserScreen.adImage.draw(g, indexWidth + 15 + 6, 30 + UiTheme.tileSlot0Mode0.getWidth() / 2 + 2, 6);
		}

		if (this.statusText != null) {
			UiTheme.tileSlot0Mode0.drawString2(g, this.statusText, this.width - 15, 30, 24);
		}

		// TextItem statics are set again before the children paint, because other screens such as
		// AboutScreen change them.
		TextItem.selectedColor = 16777215;
		TextItem.defaultColor = 0;
		TextItem.useShadow = true;
		this.paintChildren(g);
	}

	private void saveOrLoadIndex(boolean mode) {
		try {
			// false writes a single int holding the index, true reads it back; a missing record
			// resets the index to 0.
			if (!mode) {
				ByteArrayOutputStream stream;
				DataOutputStream stream2 = new DataOutputStream(stream = new ByteArrayOutputStream());
				stream2.writeInt(this.selectedIndex);
				WebUtils.writeRecord("X_FINANCE_CFG", stream.toByteArray(), true);
				return;
			}

			byte[] data;
			if ((data = WebUtils.readRecord("X_FINANCE_CFG", false)) == null) {
				this.selectedIndex = 0;
				return;
			}

			DataInputStream stream4 = new DataInputStream(new ByteArrayInputStream(data));
			this.selectedIndex = stream4.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadQuotes() {
		this.chartSnapshot = null;
		this.chart.clearPage();
		this.statusText = null;
		BrowserScreen.banner.setText("最后更新：未更新");
		FinanceStore store;
		// With no stored entries the page stays empty and the banner keeps its not-updated text.
		if ((store = FinanceStore.load()) != null && store.count > 0) {
			// While a fetch is running an empty placeholder block is added; otherwise the last
			// saved picture is used, or failImage when none decodes.
			if (this.spinnerFrame != -1) {
				this.chartSnapshot = this.chart.addImageBlock(null, 0, 0, 0, 16, 6, 15790320, null);
				this.chartSnapshot.setListener(this.chart);
				this.chartSnapshot.dismiss();
			} else {
				byte[] data = WebUtils.readRecord("X_FINANCE_PIC", false);
				Picture picture;
				if (data == null) {
					picture = null;
				} else {
					picture = Picture.decodeImage(new ByteArrayInputStream(data));
					System.gc();
				}
				if (picture == null) {
					this.chart.addImageBlock(ImageBlock.failImage, 16, 6, 15790320, null);
				} else {
					if (picture.getWidth() > 140) {
						picture = picture.setSize(picture.getWidth() * 190 / 240, picture.getHeight() * 270 / 320)
								.applyTransforms();
					}

					this.chart.addImageBlock(picture, 16, 6, 15790320, null);
				}
			}

			for (int i = 0; i < store.count; ++i) {
				NewsEntry account;
				// Entries with a null url are skipped; url becomes the line text and text its link
				// value.
				if ((account = store.accounts[i]).url != null) {
					this.chart.addText(account.url, UiTheme.tileSlot0Mode8, 16777215, 16, 6, account.text);
				}
			}

			// Needs at least one record in store.records.
			this.statusText = store.records[0].nowPrice;
			Calendar calendar = Calendar.getInstance();
			// Calendar fields 1, 2 and 5 are year, month and day of month; month is 0-based, hence
			// the +1. The date is the current day, not the quote time.
			String message = "最后更新：" + calendar.get(1) + "年" + (calendar.get(2) + 1) + "月"
					+ calendar.get(5) + "日";
			BrowserScreen.banner.setText(message);
		}
		// Right-aligns the banner 12 pixels inside the widget edge.
		BrowserScreen.banner.posX = this.width - 12 - BrowserScreen.banner.getWidth();
		BrowserScreen.banner.posY = 32;
		// Zone 2 keeps the chart's current focus.
		if (this.mode2 != 2) {
			this.chart.toggleFocus(true);
		}

		this.releaseBuffer();
	}
}
