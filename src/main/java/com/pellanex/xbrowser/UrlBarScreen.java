/*
 * The home screen's address bar, made of a three-piece background, a `TextInputField` that starts
 * read-only, and a `UrlSuggestBox` below it. Text changes from the field arrive in `onWidgetEvent`
 * as event 513; the text is saved with `Settings.setUserName`, suggestions are refreshed, and a
 * delayed 513 is scheduled through `Dispatcher`. That delayed event reaches `onEvent`, which fills
 * the field from the selected suggestion. While editing, keys go to the field first. Action 8
 * turns the text into a URL and opens it through `owner.app.openUrl`.
 */
package com.pellanex.xbrowser;

import unnamed.Dispatcher;
import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.KeyHandler;
import unnamed.Listener;
import unnamed.MessageBox;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.Settings;
import unnamed.TextInputField;
import unnamed.UrlSuggestBox;
import unnamed.UrlValidator;
import unnamed.Widget;
import unnamed.WidgetContainer;
import unnamed.WidgetListener;

final class UrlBarScreen extends WidgetContainer implements Listener, WidgetListener, KeyHandler {

    private final HomeScreen owner;
    private TextInputField urlField;
    private UrlSuggestBox suggestBox;
    /**
     * Drawn centred only while the field is not editing and holds no text.
     */
    private String hintText;
    /**
     * Left, middle and right thirds of the bar background, drawn by `WebUtils.drawThreePatch`.
     */
    private Picture[] barSegments;
    /**
     * Set true by each text-change event; while true, actions 1 and 6 move through the
     * suggestions.
     */
    private boolean editMode;

    private UrlBarScreen(HomeScreen homescreen1) {
        super(1, 0, 0, 0, 0);
        owner = homescreen1;
        hintText = "请输入网址或搜索信息";
        editMode = false;
        Picture il[] = new Picture[3];
        Picture picture = Picture.loadImage("/homepage/entrybar_bg.png");
        // Slices the background into three equal columns; a width of 90 gives slices at 0, 30 and
        // 60.
        int i = picture.getWidth() / 3;
        il[0] = Picture.cropImage(picture, 0, 0, i, picture.getHeight(), 0);
        il[1] = Picture.cropImage(picture, i, 0, i, picture.getHeight(), 0);
        il[2] = Picture.cropImage(picture, i + i, 0, i, picture.getHeight(), 0);
        barSegments = il;
        setSize(DisplayManager.getWidth() - 10, picture.getHeight());
        // The field is inset 11 pixels on each side, matching `posX` below.
        urlField = new TextInputField(1, width - 11 * 2, 24, "", UiTheme.tileSlot0Mode8, 255, 0, false, 0);
        urlField.scrollToCursor(10);
        urlField.posX = 11;
        urlField.posY = 3;
        urlField.setListener(this);
        urlField.setReadOnly(true);
        urlField.setButtonColors(0xf2f2f2, 0xa0a0a0);
        urlField.setButtonTextColor(0xa0a0a0);
        urlField.setSelection(UiTheme.themeIndex, 0xffffff);
        addChild(urlField);
        // Placed 4 pixels below the field and inset 2 on each side; it stays hidden until
        // suggestions exist.
        suggestBox = new UrlSuggestBox(2, urlField.posY + urlField.getHeight() + 4, width - 2 - 2);
        suggestBox.setListener(this);
        suggestBox.setVisible(false);
        addChild(suggestBox);
    }

    /**
     * Deactivating the field also hides the suggestions. Both branches leave `editMode` false
     * until the next text-change event.
     */
    private void setEditMode(boolean flag) {
        if (flag) {
            urlField.setSelection(UiTheme.themeIndex, 0xffffff);
            urlField.activate(true);
        } else {
            urlField.activate(false);
            suggestBox.setVisible(false);
        }
        editMode = false;
    }

    public boolean onKeyPress(int i) {
        // Any key press first cancels the pending event 513, so a suggestion scheduled by the
        // last text change is not applied over newer input.
        Dispatcher.cancel(this, 513);
        boolean flag = false;
        int j = Platform.mapKey(i);
        if (urlField.isEditing()) {
            // With text present, actions 2, 5 and 8 commit the input; 2 and 5 are consumed, while
            // 8 stays unhandled so that the submit step below runs.
            if (urlField.getText2().length() > 0) {
                if (j == 2 || j == 5 || j == 8) {
                    urlField.commitInput(false);
                    flag = j == 2 || j == 5 ? true : false;
                } else {
                    urlField.commitInput(true);
                    // Any other key commits the input first; the back key is then consumed, and
                    // the rest go to the field.
                    if (i == WebUtils.backKey) {
                        flag = true;
                    } else {
                        flag = urlField.onKeyPress(i);
                    }
                }
            } else {
                flag = urlField.onKeyPress(i);
            }
            if (!flag && editMode && (j == 1 || j == 6)) {
                if (suggestBox.isVisible()) {
                    if (j == 1) {
                        // Moving past the top of the list hides the box and restores the text last
                        // saved in `Settings`, which is the text the user typed.
                        if (!suggestBox.navigate(false)) {
                            suggestBox.setVisible(false);
                            urlField.setTextWithPrefix(Settings.getUserName());
                        }
                    } else if (j == 6) {
                        suggestBox.navigate(true);
                    }
                    flag = true;
                } else {
                    editMode = false;
                }
            } else if (!flag && urlField.isEditing() && j == 1) {
                flag = true;
            }
            if (j == 8 && !flag) {
                String url = urlField.getText().trim();
                String s = url.toLowerCase();
                if (!s.startsWith("http://") && !s.startsWith("https://")) {
                    // Input without a scheme: a dotted text is taken as a host, anything else as a search query
                    int k = s.lastIndexOf('.');
                    if (k != -1) {
                        url = "http://" + url;
                    } else {
                        url = "http://search.example/link2.aspx?id=782&skey=" + WebUtils.formEncode(url, "utf-8");
                    }
                }

                if (UrlValidator.isValidUrl(url)) {
                    owner.app.openUrl(false, url, 0);
                } else {
                    MessageBox.show("［" + url + "］不是合法的地址，无法打开连接", 2000);
                }
                flag = true;
            }
        }
        // The right soft key first hides the suggestions and ends edit mode; a later press
        // deactivates the field.
        if (!flag && i == Platform.softKeyRight) {
            if (suggestBox.isVisible() || editMode) {
                editMode = false;
                suggestBox.setVisible(false);
                return true;
            }
            if (!suggestBox.isVisible()) {
                setEditMode(false);
                return true;
            }
        }
        return flag;
    }

    /**
     * Key repeats follow the same routing; action 1 or 6 is consumed in edit mode even when no
     * suggestions are visible.
     */
    public boolean onKeyDown(int i) {
        boolean flag = false;
        int j = Platform.mapKey(i);
        if (urlField.isEditing()) {
            // Holding the back key clears the whole field and re-runs the text-changed handling
            // so the suggestions follow the empty text.
            if (i == WebUtils.backKey) {
                urlField.activate(false);
                urlField.setText("");
                urlField.activate(true);
                onWidgetEvent(urlField, 513, null, 0);
                flag = true;
            } else {
                flag = urlField.onKeyDown(i);
            }
        }
        if (!flag && editMode && (j == 1 || j == 6)) {
            if (suggestBox.isVisible()) {
                suggestBox.navigate(j == 6);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Releases matter only to the field, and only while it is editing.
     */
    public boolean onKeyUp(int i) {
        boolean flag = false;
        if (urlField.isEditing()) {
            flag = urlField.onKeyUp(i);
        }
        return flag;
    }

    protected void paintContent(GraphicsContext g) {
        WebUtils.drawThreePatch(g, 0, 0, width, barSegments, true);
        paintChild(g, urlField);
        if (!urlField.isEditing() && (urlField.getText() == null || urlField.getText().length() == 0)) {
            g.setColor(0xa2a2a2);
            UiTheme.tileSlot0Mode8.drawString2(g, hintText, width / 2, height / 2 + 1, 3);
        }
        // The suggestions are painted last so that they cover the content below the field.
        if (suggestBox.isVisible()) {
            suggestBox.paintAt(g, suggestBox.posX, suggestBox.posY);
        }
    }

    /**
     * Event 513 from the field saves and reinserts its text, then shows suggestions only when some
     * match. The delayed event is rescheduled on each change, so only the last change within the
     * delay applies it, except when the event value equals the back key.
     */
    public void onWidgetEvent(Widget widget, int i, Object obj, int j) {
        if (widget == urlField) {
            if (i == 513) {
                editMode = true;
                String s = urlField.getText();
                Settings.setUserName(s);
                urlField.insertText(s);
                if (s == null || s.length() <= 0) {
                    suggestBox.setVisible(false);
                } else {
                    suggestBox.suggest(urlField.getText());
                    if (!suggestBox.isEmpty()) {
                        suggestBox.setVisible(true);
                        if (j != WebUtils.backKey) {
                            Dispatcher.cancel(this, i);
                            Dispatcher.schedule(1, i, 1000L, true, this);
                        }
                    }
                }
            }
        } else if (widget == suggestBox && i == 261) {
            String s1 = suggestBox.getCurrentText();
            if (s1 == null) {
                s1 = "";
            }
            urlField.setText2(s1);
        }
    }

    /**
     * Receives the delayed event 513 and writes the selected suggestion into the field.
     */
    public void onEvent(Listener listener2, int i) {
        if (listener2 == this && i == 513) {
            urlField.setTextWithPrefix(suggestBox.getSelectedText());
        }
    }

    UrlBarScreen(HomeScreen homescreen1, EmptyMarker2 emptymarker2) {
        this(homescreen1);
    }

    /**
     * Static entry point for same-package callers to switch edit mode.
     */
    static void setEditMode(UrlBarScreen urlbarscreen, boolean flag) {
        urlbarscreen.setEditMode(flag);
    }
}
