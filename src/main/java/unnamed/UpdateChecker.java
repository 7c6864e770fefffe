/*
 * Runs a server update check and acts on its result. checkUpdate builds a query URL from the
 * static identity fields, a device id and the usage counters in Settings, then starts a
 * ProfileUpdater thread that reports back through onItemSelected and onItemChanged. onItemSelected
 * resets the counters, saves the received profiles, and may open a two-button dialog or queue a
 * download. onWidgetEvent answers that dialog from the same task's result. loadDefaultProfiles and
 * activateProfiles keep the in-use keyword and navigation records valid by copying from a bundled
 * resource or a staged record.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;
import com.pellanex.xbrowser.XBrowser;

public final class UpdateChecker
        implements
            WidgetListener,
            ActionHandler {

    /**
     * Task of the latest check; onItemChanged clears it only for that task, and onWidgetEvent
     * reads its result when the dialog answers.
     */
    private ProfileUpdater checkTask;

    private PopupDialog dialog;

    /**
     * checkUpdate sends these static strings as query parameters; a check result may replace
     * productId and channelId.
     */
    public static String version = "1.1.0";
    public static String buildNo = "6";
    public static String productId = "23";
    public static String channelId = "1";
    public static String appKey = "581@996";

    /**
     * Loaded by loadDefaultProfiles, each from its in-use record.
     */
    public static KeywordStore keywordStore;
    public static NavProfile navlinkStore;

    public UpdateChecker() {
    }

    public final void onItemSelected(ProfileUpdater updateCheckTask) {
        // Setting firstRun makes later checkUpdate calls return at once, so a handled result stops
        // further checks while the flag stays set.
        Settings.firstRun = true;
        Settings.convertedPageCount = 1;
        Settings.wapPageCount = 1;
        Settings.widgetUpdateCount = 1;

        // Profiles are saved and productId updated before the hasSaved test, so they apply even
        // when no dialog or download follows.
        updateCheckTask.keywords.save();
        updateCheckTask.navigation.save();
        if (updateCheckTask.navigation.name != null
                && updateCheckTask.navigation.name.length() > 0)
            productId = updateCheckTask.navigation.name;

        if (Settings.hasSaved) {

            // Indexes 1, 2, 4 and 5 all build the same dialog of title plus optional description;
            // any other index, or an empty title, leaves dialog unchanged.
            switch (updateCheckTask.result.index) {
                case 5 :
                    if (updateCheckTask.result.title != null
                            && updateCheckTask.result.title.length() > 0)
                        dialog = PopupDialog
                                .create(
                                        updateCheckTask.result.title
                                                + (updateCheckTask.result.description == null || updateCheckTask.result.description
                                                        .length() == 0
                                                        ? ""
                                                        : updateCheckTask.result.description),
                                        1,
                                        "\u786e\u5b9a",
                                        2, "\u53d6\u6d88",
                                        1, this, null,
                                        false);

                    break;

                case 4 :
                    if (updateCheckTask.result.title != null
                            && updateCheckTask.result.title.length() > 0)
                        dialog = PopupDialog
                                .create(
                                        updateCheckTask.result.title
                                                + (updateCheckTask.result.description == null || updateCheckTask.result.description
                                                        .length() == 0
                                                        ? ""
                                                        : updateCheckTask.result.description),
                                        1,
                                        "\u786e\u5b9a",
                                        2, "\u53d6\u6d88",
                                        1, this, null,
                                        false);

                    break;

                case 2 :
                    if (updateCheckTask.result.title != null
                            && updateCheckTask.result.title.length() > 0)
                        dialog = PopupDialog
                                .create(
                                        updateCheckTask.result.title
                                                + (updateCheckTask.result.description == null || updateCheckTask.result.description
                                                        .length() == 0
                                                        ? ""
                                                        : updateCheckTask.result.description),
                                        1,
                                        "\u786e\u5b9a",
                                        2, "\u53d6\u6d88",
                                        1, this, null,
                                        false);

                    break;

                case 1 :
                    if (updateCheckTask.result.title != null
                            && updateCheckTask.result.title.length() > 0)
                        dialog = PopupDialog
                                .create(
                                        updateCheckTask.result.title
                                                + (updateCheckTask.result.description == null || updateCheckTask.result.description
                                                        .length() == 0
                                                        ? ""
                                                        : updateCheckTask.result.description),
                                        1,
                                        "\u786e\u5b9a",
                                        2, "\u53d6\u6d88",
                                        1, this, null,
                                        false);

                    break;
            }

            // A download needs a positive result value and a URL longer than 10 characters. The
            // file name is the text after the last slash, so ".../pkg/app.jar" is saved as
            // basePath + "xad/app.jar".
            if (updateCheckTask.resultValue > 0 && updateCheckTask.url != null
                    && updateCheckTask.url.length() > 10) {
                String target = updateCheckTask.url.substring(
                        updateCheckTask.url.lastIndexOf('/') + 1,
                        updateCheckTask.url.length());
                String directory = new StringBuffer()
                        .append(Settings.basePath).append("xad/").toString();
                WebUtils.createDirectories(directory);

                boolean[] outs = new boolean[1];
                DownloadManager.getInstance().addDownload(outs,
                        updateCheckTask.url, "",
                        new StringBuffer().append(directory).append(target)
                                .toString(), true, true);

                // channelId is replaced only when a download was queued.
                if (updateCheckTask.version != null)
                    channelId = updateCheckTask.version;
            }

        }
    }

    /**
     * Falls back to the bundled resource when the in-use record fails to load, is empty, or ends
     * in a null entry, then copies the resource into the record and loads again. A failure there
     * is only printed, leaving the store as first loaded.
     */
    public final void loadDefaultProfiles() {
        keywordStore = KeywordStore.load("keyword.inuse");
        if (null == keywordStore || keywordStore.count <= 0
                || keywordStore.keywords[keywordStore.count - 1] == null) {
            try {
                byte[] bytes = WebUtils
                        .readFully(this.getClass().getResourceAsStream(
                                "/update/rmskeyword.profile.txt"));

                WebUtils.writeRecord("keyword.inuse", bytes, true);

                keywordStore = KeywordStore.load("keyword.inuse");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        navlinkStore = NavProfile.load("navlink.inuse");
        // For navigation, the last entry is urls[index - 1] of the last group.
        if (null == navlinkStore
                || navlinkStore.groupCount <= 0
                || navlinkStore.groups[navlinkStore.groupCount - 1].urls[navlinkStore.groups[navlinkStore.groupCount - 1].index - 1] == null) {
            try {
                byte[] bytes = WebUtils
                        .readFully(this.getClass().getResourceAsStream(
                                "/update/rmsnavlink.profile.txt"));

                WebUtils.writeRecord("navlink.inuse", bytes, true);

                navlinkStore = NavProfile.load("navlink.inuse");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each staged profile record over its in-use record only if it passes the same
     * load-and-last-entry test, so a staged profile that fails keeps the current one.
     */
    public static void activateProfiles() {
        KeywordStore tempStore = KeywordStore.load("keyword.profile");
        if (null != tempStore && tempStore.count > 0
                && tempStore.keywords[tempStore.count - 1] != null)
            WebUtils.writeRecord("keyword.inuse", WebUtils.readRecord(
                    "keyword.profile", false), true);

        NavProfile tempStore1 = NavProfile.load("navlink.profile");
        if (null != tempStore1
                && tempStore1.groupCount > 0
                && tempStore1.groups[tempStore1.groupCount - 1].urls[tempStore1.groups[tempStore1.groupCount - 1].index - 1] != null)
            WebUtils.writeRecord("navlink.inuse", WebUtils.readRecord(
                    "navlink.profile", false), true);
    }

    /**
     * Returns at once while firstRun is set. Otherwise it drops the reference to any earlier task
     * and starts a new one, without waiting for or stopping the old thread.
     */
    public final void checkUpdate() {
        if (Settings.firstRun)
            return;

        if (checkTask != null)
            checkTask = null;

        String imei;
        try {
            // device id property depends on the handset platform
            if (Platform.getPlatform() == 4100)
                imei = System.getProperty("com.nokia.mid.imei");
            else if (Platform.getPlatform() == 4102)
                imei = System.getProperty("com.sonyericsson.imei");
            else if (Platform.getPlatform() == 4103)
                imei = System.getProperty("IMEI");
            else
                imei = WebUtils.generateUniqueId();
        } catch (Exception ignored) {
            // A property read that throws falls back to a generated id.
            imei = WebUtils.generateUniqueId();
        }

        String uidStr = Integer.toString(Settings.userId);

        StringBuffer cb = new StringBuffer();
        // The URL carries version, product, channel, user id, device id, key, build, the three
        // usage counters and stars as parameters s, n, a, u, i, al, bn, tjp, tja, tjw and tjad.
        String url = cb.append("http://").append(Settings.userServerHost)
                .append("/xmedia/check.php?s=").append(version).append("&n=")
                .append(productId).append("&a=").append(channelId).append("&u=")
                .append(uidStr).append("&i=").append(imei).append("&al=")
                .append(appKey).append("&bn=").append(buildNo).append("&tjp=")
                .append(Settings.convertedPageCount).append("&tja=").append(Settings.wapPageCount)
                .append("&tjw=").append(Settings.widgetUpdateCount).append("&tjad=")
                .append(Settings.stars).toString();

        checkTask = new ProfileUpdater(url, this);

        // The check runs on its own thread, so checkUpdate returns without waiting for the
        // network.
        Thread task = new Thread(checkTask);

        task.start();

    }

    public final void onItemChanged(ProfileUpdater updateCheckTask, String text) {
        // A report from a task that is no longer current is ignored.
        if (checkTask != updateCheckTask)
            return;

        try {

            checkTask = null;

        } catch (Exception e) {
            // discard
        }
    }

    public final void onWidgetEvent(Widget w, int action, Object param,
            int source) {
        if (w == dialog) {
            // Acts only on action 258 from this dialog with selection 1, and only for result
            // indexes 1 and 2 with a URL longer than 10 characters. Indexes 4 and 5 show the
            // dialog but do nothing on confirm.
            if (action == 258
                    && dialog.getSelected() == 1) {
                if ((checkTask.result.index == 1
                        || checkTask.result.index == 2)
                        && (checkTask.result.url != null && checkTask.result.url
                                .length() > 10)) {
                    // An http URL ending in "jad" goes to the platform through platformRequest;
                    // any other URL is queued with DownloadManager using an empty target path.
                    if (checkTask.result.url.startsWith("http://")
                            && (checkTask.result.url.endsWith("jad"))) {
                        try {
                            XBrowser.self
                                    .platformRequest(checkTask.result.url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        boolean[] outs = new boolean[1];
                        DownloadManager.getInstance().addDownload(outs,
                                checkTask.result.url, "", "", true, true);
                    }
                }
            }
        }
    }
}
