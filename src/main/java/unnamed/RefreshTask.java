/*
 * A TimerTask that, each time the timer fires, calls onTimeout on the DownloadTask given at
 * construction, or does nothing if that was null.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private DownloadTask refresher = null;

    public RefreshTask( DownloadTask uso ) {
        refresher = uso;
    }

    public final void run() {
        if( null != refresher ) {
            refresher.onTimeout();
        }
    }

}
