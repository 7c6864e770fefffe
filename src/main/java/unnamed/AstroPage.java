/*
 * Shows a daily horoscope card with a header, the chosen sign's name and picture, and a scrolling
 * panel filled from AstroData.read(); the shared banner shows the last-update date. Key presses
 * move modeState between collapsed (0), sign selection (1) and detail view (2). In selection mode,
 * codes 2 and 5 cycle signIndex with a fade and an arrow animation. Code 8 starts an AstroFetcher
 * thread for the chosen sign. The sign is read from storage when the card is built and written
 * back in stopUpdate, and onEnter swaps the global TextItem colours that onLeave puts back, so the
 * two calls must be paired.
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

public final class AstroPage extends BaseWidget implements WidgetListener{
    private static final int WIDGET_HEIGHT = 192;
    private static final int STATE_COLLAPSED = 0;
    private static final int STATE_SIGN_SELECT = 1;
    private static final int STATE_DETAIL_VIEW = 2;
    private static final String CONFIG_KEY = "X_ASTRO_CFG";

    /**
     * Indexed by signIndex, 0 to 11; signIndex + 1 is the sign number sent to AstroFetcher and
     * used in the icon file name.
     */
    private String[] signNames = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座", "水瓶座", "双鱼座"};
    private int modeState;
    private Picture nextIcon;
    private ContentPage contentPanel;
    private int signIndex;
    private AlphaImageView signIcon;
    private AstroFetcher fetcher;
    /**
     * -1 while idle, 0 to 11 while the hourglass runs.
     */
    private int animTick;
    /**
     * Non-null only while an arrow animation is a child of this card.
     */
    private SplineMotion spinAnim;
    private Picture arrowLeftIcon;
    /**
     * Global TextItem settings captured by onEnter and put back by onLeave.
     */
    private int savedSelectedColor;
    private int savedDefaultColor;
    private boolean savedUseShadow;
    
    /**
     * Places the sign icon at the right and the content panel below the header. Hides and adopts
     * the shared banner, and starts in detail view with no hourglass. It then restores the saved
     * sign and fills the panel; the card stays hidden until onEnter.
     */
    public AstroPage(int i){
        super(WIDGET_HEIGHT);
        setSize(BrowserScreen.frameImages[0].getWidth(), WIDGET_HEIGHT);
        backgroundImage = Picture.loadImage("/widget/icon/icon_astro.png");
        nextIcon = Picture.loadImage("/settings/icon_next.png");
        // mirrored copy of the "next" arrow
        arrowLeftIcon = Picture.cropImage(nextIcon, 0, 0, nextIcon.getWidth(), nextIcon.getHeight(), 2);
        contentPanel = new ContentPage(12, 88, width - 20, 94, false);
        contentPanel.lineSpacing = 4;
        contentPanel.margin = 1;
        contentPanel.setListener((WidgetListener) this);
        contentPanel.setBgColor(-1);
        contentPanel.setScrollMode(2);
        signIcon = new AlphaImageView(width - 78, 25, null);
        signIcon.setSize(68, 67);
        addChild(signIcon);
        addChild(contentPanel);
        // The banner belongs to BrowserScreen; this card hides it here, and onKeyPress shows it
        // only in collapsed mode.
        BrowserScreen.banner.setVisible(false);
        addChild(BrowserScreen.banner);
        modeState = 2;
        animTick = -1;
        // Restores or derives signIndex and sets its icon without animation.
        loadConfig(true);
        refreshInfo();
        setVisible(false);
    }
    
    /**
     * Setting animTick to 0 starts the hourglass that onTick cycles. The fetcher gets the 1-based
     * sign number (signIndex 0 gives 1) and this card as listener, and it runs on its own thread,
     * so this call returns at once.
     */
    public final void startUpdate(){
        animTick = 0;
        fetcher = new AstroFetcher(signIndex + 1, this);
        new Thread(fetcher).start();
    }
    
    /**
     * Writes signIndex to storage, takes key ownership away from the buffer and calls
     * clearListener on any fetcher; animTick is left as it is.
     */
    public final void stopUpdate(){
        loadConfig(false);
        if(buffer != null)
            buffer.setOwner((KeyHandler) null);
        if(fetcher != null)
            fetcher.clearListener(null);
    }
    
    /**
     * Dispatches on the key's game action code. Code 6 goes from collapsed to selection and from
     * selection to detail; code 1 goes from selection back to collapsed; in detail view both go to
     * the panel. Codes 2 and 5 act only in selection mode, 8 starts an update outside detail view,
     * and the right soft key only stops the hourglass. Returns whether the key was used.
     */
    public final boolean onKeyPress(int i){
        int j = Platform.getGameAction2(i);
        boolean flag = false;
        if(j == 1 || j == 6){
            if(modeState == 0){
                if(j == 6)
                    modeState = 1;
            } else
            if(modeState == 1){
                modeState = j != 1 ? 2 : 0;
            } else
            if(modeState == 2)
                contentPanel.onKeyPress(i);
            // Runs after every 1 or 6 press, so the banner is visible exactly when the card is
            // collapsed.
            BrowserScreen.banner.setVisible(modeState == STATE_COLLAPSED);
            flag = true;
        } else
        if(j == 2 || j == 5){
            if(modeState == STATE_SIGN_SELECT){
                boolean flag1 = j == 5;
                // Code 5 moves forward and 2 backward, wrapping: forward from index 11 gives 0,
                // backward from 0 gives 11.
                if(flag1){
                    signIndex++;
                    if(signIndex >= signNames.length)
                        signIndex = 0;
                    updateSignIcon(1);
                    // The old animation is removed before the new one is added, so only one
                    // SplineMotion is a child at a time. The fourth and sixth arguments change
                    // sign with direction, and paintContent reads the sign of getCurrentY to pick
                    // which arrow to move.
                    removeChild(spinAnim);
                    spinAnim = new SplineMotion(1, 2, 0, 1, 0, 1, 5, 2.0F, 0.0F);
                    addChild(spinAnim);
                } else{
                    signIndex--;
                    if(signIndex < 0)
                        signIndex = signNames.length - 1;
                    updateSignIcon(-1);
                    removeChild(spinAnim);
                    spinAnim = new SplineMotion(1, 2, 0, -1, 0, -1, 5, 2.0F, 0.0F);
                    addChild(spinAnim);
                }
                flag = true;
            }
        } else
        if(j == 8){
            // In detail view the fire code goes to the panel and its result is returned; in the
            // other modes a fetch begins.
            if(modeState == STATE_COLLAPSED || modeState == STATE_SIGN_SELECT){
                startUpdate();
                flag = true;
            } else
            if(modeState == STATE_DETAIL_VIEW)
                flag = contentPanel.onKeyPress(i);
        } else
        if(i == Platform.softKeyRight){
            // Only hides the hourglass; the fetcher field is left untouched.
            if(animTick >= 0){
                animTick = -1;
                flag = true;
            }
        }
        return flag;
    }
    
    public final boolean onKeyDown(int i){
        boolean flag = false;
        int j = Platform.getGameAction2(i);
        // A held direction key repeats the press.
        if(j == 1 || j == 6 || j == 2 || j == 5)
            flag = onKeyPress(i);
        return flag;
    }
    
    /**
     * Saves the global TextItem colours and shadow flag, then sets white selected text, black
     * default text and shadows on for this card.
     */
    public final void onEnter(){
        savedSelectedColor = TextItem.selectedColor;
        savedDefaultColor = TextItem.defaultColor;
        savedUseShadow = TextItem.useShadow;
        TextItem.selectedColor = 0xffffff;
        TextItem.defaultColor = 0;
        TextItem.useShadow = true;
        setVisible(true);
    }
    
    /**
     * Puts back what onEnter saved; without a prior onEnter it writes the zero defaults of the
     * saved fields.
     */
    public final void onLeave(){
        TextItem.selectedColor = savedSelectedColor;
        TextItem.defaultColor = savedDefaultColor;
        TextItem.useShadow = savedUseShadow;
    }
    
    public final String getTitle(){
        if(modeState == STATE_DETAIL_VIEW){
            return contentPanel.getFocusedText();
        }
        return "";
    }
    
    /**
     * Outside detail view this returns null, not the empty string that BaseWidget returns.
     */
    public final String getSubtitle(){
        if(modeState == STATE_DETAIL_VIEW){
            return contentPanel.getFocusedLabel();
        }
        return null;
    }
    
    /**
     * Listens to the content panel only. Event 0x4004 with a negative value returns to sign
     * selection, and event 259 is passed to listener2 with this card as the source. Other events
     * are ignored.
     */
    public final void onWidgetEvent(Widget widget, int i, Object obj, int j){
        if(widget == contentPanel){
            if(i == 0x4004){
                if(j < 0){
                    modeState = STATE_SIGN_SELECT;
                    return;
                }
            }else if(i == 259 && listener2 != null)
                listener2.onWidgetEvent(this, 259, obj, j);
        }
    }
    
    /**
     * Stops the hourglass and drops the fetcher reference before releasing the buffer.
     */
    public final void onDestroy(){
        animTick = -1;
        fetcher = null;
        releaseBuffer();
    }
    
    /**
     * Rebuilds the panel from AstroData.read(), stops the hourglass and forgets the finished
     * fetcher.
     */
    public final void refreshData(){
        animTick = -1;
        refreshInfo();
        fetcher = null;
    }
    
    /**
     * Returns true while anything animates. animTick cycles 0 to 11, so 0 follows 11. A finished
     * spinAnim is removed and nulled, and that tick still returns true.
     */
    protected final boolean onTick(){
        boolean flag = false;
        if(animTick >= 0){
            animTick = (animTick + 1) % 12;
            flag = true;
        }
        if(spinAnim != null){
            if(spinAnim.isDone()){
                removeChild(spinAnim);
                spinAnim = null;
            }
            flag = true;
        }
        return flag;
    }
    
    /**
     * Draws the frame, header and update marker, then the children (sign icon, panel, banner). The
     * sign name, the fixed caption and, in selection mode, the arrows come last, so they sit on
     * top of the children.
     */
    protected final void paintContent(GraphicsContext g){
        WebUtils.drawThreePatch(g, 0, 0, height, BrowserScreen.frameImages, false);
        g.setColor(0xffffff);
        backgroundImage.draw(g, 8, 13, 6);
        UiTheme.tileSlot0Mode8.drawString2(g, "星座与你", 30, 13, 6);
        String s = "更新";
        int i = UiTheme.tileSlot0Mode8.stringWidth(s);
        if(animTick >= 0){ 
            Picture hourglass = UiTheme.hourglassTinted;
            // The strip holds square frames as wide as its height, and frame animTick starts at x
            // = animTick * height; with a 16-pixel strip, frame 3 starts at 48. Its x is half the
            // label width left of the label's x, so it takes the update label's place.
            hourglass.drawRegion2(g, animTick * hourglass.getHeight(), 0, hourglass.getHeight(), hourglass.getHeight(), 0, width - 16 - i / 2, 13, 3);
        } else{
            // The label colour differs between collapsed mode and the other modes.
            g.setColor(modeState == STATE_COLLAPSED ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow);
            UiTheme.tileSlot0Mode8.drawString2(g, s, width - 16, 13, 10);
        }
        paintChildren(g);
        g.setColor(0xffffff);
        UiTheme.tileSlot0Mode16.drawString2(g, signNames[signIndex], 50, 48, 3);
        // The second line sits 4 pixels plus the font's getWidth() value below the sign name.
        UiTheme.tileSlot0Mode16.drawString2(g, "今日运势", 50, 48 + UiTheme.tileSlot0Mode8.getWidth() + 4, 3);
        if(modeState == STATE_SIGN_SELECT){
            int j = UiTheme.tileSlot0Mode16.stringWidth(signNames[signIndex]);
            // k moves the left arrow outward while getCurrentY is negative, and l moves the right
            // arrow while it is positive; both are 0 with no animation. With a 40-pixel name and
            // no animation, the arrows sit at x 28 and 72.
            int k = spinAnim == null || spinAnim.getCurrentY() >= 0 ? 0 : spinAnim.getCurrentX();
            int l = spinAnim == null || spinAnim.getCurrentY() <= 0 ? 0 : spinAnim.getCurrentX();
            arrowLeftIcon.draw(g, 50 - j / 2 - 2 - k, 48, 10);
            nextIcon.draw(g, 50 + j / 2 + 2 + l, 48, 6);
        }
    }
    
    // true restores the chosen sign from storage, false stores it
    private void loadConfig(boolean load){
        // Storage holds one 4-byte big-endian int, the sign index. Any exception is printed and
        // swallowed, leaving signIndex unchanged.
        try{
            byte[] cfg = null;
        if(load){
            
             cfg = WebUtils.readRecord(CONFIG_KEY, false);
			 if (cfg == null) {
                    // nothing saved yet: pick the sign from today's date
                    Calendar cal = Calendar.getInstance();
                    // Calendar months start at 0, so m runs from 1 to 12.
                    int m = cal.get(Calendar.MONTH) + 1;
                    int d = cal.get(Calendar.DAY_OF_MONTH) + 1;
                     // Ranges are tested in order, and the final else takes what is left, late
                     // February and early March. Example: m = 7, d = 30 fails the fourth test (m
                     // == 7 needs d <= 22) and matches the fifth, giving index 4.
                     if (m == 3 && d >= 21 || m == 4 && d <= 20){
                         signIndex = 0;
                     }else if (m == 4 && d >= 21 || m == 5 && d <= 21){
                         signIndex = 1;
                     }else if (m == 5 && d >= 22 || m == 6 && d <= 21){
                         signIndex = 2;
                     }else if (m == 6 && d >= 22 || m == 7 && d <= 22){
                         signIndex = 3;
                     }else if (m == 7 && d >= 23 || m == 8 && d <= 23){
                         signIndex = 4;
                     }else if (m == 8 && d >= 24 || m == 9 && d <= 23){
                         signIndex = 5;
                     }else if (m == 9 && d >= 24 || m == 10 && d <= 23){
                         signIndex = 6;
                     }else if (m == 10 && d >= 24 || m == 11 && d <= 22){
                         signIndex = 7;
                     }else if (m == 11 && d >= 23 || m == 12 && d <= 21){
                         signIndex = 8;
                     }else if (m == 12 && d >= 22 || m == 1 && d <= 20){
                         signIndex = 9;
                     }else if (m == 1 && d >= 21 || m == 2 && d <= 19){
                         signIndex = 10;
                     }else{
                         signIndex = 11;
                     }
                } else{
                    signIndex = (new DataInputStream(new ByteArrayInputStream(cfg))).readInt();
                }
                // Both paths swap the icon without animation.
                updateSignIcon(0);
          
        } else{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(signIndex);
            byte[] data = baos.toByteArray();
            WebUtils.writeRecord(CONFIG_KEY, data, true);
          
        }
        
      } catch(Exception e){
        e.printStackTrace();
        return;
        }
    }
    
    /**
     * Clears the panel and rebuilds every row; each row shows its caption plus its field, or a
     * fallback when there is no data or the field is null. The banner is reset first and gets
     * today's date only when data and its version field exist, so it shows the refresh date and
     * not a date from the data.
     */
    private void refreshInfo(){
        contentPanel.clearPage();
        BrowserScreen.banner.setText("最后更新：未更新");
        AstroData data = AstroData.read();

        contentPanel.addText((new StringBuffer()).append("综合指数：").append(data == null || data.version == null ? "未知" : data.version).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 0, null);
        contentPanel.addText((new StringBuffer()).append("爱情指数：").append(data == null || data.url == null ? "未知" : data.url).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText((new StringBuffer()).append("工作指数：").append(data == null || data.title == null ? "未知" : data.title).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText((new StringBuffer()).append("财运指数：").append(data == null || data.author == null ? "未知" : data.author).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText((new StringBuffer()).append("健康指数：").append(data == null || data.description == null ? "未知" : data.description).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        // This row puts a full-width space (U+3000) before the value or the fallback.
        contentPanel.addText((new StringBuffer()).append("幸运色：").append(data == null || data.icon == null ? "\u3000未知" : (new StringBuffer()).append("\u3000").append(data.icon).toString()).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText((new StringBuffer()).append("幸运数字：").append(data == null || data.category == null ? "未知" : data.category).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText((new StringBuffer()).append("速配星座：").append(data == null || data.language == null ? "未知" : data.language).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText("开运彩铃：", UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        // The value gets its own row after its caption and, when data exists, passes data.region
        // as the last argument where most rows pass null.
        contentPanel.addText(data == null || data.token == null ? "未知" : data.token, UiTheme.tileSlot0Mode8, 0xffffff, 32, 0, data != null ? data.region : null);
        contentPanel.addText((new StringBuffer()).append("今日概述：").append(data == null || data.checksum == null ? "未知" : data.checksum).toString(), UiTheme.tileSlot0Mode8, 0xffffff, 16, 4, null);
        contentPanel.addText("进入星座频道", UiTheme.tileSlot0Mode8, 0xffffff, 16, 8, "http://astro.3g.cn/index.aspx?");
        if(data != null && data.version != null){
            Calendar cal = Calendar.getInstance();
            BrowserScreen.banner.setText((new StringBuffer()).append("最后更新：").append(cal.get(Calendar.YEAR)).append("年").append(cal.get(Calendar.MONTH) + 1).append("月").append(cal.get(Calendar.DAY_OF_MONTH)).append("日").toString());
        }
        // Uses the width measured after setText, so the banner's right edge stays 12 pixels in
        // from the card's.
        BrowserScreen.banner.posX = width - 12 - BrowserScreen.banner.getWidth();
        BrowserScreen.banner.posY = 32;
        releaseBuffer();
    }

    /**
     * Builds a three-digit file number from signIndex + 1: index 0 gives constellation-001.png and
     * index 11 gives constellation-012.png. Any non-zero i, whatever its sign, starts the same
     * fade from alpha 20 to 100 with equal start and end points; 0 only swaps the image.
     */
    private void updateSignIcon(int i){
        String s = "/widget/astro/constellation-";
        if(signIndex + 1 < 10)
            s = (new StringBuffer()).append(s).append("00").append(signIndex + 1).append(".png").toString();
        else
            s = (new StringBuffer()).append(s).append("0").append(signIndex + 1).append(".png").toString();
        Picture picture = Picture.loadImage(s);
        signIcon.setImage(picture);
        signIcon.setVisible(true);
        if(i != 0){
            signIcon.moveTo(2, width - 78, 25, width - 78, 25, 1, 0.2F, 0);
            signIcon.setAlpha(20);
            signIcon.fadeTo(true, 100, 5, 0);
        }
    }
}
