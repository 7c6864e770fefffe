/*
 * Holds one update entry's status, title, link, summary, timestamp, size and download task; the
 * text fields start empty rather than null.
 */
package unnamed;

public final class UpdateInfo {
    public int status = 0;
    public String title;
    public String url;
    public String summary;
    public long timestamp;
    public long size = 0;
    public DownloadTask resource;

    public UpdateInfo() {
        this.timestamp = 0;
        this.summary = "";
        this.url = "";
        this.title = "";
        this.resource = null;
    }
}
