/*
 * Shows the startup splash with two images and three text lines, then runs initialization and,
 * when needed, a network activation step before opening the browser screen. Dispatcher events with
 * action codes 16385 to 16388 drive the flow. 16385 loads themes, settings and default profiles.
 * When Settings.hasSaved is false, 16387 starts activation and 16388 acts as its timeout. 16386
 * opens the browser screen. Activation runs a ProfileUpdater on its own thread, which reports back
 * through onItemSelected or onItemChanged, and onWidgetEvent handles the retry dialog.
 * canEnterMain lets a mapped key skip straight to the browser once entry is allowed.
 */
package com.pellanex.xbrowser;

import unnamed.Dispatcher;
import unnamed.DisplayManager;
import unnamed.Listener;
import unnamed.Picture;
import unnamed.Platform;
import unnamed.PopupDialog;
import unnamed.ProfileUpdater;
import unnamed.Settings;
import unnamed.SpriteWrapper;
import unnamed.TextLabel;
import unnamed.UpdateChecker;
import unnamed.ActionHandler;
import unnamed.Widget;
import unnamed.WidgetContainer2;
import unnamed.WidgetListener;

public final class SplashScreen extends WidgetContainer2 implements Listener, WidgetListener,
        ActionHandler {

    private SpriteWrapper[] images;

    private TextLabel[] labels;

    /**
     * The request in flight; the callbacks compare against it by identity, so replacing it drops
     * replies from earlier attempts.
     */
    private ProfileUpdater activationRequest;

    private PopupDialog dialog;

    /**
     * Until set, key presses are ignored.
     */
    private boolean canEnterMain = false;

    /**
     * Starts disabled; layout waits for onShow, which reads the display size.
     */
    public SplashScreen() {
        super(30);
        super.setEnabled(false);
        this.images = new SpriteWrapper[2];
        this.images[0] = new SpriteWrapper(0, Picture.loadImage("/about/product_logo_large.png"));
        this.images[1] = new SpriteWrapper(0, Picture.loadImage("/about/product_powered.png"));
        this.labels = new TextLabel[3];
        this.labels[0] = new TextLabel(0, "GO浏览器", UiTheme.tileSlot1Mode0, 0xffffff);
        this.labels[1] = new TextLabel(0, "创新娱乐 尽享生活",
                UiTheme.tileSlot0Mode8, 0xffffff);
        this.labels[2] = new TextLabel(0, "启动中...", UiTheme.tileSlot0Mode8, 0xffffff);
    }

    public void onShow() {
        // Every element is centered horizontally and stacked upward from the bottom edge. For
        // example, on a 320 px high display with a 30 px powered image, that image sits at 280. A
        // 16 px status label then sits at 262. A 20 px title would go at 262-20-60=182, but it is
        // clamped to at least 160, half the height, so it never rises above mid-screen.
        resetState(0);
        SpriteWrapper image = images[1];
        image.posX = (DisplayManager.getWidth() - image.getWidth()) / 2;
        TextLabel text = labels[2];
        text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
        text = labels[1];
        text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
        text = labels[0];
        text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
        image = images[0];
        image.posX = (DisplayManager.getWidth() - image.getWidth()) / 2;
        image = images[1];
        image.posY = DisplayManager.getHeight() - images[1].getHeight() - 10;
        text = labels[2];
        text.posY = images[1].posY - labels[2].getHeight()
                - 2;
        text = labels[1];
        text.posY = labels[2].posY - labels[1].getHeight()
                - 14;
        text = labels[0];
        text.posY = Math.max(labels[2].posY - labels[0].getHeight()
                - 60, DisplayManager.getHeight() / 2);
        image = images[0];
        image.posY = labels[0].posY - images[0].getHeight() - 13;
        addWidget(images[0]);
        addWidget(images[1]);
        addWidget(labels[0]);
        addWidget(labels[1]);
        addWidget(labels[2]);
        // Schedules action 16385 on this listener, which starts initialization in onEvent.
        Dispatcher.schedule(2, 16385, 2L, true, this);
    }

    /**
     * All four pending actions are cancelled before the arrays are nulled, because a later event
     * would make onEvent dereference the null labels.
     */
    public void onHide() {
        Dispatcher.cancel(this, 16385);
        Dispatcher.cancel(this, 16386);
        Dispatcher.cancel(this, 16387);
        Dispatcher.cancel(this, 16388);
        removeAllWidgets();
        images = null;
        labels = null;
        activationRequest = null;
        dialog = null;
        XBrowser.self.CleanupPrevScreen();
    }

    public void onKeyPressed(int keyCode) {
        // Only a key that maps to 8 skips ahead, and only once canEnterMain is set.
        if (canEnterMain && Platform.mapKey(keyCode) == 8) {
            XBrowser.self.gotoBrowserScreen(0, null, 0);
        }
    }

    public void onEvent(Listener event, int action) {
        if (event != this) {
            return;
        }
        if (action == 16385) {
            // Load failures are printed and startup continues.
            try {
                UiTheme.loadImages();
                Settings.flushPendingEvent();
                new UpdateChecker().loadDefaultProfiles();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Without saved settings, activation follows through 16387. Otherwise the browser
            // opens through 16386 with a 4000 delay, unless a key skips ahead first.
            if (!Settings.hasSaved) {
                Dispatcher.schedule(1, 16387, 500L, true, this);
                labels[2].setText("正在激活，请稍候...");
                TextLabel text = labels[2];
                text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
            } else {
                labels[2].setText("正在进入程序");
                TextLabel text = labels[2];
                text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
                Dispatcher.schedule(1, 16386, 4000L, true, this);
                setEnabled(true);
                canEnterMain = true;
            }
        } else if (action == 16386) {
            try {
                XBrowser.self.gotoBrowserScreen(0, "", 0);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (action == 16387) {
            requestActivation();
        } else if (action == 16388) {
            // The pending request's listener is cleared, then the timeout is reported as a failed
            // reply carrying the timeout text.
            if (activationRequest != null) {
                activationRequest.clearListener(null);
            }
            onItemChanged(activationRequest, "联网超时");
        }
    }

    /**
     * Restarts the timeout with a 50000 delay, then builds a check URL on Settings.userServerHost
     * and sends it on a new thread. The URL carries version, product, channel, user id, device id,
     * app key, build number and the usage counters.
     */
    private void requestActivation() {
        Dispatcher.cancel(this, 16388);
        // Clearing the field first makes callbacks from any earlier request fail the identity
        // test.
        activationRequest = null;
        Dispatcher.schedule(1, 16388, 50000L, true,
                this);
        labels[2].setText("正在激活，请稍候...");
        TextLabel text = labels[2];
        text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
        if (activationRequest != null) {
            activationRequest = null;
        }
        String id = null;
        // Platform codes 4100, 4102 and 4103 read the device id from a platform-specific system
        // property. Other platforms, and any exception while reading, fall back to
        // generateUniqueId.
        try {
            if (Platform.getPlatform() == 4100) {
                id = System.getProperty("com.nokia.mid.imei");
            } else if (Platform.getPlatform() == 4102) {
                id = System.getProperty("com.sonyericsson.imei");
            } else if (Platform.getPlatform() == 4103) {
                id = System.getProperty("IMEI");
            } else {
                id = WebUtils.generateUniqueId();
            }
        } catch (Exception _ex) {
            id = WebUtils.generateUniqueId();
        }
        String jSESSIONID = Integer.toString(Settings.userId);
        StringBuffer buffer = new StringBuffer();
        buffer.append("http://");
        buffer.append(Settings.userServerHost);
        buffer.append("/xmedia/check.php?");
        buffer.append("s=");
        buffer.append(UpdateChecker.version);
        buffer.append("&n=");
        buffer.append(UpdateChecker.productId);
        buffer.append("&a=");
        buffer.append(UpdateChecker.channelId);
        buffer.append("&u=");
        buffer.append(jSESSIONID);
        buffer.append("&i=");
        buffer.append(id);
        buffer.append("&al=");
        buffer.append(UpdateChecker.appKey);
        buffer.append("&bn=");
        buffer.append(UpdateChecker.buildNo);
        buffer.append("&tjp=");
        buffer.append(Settings.convertedPageCount);
        buffer.append("&tja=");
        buffer.append(Settings.wapPageCount);
        buffer.append("&tjw=");
        buffer.append(Settings.widgetUpdateCount);
        buffer.append("&tjad=");
        buffer.append(Settings.stars);
        String requirement = buffer.toString();
        System.out
                .println(new StringBuffer().append("request = ").append(requirement).toString());
        // Assigned before the thread starts, so this request's replies pass the identity checks.
        activationRequest = new ProfileUpdater(requirement, this);
        new Thread(activationRequest).start();
    }

    /**
     * The timeout path passes activationRequest itself, so this check passes even when the field
     * is null.
     */
    public void onItemChanged(ProfileUpdater item, String edit) {
        if (item != activationRequest) {
            return;
        }
        Dispatcher.cancel(this, 16388);
        // A userId still at -1 counts as failed registration: the message is shown and a dialog
        // offers another try.
        if (Settings.userId == -1) {
            labels[2].setText(edit);
            TextLabel text = labels[2];
            text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
            setEnabled(true);
            dialog = null;
            dialog = PopupDialog.create("网络超时，是否尝试重新激活？（注意，未激活将无法使用网页浏览功能）",
                    1, "确定", 2, "取消", 1, this, null, false);
            return;
        }
        // onItemSelected runs first, so the note set next replaces its success text.
        onItemSelected(activationRequest);
        labels[2].setText("profile failed, but reg ok");
        TextLabel text = labels[2];
        text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
    }

    /**
     * Resets the three usage counters sent in the request to 1 and stores the returned code as
     * userId. Settings are marked saved only when that code is positive; in every case, browser
     * entry is scheduled with a 2000 delay and key skipping is allowed.
     */
    public void onItemSelected(ProfileUpdater issue) {
        if (issue != activationRequest) {
            return;
        }
        Settings.convertedPageCount = 1;
        Settings.wapPageCount = 1;
        Settings.widgetUpdateCount = 1;
        Settings.userId = ProfileUpdater.getMessageCode();
        if (Settings.userId > 0) {
            Settings.hasSaved = true;
        }
        Dispatcher.cancel(this, 16388);
        labels[2].setText("激活成功，正在进入主页...");
        TextLabel text = labels[2];
        text.posX = (DisplayManager.getWidth() - text.getWidth()) / 2;
        Dispatcher.schedule(1, 16386, 2000L, true, this);
        setEnabled(true);
        canEnterMain = true;
    }

    public void onWidgetEvent(Widget source, int action, Object data, int modifiers) {
        if (source == dialog && action == 258) {
            // Selection 1 is the id paired with the 确定 button in create and retries activation.
            // Any other choice proceeds to the browser without activation.
            if (dialog.getSelected() == 1) {
                requestActivation();
            } else {
                labels[2].setText("尚未激活，正在进入主页...");
                TextLabel text2 = labels[2];
                text2.posX = (DisplayManager.getWidth() - text2.getWidth()) / 2;
                Dispatcher.schedule(1, 16386, 2000L, true, this);
                setEnabled(true);
                canEnterMain = true;
            }
        }
    }
}
