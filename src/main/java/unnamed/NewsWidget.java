/*
 * A panel 192 pixels high that lists news from stored NewsData in a scrolling ContentPage, under a
 * header holding an icon, a title, and either an update label or an animated hourglass. Focus
 * moves between the header (focusArea 0) and the list (1): up and down keys go to the list, and a
 * list event with a negative value moves focus back to the header. Fire on the header, or on an
 * empty list, starts a NewsLoader thread. animFrame runs from 0 while that thread works and is -1
 * when idle; setImage, stop and the right soft key set it back. populate rebuilds the list from
 * NewsData.load, scales the stored picture to fit, and sets the shared banner to the last-update
 * date.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

public final class NewsWidget extends BaseWidget
    implements WidgetListener
{

    public NewsWidget(int i)
    {
        super(192);
        // Width comes from the first frame image and height is fixed at 192; the list sits 6 px in
        // and 25 px down, 12 px narrower than the widget and 157 px tall.
        setSize(BrowserScreen.frameImages[0].getWidth(), 192);
        backgroundImage = Picture.loadImage("/widget/icon/icon_news.png");
        list = new ContentPage(6, 25, width - 12, 157, true);
        list.lineSpacing = 4;
        list.setListener((WidgetListener) this);
        list.setBgColor(-1);
        addChild((Widget) list);
        // The shared banner is added as a child but stays hidden until the header takes focus.
        BrowserScreen.banner.setVisible(false);
        addChild(BrowserScreen.banner);
        // focusArea 1 means focus is in the list, and 0 means it is on the header, where the update
        // label is shown.
        focusArea = 1;
        animFrame = -1;
        imageView = null;
        setVisible(false);
    }

    public final void startUpdate()
    {
        // An update already running is not started again.
        if(animFrame >= 0)
        {
            return;
        }
        // animFrame doubles as the running flag: 0 here, advanced by onTick, and back to -1
        // through setImage, stop or the right soft key.
        animFrame = 0;
        fetcher = new NewsLoader(this);
        (new Thread(fetcher)).start();
    }

    /**
     * Only detaches the buffer owner and the loader's listener; animFrame and fetcher are left
     * unchanged.
     */
    public final void stopUpdate()
    {
        if(buffer != null)
        {
            buffer.setOwner((KeyHandler) null);
        }
        if(fetcher != null)
        {
            fetcher.detachListener(null);
        }
    }


    /**
     * Steps the frame through 0..11, so 11 wraps to 0, and reports a change only while an update
     * is running.
     */
    protected final boolean onTick()
    {
        boolean flag = false;
        if(animFrame >= 0)
        {
            animFrame = (animFrame + 1) % 12;
            flag = true;
        }
        return flag;
    }

    public final boolean onKeyUp(int i)
    {
        int j;
        // A release is passed on only for up or down, and only while the list has focus; it is
        // always reported as handled.
        if(((j = Platform.getGameAction2(i)) == 1 || j == 6) && focusArea == 1)
        {
            list.onKeyUp(i);
        }
        return true;
    }

    // Game actions: 1 = up, 6 = down, 8 = fire.
    public final boolean onKeyPress(int i)
    {
        boolean flag = false;
        int j = Platform.getGameAction2(i);
        // On the header only down moves focus into the list, and up changes nothing; afterwards
        // the banner is visible exactly when the header has focus.
        if(j == 1 || j == 6)
        {
            if(focusArea == 0)
            {
                if(j == 6)
                {
                    focusArea = 1;
                    list.toggleFocus(false);
                }
            } else
            if(focusArea == 1)
            {
                list.onKeyPress(i);
            }
            BrowserScreen.banner.setVisible(focusArea == 0);
            flag = true;
        } else
        if(j == 8)
        {
            // Fire on the header, or on a list with no content, starts an update instead of
            // activating a list item.
            if(focusArea == 0 || focusArea == 1 && list.getContentHeight() == 0)
            {
                startUpdate();
                flag = true;
            } else
            if(focusArea == 1)
            {
                flag = list.onKeyPress(i);
            }
        } else
        if(i == Platform.softKeyRight && animFrame >= 0)
        {
            animFrame = -1;
            flag = true;
        }
        return flag;
    }

    /**
     * Mirrors the up and down focus handling of onKeyPress; fire and soft keys are not handled on
     * key down.
     */
    public final boolean onKeyDown(int i)
    {
        boolean flag = false;
        int j = Platform.getGameAction2(i);
        if(j == 1 || j == 6)
        {
            if(focusArea == 0)
            {
                if(j == 6)
                {
                    focusArea = 1;
                    list.toggleFocus(false);
                }
            } else
            if(focusArea == 1)
            {
                list.onKeyDown(i);
            }
            BrowserScreen.banner.setVisible(focusArea == 0);
            flag = true;
        }
        return flag;
    }

    public final void onEnter()
    {
        // The list is rebuilt only while it is empty, so re-entering keeps the current content.
        if(list.getContentHeight() <= 0)
        {
            populate();
        }
        setVisible(true);
    }

    public final void onLeave()
    {
        BrowserScreen.banner.setVisible(false);
    }

    /**
     * Title and subtitle come from the focused list item; on the header they are an empty string
     * and null.
     */
    public final String getTitle()
    {
        if(focusArea == 1)
        {
            return list.getFocusedText();
        } else
        {
            return "";
        }
    }

    public final String getSubtitle()
    {
        if(focusArea == 1)
        {
            return list.getFocusedLabel();
        } else
        {
            return null;
        }
    }

    public final void onWidgetEvent(Widget widget, int i, Object obj, int j)
    {
        if(widget == list)
        {
            if(i == 16388)
            {
                if(j < 0)
                {
                    focusArea = 0;
                    list.toggleFocus(true);
                    BrowserScreen.banner.setVisible(true);
                }
            } else
            if(i == 259 && listener2 != null)
            {
                listener2.onWidgetEvent(this, i, obj, j);
            }
        }
    }

    /**
     * Ends any update: the animation stops, the image view closes, the loader reference is dropped
     * and the buffer is released.
     */
    public final void stop()
    {
        animFrame = -1;
        if(imageView != null)
        {
            imageView.onClose();
        }
        fetcher = null;
        releaseBuffer();
    }

    /**
     * Unlike onEnter, rebuilds the list from stored data on every resume.
     */
    public final void onResume()
    {
        populate();
        releaseBuffer();
    }

    /**
     * Pictures larger than the list minus a 10 px margin are scaled to fit with their proportions
     * kept. With a 160x147 box, a 300x200 picture gives 300*147 = 44100 > 160*200 = 32000, so
     * width is the limit and the result is 160x106. A null picture still ends the update.
     */
    public final void setImage(Picture picture)
    {
        if(picture != null)
        {
            int i = picture.getWidth();
            int j = picture.getHeight();
            int k = list.getWidth() - 10;
            int l = list.getHeight() - 10;
            if(i > k || j > l)
            {
                if(i * l > k * j)
                {
                    picture = picture.setSize(k, k * j / i).setFlipMode(2).applyTransforms();
                } else
                {
                    picture = picture.setSize(i * l / j, l).setFlipMode(2).applyTransforms();
                }
            }
            // imageView exists only if populate ran while an update was in progress; otherwise the
            // picture is not shown here.
            if(imageView != null)
            {
                imageView.setImage(picture);
            }
        }
        animFrame = -1;
        fetcher = null;
        releaseBuffer();
    }

    protected final void paintContent(GraphicsContext graphicscontext)
    {
        WebUtils.drawThreePatch(graphicscontext, 0, 0, height, BrowserScreen.frameImages, false);
        graphicscontext.setColor(0xffffff);
        // Header items are drawn at y 13, with the title text starting 30 px in, to the right of
        // the icon.
        backgroundImage.draw(graphicscontext, 8, 13, 6);
        UiTheme.tileSlot0Mode8.drawString2(graphicscontext, "\u4eca\u65e5\u5934\u6761", 30, 13, 6);
        int labelWidth = UiTheme.tileSlot0Mode8.stringWidth("\u66f4\u65b0");
        if(animFrame >= 0)
        {
            Picture picture;
            (picture = UiTheme.hourglassTinted).drawRegion2(graphicscontext, animFrame * picture.getHeight(), 0, picture.getHeight(), picture.getHeight(), 0, width - 16 - labelWidth / 2, 13, 3);
        } else
        {
            graphicscontext.setColor(focusArea == 0 ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow);
            UiTheme.tileSlot0Mode8.drawString2(graphicscontext, "\u66f4\u65b0", width - 16, 13, 10);
        }
        if(list.getContentHeight() <= 0)
        {
            graphicscontext.setColor(focusArea == 1 ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow);
            // With an empty list, a prompt is centred in the list area and highlighted when the
            // list has focus.
            UiTheme.tileSlot0Mode0.drawString2(graphicscontext, "<\u8bf7\u70b9\u51fb\u5237\u65b0>", width / 2, list.posY + list.getHeight() / 2, 3);
        }
        // These TextItem colors are static and shared, so they are set right before the children
        // paint.
        TextItem.selectedColor = 0xffffff;
        TextItem.defaultColor = 0;
        TextItem.useShadow = true;
        paintChildren(graphicscontext);
    }

    private void populate()
    {
        // Clearing imageView means a later setImage has nowhere to show the picture unless the
        // in-progress branch below creates a new view.
        imageView = null;
        list.clearPage();
        // This placeholder banner text stays, and the list stays empty, when there is no stored
        // data or no headline.
        BrowserScreen.banner.setText("\u6700\u540e\u66f4\u65b0\uff1a\u672a\u66f4\u65b0");
        NewsData newsdata;
        if((newsdata = NewsData.load()) != null && newsdata.headline != null)
        {
            list.addText("\u5934\u6761\u65b0\u95fb", UiTheme.tileSlot0Mode16, BrowserScreen.shadeHigh, 16, 0, null);
            for(int i = 0; i < newsdata.topNews.count; i++)
            {
                String s = newsdata.topNews.titles[i];
                String s2 = newsdata.topNews.urls[i];
                if(s != null)
                {
                    list.addText(s, UiTheme.tileSlot0Mode8, 0xffffff, 16, 6, s2);
                }
            }

            list.addText("\u56fe\u7247\u65b0\u95fb", UiTheme.tileSlot0Mode16, BrowserScreen.shadeHigh, 16, 10, null);
            // During an update, an empty image block is added, given the list as listener and
            // dismissed, so that setImage can fill it later; otherwise the saved picture is read
            // back with WebUtils.readRecord.
            if(animFrame != -1)
            {
                imageView = list.addImageBlock(null, 0, 0, 0, 16, 6, 0xf0f0f0, newsdata.source);
                imageView.setListener((WidgetListener) list);
                imageView.dismiss();
            } else
            {
                Picture picture = null;
                byte abyte0[];
                if(null != (abyte0 = WebUtils.readRecord("X_NEWS_PIC", false)))
                {
                    picture = Picture.decodeImage(new ByteArrayInputStream(abyte0));
                    System.gc();
                }
                // If no picture could be loaded, the shared failure image is shown instead.
                if(picture == null)
                {
                    list.addImageBlock(ImageBlock.failImage, 16, 6, 0xf0f0f0, newsdata.source);
                } else
                {
                    int j = picture.getWidth();
                    int k = picture.getHeight();
                    int l = list.getWidth() - 10;
                    int i1 = list.getHeight() - 10;
                    // Uses the same fit-to-box scaling as setImage.
                    if(j > l || k > i1)
                    {
                        if(j * i1 > l * k)
                        {
                            picture = picture.setSize(l, l * k / j).setFlipMode(2).applyTransforms();
                        } else
                        {
                            picture = picture.setSize(j * i1 / k, i1).setFlipMode(2).applyTransforms();
                        }
                    }
                    list.addImageBlock(picture, 16, 6, 0xf0f0f0, newsdata.source);
                }
            }
            if(newsdata.summary != null)
            {
                list.addText(newsdata.summary, UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, newsdata.source);
            }
            list.addText("\u65b0\u95fb\u9891\u9053", UiTheme.tileSlot0Mode16, BrowserScreen.shadeHigh, 16, 10, null);
            for(int i = 0; i < newsdata.localNews.count; i++)
            {
                String s = newsdata.localNews.keys[i];
                String s2 = newsdata.localNews.values[i];
                if(s != null)
                {
                    list.addText(s, UiTheme.tileSlot0Mode8, 0xffffff, 16, 6, s2);
                }
            }

            list.addText("\u5bfc\u822a", UiTheme.tileSlot0Mode16, BrowserScreen.shadeHigh, 16, 10, null);
            for(int i = 0; i < newsdata.hotNews.count; i++)
            {
                String s = newsdata.hotNews.names[i];
                String s2 = newsdata.hotNews.values[i];
                if(s != null)
                {
                    // The first entry is indented 16 px and the rest 32 px.
                    list.addText(s, UiTheme.tileSlot0Mode8, 0xffffff, i != 0 ? 32 : 16, 6, s2);
                }
            }

            Calendar calendar = Calendar.getInstance();
            // Calendar fields 1, 2 and 5 are year, month and day of month; month counts from 0,
            // hence the +1.
            String s1 = (new StringBuffer()).append("\u6700\u540e\u66f4\u65b0\uff1a").append(calendar.get(1)).append("\u5e74").append(calendar.get(2) + 1).append("\u6708").append(calendar.get(5)).append("\u65e5").toString();
            BrowserScreen.banner.setText(s1);
        }
        // The banner is right-aligned 12 px from the widget's right edge at y 32, whether or not
        // data was found.
        BrowserScreen.banner.posX = width - 12 - BrowserScreen.banner.getWidth();
        BrowserScreen.banner.posY = 32;
        releaseBuffer();
    }

    private ImageBlock imageView;
    private ContentPage list;
    private NewsLoader fetcher;
    private int focusArea;
    private int animFrame;
}
