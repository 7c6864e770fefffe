package unnamed;

/**
 * Fixed pool of 20 HTTP channels, created once when first needed.
 */
final class ChannelPool {
	private CookieHttpClient[] channels;
	private boolean[] inUse;
	private static ChannelPool instance = null;

	private ChannelPool() {
		channels = new CookieHttpClient[20];
		inUse = new boolean[channels.length];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new CookieHttpClient();
			// The tag is the channel's slot index, so callbacks can tell which channel they came
			// from.
			channels[i].setCallbackTag(i);
			inUse[i] = false;
		}
	}

	public static ChannelPool getInstance() {
		if (instance == null) {
			instance = new ChannelPool();
		}
		return instance;
	}

	/**
	 * Submits a request on the cursor's channel, first claiming a free
	 * channel when the cursor holds no valid channel index.
	 * 
	 * @param accessChannelIndex the channel cursor; receives the claimed
	 *            channel and the request id
	 * @param url the request URL
	 * @param method the request method
	 * @param httpHeaders header key/value pairs
	 * @param requestParams not used
	 * @param eventHandler handles the request's events
	 * @return true if request is submitted
	 */
	public final boolean start(Cursor accessChannelIndex, String url, String method,
			KeyValuePair[] httpHeaders, KeyValuePair[] requestParams, DownloadTask eventHandler) {

		// Only a cursor without a valid slot claims a new one; a cursor that already has a slot
		// reuses it.
		if (accessChannelIndex.index < 0 || accessChannelIndex.index >= 20) {
			// claim a free channel
			for (int i = 0; i < channels.length; i++) {
				if (inUse[i] == false) {
					inUse[i] = true;
					accessChannelIndex.index = i;
					break;
				}
			}
		}

		// When all 20 slots are in use, the cursor stays invalid and the request is not sent.
		if (accessChannelIndex.index < 0 || accessChannelIndex.index >= 20) {
			return false;
		}

		int[] outRequestId = new int[1];
		boolean started = channels[accessChannelIndex.index].submitRequest(outRequestId, url,
				method, httpHeaders, null, null, eventHandler);
		// The request id is kept so that stop can cancel this request and getPosition knows a
		// request was made.
		accessChannelIndex.lastIndex = outRequestId[0];
		return started;
	}

	/**
	 * Cancels the channel's current request
	 */
	public final void stop(Cursor channelIndex) {
		if (channelIndex.index < 0 || channelIndex.index >= 20) {
			return;
		}
		channels[channelIndex.index].cancelRequest(channelIndex.lastIndex);
	}

	/**
	 * Releases the channel with given index so it can be used again
	 */
	public final void release(int channelIndex) {
		if (channelIndex < 0 || channelIndex >= 20) {
			return;
		}
		// Runs the channel's background task before the slot is freed; the slot can then be
		// claimed again by start.
		channels[channelIndex].startBackgroundTask();
		inUse[channelIndex] = false;
	}

	public final long getPosition(Cursor channelIndex) {
		if (channelIndex.index < 0 || channelIndex.index >= 20) {
			return -1;
		}
		// Returns -1 when the cursor has no channel or no request yet.
		if (channelIndex.lastIndex < 0) {
			return -1;
		}
		return channels[channelIndex.index].getLastActivityTime();
	}
}
