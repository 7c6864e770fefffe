/*
 * Represents one download task as a selectable row that shows a file-type icon, a shortened name,
 * a progress bar, size and status text, a percentage and an action icon. refreshState reads
 * progress, state, speed and byte counts into cached strings and icons. It uses the task's
 * resource when one exists and the task's own fields when it does not. paintContent only draws
 * those cached values. The owning screen drives the row through startTask, pauseTask and
 * updateStatus, each of which ends by discarding the drawn buffer. onShow and onHide only switch
 * the selected look.
 */
package com.pellanex.xbrowser;

import unnamed.DownloadManager;
import unnamed.GraphicsContext;
import unnamed.Lifecycle;
import unnamed.MessageBox;
import unnamed.Picture;
import unnamed.TextUtil;
import unnamed.UpdateInfo;
import unnamed.WidgetContainer;

final class DownloadItem extends WidgetContainer implements Lifecycle {

    private final DownloadScreen owner;

    /**
     * Source of every shown value; when its resource is null, the status, timestamp and size
     * fields of the task stand in for progress, total and loaded bytes.
     */
    private UpdateInfo task;

    private Picture icon;

    private String displayName;

    private String sizeText;

    private String statusText;

    private Picture actionIcon;

    /**
     * Last resource state read, or 2 when the task has no resource; isDone tests it.
     */
    private int state2;

    /**
     * Drives both the bar width and the completed checks, which treat 100 or more as done.
     */
    private int percent;

    private boolean selected;

    /**
     * Limits the name and icon rebuild in refreshState to a single time.
     */
    private boolean nameUpdated;

    private DownloadItem(DownloadScreen owner, UpdateInfo task) {
        // The row takes the size of the owner's highlight image, so both background images cover
        // it exactly.
        super(1, 0, 0, DownloadScreen.getHighlightImage(owner).getWidth(),
                DownloadScreen.getHighlightImage(owner).getHeight());
        this.owner = owner;
        selected = false;
        nameUpdated = false;
        this.task = task;
        this.setSource(task.summary);
        // Fills the cached texts and icons before the first paint.
        refreshState();
    }

    private boolean refreshState() {
        percent = task.resource == null ? task.status : task.resource.getProgress();
        long totalSize = task.timestamp;
        long loadedSize = task.size;
        if (task.resource != null) {
            state2 = task.resource.getState();
            long speed = task.resource.getSpeed();
            totalSize = task.resource.getTotalLength();
            loadedSize = task.resource.getDownloadedBytes();
            // Rebuilds the name and icon from the summary on the first refresh that sees a
            // positive speed.
            if (!nameUpdated && speed > 0L) {
                this.setSource(task.summary);
                nameUpdated = true;
            }
            switch (task.resource.getState()) {
                case 0:
                    // Speed is turned into kilobytes before formatting with 2 as the digits
                    // argument; for example, 2560 bytes gives 2.5 before formatting, followed by
                    // K/s.
                    statusText = new StringBuffer().append(
                            DownloadScreen.formatNumber(owner, (float) speed / 1024f, 2)).append("K/s")
                            .toString();
                    break;
                case 1:
                    statusText = "等待中...";
                    break;
                case 2:
                    statusText = "已暂停";
                    break;
                // Any state other than 0, 1 or 2 shows as failed.
                default:
                    statusText = "已失败";
                    break;
            }
        } else {
            state2 = 2;
            statusText = "未启动";
        }
        boolean finished = false;
        // A total of zero or less means the size is unknown, so placeholders are shown. At 100
        // percent only the total is shown and the method reports finished. Otherwise loaded and
        // total are joined by a slash.
        if (totalSize > 0L) {
            if (percent >= 100) {
                sizeText = DownloadScreen.formatSize(owner, totalSize);
                finished = true;
            } else {
                sizeText = new StringBuffer()
                        .append(DownloadScreen.formatSize(owner, loadedSize)).append("/").append(
                                DownloadScreen.formatSize(owner, totalSize)).toString();
            }
        } else {
            sizeText = "--/--";
        }
        // Completed items get the delete icon whatever their state. Otherwise the icon follows the
        // resource state, and a missing resource gets the same icon as state 2.
        if (percent >= 100) {
            actionIcon = DownloadScreen.getDeleteIcon(owner);
        } else if (task.resource == null) {
            actionIcon = DownloadScreen.getPauseIcon(owner);
        } else {
            switch (task.resource.getState()) {
                case 0:
                    actionIcon = DownloadScreen.getStartIcon(owner);
                    break;
                case 1:
                    actionIcon = DownloadScreen.getPendingIcon(owner);
                    break;
                case 2:
                    actionIcon = DownloadScreen.getPauseIcon(owner);
                    break;
                default:
                    actionIcon = DownloadScreen.getFailIcon(owner);
                    break;
            }
        }
        // Discards the cached drawing so the next paint uses the new values.
        releaseBuffer();
        // True only when the total size is known and progress has reached 100.
        return finished;
    }

    /**
     * The display name comes from the argument, but the extension is always taken from
     * task.summary.
     */
    private void setSource(String url) {
        // With no slash, lastIndexOf gives -1 and the whole string is kept; a/b/c.mp3 gives c.mp3.
        String filename = url.substring(url.lastIndexOf('/') + 1);
        // The clip width is the highlight width minus 36 and 24 pixels, and .. is appended when
        // the name is cut. The name is drawn from x 36.
        displayName = TextUtil
                .ellipsize(UiTheme.tileSlot1Mode0, filename, DownloadScreen
                        .getHighlightImage(owner).getWidth()
                        - 36 - 24, "..");
        url = task.summary;
        // Lowercasing makes the match ignore case, so CLIP.AVI still gets the video icon. With no
        // dot, the whole lowercased string is compared.
        url = url.toLowerCase();
        String extension = url.substring(url.lastIndexOf('.') + 1);
        if (extension.equals("mpg") || extension.equals("rmvb") || extension.equals("avi")
                || extension.equals("mov") || extension.equals("3gp")) {
            icon = DownloadScreen.getVideoIcon(owner);
        } else if (extension.equals("mp3") || extension.equals("wav")
                || extension.equals("mid") || extension.equals("wma")) {
            icon = DownloadScreen.getMusicIcon(owner);
        } else if (extension.equals("jpeg") || extension.equals("jpg") || extension.equals("bmp")
                || extension.equals("png") || extension.equals("gif")) {
            icon = DownloadScreen.getPicIcon(owner);
        } else if (extension.equals("exe") || extension.equals("app") || extension.equals("sis")
                || extension.equals("sisx") || extension.equals("jar")) {
            icon = DownloadScreen.getAppIcon(owner);
        } else {
            icon = DownloadScreen.getOtherIcon(owner);
        }
    }

    /**
     * Draws in layers: background, progress bar, name, size, status, percentage, then both icons
     * on top.
     */
    protected void paintContent(GraphicsContext graphics) {
        // A selected row uses the bg image and black text; other rows use the highlight image and
        // white text.
        if (selected) {
            DownloadScreen.getBgImage(owner).draw(graphics, 0, 0, 20);
        } else {
            DownloadScreen.getHighlightImage(owner).draw(graphics, 0, 0, 20);
        }
        if (percent > 0) {
            // The bar is cut to percent of the image width; for example, 200 px at 45 percent
            // draws 90 px. It is skipped at 0.
            DownloadScreen.getProgressImage(owner).drawRegion2(graphics, 0, 0,
                    (DownloadScreen.getProgressImage(owner).getWidth() * percent) / 100,
                    DownloadScreen.getProgressImage(owner).getHeight(), 0,
                    DownloadScreen.getProgressX(owner), DownloadScreen.getProgressY(owner), 20);
        }
        graphics.setColor(selected ? 0 : 0xffffff);
        if (displayName != null) {
            UiTheme.tileSlot1Mode0.drawString2(graphics, displayName, 36, 6, 20);
        }
        if (sizeText != null) {
            UiTheme.tileSlot0Mode8.drawString2(graphics, sizeText, 8, height - 7, 36);
        }
        // At 100 or more, a centered completed label replaces the status text.
        if (percent >= 100) {
            UiTheme.tileSlot0Mode8.drawString2(graphics, "已完成", width / 2,
                    height - 7, 33);
        } else if (statusText != null) {
            UiTheme.tileSlot0Mode8.drawString2(graphics, statusText, 90, height - 7, 33);
        }
        UiTheme.tileSlot0Mode8.drawString2(graphics, new StringBuffer()
                .append(Integer.toString(percent)).append("%").toString(), width - 8,
                height - 7, 40);
        if (icon != null) {
            icon.draw(graphics, 14, 16, 3);
        }
        if (actionIcon != null) {
            actionIcon.draw(graphics, 162, 6, 3);
        }
    }

    /**
     * The marker argument is ignored and only selects this overload.
     */
    DownloadItem(DownloadScreen owner, UpdateInfo task, EmptyMarker2 marker) {
        this(owner, task);
    }

    /**
     * With a resource, resumes it and rereads its state. Without one, asks the download manager
     * for a new download from the task's title, url and summary, and shows a message box with 2000
     * as its delay argument when that returns null. This method does not assign task.resource.
     */
    static void startTask(DownloadItem task) {
        if (task.task.resource != null) {
            task.task.resource.resume();
            task.state2 = task.task.resource.getState();
            // The starting text stays until the next refreshState overwrites it.
            task.statusText = "启动中...";
        } else {
            boolean[] result = new boolean[1];
            DownloadManager taskmgr = DownloadManager.getInstance();
            if (taskmgr.addDownload(result, task.task.title, task.task.url, task.task.summary, true, false) == null) {
                MessageBox.show("下载文件失败，请稍候重试", 2000);
            } else {
                task.statusText = "启动中...";
            }
        }
        task.releaseBuffer();
    }

    /**
     * Returns refreshState's finished flag, so the screen can detect completed items.
     */
    static boolean updateStatus(DownloadItem task) {
        return task.refreshState();
    }

    /**
     * The paused text set here is replaced at once by refreshState, which derives the status from
     * the resource state again.
     */
    static void pauseTask(DownloadItem task) {
        if (task.task.resource != null) {
            task.task.resource.stop();
            task.state2 = task.task.resource.getState();
        }
        task.statusText = "已暂停";
        task.refreshState();
    }

    static UpdateInfo getTask(DownloadItem task) {
        return task.task;
    }

    /**
     * True for state 2, which refreshState also assigns to tasks without a resource, and for state
     * 3.
     */
    static boolean isDone(DownloadItem item) {
        return item.state2 == 2 || item.state2 == 3;
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    /**
     * paintContent reads this flag to pick the background and text colour.
     */
    public void onShow() {
        selected = true;
    }

    public void onHide() {
        selected = false;
    }
}
