/*
 * Keeps one shared manager of file downloads. It holds the running and queued DownloadTask objects
 * and a history of UpdateInfo entries, stores its settings and that history as newline-separated
 * text records through WebUtils, and limits how many tasks run at once. addDownload builds a task
 * and either starts it or parks it as queued. Tasks report back through the onTask methods, which
 * copy progress into the matching entry, save the list, start queued tasks when a slot frees and
 * pass the event to the registered DownloadScreen. Entries and tasks are linked by a
 * case-insensitive comparison of the entry title with the task's original URL, and removal uses
 * the same key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.pellanex.xbrowser.DownloadScreen;
import com.pellanex.xbrowser.WebUtils;

public final class DownloadManager
{
    /**
     * Created lazily by getInstance; shutdown empties the lists but leaves this reference set.
     */
    private static DownloadManager instance = null;
    
    /**
     * Set by initDefaultPaths and read by the constructor, which also copies it into directory.
     */
    public static String defaultDirectory;
    
    /**
     * Holds DownloadTask objects whether running or queued; a queued task is one marked with
     * setCompleted(true), which startQueuedTasks later resumes.
     */
    private Vector activeTasks;
    /**
     * UpdateInfo history, newest first because addDownload inserts at index 0; title holds the
     * source URL and summary the local file path.
     */
    private Vector entries;
    /**
     * Must end with a separator, because addDownload appends a file name to it directly.
     */
    private String directory;
    /**
     * Passed with connectionsPerDownload to each new DownloadTask; 200 KiB unless loadSettings
     * replaces it.
     */
    private int sliceLength;
    private int connectionsPerDownload;
    /**
     * Upper bound that countActive is compared against before a task is resumed.
     */
    private int maxDownloads;
    /**
     * Caps how many entries saveList writes and loadList reads back; the in-memory list itself is
     * not trimmed.
     */
    private int historyLimit;
    /**
     * May be null; every callback checks it before notifying.
     */
    private DownloadScreen listener;
    
    /**
     * Chooses the downloads folder under Settings.downloadPath when storageMode is 2 or higher and
     * that path is non-empty, and under Settings.basePath otherwise.
     */
    public static void initDefaultPaths()
    {
        if (Settings.storageMode >= 2 && Settings.downloadPath != null && Settings.downloadPath.length() > 0) {
            defaultDirectory = Settings.downloadPath + "downloads/";
        } else {
            defaultDirectory = Settings.basePath + "downloads/";
        }
        new StringBuffer().append(Settings.basePath).append("xdownloadsettings.cfg").toString();
        new StringBuffer().append(Settings.basePath).append("xdownloadtasks.cfg").toString();
    }
    
    /**
     * Screen that receives onFileDone and onFileError; null turns notifications off.
     */
    public final void setListener(final DownloadScreen listener) {
        this.listener = listener;
    }
    
    /**
     * Gives -1 for an empty list, so loops bounded by it run zero times.
     */
    private int lastIndex() {
        return this.entries.size() - 1;
    }
    
    /**
     * Gives null instead of throwing when n is at or past the end of the list.
     */
    public final UpdateInfo getEntry(final int n) {
        return (this.entries.size() > n) ? (UpdateInfo) this.entries.elementAt(n) : null;
    }
    
    /**
     * Titles are collected first and removed afterwards, because removeDownload shrinks entries
     * and would shift indices under the scanning loop. Status 100 or more counts as complete, and
     * b also deletes each saved file and its .cfg companion.
     */
    public final void removeCompleted(final boolean b) {
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i <= this.lastIndex(); ++i) {
            if (this.getEntry(i).status >= 100) {
                vector.addElement(this.getEntry(i).title);
            }
        }
        for (int j = 0; j < vector.size(); ++j) {
            this.removeDownload(vector.elementAt(j).toString(), b);
        }
    }
    
    /**
     * Counterpart of removeCompleted for entries whose status is below 100, collecting titles
     * before any removal for the same reason.
     */
    public final void removeUnfinished(final boolean b) {
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i <= this.lastIndex(); ++i) {
            if (this.getEntry(i).status < 100) {
                vector.addElement(this.getEntry(i).title);
            }
        }
        for (int j = 0; j < vector.size(); ++j) {
            this.removeDownload(vector.elementAt(j).toString(), b);
        }
    }
    
    /**
     * Creates the folder before saving, so the stored Directory value names an existing path.
     * getInstance calls this right after construction, so a directory loaded from settings is
     * replaced by defaultDirectory.
     */
    public final void setDirectory(final String directory) {
        this.directory = directory;
        WebUtils.createDirectories(directory);
        this.saveSettings();
    }
    
    public final String getDirectory() {
        return this.directory;
    }
    
    /**
     * Sets the defaults. Only if the default folder can be created does it load the settings and
     * the history, writing a fresh record for whichever could not be read so that later loads find
     * one.
     */
    private DownloadManager() {
        this.activeTasks = new Vector();
        this.entries = new Vector();
        this.directory = DownloadManager.defaultDirectory;
        this.sliceLength = 200 * 1024;
        this.connectionsPerDownload = 2;
        this.maxDownloads = 2;
        this.historyLimit = 50;
        this.listener = null;
        if (WebUtils.createDirectories(DownloadManager.defaultDirectory)) {
            if (!this.loadSettings()) {
                this.saveSettings();
            }
            if (!this.loadList()) {
                this.saveList();
            }
            if (!this.directory.equalsIgnoreCase(DownloadManager.defaultDirectory) && !WebUtils.createDirectories(this.directory)) {}
        }
    }
    
    /**
     * Settings.initPaths runs first because initDefaultPaths reads the Settings paths, and both
     * must finish before the constructor reads defaultDirectory.
     */
    public static DownloadManager getInstance() {
        if (DownloadManager.instance == null) {
            Settings.initPaths();
            initDefaultPaths();
            (DownloadManager.instance = new DownloadManager()).setDirectory(DownloadManager.defaultDirectory);
        }
        return DownloadManager.instance;
    }
    
    /**
     * Saves before releasing tasks, so the history keeps the last known progress. A save error is
     * swallowed, so every task is still released and both lists are still cleared.
     */
    public final void shutdown() {
        try {
            this.saveSettings();
            this.saveList();
        }
        catch (final Exception ex) {}
        for (int n = 0; n < this.activeTasks.size(); ++n) {
            final DownloadTask downloadTask = (DownloadTask) this.activeTasks.elementAt(n);
            if (null != downloadTask) {
                downloadTask.release();
            }
        }
        this.activeTasks.removeAllElements();
        this.entries.removeAllElements();
    }
    
    /**
     * array[0] is an out flag that is set true only when the request is refused as a duplicate. s
     * is the source URL and key, s2 is stored as the entry url, s3 is an optional file name, and
     * b2 also rejects URLs found only in the history. Returns the entry, existing or new, now
     * pointing at the task; otherwise returns null after onTaskFailed reports code 4 for an empty
     * URL, 3 for a duplicate, or 0 or 1 when the task is not created.
     */
    public final UpdateInfo addDownload(final boolean[] array, final String s, final String s2, final String s3, final boolean b, final boolean b2) {
        array[0] = false;
        String string = s3;
        if (null == s || "".equalsIgnoreCase(s)) {
            this.onTaskFailed(null, 4);
            return null;
        }
        // A task already running or queued for the same URL, compared without case, counts as a
        // duplicate even when b2 is false.
        if (this.findTaskIndex(s) >= 0) {
            array[0] = true;
            this.onTaskFailed(null, 3);
            return null;
        }
        if (b2) {
            final int n = -1;
            final String s4 = s;
            int n2 = n;
            for (int i = 0; i < this.entries.size(); ++i) {
                final UpdateInfo updateInfo = (UpdateInfo) this.entries.elementAt(i);
                if (null != updateInfo && updateInfo.title.equalsIgnoreCase(s4)) {
                    n2 = i;
                    break;
                }
            }
            if (n2 >= 0) {
                array[0] = true;
                this.onTaskFailed(null, 3);
                return null;
            }
        }
        // Derive a file name from the last path segment of the URL
        if (null == s3 || "".equalsIgnoreCase(s3)) {
            int n3 = 0;
            int length = s.length();
            String substring;
            final int index;
            if ((index = s.indexOf("http://")) == 0) {
                substring = s.substring("http://".length());
                length = substring.length();
                n3 = substring.lastIndexOf(47);
            }
            else {
                substring = s;
                n3 = s.lastIndexOf(47);
            }
            final int index2;
            // The first backslash becomes the split point when there is no slash or it lies after
            // the last slash.
            if ((index2 = substring.indexOf('\\')) >= 0 && (-1 == n3 || index2 > n3)) {
                n3 = index2;
            }
            if (-1 == n3 || length - 1 == n3) {
                string = "index.htm";
            }
            else {
                string = substring.substring(n3 + 1);
                final int index3;
                // The text is cut at the first '?' (63), then only what follows the first '&' (38)
                // and then the first '=' (61) is kept. So get?id=5 gives get and a&name=file.zip
                // gives file.zip. A mark at position 0, or '&' or '=' in the last position, is
                // ignored.
                if ((index3 = string.indexOf(63)) > 0) {
                    string = string.substring(0, index3);
                }
                final int index4;
                if ((index4 = string.indexOf(38)) > 0 && index4 < string.length() - 1) {
                    string = string.substring(index4 + 1);
                }
                final int index5;
                if ((index5 = string.indexOf(61)) > 0 && index5 < string.length() - 1) {
                    string = string.substring(index5 + 1);
                }
            }
            // baseName removes any separator left in the derived name and maps an empty name, . or
            // .. to index.htm.
            string = baseName(string);
        }
        // A name supplied by the caller with a colon after its first character, such as e:/a.bin,
        // is treated as a full path and used unchanged. Every other name is appended to directory.
        final boolean named = null != s3 && s3.length() > 0;
        String s5;
        if (named && string.indexOf(":") > 0) {
            s5 = string;
        }
        else {
            s5 = this.directory + string;
        }
        // Starts at zero, and a zero still there after construction is reported as failure code 1,
        // so the task constructor must write a non-zero value when it succeeds.
        final int[] array2 = new int[1];
        final DownloadTask downloadTask = new DownloadTask(array2, s, s2, s5, null == s3 || s3.length() == 0, this.connectionsPerDownload, this.sliceLength);
        if (null == downloadTask) {
            this.onTaskFailed(null, 0);
            return null;
        }
        if (0 == array2[0]) {
            this.onTaskFailed(null, 1);
            return null;
        }
        downloadTask.setListener(this);
        this.activeTasks.addElement(downloadTask);
        // countActive counts only tasks whose isRunning is true. With maxDownloads 2 and two such
        // tasks, the new one is flagged with setCompleted(true) and waits for startQueuedTasks.
        if (this.countActive() < this.maxDownloads) {
            downloadTask.resume();
        }
        else {
            downloadTask.setCompleted(true);
        }
        UpdateInfo elementAt = null;
        int index6 = 0;
        // An existing history entry for the same URL, for example a restarted download, is reused
        // with its position and stored values; only its resource is pointed at the new task.
        while (index6 < this.entries.size()) {
            final UpdateInfo updateInfo2 = (UpdateInfo) this.entries.elementAt(index6);
            if (updateInfo2.title.equalsIgnoreCase(s)) {
                elementAt = updateInfo2;
                break;
            }
            ++index6;
        }
        if (null == elementAt) {
            // A new entry starts at zero progress, goes to the front, and is saved at once, so the
            // record includes it before any progress callback arrives.
            elementAt = new UpdateInfo();
            elementAt.status = 0;
            elementAt.size = 0L;
            elementAt.timestamp = 0L;
            elementAt.title = s;
            elementAt.url = s2;
            elementAt.summary = string;
            elementAt.resource = downloadTask;
            this.entries.insertElementAt(elementAt, 0);
            this.saveList();
        }
        else {
            elementAt.resource = downloadTask;
        }
        return elementAt;
    }
    
    /**
     * Keeps the text after the last slash or backslash; for example, dir\a.txt becomes a.txt.
     */
    private static String baseName(String name) {
        final int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (cut >= 0) {
            name = name.substring(cut + 1);
        }
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return "index.htm";
        }
        return name;
    }
    
    public final int countActive() {
        int n = 0;
        for (int i = 0; i < this.activeTasks.size(); ++i) {
            final DownloadTask downloadTask = (DownloadTask) this.activeTasks.elementAt(i);
            if (null != downloadTask && downloadTask.isRunning()) {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Compares each task's original URL without case and returns the first matching index in
     * activeTasks, or -1.
     */
    private int findTaskIndex(final String s) {
        final int n = -1;
        for (int i = 0; i < this.activeTasks.size(); ++i) {
            final DownloadTask downloadTask = (DownloadTask) this.activeTasks.elementAt(i);
            if (null != downloadTask && downloadTask.getOriginalUrl().equalsIgnoreCase(s)) {
                return i;
            }
        }
        return n;
    }
    
    /**
     * The order matters. The entry is detached first, the task is stopped so updateEntry saves its
     * final state, and only then is it released and removed, after which the freed slot goes to a
     * queued task. A negative index or any exception, such as an index past the end, gives false.
     */
    private boolean removeTask(final int n) {
        if (n < 0) {
            return false;
        }
        try {
            final DownloadTask downloadTask;
            if (null == (downloadTask = (DownloadTask) this.activeTasks.elementAt(n))) {
                return false;
            }
            for (int i = 0; i < this.entries.size(); ++i) {
                final UpdateInfo updateInfo;
                if ((updateInfo = (UpdateInfo) this.entries.elementAt(i)).resource == downloadTask) {
                    updateInfo.resource = null;
                    break;
                }
            }
            downloadTask.stop();
            this.updateEntry(downloadTask, true);
            downloadTask.release();
            this.activeTasks.removeElementAt(n);
            this.startQueuedTasks();
            return true;
        }
        catch (final Exception ex) {
            return false;
        }
    }
    
    /**
     * Stops and drops any task for the URL, then removes the matching history entry. Returns false
     * only when no entry matched, even if a task was removed.
     */
    public final boolean removeDownload(final String s, final boolean b) {
        final int index;
        if ((index = this.findTaskIndex(s)) >= 0) {
            this.removeTask(index);
        }
        UpdateInfo elementAt = null;
        int n = 0;
        while (n < this.entries.size()) {
            final UpdateInfo updateInfo = (UpdateInfo) this.entries.elementAt(n);
            if (null != updateInfo && updateInfo.title.equalsIgnoreCase(s)) {
                elementAt = updateInfo;
                break;
            }
            ++n;
        }
        if (null == elementAt) {
            return false;
        }
        if (b) {
            final String summary = elementAt.summary;
            final String string = summary + ".cfg";
            // Each deletion has its own try block, so a missing .cfg file does not stop the main
            // file, named by summary, from being deleted. Mode 3 is Connector.READ_WRITE, and
            // errors are ignored.
            try {
                final FileConnection fileConnection = (FileConnection)Connector.open(string, 3);
                if (null != fileConnection && fileConnection.exists()) {
                    fileConnection.delete();
                }
                fileConnection.close();
            }
            catch (final Exception ex) {}
            try {
                final FileConnection fileConnection2 = (FileConnection)Connector.open(summary, 3);
                if (fileConnection2.exists()) {
                    fileConnection2.delete();
                }
                fileConnection2.close();
            }
            catch (final Exception ex2) {}
        }
        this.entries.removeElement(elementAt);
        this.saveList();
        return true;
    }
    
    /**
     * Writes one key:value line per setting and ends with a blank line. loadSettings reads each
     * value from after its key up to the next newline, so no value may contain a newline.
     */
    private boolean saveSettings() {
        final StringBuffer sb = new StringBuffer();
        (sb.append("Directory:")).append(this.directory);
        sb.append("\n");
        (sb.append("SliceLen:")).append(this.sliceLength);
        sb.append("\n");
        (sb.append("ConnPerDownload:")).append(this.connectionsPerDownload);
        sb.append("\n");
        (sb.append("MaxDownloads:")).append(this.maxDownloads);
        sb.append("\n");
        (sb.append("History:")).append(this.historyLimit);
        sb.append("\n");
        sb.append("\n");
        try {
            WebUtils.writeRecord("download.cfg", sb.toString().getBytes(), true);
        }
        catch (final Exception ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns false and leaves the fields untouched when the record is absent, empty or missing
     * any of the five keys. A non-numeric value throws and also gives false, but fields parsed
     * before it keep their new values.
     */
    private boolean loadSettings() {
        try {
            final byte[] record;
            if (null == (record = WebUtils.readRecord("download.cfg", false)) || record.length == 0) {
                return false;
            }
            final String s = new String(record);
            if (s.indexOf("Directory:") < 0 || s.indexOf("SliceLen:") < 0 || s.indexOf("ConnPerDownload:") < 0 || s.indexOf("MaxDownloads:") < 0 || s.indexOf("History:") < 0) {
                return false;
            }
            int n = 0;
            int n2 = 0;
            // For Directory:e:/dl/ followed by a newline, the value read is e:/dl/.
            if ((n = s.indexOf("Directory:")) >= 0 && (n2 = s.indexOf("\n", n)) > 0) {
                this.directory = s.substring(n + "Directory:".length(), n2);
            }
            int n3;
            if ((n = s.indexOf("SliceLen:")) >= 0 && (n3 = s.indexOf("\n", n)) > 0) {
                this.sliceLength = Integer.parseInt(s.substring(n + "SliceLen:".length(), n3));
            }
            int n4;
            if ((n = s.indexOf("ConnPerDownload:")) >= 0 && (n4 = s.indexOf("\n", n)) > 0) {
                this.connectionsPerDownload = Integer.parseInt(s.substring(n + "ConnPerDownload:".length(), n4));
            }
            int n5;
            if ((n = s.indexOf("MaxDownloads:")) >= 0 && (n5 = s.indexOf("\n", n)) > 0) {
                this.maxDownloads = Integer.parseInt(s.substring(n + "MaxDownloads:".length(), n5));
            }
            int n6;
            if ((n = s.indexOf("History:")) >= 0 && (n6 = s.indexOf("\n", n)) > 0) {
                this.historyLimit = Integer.parseInt(s.substring(n + "History:".length(), n6));
            }
            return true;
        }
        catch (final Exception ex) {
            return false;
        }
    }
    
    // Each entry is six lines (status, timestamp, size, title, url, file) followed by a blank line
    private synchronized boolean saveList() {
        // Stops after historyLimit entries; since new entries sit at the front, the default of 50
        // writes only the 50 newest.
        int n = 0;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.entries.size() && n < this.historyLimit; ++i) {
            ++n;
            final UpdateInfo updateInfo = (UpdateInfo) this.entries.elementAt(i);
            (sb.append(updateInfo.status)).append("\n");
            (sb.append(updateInfo.timestamp)).append("\n");
            (sb.append(updateInfo.size)).append("\n");
            // Fields must not contain newlines, because loadList finds every field boundary by
            // searching for them.
            sb.append(updateInfo.title).append("\n");
            sb.append(updateInfo.url).append("\n");
            sb.append(updateInfo.summary).append("\n");
            sb.append("\n");
        }
        // These extra newlines close the record after the last entry's blank separator.
        sb.append("\n");
        sb.append("\n");
        try {
            WebUtils.writeRecord("download.list", sb.toString().getBytes(), true);
        }
        catch (final Exception ex) {
            return false;
        }
        return true;
    }
    
    /**
     * For each entry, finds five newline positions (index to index5) that end the status,
     * timestamp, size, title and url lines, and one blank-line position (index6) that ends the
     * summary line. A missing or empty field clears n2, which stops the loop and keeps the entries
     * read so far, and the method still returns true. It returns false only for a missing record,
     * one with no blank line, or a number that fails to parse.
     */
    private boolean loadList() {
        try {
            final byte[] record;
            if (null == (record = WebUtils.readRecord("download.list", false)) || record.length == 0) {
                return false;
            }
            final String s = new String(record);
            // A record with no blank line cannot hold a complete entry, so it is rejected before
            // entries is cleared; entries is cleared before parsing, so a later parse error leaves
            // only the entries read before it.
            if (s.indexOf("\n") < 0 || s.indexOf("\n\n") < 0) {
                return false;
            }
            this.entries.removeAllElements();
            int n = 0;
            int n2 = 1;
            int index;
            if ((index = s.indexOf("\n")) <= 0) {
                n2 = 0;
            }
            int index2;
            if ((index2 = s.indexOf("\n", index + "\n".length())) <= index + "\n".length()) {
                n2 = 0;
            }
            int index3;
            if ((index3 = s.indexOf("\n", index2 + "\n".length())) <= index2 + "\n".length()) {
                n2 = 0;
            }
            int index4;
            if ((index4 = s.indexOf("\n", index3 + "\n".length())) <= index3 + "\n".length()) {
                n2 = 0;
            }
            int index5;
            // Uses < where its neighbours use <=, so an empty url line is accepted, while an empty
            // status, timestamp, size, title or summary line ends parsing.
            if ((index5 = s.indexOf("\n", index4 + "\n".length())) < index4 + "\n".length()) {
                n2 = 0;
            }
            int index6;
            if ((index6 = s.indexOf("\n\n", index5 + "\n".length())) <= index5 + "\n".length()) {
                n2 = 0;
            }
            int n3 = 0;
            while (n2 != 0 && n3 < this.historyLimit) {
                ++n3;
                final UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.status = Integer.parseInt(s.substring(n, index));
                updateInfo.timestamp = Long.parseLong(s.substring(index + "\n".length(), index2));
                updateInfo.size = Long.parseLong(s.substring(index2 + "\n".length(), index3));
                updateInfo.title = s.substring(index3 + "\n".length(), index4);
                updateInfo.url = s.substring(index4 + "\n".length(), index5);
                updateInfo.summary = s.substring(index5 + "\n".length(), index6);
                this.entries.addElement(updateInfo);
                // The next entry starts right after the blank line, and all six of its positions
                // are found before the loop condition is tested again.
                n = index6 + "\n\n".length();
                if ((index = s.indexOf("\n", index6 + "\n\n".length())) <= index6 + "\n\n".length()) {
                    n2 = 0;
                }
                if ((index2 = s.indexOf("\n", index + "\n".length())) <= index + "\n".length()) {
                    n2 = 0;
                }
                if ((index3 = s.indexOf("\n", index2 + "\n".length())) <= index2 + "\n".length()) {
                    n2 = 0;
                }
                if ((index4 = s.indexOf("\n", index3 + "\n".length())) <= index3 + "\n".length()) {
                    n2 = 0;
                }
                if ((index5 = s.indexOf("\n", index4 + "\n".length())) < index4 + "\n".length()) {
                    n2 = 0;
                }
                if ((index6 = s.indexOf("\n\n", index5 + "\n".length())) <= index5 + "\n".length()) {
                    n2 = 0;
                }
            }
            return true;
        }
        catch (final Exception ex) {
            return false;
        }
    }
    
    /**
     * Finds the entry whose title matches the task's original URL, then sets status from
     * getProgress, timestamp from the total length, size from the downloaded byte count and
     * summary from the save path. b decides whether the list is saved: progress ticks skip saving
     * and state changes save.
     */
    private void updateEntry(final DownloadTask downloadTask, final boolean b) {
        UpdateInfo elementAt = null;
        int n = 0;
        while (n < this.entries.size()) {
            final UpdateInfo updateInfo = (UpdateInfo) this.entries.elementAt(n);
            if (updateInfo.title.equalsIgnoreCase(downloadTask.getOriginalUrl())) {
                elementAt = updateInfo;
                break;
            }
            ++n;
        }
        if (null != elementAt) {
            elementAt.status = downloadTask.getProgress();
            elementAt.timestamp = downloadTask.getTotalLength();
            elementAt.size = downloadTask.getDownloadedBytes();
            elementAt.summary = downloadTask.getSavePath();
            if (b) {
                this.saveList();
            }
        }
    }
    
    /**
     * Resumes flagged tasks in activeTasks order until the count reaches maxDownloads, clearing
     * each flag so no task is resumed twice. With maxDownloads 2 and one task running, only the
     * first queued task starts.
     */
    private void startQueuedTasks() {
        int n;
        if ((n = this.maxDownloads - this.countActive()) <= 0) {
            return;
        }
        for (int i = 0; i < this.activeTasks.size() && n > 0; ++i) {
            final DownloadTask downloadTask = (DownloadTask) this.activeTasks.elementAt(i);
            if (null != downloadTask && downloadTask.isCompleted()) {
                downloadTask.resume();
                downloadTask.setCompleted(false);
                --n;
            }
        }
    }
    
    /**
     * Updates the entry without saving, so frequent progress ticks cause no record write, then
     * notifies the screen.
     */
    public final synchronized void onTaskUpdated(final DownloadTask downloadTask) {
        this.updateEntry(downloadTask, false);
        if (null != this.listener) {
            this.listener.onFileDone(downloadTask);
        }
    }
    
    /**
     * Same as onTaskUpdated, except that the list is saved.
     */
    public final synchronized void onTaskChanged(final DownloadTask downloadTask) {
        this.updateEntry(downloadTask, true);
        if (null != this.listener) {
            this.listener.onFileDone(downloadTask);
        }
    }
    
    /**
     * Saves the final progress and gives the slot to a queued task. It then plays the finish sound
     * if any byte was received, or the fail sound otherwise. alertMode 2 passes the mp3 resource,
     * alertMode 1 passes 1 or -1 as the second argument, and other modes pass null and 0.
     */
    public final synchronized void onTaskFinished(final DownloadTask downloadTask) {
        this.updateEntry(downloadTask, true);
        this.startQueuedTasks();
        if (downloadTask != null) {
            final String s;
            final String lowerCase = (s = downloadTask.getSavePath()).toLowerCase();
            if (null != lowerCase && lowerCase.length() > 0 && null != this.listener && !lowerCase.endsWith(".sis") && !lowerCase.endsWith(".sisx") && !lowerCase.endsWith(".jad")) {
                lowerCase.endsWith(".jar");
            }
        }
        if (downloadTask.getDownloadedBytes() > 0L) {
            WebUtils.playSound((Settings.alertMode == 2) ? "/download/finish.mp3" : null, (Settings.alertMode == 1) ? 1 : 0);
        }
        else {
            WebUtils.playSound((Settings.alertMode == 2) ? "/download/fail.mp3" : null, (Settings.alertMode == 1) ? -1 : 0);
        }
        if (null != this.listener) {
            this.listener.onFileDone(downloadTask);
        }
    }
    
    /**
     * addDownload calls this with a null task for refused requests, which skips the entry update.
     * Queued tasks are still started, and the fail sound and onFileError with code n always
     * follow.
     */
    public final synchronized void onTaskFailed(final DownloadTask downloadTask, final int n) {
        if (null != downloadTask) {
            this.updateEntry(downloadTask, true);
        }
        this.startQueuedTasks();
        WebUtils.playSound((Settings.alertMode == 2) ? "/download/fail.mp3" : null, (Settings.alertMode == 1) ? -1 : 0);
        if (null != this.listener) {
            this.listener.onFileError(downloadTask, n);
        }
    }
}
