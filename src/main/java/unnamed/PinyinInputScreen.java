/*
 * Top-of-screen bar holding a read-only input field, a URL suggestion box, a progress bar and a
 * search or hourglass icon. The constructor also builds the shared pinyin candidate panel,
 * registers it with TextInputBox, and loads the character dictionary, plus the word dictionary on
 * all but two platform codes. Key events go to the superclass first, then to the input field while
 * it is editing; otherwise they drive the suggestion box or hide the bar through onTransitionEnd.
 * Each edit raises event 513, which saves the text, refreshes suggestions and schedules a delayed
 * 513 that copies the first suggestion into the field; any key press cancels it. setMode switches
 * between a busy state with an animated hourglass and an idle state with the search icon.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

import java.io.DataInputStream;

/**
 * 拼音输入法
 */
public final class PinyinInputScreen
        extends AbstractWidget
        implements Listener, WidgetListener {
    /** 输入字段 */
    private TextInputField inputField;
    /** URL建议框 */
    private UrlSuggestBox suggestBox;

    /** 字体 */
    private TextMetrics font;
    /** 框架索引 */
    private int frameIndex;
    /** 框架数目 */
    private int frameCount;
    /** 框架图片 */
    private Picture frameImage;
    /** 进展 */
    private int progress;
    /** 最大进展 */
    private int maxProgress;
    /** 步骤 */
    private int stepDelay;
    /** 节拍数 */
    private int tickCounter;
    /** 标题 */
    private String title = "示例应用";

    private boolean locked;
    private boolean enabled = true;

    /** 在IME屏幕中显示待选项调用的对象 */
    private static TextListBox imePanel;

    /**
     * 構造函數
     */
    public PinyinInputScreen(TextMetrics titleBarFont, TextMetrics addressBarFont) {
        super(1, 0, 0, 0, 0, true);
        this.font = titleBarFont;
        this.setSize(DisplayManager.getWidth(), UiTheme.titleBarBg.getHeight());
        this.posX = 0;
        // The bar starts one bar height above the top edge. The hide motion in onHideStart also
        // uses -height as its end value.
        this.posY = -this.height;

        // 输入字段
        this.inputField = new TextInputField(1, this.width - 18
                - 6 - 12, 24, Settings.getUserName(), addressBarFont, 0xff, 0, false, 0);
        // The field sits 13 pixels from the left and is 36 pixels narrower than the bar, leaving
        // room for the icon drawn at the right.
        this.inputField.posX = 6 + 6 + 1;
        this.inputField.posY = 2 + 20;
        this.inputField.setListener(this);
        this.inputField.setReadOnly(true);
        this.inputField.setButtonColors(0xf2f2f2, 0xa0a0a0);
        this.inputField.setButtonTextColor(0xa0a0a0);

        // IME输入法面板
        Picture imgBg = Picture.loadImage("/ime_pinyin/imebg.png");
        // imePanel is static, so each new screen replaces the shared panel that is registered with
        // TextInputBox as its predictor.
        imePanel = new TextListBox((DisplayManager.getWidth() - imgBg.getWidth()) / 2, 24,
                imgBg.getWidth(), imgBg.getHeight(), 210, UiTheme.tileSlot0Mode8, UiTheme.tileSlot0Mode16,
                0x4c4c4c, 0, 17, 11, 8, 16, 39, 9, 16, 12, 6, Picture.loadImage("/ime_pinyin/tinydigit.png"));
        imePanel.posY = 130;
        imePanel.setBackgroundImage(imgBg);
        TextInputBox.setPredictor(imePanel);
        DataInputStream in = new DataInputStream(imePanel.getClass().getResourceAsStream(
                "/ime_pinyin/pinyin.dat"));
        // The whole dictionary is read before the stream is closed. A failing close is ignored,
        // because the data has already been consumed.
        DictionaryLoader.load(in);
        try {
            in.close();
        } catch (Exception ex) {
            // ok
        }
        // 部分平台不读取词组文件
        if (Platform.getPlatform() != 4101
                && Platform.getPlatform() != 4102) {
            in = new DataInputStream(imePanel.getClass().getResourceAsStream(
                    "/ime_pinyin/cizu.dat"));
            // The word dictionary is loaded the same way, but only when the platform code is
            // neither 4101 nor 4102.
            DictionaryLoader.loadWords(in);
            try {
                in.close();
            } catch (Exception ex) {
                // ok
            }
        }
        // 输入字段
        addChild(this.inputField);

        // The suggestion box starts hidden. It becomes visible when an edit event produces
        // entries, or when key 6 is pressed while it is hidden.
        this.suggestBox = new UrlSuggestBox(9, 48, this.width - 9 - 9);
        this.suggestBox.setListener(this);
        this.suggestBox.setVisible(false);
        addChild(this.suggestBox);

        this.frameImage = UiTheme.searchIcon;
        this.frameIndex = 0;
        // A frame count of 1 marks a still icon: onTick does not advance frames, and paintContent
        // draws the whole picture.
        this.frameCount = 1;

        this.progress = 0;
    } //# PinyinInputScreen()

    /**
     * 设置标题
     */
    public final void setTitle(String s) {
        if (s == null) {
            s = "";
        }
        // A null title is drawn as empty. Longer titles are cut to the bar width minus 16 pixels,
        // ending in "..".
        this.title = TextUtil.ellipsize(this.font, s, this.width - 16,
                "..");
    } //# setTitle()

    /**
     * 设置进度
     */
    public final void setOpacityInternal(int percent) {
        // Clamps the value into 0..100; for example, 130 becomes 100 and -5 becomes 0.
        this.progress = Math.min(100, Math.max(0, percent));
    } //# setOpacityInternal()

    /**
     * 设置进度步长和最大进度
     */
    public final void setSizeInternal(int currentCount3, int totalCount3) {
        this.tickCounter = 0;
        // stepDelay is the number of ticks per progress point, and 0 stops the automatic advance.
        // For example, with progress 10, calling setSizeInternal(3, 80) makes onTick add one point
        // every third tick until progress reaches 80. If progress is already at or past 80,
        // stepDelay becomes 0.
        this.stepDelay = this.progress >= totalCount3 ? 0 : currentCount3;
        this.maxProgress = totalCount3;
        this.tickCounter = 0;
        // A zero step resets progress to 0, and a total of 100 or more jumps progress straight to
        // 60.
        if (currentCount3 == 0) {
            this.progress = 0;
        } else if (totalCount3 >= 100) {
            this.progress = 60;
        }
    } //# setSizeInternal()

    /**
     * 百分比
     */
    public final int getProgress() {
        return this.progress;
    } //# getProgress()

    /**
     * 设置文本
     */
    public final void setInput(String text) {
        // Any pending composition is committed first. Editing is then switched off around setText
        // and switched back on only if it was on before.
        this.inputField.commitInput(true);
        boolean active = this.inputField.isEditing();
        if (active) {
            this.inputField.activate(false);
        }
        this.inputField.setText(text);
        if (active) {
            this.inputField.activate(true);
        }
    } //# setInput()

    /**
     * 设置Enable属性
     */
    public final void setEnabled(boolean e) {
        this.enabled = e;
    } //# setEnabled()

    /**
     * 设置模式
     */
    public final void setMode(boolean busy, boolean locked3) {
        if (busy) {
            this.suggestBox.setVisible(false);
            this.inputField.activate(false);
            this.frameImage = UiTheme.hourglassIcon;
            this.frameIndex = 0;
            // The hourglass picture is treated as a horizontal strip of square frames; for
            // example, a 96 by 16 image gives 6 frames.
            this.frameCount = this.frameImage.getWidth() / this.frameImage.getHeight();
            if (locked3) {
                setLocked(true);
            }
        } else {
            this.frameImage = UiTheme.searchIcon;
            this.frameIndex = 0;
            this.frameCount = 1;
            // With a zero step, setSizeInternal sets stepDelay and progress to 0, which stops the
            // automatic advance.
            setSizeInternal(0, this.maxProgress);
            this.locked = locked3;
            // locked has just been set to locked3, so this condition reduces to !locked3: the
            // field is focused again only when the bar is not locked.
            if (!this.locked || !locked3) {
                this.inputField.setActive(true, true, false);
            }
        }
        // Progress restarts from 0 on both the busy path and the idle path.
        this.progress = 0;
    } //# setMode()

    /**
     * 正在活动吗?
     */
    public final boolean isAnimating() {
        // The busy state is detected by which picture setMode installed: the hourglass means busy,
        // and the search icon means idle.
        return this.frameImage == UiTheme.hourglassIcon;
    } //# isAnimating()

    /**
     * 设置锁定状态
     */
    public final void setLocked(boolean locked3) {
        this.locked = locked3;
        if (locked3) {
            this.inputField.activate(false);
        } else if (!isAnimating()) {
            this.inputField.setActive(true, true, false);
        }
    } //# setLocked()

    /**
     * 取得文本
     */
    public final String getInput() {
        return this.inputField.getText();
    } //# getInput()

    /**
     * 重置
     */
    public final void reset(boolean active3, String s3) {
        setLocked(false);
        if (this.inputField.isEditing()) {
            // Clearing maxProgress turns off the "progress at 100" key rule in onKeyPress.
            this.maxProgress = 0;
        }
        if (isIdle()) {
            // The bar is attached to the current screen only when isIdle reports true.
            attachTo(DisplayManager.getCurrentScreen(), false, false);
        }
        this.enabled = true;
    } //# reset()

    /**
     * 有一些挂起的移动吗?
     */
    protected final boolean hasPendingTransition() {
        this.inputField.setSelection(UiTheme.themeIndex, 0xffffff);
        setFade(false, 0);
        // The show motion starts from the current y, and its last argument is a quarter of the
        // distance to y = 0.
        super.setTransitions(new SplineMotion(1,
                2, 0, this.posY, 0, 0, 10, 0.0f, -this.posY
                        * 0.25f), null, null, 0, null);
        if (!isAnimating()) {
            // Unless the bar is busy, maxProgress is cleared on showing, so the hide keys gated on
            // maxProgress == 100 stop applying. The method always returns false.
            this.maxProgress = 0;
        }
        return false;
    } //# hasPendingTransition()

    /**
     * 告诉子类此控件显示出来了
     */
    protected final void onShown() {
        // The field takes focus when the bar appears, unless the bar is busy or locked.
        if (!isAnimating() && !this.locked) {
            this.inputField.setActive(true, true, false);
        }
    } //# onShown()

    /**
     * 告诉子类此控件要隐藏了
     */
    protected final void onHideStart() {
        // The pending delayed 513 is cancelled before hiding, so no suggestion is copied into the
        // field after the bar starts to go away.
        Dispatcher.cancel(this, 513);
        setLocked(false);
        this.inputField.activate(false);
        this.suggestBox.setVisible(false);
        super.setHideTransitions(new SplineMotion(1,
                2, 0, this.posY, 0, -this.height, 10, 0.0f, (-this.height
                        - this.posY)
                        * 0.25f), null, null, 0, null);
    } //# onHideStart()

    /**
     * 告诉子类此控件已隐藏起来了
     */
    protected final void onHidden() {
    } //# onHidden()

    /**
     * 节拍处理
     */
    protected final boolean onTick() {
        boolean b = false;
        // Frames wrap around; with 6 frames the index runs 0..5 and then returns to 0.
        if (this.frameCount > 1) {
            this.frameIndex++;
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
            }
            b = true;
        }
        // With stepDelay 3, every third tick adds one point, never going past maxProgress.
        if (this.stepDelay > 0) {
            this.tickCounter++;
            if (this.tickCounter >= this.stepDelay) {
                this.progress = Math.min(this.progress + 1, this.maxProgress);
                this.tickCounter = 0;
            }
            b = true;
        }
        // Returns true while the hourglass is animating or progress is still stepping.
        return b;
    } //# onTick()

    /**
     * 绘制任何东西, 子类覆盖本方法
     */
    protected final void drawContent(GraphicsContext g) {
    } //# drawContent()

    /**
     * 绘制本控件的背景
     */
    protected final void paintContent(GraphicsContext g) {
        GraphicsUtil.tileImage(g, 0, 0, this.width, this.height, UiTheme.titleBarBg);
        WebUtils.drawThreePatch(g, 9, 2 + 19, this.width - 9 - 9, UiTheme.progressBgFrames, true);

        // 百分比制
        if (this.progress > 0) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g
                    .getClipHeight();
            // The overlay is clipped to a width proportional to progress. For a 240-pixel bar the
            // track is 222 pixels wide, so progress 50 reveals 111 pixels of it.
            g.clipRect(9, 2 + 19, (this.width - 9 - 9) * this.progress / 100, UiTheme.titleBarBg
                    .getHeight());
            WebUtils.drawThreePatch(g, 9, 2 + 19, this.width - 9 - 9, UiTheme.progressOverFrames,
                    true);
            // The caller's clip is restored, so the icon and title drawn next are not cut off.
            g.setClip(cx, cy, cw, ch);
        }

        if (this.frameCount > 1) {
            int h = this.frameImage.getHeight();
            // Draws frame frameIndex of the strip: an h by h square starting at x = frameIndex *
            // h.
            this.frameImage.drawRegion2(g, this.frameIndex * h, 0, h, h, 0, this.width - 12 - 10,
                    10 + 24, 3);
        } else {
            this.frameImage.draw(g, this.width - 12 - 10, 10 + 24, 3);
        }

        if (this.title != null) {
            g.setColor(0xffffff);
            this.font.drawString2(g, this.title, this.width / 2, 12, 3);
        }
        // 文本字段
        if (inputField.isVisible()) {
            inputField.paintAt(g, inputField.posX, inputField.posY);
        }
        // 建议框
        if (suggestBox.isVisible()) {
            suggestBox.paintAt(g, suggestBox.posX, suggestBox.posY);
        }
    } //# paintContent()

    /**
     * 按下任何键时被调用
     */
    public final boolean onKeyPress(int keyCode) {
        // Every key press cancels a pending event 513.
        Dispatcher.cancel(this, 513);

        boolean visible = true;
        // A true result from the superclass ends handling here. Otherwise visible ends up as this
        // method's handled flag.
        if (!super.onKeyPress(keyCode)) {
            // 如果Enable=false，则直接返回
            if (!this.enabled) {
                return false;
            }
            int key = Platform.mapKey(keyCode);

            // 锁定或加载已完成时，这些键隐藏本控件
            if ((this.locked || this.maxProgress == 100)
                    && (key == 6 || key == 1 || key == 2 || key == 5)) {
                onTransitionEnd();
                return true;
            } else {
                visible = false;
                // When unlocked, key 1 with no suggestions showing hides the bar.
                if (!this.locked && key == 1 && !this.suggestBox.isVisible()) {
                    onTransitionEnd();
                    return true;
                }
                // When unlocked, the back key on an empty or null field hides the bar instead of
                // deleting.
                if (!this.locked && keyCode == WebUtils.backKey
                        && (this.inputField.getText() == null || this.inputField.getText().length() == 0)) {
                    onTransitionEnd();
                    return true;
                }

                if (this.inputField.isEditing()) {
                    // 由拼音框处理
                    if (this.inputField.getText2().length() > 0) {
                        if (key == 2 || key == 5 || key == 8) {
                            inputField.commitInput(false);
                            visible = (key == 2 || key == 5);
                        } else {
                            inputField.commitInput(true);
                            if (keyCode == WebUtils.backKey) {
                                visible = true;
                            } else {
                                visible = inputField.onKeyPress(keyCode);
                            }
                        }
                    } else {
                        visible = inputField.onKeyPress(keyCode);
                    }

                    // 提交输入
                    if (key == 8 && !visible) {
                        String text = this.inputField.getText();
                        if (text != null && text.length() > 0) {
                            setMode(true, true);
                            if (this.listener2 != null) {
                                // 通知监听器
                                this.listener2.onWidgetEvent(this, 259,
                                        text, 0);
                            }
                        }
                        visible = true;
                    }

                    if (!visible && (key == 1 || key == 6)) {
                        // 在建议框中移动选择
                        if (key == 1) {
                            if (this.suggestBox.isVisible()) {
                                // navigate(false) returns false at the first entry. Key 1 there
                                // closes the box and puts the saved user name back into the field.
                                if (!this.suggestBox.navigate(false)) {
                                    this.suggestBox.setVisible(false);
                                    inputField.setTextWithPrefix(Settings.getUserName());
                                }
                            }
                        } else if (key == 6) {
                            if (this.suggestBox.isVisible()) {
                                this.suggestBox.navigate(true);
                            } else {
                                this.suggestBox.setVisible(true);
                            }
                        }
                        visible = true;
                    }
                }
            }

            // The right soft key first closes open suggestions. Otherwise, it is unhandled while
            // busy, hides the bar when locked or editing, and is unhandled in all other cases.
            if (!visible && keyCode == Platform.softKeyRight) {
                if (this.suggestBox.isVisible()) {
                    this.suggestBox.setVisible(false);
                    return true;
                } else if (isAnimating()) {
                    return false;
                } else if (this.locked || this.inputField.isEditing()) {
                    onTransitionEnd();
                    return true;
                } else {
                    return false;
                }
            }
        }
        return visible;
    } //# onKeyPress()

    /**
     * 抬起键盘响应
     */
    public final boolean onKeyUp(int keyCode) {
        boolean visible = true;
        if (!super.onKeyUp(keyCode)) {
            // 如果Enable=false，则直接返回
            if (!this.enabled) {
                return false;
            }
            visible = false;

            // Key releases reach the field only while it is visible and editing.
            if (this.inputField.isVisible() && this.inputField.isEditing()) {
                // 由拼音框处理
                this.inputField.onKeyUp(keyCode);
                visible = true;
            }
        }
        return visible;
    } //# onKeyUp()

    /**
     * 按键响应
     */
    public final boolean onKeyDown(int keyCode) {
        boolean visible = true;
        if (!super.onKeyDown(keyCode)) {
            // 如果Enable=false，则直接返回
            if (!this.enabled) {
                return false;
            }
            visible = false;
            int key = Platform.mapKey(keyCode);

            if (this.inputField.isVisible() && this.inputField.isEditing()) {
                // 由拼音框处理
                if (keyCode == WebUtils.backKey) {
                    // 清空用户输入
                    this.inputField.activate(false);
                    // The back key held down clears the whole field. The 513 handler then runs at
                    // once with empty text, leaving only the default hints in the box.
                    this.inputField.setText("");
                    this.inputField.activate(true);
                    onWidgetEvent(this.inputField, 513, null, 0);
                    visible = true;
                } else {
                    this.inputField.onKeyDown(keyCode);
                    visible = true;
                }
            }

            // When the field is not editing, keys 1 and 6 move the suggestion selection. If the
            // box is hidden, they hide the bar.
            if (!visible && (key == 1 || key == 6)) {
                // 在建议框中移动选择
                if (this.suggestBox.isVisible()) {
                    this.suggestBox.navigate(key == 6);
                } else if (key == 1 || key == 6) {
                    onTransitionEnd();
                }
                visible = true;
            }
        }
        return visible;
    } //# onKeyDown()

    /**
     * 事件处理
     */
    public final void onEvent(Listener widget, int event) {
        if (widget == this) {
            if (event == 513) {
                // This is the delayed 513 from Dispatcher. getSelectedText returns the URL of the
                // first entry, not of the highlighted one, and that URL goes into the field.
                this.inputField.setTextWithPrefix(this.suggestBox.getSelectedText());
            }
        }
    } //# onEvent()

    public final void onWidgetEvent(Widget widget, int event, Object data, int tag) {
        if (widget == this.inputField) {
            if (event == 513) {
                // An edit from the field clears maxProgress, saves the text to Settings and
                // rebuilds the suggestions for it.
                this.maxProgress = 0;
                // 保存地址栏输入的最后内容
                Settings.setUserName(this.inputField.getText());
                this.inputField.insertText(this.inputField.getText());
                // 显示提示信息
                this.suggestBox.suggest(this.inputField.getText());
                // 只有内容不为空时才显示
                if (!this.suggestBox.isEmpty()) {
                    // suggest always ends by appending the two default hints, so this branch runs
                    // after every edit and the box is shown.
                    this.suggestBox.setVisible(true);
                    // Edits tagged with the back key do not schedule the delayed fill. Otherwise,
                    // any earlier pending 513 is cancelled and a new one is scheduled with delay
                    // argument 1000.
                    if (tag != WebUtils.backKey) {
                        Dispatcher.cancel(this, event);
                        Dispatcher.schedule(1, event,
                                1000L, true, this);
                    }
                }
            }
        } else if (widget == this.suggestBox) {
            if (event == 261) {
                // Event 261 from the box puts the highlighted entry's URL into the field through
                // setText2, using empty text when the URL is null.
                String url = this.suggestBox.getCurrentText();
                if (url == null) {
                    url = "";
                }
                this.inputField.setText2(url);
            }
        }
    } //# onWidgetEvent()

} //# PinyinInputScreen
