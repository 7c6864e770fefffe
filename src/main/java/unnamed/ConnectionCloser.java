/*
 * Runs as its own thread to tear down a CookieHttpClient: it cancels a running request, empties
 * the client's request queue, then closes and nulls its connection and input stream.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread {

	private final CookieHttpClient filterAdapter;

	ConnectionCloser(CookieHttpClient _filterBind) {
        this.filterAdapter = _filterBind;
	}

	public final void run() {
		if (CookieHttpClient.isRunning(this.filterAdapter)) {
			this.filterAdapter.cancelRequest(-1);
		}
		synchronized (CookieHttpClient.getRequestQueue(this.filterAdapter)) {
			CookieHttpClient.getRequestQueue(this.filterAdapter).removeAllElements();
		}
		try {
			if (null != CookieHttpClient.getConnection(this.filterAdapter)) {
				// If close() throws, the catch skips the remaining steps, so the input stream may
				// stay open.
				CookieHttpClient.getConnection(this.filterAdapter).close();
				CookieHttpClient.clearConnection(this.filterAdapter, (HttpConnection) null);
			}
			if (null != CookieHttpClient.getInputStream(this.filterAdapter)) {
				CookieHttpClient.getInputStream(this.filterAdapter).close();
				CookieHttpClient.clearInputStream(this.filterAdapter, (InputStream) null);
			}
		} catch (Exception ignore) {
		}
	}
}
