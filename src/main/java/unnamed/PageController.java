/*
 * Drives one browser tab: it turns a link, form or history move into a request, runs the load on a
 * background thread and rebuilds the tab's ContentPage from the result. Urls are routed to
 * PageLoader, whose stream comes back through onLoadStream and is parsed by a WmlPageLoader that
 * reports through onParserEvent, or to WmlLoader, which reports through onRequestEvent. Both paths
 * share the history list and index, the list of image loaders and loadState, and both save the
 * finished page as a cached record. Callbacks set through setCallback are cleared by every new
 * request and fire when the parser reports its finish event.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserCanvas;
import com.pellanex.xbrowser.TabBrowserScreen;
import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import com.pellanex.xbrowser.XBrowser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;

/**
 * Receives widget events from its own ContentPage and load events from the loaders it starts, so
 * each loader callback first checks that it still belongs to the current load.
 */
public final class PageController implements WidgetListener {
    private LinkAction loadCallback;
    private LinkAction delayedCallback;
    /**
     * True after resetState; setCallback type 2 sets it false, and clearSecondaryCallback only
     * runs the delayed callback while it is false.
     */
    private boolean callbacksReset = false;
    /**
     * Delay for the delayed callback in units of 100 ms, as used by onParserEvent; -1 after
     * resetState means the callback is neither scheduled nor run.
     */
    private int callbackDelay;
    private ContentPage page;
    /**
     * Visited SiteRecords; historyIndex points at the current one and entries after it are forward
     * history until findOrCreateEntry truncates them.
     */
    private ObjectList history = new ObjectList();
    private int historyIndex;
    private PageLoader pageLoader;
    private WmlPageLoader parser;
    /**
     * Image loaders for the current page; null after releaseDownloads(true) and when
     * Settings.imageQuality is 3 or more.
     */
    private ObjectList imageLoaders;
    private WmlLoader wmlLoader;
    /**
     * Set from the parser's base url in onParserEvent and cleared by releaseDownloads;
     * downloadImage needs it to build an image url.
     */
    private String imageBase;
    private BrowserCanvas canvas;
    private TabBrowserScreen uiListener;
    private String currentUrl;
    /**
     * Keyword of the last loaded entry, passed to the loaders and downloads as the referring url.
     */
    private String referrer;
    /**
     * Set to 256 when a load starts, 512 once the page header has been handled and 0 when loading
     * ends or stops.
     */
    public int loadState;
    private boolean proxyable;
    private boolean directLoad;

    /**
     * Creates a page that covers the whole display and registers this object as its listener, so
     * page events reach onWidgetEvent.
     */
    public PageController(BrowserCanvas browserCanvas, TabBrowserScreen tabBrowserScreen) {
        this.canvas = browserCanvas;
        this.uiListener = tabBrowserScreen;
        this.page = new ContentPage(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
        this.page.setBgColor(16777215);
        this.page.setListener(this);
        this.proxyable = false;
        this.directLoad = false;
    }

    public final ContentPage getPage() {
        return this.page;
    }

    /**
     * Starts a GET load of url, reusing the current history entry when the url matches it, and
     * shows the loading indicator only if this tab is visible. Mode 1 always takes the PageLoader
     * path; other urls go to PageLoader when they start with a www prefix or isExcludedHost
     * accepts them, and to WmlLoader otherwise.
     */
    public final void navigate(String url, String gotoUrl, int mode, boolean useKeyword, boolean pushHistory) {
		// Nothing loads unless Settings.hasSaved is set, and the url must pass
		// WebUtils.isLocalFile.
		if (!Settings.hasSaved) {
			uiListener.showMessage(1, null, "激活尚未成功，无法使用此服务。请重新启动程序尝试再次激活。", null);
			return;
		} else if (!WebUtils.isLocalFile(url)) {
            return;
        }

		String obj = url.toLowerCase();
        String cc = url;
        if (obj.startsWith("http://")) {
            obj = obj.substring(7);
        }
        if (obj.equals("wap.baidu.com")) {
            cc = "http://wap.baidu.com/?from=YOUR_PARTNER_ID";
        }
        if (null != cc) {
            url = cc;
        }
        String handleObj = resolveTemplates(url);
        String str2 = this.referrer;
        // 47 is '/', so contentUrl is the text after the last slash; a "javascript:" call there is
        // only followed when computeChapterUrl can turn it into a real url, and otherwise the
        // current history entry is reloaded.
        String contentUrl = handleObj.substring(handleObj.lastIndexOf(47) + 1);
        if (contentUrl.startsWith("javascript:")) {
            String chapterUrl = computeChapterUrl(gotoUrl, contentUrl.substring(11));
            if (chapterUrl == null) {
                navigateHistory(0, true);
                return;
            }
            handleObj = chapterUrl;
        }
        // A mail link is not loaded; navigateHistory(0, true) reloads the current entry instead.
        if (contentUrl.startsWith("mailto:")) {
            navigateHistory(0, true);
            return;
        }
        this.currentUrl = handleObj;
        if (this.canvas.isCurrentPage(this)) {
            this.canvas.showLoading(true, this.currentUrl);
        }
        this.loadState = 256;
		// Passing null post data means any entry with the same url, whatever its post data, is
		// reused.
		SiteRecord findOrCreateEntry = findOrCreateEntry(handleObj, null, null, null, mode);
        findOrCreateEntry.setBuffered(true);
        if (!useKeyword) {
            findOrCreateEntry.keyword = null;
        }
        // In this method the www urls are already sent to PageLoader above, so the isExcludedHost
        // call below sees proxyable true and its result comes from Settings.wapRelay.
        this.proxyable = true;
        if (this.currentUrl.indexOf("http://www.") == 0 || this.currentUrl.indexOf("https://www.") == 0) {
            this.proxyable = false;
        }

		if ( (mode == 1))
		{
			this.pageLoader = new PageLoader(this.currentUrl, str2, mode, this, findOrCreateEntry);
			new Thread(this.pageLoader).start();
		}
		else if ((  (this.currentUrl.startsWith("http://www.")) ) ||  (( this.currentUrl.startsWith("https://www.")) )) {
            this.pageLoader = new PageLoader(this.currentUrl, str2, mode, this, findOrCreateEntry);
            new Thread(this.pageLoader).start();
        } else if (isExcludedHost(this.currentUrl)) {
            this.pageLoader = new PageLoader(this.currentUrl, str2, mode, this, findOrCreateEntry);
            new Thread(this.pageLoader).start();
        } else {
            // The previous WmlLoader and image loaders are released before the new loader starts,
            // so two WML loads never write into the same page.
            if (this.wmlLoader != null) {
                this.wmlLoader.release();
                this.wmlLoader = null;
            }
			releaseDownloads(true);
            System.gc();
            this.wmlLoader = new WmlLoader(this.currentUrl, "get", (byte[]) null, str2, this.page, this, findOrCreateEntry);

			new Thread(this.wmlLoader).start();
        }
        // Runs after the thread has started, so callbacks registered before this call are dropped
        // and only ones set during the load are used by onParserEvent.
        resetState();

    }

    /**
     * Sends form data to url; gotoUrl carries the charset used to re-encode the fields,
     * requestMethod selects GET or POST, and canBeSkipped decides whether the referrer is sent.
     * Empty post data ends the call at once, before any history change.
     */
    public final void submitRequest(String url, String gotoUrl, String requestMethod, String postData, int navigateMode, boolean useDefaultKeyword, boolean canBeSkipped) {

		if (!Settings.hasSaved) {
			uiListener.showMessage(1, null, "激活尚未成功，无法使用此服务。请重新启动程序尝试再次激活。", null);
			return;
		} else if (!WebUtils.isLocalFile(url)) {
            return;
        }
        if (postData == null || postData.length() == 0) {
            return;
        }
        String handleObj = resolveTemplates(url);
        String postData1 = resolveTemplates(postData);
        // Post data and method are stored with the entry, so navigateHistory can replay this
        // request later through submitRequest.
        SiteRecord findOrCreateEntry = findOrCreateEntry(handleObj, postData1, requestMethod, gotoUrl, navigateMode);
		Runnable runnable = null;
        String str2 = null;
        findOrCreateEntry.setBuffered(true);
        if (!useDefaultKeyword) {
            findOrCreateEntry.keyword = null;
        }
        if (canBeSkipped) {
            str2 = this.referrer;
        }
        if (this.wmlLoader != null) {
            this.wmlLoader.release();
            this.wmlLoader = null;
        }
        releaseDownloads(true);
        System.gc();
        if (postData1 != null) {
            // Re-encode every name=value pair with the given charset
            String str = postData1 + "&";
            int indexOf = 0;
            int indexOf2 = str.indexOf('&', 0);
            postData1 = "";
            while (true) {
                if (indexOf2 == -1) {
                    break;
                }
                String substring2 = str.substring(indexOf, indexOf2);
                // A piece without '=' is skipped. The
                // gotoUrl argument is passed as the charset to formEncode, matching the charset
                // that handleFrameEvent sends as this parameter.
                String formEncode = substring2.indexOf('=') < 0 ? null : WebUtils.formEncode(substring2.substring(0, substring2.indexOf('=')), gotoUrl);
                String formEncode2 = WebUtils.formEncode(substring2.substring(substring2.indexOf('=') + 1), gotoUrl);
                if (formEncode != null) {
                    postData1 = postData1 + formEncode + "=" + formEncode2 + "&";
                }
                indexOf = indexOf2 + 1;
                indexOf2 = str.indexOf('&', indexOf);
            }
            postData1 = postData1.substring(0, postData1.length() - 1);
        }

		byte[] bytes = null;
        // Here proxyable keeps the value set by the last navigate call, so isExcludedHost may
        // answer differently than it would for a fresh navigate.
        if (((handleObj.startsWith("http://www.")) || handleObj.startsWith("https://www.")) || isExcludedHost(handleObj)) {
            this.pageLoader = new PageLoader(handleObj, gotoUrl, requestMethod, postData1, str2, navigateMode, this, findOrCreateEntry);
            // currentUrl is taken from the loader because PageLoader builds its own url from the
            // method and data.
            this.currentUrl = this.pageLoader.getUrl();
            runnable = this.pageLoader;
        } else {
            // For a WML GET the data is appended as a query string; for any other method it is
            // sent as the request body bytes.
            if (requestMethod.equalsIgnoreCase("get")) {
                handleObj = handleObj + "?" + postData1;
            } else if (postData1 != null) {
                bytes = postData1.getBytes();
			}
            this.wmlLoader = new WmlLoader(handleObj, requestMethod, bytes, str2, this.page, this, findOrCreateEntry);
            runnable = this.wmlLoader;
        }
        if (this.canvas.isCurrentPage(this)) {
            this.canvas.showLoading(true, this.currentUrl);
        }
        this.loadState = 256;
        if (runnable != null) {
            new Thread(runnable).start();
        }
        resetState();

    }

    /**
     * Replaces each $(name) or $name in text with the current value of the page variable of that
     * name, reading it from the variable's widget by type. Example: "a?q=$(n)&x" with n holding
     * "v" becomes "a?q=v&x"; in "$n&p=1" the name ends at '&', which stays, giving "v&p=1".
     */
    private String resolveTemplates(String text) {
        int indexOf = text.indexOf("$");
        while (indexOf >= 0) {
			String cc = text.substring(indexOf + 1, text.length());
            int indexOf2 = cc.indexOf("(");
            int indexOf3 = cc.indexOf(")");
            KeyedValue findVariable;
            // $(name) or $name terminated by '&'
            if (indexOf2 == 0) {
                indexOf2 = 1;
                if (indexOf3 == -1) {
                    indexOf3 = cc.length();
                }
            } else {
                indexOf3 = cc.indexOf("&");
                if (indexOf3 == -1) {
                    indexOf3 = cc.length();
                }
                indexOf2 = 0;
            }
            // Example: with cc "(name)&x", indexOf2 is 1 and indexOf3 is 5, giving the name
            // "name".
            String portion = cc.substring(indexOf2, indexOf3);
            findVariable = this.page.findVariable(portion);
			Object cc6;
            // An unknown variable is left as it is and the scan moves on to the next '$'.
            if (findVariable == null) {
                indexOf = text.indexOf("$", indexOf + 1);
                continue;
            }
			cc6 = findVariable.value;
			String handleObj = null;
			if (null != cc6)
			{
				if (cc6 instanceof OptionButton)
				{
					handleObj = ((OptionButton) cc6).moveUp();
				}
				else if (cc6 instanceof OptionMenu)
				{
					handleObj = ((OptionMenu) cc6).getSelectedValue();
				}
				else if (cc6 instanceof MenuItem2)
				{
					handleObj = ((MenuItem2) cc6).getWrappedText();
				}
				else if (cc6 instanceof ToggleButton)
				{
					handleObj = ((ToggleButton) cc6).getValue();
				}
				else if (cc6 instanceof RadioOption)
				{
					handleObj = ((RadioOption) cc6).getLabel2();
				}
				else if (cc6 instanceof MenuItem2)
				{
					handleObj = ((MenuItem2) cc6).getWrappedText();
				}
			}

            // The text before '$' is kept as prefix; the suffix starts after ')' in the bracket
            // form (offset +2 for '$' and ')') or at the '&' in the bare form (offset +1).
            if (indexOf == 0) {
                portion = "";
            } else {
                portion = text.substring(0, indexOf);
            }

            String substring;
			if (indexOf2 > 0) {
                if (indexOf + indexOf3 + 2 >= text.length()) {
                    substring = "";
                } else {
                    substring = text.substring(indexOf + indexOf3 + 2);
                }
            } else if (indexOf + indexOf3 + 1 >= text.length()) {
                substring = "";
            } else {
                substring = text.substring(indexOf + indexOf3 + 1);
            }
            // A variable with a null or empty value is removed together with its reference.
            if (handleObj == null || handleObj.length() <= 0) {
                text = portion + substring;
            } else {
                text = portion + handleObj + substring;
            }
			// Scanning resumes after the substituted value, so a '$' inside it is kept as it is.
			indexOf = text.indexOf("$", indexOf + (handleObj == null ? 0 : handleObj.length()));
		}
        return text;
    }

    public final String getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * Returns false whenever url contains one of the four listed host fragments; otherwise stores
     * and returns directLoad, which is true when the last url was not proxyable or
     * Settings.wapRelay is set.
     */
    private boolean isExcludedHost(String url) {
        if (url.indexOf("3g.qq.com") == -1 && url.indexOf("z.qq.com") == -1 && url.indexOf("mail.qq.com") == -1
                && url.indexOf("wap.qq.com") == -1) {
            this.directLoad = !this.proxyable || Settings.wapRelay;
            return this.directLoad;
        }
        return false;
    }

    /**
     * Restarts image loading only when the first loader still has queued work: the list is copied,
     * each loader is replaced by a new ImageLoader built from it, the old one is cancelled and the
     * new one started on its own thread.
     */
    public final void startDownloads() {
        if (this.imageLoaders != null && this.imageLoaders.size() != 0) {
            if (!((ImageLoader) this.imageLoaders.get(0)).isQueueEmpty()) {
                ObjectList freshList = new ObjectList();
                for (int i = 0; i < this.imageLoaders.size(); i++) {
                    freshList.add(this.imageLoaders.get(i));
                }
                this.imageLoaders = freshList;
                // Replace each loader with a fresh copy and restart it
				for (int i2 = 0; i2 < this.imageLoaders.size(); i2++) {
					ImageLoader oldOne = (ImageLoader) this.imageLoaders.get(i2);
                    ImageLoader imageLoader = new ImageLoader(oldOne);
					this.imageLoaders.set(imageLoader, i2);

					oldOne.cancel();
					new Thread(imageLoader).start();

				}

				System.gc();
                return;
            }
            return;
        }
        return;
    }

    /**
     * Cancels every running loader but keeps the image loader list, so startDownloads can restart
     * it later. The scroll offset and focus are saved into the current entry only when it is
     * marked hidden, which onLoadStream does for pages loaded through PageLoader.
     */
    public final void stopLoading() {
        if (this.parser != null) {
            this.parser.abort();
            this.parser = null;
        }
        if (this.pageLoader != null) {
            this.pageLoader.cancel();
            this.pageLoader = null;
        }
        releaseDownloads(false);
        if (this.wmlLoader != null) {
            this.wmlLoader.release();
            this.wmlLoader = null;
        }
        this.loadState = 0;
		SiteRecord findEntryBy = getCurrentEntry();
        if (findEntryBy != null && findEntryBy.hidden) {
            findEntryBy.listIndex = this.page.getScrollOffset();
            findEntryBy.rowIndex = this.page.getFocusIndex();

        }
        System.gc();

    }

    /**
     * True while a page loader, parser or WML loader exists, or while any image loader still has
     * queued work and has not finished.
     */
    public final boolean hasPendingDownloads() {
        if (this.pageLoader == null && this.parser == null && this.wmlLoader == null) {
            if (this.imageLoaders == null) {
                return false;
            }
            for (int i = 0; i < this.imageLoaders.size(); i++) {
				ImageLoader imageLoader = (ImageLoader) this.imageLoaders.get(i);
                if (!imageLoader.isQueueEmpty() && !imageLoader.isFinished()) {
					return true;
                }
            }
			return false;
        }
		return true;
    }

    public final boolean isLoading() {
        if (this.pageLoader == null && this.parser == null && this.wmlLoader == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the next entry for a positive type, the current one for 0 and the previous one for a
     * negative type, or null at either end or on an empty history. With previousOnly true it only
     * peeks; with false it also moves historyIndex.
     */
    public final SiteRecord getHistoryEntry(int type, boolean previousOnly) {

		if (this.history.size() == 0) {
            return null;
        }
        SiteRecord entry;
        if (type > 0) {
            if (this.historyIndex < this.history.size() - 1) {
                int index = this.historyIndex + 1;
                entry = (SiteRecord) this.history.get(index);
                if (!previousOnly) {
                    this.historyIndex = index;
                }
            } else {
                return null;
            }
        } else if (type >= 0) {
            entry = (SiteRecord) this.history.get(this.historyIndex);
        } else if (this.historyIndex > 0) {
                int index2 = this.historyIndex - 1;
                entry = (SiteRecord) this.history.get(index2);
                if (!previousOnly) {
                    this.historyIndex = index2;
                }
            } else {
                return null;
        }
        return entry;
    }

    /**
     * Pages a cached multi-page entry, and only when Settings.pagedMode is set and a cache exists.
     * -2 moves to the previous page, -1 to the next, and 0 or more jumps to that index clamped to
     * the cache size. Reloading the same page does nothing.
     */
    public final void jumpToPage(int offset) {
        // The chosen page is read from the cache by a new PageLoader for the entry's url;
        // onLoadStream later passes entry.cachePos to the parser.
        SiteRecord entry = getCurrentEntry();
		if (Settings.pagedMode && entry != null && entry.cache != null) {
			int newIndex = -1;
			if (offset == -2 && entry.cachePos > 0) {
                newIndex = entry.cachePos - 1;
            } else if (offset == -1 && entry.cachePos < entry.cache.size() - 1) {
                newIndex = entry.cachePos + 1;
            } else if (offset >= 0) {
				newIndex = Math.min(entry.cache.size() - 1, Math.max(0, offset));
            }
            if (newIndex != -1 && newIndex != entry.cachePos) {
                if (this.canvas.isCurrentPage(this)) {
                    this.canvas.showLoading(true, this.currentUrl);
                }
                this.loadState = 256;
                // Both positions are reset to -1 so the saved scroll and focus of the page being
                // left are not applied to the new one.
                entry.rowIndex = -1;
                entry.listIndex = -1;
                entry.cachePos = newIndex;
                this.pageLoader = new PageLoader(entry.title, null, entry.priority, this, entry);
                new Thread(this.pageLoader).start();
                resetState();
            }
        }
    }

    public final void openUrl(String url, boolean useKeyword) {

		if (url.length() > 0) {
            String baseUrl = this.page.getBaseUrl();
            String substring;
            if (url.indexOf("wtai://") == 0) {
                substring = url.substring(url.lastIndexOf(';') + 1);
                try {
                    XBrowser.self.platformRequest("tel:" + substring);
					return;
                } catch (Exception exc) {
                    return;
                }
            } else if (url.indexOf("mailto:") == 0) {
                navigateHistory(0, true);
                return;
            } else if (WebUtils.isLocalFile(url) || WebUtils.isLocalFile(baseUrl)) {
				stopLoading();
                navigate(WebUtils.resolveUrl(url, this.page.getBaseUrl()), this.page.getUrl(), 2, useKeyword, true);
                return;
            } else {
                return;
            }
        }

	}

    /**
     * Type 0 sets the callback run when the page finishes loading, type 2 sets the delayed one and
     * marks it as not reset; an unknown type returns false.
     */
    public final boolean setCallback(int callbackType, LinkAction callback) {

		if (callbackType == 0) {
            this.loadCallback = callback;
            return true;
        } else if (callbackType == 1) {
			return true;
        } else if (callbackType == 2) {
			this.delayedCallback = callback;
            this.callbacksReset = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears both callbacks and sets the delay to -1, so a new load runs nothing that an earlier
     * page asked for.
     */
    private void resetState() {
        this.loadCallback = null;
        this.delayedCallback = null;
        this.callbacksReset = true;
        this.callbackDelay = -1;
    }

    /**
     * Adjusts the delay before it is used in units of 100 ms: 5 gives 10, 100 gives 150, 500 stays
     * 500, and 1500 is capped at 1000; values from 200 to 1000 are kept as they are.
     */
    public final void setPendingDelay(int delay) {

		if (delay < 20) {
			this.callbackDelay = delay + delay;
        } else if (delay < 200) {
			this.callbackDelay = delay + 50;
        } else if (delay > 1000) {
			this.callbackDelay = 1000;
        } else {
			this.callbackDelay = delay;
        }

	}

    /**
     * Runs the delayed callback at once, and only if it was set through setCallback and has not
     * been cleared by resetState.
     */
    public final void clearSecondaryCallback() {
        if (null != this.delayedCallback && !this.callbacksReset) {
            this.delayedCallback.execute(null, 0);
            this.delayedCallback = null;
        }
    }

    public final void addBookmark() {
        SiteRecord findEntryBy = getCurrentEntry();
		if (findEntryBy != null) {

            // The bookmark label is the entry's keyword, or its title when the keyword is null.
            String str2 = findEntryBy.keyword == null ? findEntryBy.title : findEntryBy.keyword;
            SiteRecord.addTypeOne(findEntryBy.url, str2, findEntryBy.icon, findEntryBy.title, findEntryBy.category, findEntryBy.description, findEntryBy.footer, findEntryBy.priority);

			Settings.save();
			MessageBox.show("已添加到书签", 2000);
		}
	}

    /**
     * Builds the image url from Settings.primaryHost, the current image base, the block's priority
     * and its extension, and queues it with DownloadManager. Returns true when the download was
     * added or the flag array reports it, and false when no image base is known yet.
     */
    public final boolean downloadImage(ImageBlock imageBlock) {

		if (imageBlock == null || this.imageBase == null) {
            return false;
        }
        String str = "http://" + Settings.primaryHost + this.imageBase + "image/" + imageBlock.getPriority() + imageBlock.getExtension();
        boolean[] preferVideo = {false};
		UpdateInfo info = DownloadManager.getInstance().addDownload(preferVideo, str, this.referrer, null, true, true);
        if (null != info || preferVideo[0]) {
            return true;
        }
        return false;
    }

    /**
     * Events from widgets other than this controller's page are ignored.
     */
    public final void onWidgetEvent(Widget widget, int event, Object obj, int button) {
		if (widget == this.page) {
			handleFrameEvent((ContentPage) widget, event, obj, button);
        }
    }

    /**
     * Handles the response of a PageLoader; a loader that is no longer the current one is ignored,
     * so a response from a superseded load never touches the page.
     */
    public final void onLoadStream(PageLoader loader, DataInputStream dataInputStream) {
		if (loader != this.pageLoader) {
            return;
        }
        // The url is captured before the null-stream branch can overwrite currentUrl, so the
        // download uses the requested url.
        String url = this.currentUrl;
        boolean failed = false;

        try {
            if (dataInputStream == null) {
                // Not a page: hand the url over to the download manager
                if (this.parser != null) {
                    this.parser.abort();
                    this.parser = null;
                }

				releaseDownloads(true);
				System.gc();

				// The entry pushed for this url is removed and the previous page becomes current
				// again, its keyword becoming the referrer of the download.
				if (this.historyIndex >= 1) {
					this.history.removeAt(this.history.size() - 1);

					this.historyIndex = this.history.size() - 1;
                    this.currentUrl = ((SiteRecord) this.history.get(this.historyIndex)).getKeyword();
                }

				boolean[] preview = new boolean[1];
				UpdateInfo info = DownloadManager.getInstance().addDownload(preview, WebUtils.resolveUrl(url, this.page.getBaseUrl()), this.currentUrl, null, true, true);
				if (this.canvas.isCurrentPage(this)) {
					// A null result shows the already-exists message when the flag is set and the
					// failure message otherwise; a non-null result shows the added message.
					if (null == info) {
						if (preview[0]) {
							MessageBox.show("下载任务已存在，可进入［下载管理］查看。", 2000);
						} else {
							MessageBox.show("添加下载任务失败。", 2000);
						}
					} else {
						MessageBox.show("已加入到下载任务中，可进入［下载管理］查看。", 2000);
					}
				}
			} else {
                this.page.clearPage();
                if (this.parser != null) {
                    this.parser.abort();
                    this.parser = null;
                }
				releaseDownloads(true);
				resetState();
				System.gc();
				SiteRecord findEntryBy = getCurrentEntry();
                // Marking the entry hidden lets stopLoading store its scroll position for the
                // restore at the end of this method.
                findEntryBy.hidden = true;
                // The cache key is built from the hash codes of the url and, when present, the
                // post data, the same key cacheEntry uses in its record name.
                String str = "" + findEntryBy.title.hashCode();
                if (findEntryBy.category != null) {
                    str = str + "_" + findEntryBy.category.hashCode();
                }
				// A fresh network load drops the entry's old page cache; a cached load keeps it,
				// and the key is then given to the image loader and parser as a read key instead
				// of a write key.
				boolean isFromCache = loader.isFromCache();
                if (!isFromCache) {
                    findEntryBy.clearCache();
                }
				// Images are loaded only while Settings.imageQuality is below 3. Otherwise imageLoaders
				// keeps whatever releaseDownloads left, which is null.
				if (Settings.imageQuality < 3) {
					this.imageLoaders = new ObjectList();
					ImageLoader imageLoader = new ImageLoader(isFromCache ? str : null, isFromCache ? null : str, this);
					imageLoader.setReferer(loader.getReferer());
					this.imageLoaders.add(imageLoader);
				}
				this.parser = new WmlPageLoader(dataInputStream, this, this.page, this.imageLoaders, isFromCache ? str : null, isFromCache ? null : str, this, Settings.pagedMode, Settings.pagedMode ? findEntryBy.cachePos : 0);

				// Parsing runs in this loader thread; the parser reports progress through
				// onParserEvent while it runs.
				this.parser.parsePage();
				if (this.parser.isAborted()) {
					releaseDownloads(false);
                } else {
                    if (!loader.isFromCache()) {
                        cacheEntry(findEntryBy, loader.isGzipped(), false);
                    }
					// In paged mode the parsed pages are stored once, so later jumpToPage calls
					// reuse them.
					if (Settings.pagedMode && findEntryBy.cache == null) {
						findEntryBy.cache = this.parser.getPages();

					}
					if (this.imageLoaders != null) {
						for (int i = 0; i < this.imageLoaders.size(); i++) {
							ImageLoader imageLoader2 = (ImageLoader) this.imageLoaders.get(i);
							if (!imageLoader2.isRunning()) {
								new Thread(imageLoader2).start();
							}
						}
					}
                }
			}
			// The completion sound is played only when no image loaders exist; with
			// Settings.alertMode 2 it plays a sound file, and with 1 the second argument is 1.
			if ( (this.imageLoaders == null ? true : this.imageLoaders.size() == 0 ) ) {
                WebUtils.playSound((Settings.alertMode == 2 ? "/page/complete.mp3" : null), Settings.alertMode == 1 ? 1 : 0);
            }
            SiteRecord findEntryBy2 = getCurrentEntry();
            if (findEntryBy2 != null) {
                this.page.scrollAndFocus(findEntryBy2.listIndex, findEntryBy2.rowIndex);

			}
		} catch (Exception e) {
            failed = true;
			releaseDownloads(false);
            if (this.canvas.isCurrentPage(this)) {
                String str2 = "";
				if (e instanceof EOFException) {
					str2 = "（错误码：10001）";
                } else if (e instanceof IOException) {
                    str2 = "（错误码：" + e.getMessage() + "）";
                } else if (e instanceof IllegalArgumentException) {
                    str2 = "（错误码：10002）";
                }
                if (!loader.isCancelled()) {
                    this.uiListener.showMessage(0, this.currentUrl, "页面不完整，请点击刷新。" + str2, null);
                }
            }
        } finally {
            // The loader is always cancelled, but the shared state is cleaned only when it is
            // still the current loader, since a newer navigate may already have replaced it.
            loader.cancel();

			if (loader == this.pageLoader) {
                if (this.parser != null) {
                    this.parser.abort();
                    this.parser = null;
                }
                if (this.canvas.isCurrentPage(this)) {
                    this.canvas.showLoading(false, failed ? null : url);
                }
				this.pageLoader = null;
            }
        }

	}

    /**
     * Stale loaders are ignored; for the current one the loader is dropped, state is reset and the
     * message is shown only when this tab is visible.
     */
    public final void onLoadError(PageLoader loader, String message) {
		if (loader != this.pageLoader) {
            return;
        }
		this.pageLoader.cancel();
		this.pageLoader = null;
		this.loadState = 0;

		if (this.canvas.isCurrentPage(this)) {
			this.uiListener.showMessage(0, this.currentUrl, message, null);
			this.canvas.showLoading(false, null);
		}

	}

    /**
     * Handles parser events for the current PageLoader load only. Event 1 records the page title
     * and url in the entry and saves it, event 2 marks the end of loading and runs the callbacks,
     * and event 3 writes the entry's buffer size into the int array passed as obj.
     */
    public final void onParserEvent(WmlPageLoader loader, int eventType, Object obj) {
        SiteRecord findEntryBy;
        if (this.pageLoader == null || this.parser != loader) {
            return;
        }
        if (eventType == 1) {
            SiteRecord findEntryBy2 = getCurrentEntry();
			// In paged mode an entry that already has cached pages keeps its stored data, so
			// paging does not overwrite it.
			if (findEntryBy2 != null && (!Settings.pagedMode || findEntryBy2.cache == null)) {
				findEntryBy2.url = this.page.getTitle();
                findEntryBy2.keyword = this.page.getUrl();
                findEntryBy2.icon = this.page.getRootElement();
                SiteRecord.addTypeTwo(findEntryBy2.url, findEntryBy2.keyword, findEntryBy2.icon, findEntryBy2.title, findEntryBy2.category, findEntryBy2.description, findEntryBy2.footer, findEntryBy2.priority);
				Settings.save();

			}
			this.imageBase = loader.getBaseUrl();
            if (this.canvas.isCurrentPage(this)) {
                UiTheme.contentPanel.setTitle(findEntryBy2.url);
                UiTheme.contentPanel.setInput(findEntryBy2.keyword);
                UiTheme.contentPanel.setSizeInternal(1, 100);
            }
            this.referrer = findEntryBy2.getKeyword();
            this.loadState = 512;
        } else if (eventType == 2) {
            if (this.canvas.isCurrentPage(this)) {
                UiTheme.contentPanel.setSizeInternal(0, 100);
			}
            this.loadState = 0;
            boolean z = false;
            // Callbacks do not run for pages served from the cache, so replaying history does not
            // repeat them.
            boolean isFromCache = this.pageLoader != null ? this.pageLoader.isFromCache() : false;

			if (this.loadCallback != null && !isFromCache) {
                // An empty page is dropped from the history
                if (this.page != null && this.page.getContentHeight() <= 0) {
                    this.history.get(this.historyIndex);
                    this.history.removeAt(this.historyIndex);
                    this.historyIndex = this.history.size() - 1;
                    z = true;
                }
				this.loadCallback.execute(null, 0);
				this.loadCallback = null;
			}
            if (this.delayedCallback != null && !isFromCache) {
                if (this.page != null && this.page.getContentHeight() <= 0 && !z) {
                    this.history.get(this.historyIndex);
                    this.history.removeAt(this.historyIndex);
                    this.historyIndex = this.history.size() - 1;
                }
				// A delay of 5 schedules a RepaintTask after 500 ms; 0 runs the callback now; -1
				// from resetState does nothing.
				if (this.callbackDelay > 0) {
					new Timer().schedule(new RepaintTask(this, this), (long) (this.callbackDelay * 100));
				} else if (this.callbackDelay == 0) {
                    this.delayedCallback.execute(null, 0);
                    this.delayedCallback = null;
                }
            }
        } else if (eventType == 3 && (findEntryBy = getCurrentEntry()) != null && findEntryBy.buffer != null && obj != null) {
            int[] iArr = (int[]) obj;
            iArr[0] = findEntryBy.buffer.size();
        }
    }

    /**
     * Handles events from a WmlLoader. 16 starts a new page with a fresh image loader list, 1
     * records the page in history, 2 caches the page and starts image loading, and 3 reports an
     * error. Events 4 to 8 first drop the last history entry so the loaded one is not kept, then
     * load obj in a new request or move through history.
     */
    public final void onRequestEvent(WmlLoader loader, int event, Object obj) {
        if (event == 16) {
            this.page.clearPage();
            this.imageLoaders = new ObjectList();
            loader.setCache(this.imageLoaders);
        } else if (event == 1) {
			SiteRecord findEntryBy = getCurrentEntry();

			if (findEntryBy != null) {
                findEntryBy.url = this.page.getTitle();
                findEntryBy.keyword = this.page.getUrl();
                findEntryBy.icon = this.page.getRootElement();
				SiteRecord.addTypeTwo(findEntryBy.url, findEntryBy.keyword, findEntryBy.icon, findEntryBy.title, findEntryBy.category, findEntryBy.description, findEntryBy.footer, findEntryBy.priority);
				this.referrer = findEntryBy.getKeyword();
                Settings.save();

				}

			if (this.canvas.isCurrentPage(this)) {
				UiTheme.contentPanel.setTitle(this.page.getTitle());
				UiTheme.contentPanel.setInput(this.page.getUrl());
				UiTheme.contentPanel.setSizeInternal(1, 100);
			}

			this.loadState = 512;

		} else if (event == 2) {
			SiteRecord findEntryBy2 = getCurrentEntry();
			if (!loader.isFromCache()) {
				// The third argument marks the record as coming from the WML path, written as the
				// second flag byte by cacheEntry.
				cacheEntry(findEntryBy2, loader.isGzipped(), true);

			}

			if (this.imageLoaders != null && this.imageLoaders.size() > 0) {
				for (int i = 0; i < this.imageLoaders.size(); i++) {
					new Thread((ImageLoader) this.imageLoaders.get(i)).start();

				}
			}

			if (this.canvas.isCurrentPage(this)) {
				UiTheme.contentPanel.setSizeInternal(0, 100);
				this.canvas.showLoading(false, this.wmlLoader.getUrl());
			}
			this.loadState = 0;
			this.wmlLoader = null;
		} else if (event == 3) {
			stopLoading();
			if (this.canvas.isCurrentPage(this)) {
				this.uiListener.showMessage(0, this.currentUrl, (String) obj, null);
				this.canvas.showLoading(false, null);
			}
		} else if (event == 4) {
			if (this.history.size() > 0) {

				this.history.removeAt(this.history.size() - 1);
				this.historyIndex = this.history.size() - 1;
			}
			// Mode 1 sends the new url to PageLoader regardless of its host.
			navigate((String) obj, null, 1, true, true);
		} else if (event == 6) {
			if (this.history.size() > 0) {

				this.history.removeAt(this.history.size() - 1);
				this.historyIndex = this.history.size() - 1;
			}
			this.uiListener.navigateHistory(-1);
		} else if (event == 7) {
			if (this.history.size() > 0) {

				this.history.removeAt(this.history.size() - 1);
				this.historyIndex = this.history.size() - 1;
			}
			this.uiListener.navigateHistory(0);
		} else if (event == 5) {
			String str = (String) obj;
			if (this.history.size() > 0) {
				this.history.removeAt(this.history.size() - 1);
				this.historyIndex = this.history.size() - 1;
			}
			navigate(str, null, 2, true, true);
		} else if (event == 8) {
			if (this.history.size() > 0) {
				this.history.removeAt(this.history.size() - 1);
				this.historyIndex = this.history.size() - 1;
			}
			// obj is replayed as a form submission through the same code that handles a pressed
			// submit control.
			handleFrameEvent(this.page, 16387, obj, 1);
		}

	}

    /**
     * Returns the current entry when its url matches case-insensitively and the post data is null
     * or matches the stored category; otherwise forward entries are dropped and a new entry is
     * appended. Example: history [A, B, C] at index 0 with a new url D becomes [A, D] at index 1.
     */
    private SiteRecord findOrCreateEntry(String url, String keyword, String category, String footer, int priority) {
        if (this.history.size() > 0) {
            SiteRecord find = (SiteRecord) this.history.get(this.historyIndex);
			if ( (find.title.equalsIgnoreCase(url)) ) {
				if (keyword == null) {
					return find;
				}
				if (keyword.equalsIgnoreCase(find.category)) {
					return find;
				}
			}
		}
		SiteRecord create = new SiteRecord(0, 0L, null, null, null, url, keyword, category, footer, priority);
		// Drop the forward history
		for (int i = this.history.size() - 1; i > this.historyIndex; i--) {
			this.history.removeAt(i);
		}
		this.history.add(create);
		this.historyIndex = this.history.size() - 1;

		return create;
	}

    public final SiteRecord getCurrentEntry() {
        if (this.history.size() == 0 || this.historyIndex < 0 || this.historyIndex >= this.history.size()) {
            return null;
        }
        return (SiteRecord) this.history.get(this.historyIndex);
    }

    /**
     * Turns a previous or next chapter script into a url by changing the number between the last
     * ',' (44) and the last '.' (46), and only for gotoUrl under one fixed prefix; it returns null
     * otherwise. Example: ",1234.htm" with next gives ",12341.htm", ",12341.htm" with next gives
     * ",12342.htm", and with previous gives ",1234.htm" because a result of 0 drops the digit.
     */
    private static String computeChapterUrl(String gotoUrl, String templateScript) {
        String str = null;
        if (gotoUrl == null || !gotoUrl.startsWith("http://html.hjsm.tom.com/html/")) {
            return null;
        }
        if (templateScript.equals("fnPrevChapter()") || templateScript.equals("fnNextChapter()")) {
            int lastIndexOf = gotoUrl.lastIndexOf(46);
            int lastIndexOf2 = gotoUrl.lastIndexOf(44, lastIndexOf - 1);
            // A gap of 5 means four characters between ',' and '.', the first chapter, which has
            // no previous one.
            if (lastIndexOf - lastIndexOf2 == 5) {
                if (templateScript.equals("fnNextChapter()")) {
                    str = gotoUrl.substring(0, lastIndexOf) + "1" + gotoUrl.substring(lastIndexOf);
                }
            } else if (lastIndexOf - lastIndexOf2 == 6) {
                try {
                    // A non-digit before '.' makes parseInt throw, and the method then returns
                    // null.
                    int parseInt = Integer.parseInt(gotoUrl.substring(lastIndexOf - 1, lastIndexOf));
                    int i = templateScript.equals("fnNextChapter()") ? parseInt + 1 : parseInt - 1;
                    str = gotoUrl.substring(0, lastIndexOf - 1) + (i > 0 ? Integer.toString(i) : "") + gotoUrl.substring(lastIndexOf);
                } catch (Exception e) {
                }
            }
        }
        return str;
    }

    /**
     * Handles events raised by the page: 259 follows a link or special marker, 16387 submits a
     * form or jumps to a page, and 16389 loads a url given as text. Each path stops the current
     * load before starting a new one.
     */
    private void handleFrameEvent(ContentPage contentPage, int eventType, Object obj, int button) {
        if (eventType == 259) {
            String str = (String) obj;
			String baseUrl = contentPage.getBaseUrl();

			// This marker asks to download the image widget that has focus, and this tab shows the
			// result only while it is visible.
			if (str.equals("||imagedownloadable||")) {
                if (str.equals("||imagedownloadable||")) {
				    ImageBlock imageBlock = (ImageBlock) contentPage.getFocusedWidget();
                    if (downloadImage(imageBlock)) {
						if (!this.canvas.isCurrentPage(this)) {
							return;
						}
						MessageBox.show("已加入到下载任务中，可进入［下载管理］查看。", 2000);
					} else if (this.canvas.isCurrentPage(this)) {
						MessageBox.show("添加下载任务失败。", 2000);
					}
				} else {
					boolean[] existed = new boolean[1];
					UpdateInfo addDownload = DownloadManager.getInstance().addDownload(existed, WebUtils.resolveUrl(str, contentPage.getBaseUrl()), this.referrer, null, true, true);
					if (this.canvas.isCurrentPage(this)) {
						if (null != addDownload) {
							MessageBox.show("已加入到下载任务中，可进入［下载管理］查看。", 2000);
						} else if (existed[0]) {
							MessageBox.show("下载任务已存在，可进入［下载管理］查看。", 2000);
						} else {
							MessageBox.show("添加下载任务失败。", 2000);
						}
					}
				}
			} else if (str.startsWith("wtai://")) {
                String substring = str.substring(str.lastIndexOf(';') + 1);
                try {
                    XBrowser.self.platformRequest("tel:" + substring);
					return;
                } catch (Exception exc) {
                    return;
                }
            } else if (str.startsWith("mailto:")) {
                navigateHistory(0, true);
                return;
            } else if (!str.startsWith("#@[pagination")) {
                if (WebUtils.isLocalFile(str) || WebUtils.isLocalFile(baseUrl)) {
                    stopLoading();
                    navigate(WebUtils.resolveUrl(str, contentPage.getBaseUrl()), contentPage.getUrl(), 0, true, true);
                    return;
                }
                return;
            } else if (str.equals("#@[pagination-prev]@#")) {
                jumpToPage(-2);
                return;
            } else if (str.equals("#@[pagination-next]@#")) {
				jumpToPage(-1);
                return;
            } else {
                return;
            }
        } else if (eventType == 16386) {
            if (this.parser != null) {
                return;
            }
        } else if (eventType == 16387) {
			// Only button 1 submits; label is the target url and accessorPrefix the method, or the
			// page jump marker.
			if (button == 1) {
				stopLoading();
				ValueProperty valueProperty = (ValueProperty) obj;
				String absOptionUrl = valueProperty.label;
				String accessorPrefix = valueProperty.accessorPrefix;
				if (accessorPrefix.equals("#@[pagination-goto]@#")) {
					KeyedValue keyedValue2 = (KeyedValue) valueProperty.events.get(0);
					int pageIndex = 0;
					if (keyedValue2.value instanceof OptionMenu) {
						// The selected option text must be a number; it is passed to jumpToPage,
						// which clamps it to the cache size.
						pageIndex = Integer.parseInt(((OptionMenu) keyedValue2.value).getSelectedValue());
					}
					jumpToPage(pageIndex);
				} else {
					// The page's charset, or "gb2312" when the page has none, is passed to
					// submitRequest as its gotoUrl so the fields are encoded with it.
					String charset = contentPage.getCharset() == null ? "gb2312" : contentPage.getCharset();
					String str3 = "";
					int i = 0;
					String str4 = null;
					// Collect the form fields as name=value pairs
					for (int i2 = 0; i2 < valueProperty.events.size(); i2++) {
						KeyedValue keyedValue = (KeyedValue) valueProperty.events.get(i2);
						if (keyedValue.value instanceof ToggleButton) {
							ToggleButton toggleButton = (ToggleButton) keyedValue.value;
							str3 = str3 + keyedValue.key + "=" + (toggleButton.isSelected() ? "1" : "0") + "&";
						} else if (keyedValue.value instanceof OptionMenu) {
							str3 = str3 + keyedValue.key + "=" + ((OptionMenu) keyedValue.value).getSelectedValue() + "&";
						} else if (keyedValue.value instanceof OptionButton) {
							str3 = str3 + keyedValue.key + "=" + ((OptionButton) keyedValue.value).moveUp() + "&";
						} else if (keyedValue.value instanceof NamedList) {
							if (str4 == null || !keyedValue.key.equals(str4)) {
								i = 1;
								str4 = keyedValue.key;
							}
							if (i != 0) {
								str3 = str3 + keyedValue.key + "=" + ((NamedList) keyedValue.value).findFirstEntry().getLabel2() + "&";
								i = 0;
							}
						} else if (keyedValue.value instanceof String) {
							// String fields with a null key or a key wrapped in "##(" and ")##"
							// are not sent.
							if (!(keyedValue.key == null || (keyedValue.key.startsWith("##(") && keyedValue.key.endsWith(")##")))) {
								str3 = str3 + keyedValue.key + "=" + ((String) keyedValue.value) + "&";
							}
						} else if ((keyedValue.value instanceof MenuItem2) && keyedValue == valueProperty.pendingEvent) {
							str3 = str3 + keyedValue.key + "=" + ((MenuItem2) keyedValue.value).getWrappedText() + "&";
						}
					}
					// A form with no fields becomes a plain GET of the target url without the
					// keyword.
					if (str3.length() <= 0) {
						if (WebUtils.isLocalFile(absOptionUrl)) {
							navigate(absOptionUrl, "", 0, false, true);
							return;
						}
						return;
					} else {
						// The trailing '&' is removed, and valueProperty.changed decides whether
						// the referrer is sent.
						submitRequest(absOptionUrl, charset, accessorPrefix, str3.substring(0, str3.length() - 1), 0, false, valueProperty.changed);
					}
				}
			}
		} else if (eventType == 16389) {
			String str5 = (String) obj;
			String baseUrl2 = contentPage.getBaseUrl();
			if (str5 != null && str5.length() != 0) {
				if (str5.startsWith("wtai://")) {
					String substring2 = str5.substring(str5.lastIndexOf(';') + 1);
					try {
						XBrowser.self.platformRequest("tel:" + substring2);
					} catch (Exception exc) {
						return;
					}
				} else if (WebUtils.isLocalFile(str5) || WebUtils.isLocalFile(baseUrl2)) {
					stopLoading();
					navigate(WebUtils.resolveUrl(str5, baseUrl2), contentPage.getUrl(), 0, false, true);
				}
			} else {
				return;
			}
		}
	}

    /**
     * Cancels every image loader; with releaseList true it also empties and drops the list, while
     * false keeps it so startDownloads can reuse it. imageBase is cleared only when a list exists.
     */
    private synchronized void releaseDownloads(boolean releaseList) {
        if (this.imageLoaders == null) {
            return;
        }
        for (int i = 0; i < this.imageLoaders.size(); i++) {
            ((ImageLoader) this.imageLoaders.get(i)).cancel();
        }
        if (releaseList) {
            this.imageLoaders.clear();
            this.imageLoaders = null;
        }
        this.imageBase = null;
        System.gc();

    }

    /**
     * Writes the entry's buffered page as a record whose name is built from the url hash and, when
     * present, the post data hash. The record holds a gzip flag byte, a flag byte for the WML
     * path, then the page bytes; it is written only when buffer, keyword and title are set, and a
     * failure leaves the entry buffered.
     */
    private static void cacheEntry(SiteRecord entry, boolean gzipped, boolean isJavaPage) {
        if (entry.buffer != null && entry.keyword != null && entry.title != null) {
            try {
                byte[] byteArray;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(gzipped ? 1 : 0);
                byteArrayOutputStream.write(isJavaPage ? 1 : 0);
                byteArrayOutputStream.write(entry.buffer.toByteArray());
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                byteArray = byteArrayOutputStream.toByteArray();
				WebUtils.writeRecord("page_" + entry.title.hashCode() + (entry.category != null ? "_" + entry.category.hashCode() : "") + "_cache", byteArray, true);

                entry.setBuffered(false);
				System.gc();

			} catch (Exception e) {
				e.printStackTrace();
            }
        }
    }

    /**
     * Peeks first so an empty or missing entry leaves the current load running; only then is the
     * load stopped and the index moved. Because historyIndex already points at the target, the
     * navigate or submitRequest call reuses that entry and forward history is kept.
     */
    public final void navigateHistory(int type, boolean previousOnly) {
        SiteRecord historyEntry = getHistoryEntry(type, true);
        if (historyEntry != null && historyEntry.getTitle().length() != 0) {
            stopLoading();
            historyEntry = getHistoryEntry(type, false);
			// An entry without stored post data is reloaded with navigate; otherwise its stored
			// charset, method and post data are sent again through submitRequest.
			if (historyEntry.getCategory() == null || historyEntry.getCategory().length() == 0) {
				navigate(historyEntry.getTitle(), historyEntry.getKeyword(), historyEntry.getPriority(), previousOnly || type != 0, true);
			} else {
                submitRequest(historyEntry.getTitle(), historyEntry.getFooter(), historyEntry.getDescription(), historyEntry.getCategory(), historyEntry.getPriority(), previousOnly || type != 0, false);

			}
		}
	}
}
