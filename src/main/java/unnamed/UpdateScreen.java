/*
 * A panel that lists download links grouped under headings, loaded from DownloadCache.load(), with
 * a refresh label in its header. state7 tracks focus: 1 while the list has it, 0 while the header
 * has it. Actions 1 and 6 move between the two, and the list's event 16388 with a negative value
 * hands focus to the header. Action 8 on the header, or on an empty list, starts an UpdateTask on
 * a new thread, and animFrame drives a 12-frame hourglass in onTick until the right soft key,
 * onPause or onResume resets it. Visibility of the shared banner follows header focus.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import java.util.Calendar;

public final class UpdateScreen extends BaseWidget implements WidgetListener {
    private ContentPage list;
    private UpdateTask updateTask;
    private int state7;
    private int animFrame;

    public UpdateScreen(int unused) {
        super(192);
        setSize(BrowserScreen.frameImages[0].getWidth(), 192);
        this.backgroundImage = Picture.loadImage("/widget/icon/icon_download.png");
        // The list fills the frame below the header: 6 px side margins, with its top at 30.
        this.list = new ContentPage(6, 30, this.width - 12, 152, true);
        this.list.margin = 4;
        this.list.lineSpacing = 4;
        this.list.setListener(this);
        // No background fill: the list is drawn over the tile frame.
        this.list.setBgColor(-1);
        addChild(this.list);
        // The banner is shared through BrowserScreen, added here as a child, and starts hidden.
        BrowserScreen.banner.setVisible(false);
        addChild(BrowserScreen.banner);
        // Starts with the list focused and no animation.
        this.state7 = 1;
        this.animFrame = -1;
        setVisible(false);
    }

    public final void startUpdate() {
        // animFrame 0 starts the hourglass before the task thread runs.
        this.animFrame = 0;
        this.updateTask = new UpdateTask(this);
        new Thread(this.updateTask).start();
    }

    public final void stopUpdate() {
        // Clears the buffer's key owner and the task's listener.
        if (this.buffer != null) {
            this.buffer.setOwner((KeyHandler) null);
        }
        if (this.updateTask != null) {
            this.updateTask.clearListener(null);
        }
    }

    public final boolean onKeyPress(int key) {
        boolean result = false;
        int action2 = Platform.getGameAction2(key);
        if (action2 == 1 || action2 == 6) {
            // On the header, only action 6 moves focus back to the list; while the list has focus,
            // the key goes to the list.
            if (this.state7 == 0) {
                if (action2 == 6) {
                    this.state7 = 1;
                    this.list.toggleFocus(false);
                }
            } else if (this.state7 == 1) {
                this.list.onKeyPress(key);
            }
            // The banner is visible exactly while the header has focus.
            BrowserScreen.banner.setVisible(this.state7 == 0);
            result = true;
        } else if (action2 == 8) {
            // Action 8 refreshes from the header, or from the list while it has no content;
            // otherwise the list handles the key.
            if (this.state7 == 0 || (this.state7 == 1 && this.list.getContentHeight() == 0)) {
                startUpdate();
                result = true;
            } else if (this.state7 == 1) {
                result = this.list.onKeyPress(key);
            }
        } else if (key == Platform.softKeyRight && this.animFrame >= 0) {
            this.animFrame = -1;
            result = true;
        }
        return result;
    }

    public final boolean onKeyDown(int key) {
        boolean result = false;
        int action2 = Platform.getGameAction2(key);
        // Applies the same focus rules as onKeyPress for actions 1 and 6, without action 8 or the
        // soft key.
        if (action2 == 1 || action2 == 6) {
            if (this.state7 == 0) {
                if (action2 == 6) {
                    this.state7 = 1;
                    this.list.toggleFocus(false);
                }
            } else if (this.state7 == 1) {
                this.list.onKeyDown(key);
            }
            BrowserScreen.banner.setVisible(this.state7 == 0);
            result = true;
        }
        return result;
    }

    public final boolean onKeyUp(int key) {
        boolean result = false;
        int action2 = Platform.getGameAction2(key);
        // Actions 1 and 6 are always consumed, but they reach the list only while it has focus.
        if (action2 == 1 || action2 == 6) {
            if (this.state7 == 1) {
                this.list.onKeyUp(key);
            }
            result = true;
        }
        return result;
    }

    public final void onEnter() {
        // The list is loaded from the cache only while it is still empty.
        if (this.list.getContentHeight() <= 0) {
            refreshList();
        }
        setVisible(true);
    }

    public final void onLeave() {
        BrowserScreen.banner.setVisible(false);
    }

    public final String getTitle() {
        // Title and subtitle come from the focused list item; while the header has focus they are
        // empty and null.
        String title = "";
        if (this.state7 == 1) {
            title = this.list.getFocusedText();
        }
        return title;
    }

    public final String getSubtitle() {
        String sub = null;
        if (this.state7 == 1) {
            sub = this.list.getFocusedLabel();
        }
        return sub;
    }

    public final void onWidgetEvent(Widget child, int eventId, Object data, int value) {
        if (child == this.list) {
            if (eventId == 16388) {
                // A negative value hands focus to the header and shows the banner; other values
                // are ignored.
                if (value < 0) {
                    this.state7 = 0;
                    this.list.toggleFocus(true);
                    BrowserScreen.banner.setVisible(true);
                }
            } else if (eventId == 259 && this.listener2 != null) {
                // Event 259 from the list is forwarded with this screen as its source.
                this.listener2.onWidgetEvent(this, 259, data, value);
            }
        }
    }

    public final void onResume() {
        // Drops the hourglass and the task reference, then releases the buffer.
        this.animFrame = -1;
        this.updateTask = null;
        releaseBuffer();
    }

    public final void onPause() {
        this.animFrame = -1;
        // Reloads the list from the cache and drops the task reference.
        refreshList();
        this.updateTask = null;
    }

    protected final boolean onTick() {
        boolean needRender = false;
        if (this.animFrame >= 0) {
            // The frame index cycles from 0 to 11, and each tick of a running animation asks for a
            // repaint.
            this.animFrame = (this.animFrame + 1) % 12;
            needRender = true;
        }
        return needRender;
    }

    protected final void paintContent(GraphicsContext g) {
        WebUtils.drawThreePatch(g, 0, 0, this.height, BrowserScreen.frameImages, false);
        g.setColor(16777215);
        this.backgroundImage.draw(g, 8, 13, 6);
        UiTheme.tileSlot0Mode8.drawString2(g, "下载乐园", 30, 13, 6);
        // Width of the refresh label; the hourglass is placed half this width left of the label's
        // x.
        int titleWidth = UiTheme.tileSlot0Mode8.stringWidth("更新");
        if (this.animFrame >= 0) {
            Picture temp = UiTheme.hourglassTinted;
            // The hourglass strip holds square frames side by side, each as wide as the image is
            // high; for example, with height 16, frame 3 is read from x 48.
            temp.drawRegion2(g, this.animFrame * temp.getHeight(), 0, temp.getHeight(), temp.getHeight(), 0, (this.width - 16) - (titleWidth / 2), 13, 3);
        } else {
            // The header label and the empty-list prompt swap colors according to which part has
            // focus.
            g.setColor(this.state7 == 0 ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow);
            UiTheme.tileSlot0Mode8.drawString2(g, "更新", this.width - 16, 13, 10);
        }
        if (this.list.getContentHeight() <= 0) {
            g.setColor(this.state7 == 1 ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow);
            UiTheme.tileSlot0Mode0.drawString2(g, "<请点击刷新>", this.width / 2, this.list.posY + (this.list.getHeight() / 2), 3);
        }
        // The TextItem colors and shadow are static, so they are set just before the children
        // paint.
        TextItem.selectedColor = 16777215;
        TextItem.defaultColor = 0;
        TextItem.useShadow = true;
        paintChildren(g);
    }

    /**
     * Rebuilds the list: one heading per named cache group, then one line per non-null key, with
     * the matching value as the link.
     */
    private void refreshList() {
        this.list.clearPage();
        BrowserScreen.banner.setText("最后更新：未更新");
        DownloadCache cache = DownloadCache.load();
        if (cache != null) {
            for (int group = 0; group < cache.count; group++) {
                if (cache.entries[group].name != null) {
                    // The first heading gets a gap of 0 above it, later headings 10.
                    this.list.addText(cache.entries[group].name, UiTheme.tileSlot0Mode16, BrowserScreen.shadeHigh, 16, group == 0 ? 0 : 10, null);
                    // position is the number of key and value slots read for each group.
                    for (int j = 0; j < cache.entries[group].position; j++) {
                        String label = cache.entries[group].keys[j];
                        String url = cache.entries[group].values[j];
                        if (label != null) {
                            this.list.addText(label, UiTheme.tileSlot0Mode8, 16777215, 16, 6, url);
                        }
                    }
                }
            }
        }
        if (cache != null) {
            Calendar c = Calendar.getInstance();
            // The banner shows today's date from Calendar (YEAR, MONTH plus one because months
            // count from zero, DAY_OF_MONTH), not a date stored in the cache.
            String banner2 = new StringBuffer().append("最后更新：").append(c.get(1)).append("年").append(c.get(2) + 1).append("月").append(c.get(5)).append("日").toString();
            BrowserScreen.banner.setText(banner2);
        }
        // The banner is right-aligned with a 12 px margin and sits just below the header.
        BrowserScreen.banner.posX = (this.width - 12) - BrowserScreen.banner.getWidth();
        BrowserScreen.banner.posY = 32;
        releaseBuffer();
    }
}
