/*
 * Record of a download entry; index -1 and empty strings mark fields not yet filled.
 */
package unnamed;

public final class DownloadInfo {
	public int index = -1;
	public String title = "";
	public String url = "";
	public String description = "";

	public DownloadInfo() {}
}
