/*
 * Loads the images queued for a page on a background thread and hands each decoded picture to the
 * listeners registered for its id. run() first tries a record-store cache keyed by cache name and
 * version. On a miss it either probes a series of numbered package files on the primary host, each
 * holding several images, or fetches each queued URL directly with retry rounds. Fetched image
 * bytes are appended to the cache as they arrive, and setting finished, by cancel or completion,
 * stops every loop at its next check. The copy constructor assigns the same request and listener
 * lists as the original.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ImageLoader implements Runnable {
	/**
	 * Queue of TaggedValue entries holding an id and a URL; the first entry decides the mode and
	 * the version in run().
	 */
	private ObjectList requests;
	/**
	 * A delivered image goes to each listener here whose getPriority() equals the image id.
	 */
	private ObjectList listeners;
	/**
	 * Set by cancel or completion; every loading loop checks it and stops, so it doubles as the
	 * cancellation flag.
	 */
	private boolean finished;
	/**
	 * True when the first request id is -1; package URLs then take the form base.N and loadImages
	 * skips index 0.
	 */
	private boolean numbered;
	/**
	 * Guards run() so its work happens at most once per instance; cancel() also sets it so a later
	 * start does nothing.
	 */
	private boolean running;
	/**
	 * Part of the cache store name; parsed from the primary package file name, or taken from the
	 * first request id when offline.
	 */
	private int version;
	/**
	 * True when the first request is not on Settings.primaryHost; selects per-URL fetching instead
	 * of package probing.
	 */
	private boolean offline = false;
	/**
	 * Highest package number in play; it shrinks to the number flagged last and grows while more
	 * packages follow.
	 */
	private int maxAttempts;
	private String cacheName;
	private String cacheId;
	/**
	 * Cleared after the first failed cache write so later writes are skipped.
	 */
	private boolean cacheWritable;
	/**
	 * While true, the next save deletes and recreates the store; any save attempt clears it.
	 */
	private boolean freshCache;
	private String referer;
	private PageController host;

	public ImageLoader(String cacheName, String cacheId, PageController host) {
		this.cacheName = cacheName;
		this.cacheId = cacheId;
		this.requests = new ObjectList();
		this.listeners = new ObjectList();
		this.host = host;
		this.numbered = false;
		this.finished = true;
		this.running = false;
		this.maxAttempts = 5;
		this.version = 1;
	}

	/**
	 * Requests added through either loader reach the same lists; finished is false while requests
	 * remain, and running is reset so run() can start again.
	 */
	public ImageLoader(ImageLoader other) {
		this.cacheId = other.cacheId;
		this.host = other.host;
		this.requests = other.requests;
		this.listeners = other.listeners;
		this.offline = other.offline;
		this.numbered = other.numbered;
		this.version = other.version;
		this.maxAttempts = other.maxAttempts;
		this.referer = other.referer;
		if (this.requests.size() > 0) {
			this.finished = false;
		} else {
			this.finished = true;
		}
		this.running = false;
	}

	/**
	 * Every request is queued, but a listener is registered only for a non-negative id, so a -1
	 * entry never receives an image.
	 */
	public final void addRequest(int id, String url, Lifecycle2 listener) {
		this.requests.add(new TaggedValue(id, url, null));
		if (id >= 0 && listener != null) {
			this.listeners.add(listener);
		}

		this.finished = false;
	}

	public final boolean isQueueEmpty() {
		return this.requests.size() == 0;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Setting running as well as finished makes a later run() return at once; all listeners are
	 * then closed.
	 */
	public final void cancel() {
		this.finished = true;
		this.running = true;
		this.releaseListeners(-1);
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void setReferer(String referer) {
		this.referer = referer;
	}

	public final String getReferer() {
		return this.referer;
	}

	public final void run() {
		if (!this.running && this.requests.size() != 0) {
			this.running = true;

			// Listeners are dismissed before loading begins.
			for (int i = 0; i < this.listeners.size(); ++i) {
				Lifecycle2 listener = (Lifecycle2) this.listeners.get(i);
				listener.dismiss();
			}
			TaggedValue firstRequest; String primaryRequest;
			if (!(primaryRequest = TaggedValue.getName(firstRequest = (TaggedValue) requests.get(0))).startsWith("http://" + Settings.primaryHost)) {
				offline = true;
			}


			if (!offline) {
				// Example: a URL ending in 3.pkg gives version 3; a name with no '.' or a
				// non-numeric prefix falls back to version 1.
				String version = primaryRequest.substring(primaryRequest.lastIndexOf('/') + 1);
				try {
					this.version = Integer.parseInt(version.substring(0, version.indexOf('.')));
				} catch (Exception e) {
					this.version = 1;
				}
			} else {
				this.version = TaggedValue.getId(firstRequest);
			}

			// A readable cache replaces the whole download; loadFromRecordStore reports true
			// whenever the store opened, even if reading stopped early.
			if (this.cacheName != null && this.loadFromRecordStore()) {
				this.finished = true;
				return;
			}

			this.cacheWritable = true;
			this.freshCache = true;
			if (!offline) {
				// Without a separate cache id, writes go to the store named after cacheName.
				if (cacheId == null) {
					cacheId = cacheName;
				}

				numbered = false;
				if (TaggedValue.getId(firstRequest) == -1) {
					numbered = true;
				}

				// The file name is stripped, leaving the directory to which N.pkg is appended.
				if (!numbered) {
					primaryRequest = primaryRequest.substring(0, primaryRequest.lastIndexOf('/') + 1);
				}

				ObjectList candidates = new ObjectList();

				for (int i = 1; i <= this.maxAttempts; ++i) {
					String requestUrl;
					if (numbered) {
						requestUrl = primaryRequest + "." + i;
					} else {
						requestUrl = primaryRequest + i + ".pkg";
					}
					candidates.add(new Object[]{i, requestUrl});
				}

				// Candidates are probed in order; a failed probe (-1) moves on, and after a pass
				// that ended on a failure the loop sleeps 2 s and restarts, so it runs until every
				// candidate succeeds or finished is set.
				for (int i = 0; !finished && candidates.size() > 0; ) {
					if (i >= candidates.size()) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						i = 0;
					}
					int unusedCounter = 0;
					int result;
					if ((result = probeImage((String) ((Object[]) candidates.get(i))[1])) >= 0) {
						Object[] entry = (Object[]) candidates.get(i);
						candidates.removeAt(i);
						// A package flagged last sets the upper bound: if package 3 reports last,
						// maxAttempts becomes 3 and candidates 4 and 5 are dropped.
						if (result == 0) {
							maxAttempts = (int) entry[0];
							for (int j = 0; j < candidates.size(); ++j) {
								int number;
								if ((number = (int) ((Object[]) candidates.get(j))[0]) > maxAttempts) {
									candidates.removeAt(j);
									--j;
								}
							}
						} else {
							// When the successful candidate was at the end of the list, the next
							// number is appended so probing continues past the first range; e.g. 5
							// succeeding without the last flag adds 6.
							if (i >= candidates.size()) {
								String nextUrl;
								if (numbered) {
									nextUrl = primaryRequest + "." + ++maxAttempts;
								} else {
									nextUrl = primaryRequest + (++maxAttempts) + ".pkg";
								}

								candidates.add(new Object[]{maxAttempts, nextUrl});
							}
						}
					} else {
						++i;
					}
				}
				// Without a cancel, all listeners are closed here, including any whose image never
				// arrived.
				if (!this.finished) {
					this.releaseListeners(-1);
				}
				// The sound plays only when the host is not still loading; alertMode 2 selects the
				// sound file and alertMode 1 passes 1 as the second argument.
				if (!host.isLoading()) {
					WebUtils.playSound(Settings.alertMode == 2 ? "/page/complete.mp3" : null, Settings.alertMode == 1 ? 1 : 0);
				}
			} else {
				// The first pass collects failures; up to five more passes, 2 s apart, retry only
				// those and drop each as it succeeds, and the final pass passes retry false so ids
				// still failing get their listeners closed.
				ObjectList failed = new ObjectList();
				this.loadImages(this.requests, failed, true);
				if (failed.size() > 0) {
					for (int retries = 0; !this.finished && failed.size() > 0 && retries < 5; ) {
						try {
							Thread.sleep(2000L);
						} catch (Exception e) {
						}

						this.loadImages(failed, null, ++retries < 5);
					}
				}

				if (!host.isLoading()) {
					WebUtils.playSound(Settings.alertMode == 2 ? "/page/complete.mp3" : null, Settings.alertMode == 1 ? 1 : 0);
				}
			}

			this.finished = true;
		}
	}

	/**
	 * Opens url through openStream with buffer passed to the client, then decodes the stream.
	 * Offline, the MIME type comes from the response content-type or, failing that, from the final
	 * URL's extension, e.g. x.gif gives image/gif.
	 */
	private Picture fetchImage(String url, String mimeType, ByteArrayOutputStream buffer) throws IOException {
		Object unused = null;
		Object[] clientHolder = new Object[1];
		String[] info = null;
		if (this.offline) {
			info = new String[2];
		}

		InputStream stream = this.openStream(url, info, clientHolder, buffer);
		if (this.offline) {
			String location = info[0];
			if ((mimeType = info[1]) == null) {
				mimeType = "image/" + location.substring(location.lastIndexOf('.') + 1);
			}
		}

		Picture picture = null;
		if (stream != null) {
			picture = Picture.decodeTyped(stream, mimeType, false);
		}

		if (clientHolder[0] != null) {
			CookieHttpClient client = (CookieHttpClient) clientHolder[0];

			try {
				client.startBackgroundTask();
			} catch (Exception e) {
			}
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

		return picture;
	}

	/**
	 * Encodes everything after the first seven characters with gb2312 and adds a Referer header
	 * when one is set. It throws IOException when no stream opens. On success it puts the client
	 * in clientHolder for the caller to finish with, and fills info, when given, with the final
	 * URL and content-type.
	 */
	private InputStream openStream(String url, String[] info, Object[] clientHolder, ByteArrayOutputStream buffer) throws IOException {
		url = "http://" + WebUtils.encodeUrl(url.substring(7), "gb2312");
		CookieHttpClient client = new CookieHttpClient();
		KeyValuePair[] headers = null;
		if (this.referer != null) {
			KeyValuePair refererHeader = new KeyValuePair("Referer", this.referer);
			headers = new KeyValuePair[]{refererHeader};
		}

		InputStream stream;
		if ((stream = client.openStream(url, "GET", headers, null, null, buffer)) == null) {
			client.startBackgroundTask();
			throw new IOException(url + "not exist");
		} else {
			if (info != null) {
				info[0] = client.getLastUrl();
				info[1] = client.getHeader("content-type");
			}

			clientHolder[0] = client;
			return stream;
		}
	}

	/**
	 * Scales the picture to fit the display less a 10-pixel margin, keeping the aspect ratio.
	 * Example on a 240x320 screen: a 460x300 image exceeds width 230 and becomes 230x150.
	 */
	private void deliverImage(Picture picture, int id) {
		int maxWidth = DisplayManager.getWidth() - 10;
		if (picture != null && picture.getWidth() > maxWidth) {
			picture = picture.setSize(maxWidth, picture.getHeight() * maxWidth / picture.getWidth()).setFlipMode(2).applyTransforms();
		}

		int maxHeight = DisplayManager.getHeight() - 10;
		// A second pass fits the longer side of a picture still too large: a 100x600 image on that
		// screen becomes 51x310, since 100*310/600 truncates to 51.
		if (picture != null && (picture.getWidth() > maxWidth || picture.getHeight() > maxHeight)) {
			if (picture.getWidth() >= picture.getHeight()) {
				picture = picture.setSize(maxWidth, picture.getHeight() * maxWidth / picture.getWidth()).setFlipMode(2).applyTransforms();
			} else {
				picture = picture.setSize(picture.getWidth() * maxHeight / picture.getHeight(), maxHeight).setFlipMode(2).applyTransforms();
			}
		}

		TaggedValue request;
		for (int i = 0; i < this.requests.size() && TaggedValue.getId(request = (TaggedValue) requests.get(i)) != id; ++i) {
		}

		// Each listener whose priority equals id receives the picture; a cancel stops delivery
		// midway.
		for (int i = 0; i < this.listeners.size(); ++i) {
			if (this.finished) {
				return;
			}

			Lifecycle2 listener;
			if ((listener = (Lifecycle2) this.listeners.get(i)).getPriority() == id) {
				listener.setImage(picture);
			}
		}
	}

	/**
	 * An id of -1 closes every listener; otherwise only those whose priority equals id are closed.
	 */
	private void releaseListeners(int id) {
		for (int i = 0; i < this.listeners.size(); ++i) {
			Lifecycle2 listener = (Lifecycle2) this.listeners.get(i);
			if (id == -1 || listener.getPriority() == id) {
				listener.onClose();
			}
		}
	}

	// Returns 0 when the package is flagged as the last one, 1 when more may follow, -1 when no stream was opened or reading it failed
	private int probeImage(String url) {
		InputStream stream = null;
		Object[] clientHolder = new Object[1];
		int lastPart = 0;
		boolean failed = false;

		try {
			// Settings.imageQuality picks the package variant: plain, ".l" or ".s" suffix; other values
			// open nothing and yield -1.
			if (Settings.imageQuality == 0) {
				stream = this.openStream(url, null, clientHolder, null);
			} else if (Settings.imageQuality == 1) {
				stream = this.openStream(url + ".l", null, clientHolder, null);
			} else if (Settings.imageQuality == 2) {
				stream = this.openStream(url + ".s", null, clientHolder, null);
			}

			if (stream != null) {
				DataInputStream input;
				// Package layout: a little-endian record count, a one-byte last-package flag, then
				// that many records in readRecord's network format.
				int count = WmlPageLoader.readLittleEndianInt(input = new DataInputStream(stream));
				byte flag;
				if ((flag = input.readByte()) != 0) {
					lastPart = 1;
				}

				// Each record is delivered as it is read; a cancel stops reading, but the probe
				// still reports success.
				for (int i = 0; i < count; ++i) {
					this.readRecord(input, true);
					if (this.finished) {
						break;
					}
				}
			}
		} catch (Exception e) {
			failed = true;
		} finally {
			if (clientHolder[0] != null) {
				CookieHttpClient client = (CookieHttpClient) clientHolder[0];

				try {
					client.startBackgroundTask();
				} catch (Exception e) {
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
				// A read error gives -1 even though the stream opened; this return in finally
				// decides the result in every case.
				return failed ? -1 : (lastPart != 0 ? 0 : 1);
			} else {
				return -1;
			}
		}
	}

	private void loadImages(ObjectList pending, ObjectList failed, boolean retry) {
		int start = this.numbered ? 1 : 0;

		for (int i = start; i < pending.size(); ++i) {
			if (this.finished) {
				return;
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			TaggedValue request;
			int id = TaggedValue.getId(request = (TaggedValue) pending.get(i));
			String url = TaggedValue.getName(request);
			// Example: a URL ending in a.png gives image/png.
			String mimeType = "image/" + url.substring(url.lastIndexOf('.') + 1);
			Picture picture = null;

			try {
				if (url.startsWith("res://")) {
					Thread.sleep(4000L);
					picture = Picture.decodeTyped(this.getClass().getResourceAsStream(url.substring(6)), mimeType, true);
				} else if (!url.startsWith("file://")) {
					if (!url.startsWith("http://")) {
						continue;
					}
					picture = this.fetchImage(url, mimeType, buffer);
				}

				if (this.finished) {
					return;
				}

				// Type code stored with the cache record; unknown extensions default to 1, the PNG
				// code.
				int type = 1;
				if (mimeType.equalsIgnoreCase("image/png")) {
					type = 1;
				} else if (mimeType.equalsIgnoreCase("image/jpg")) {
					type = 2;
				} else if (mimeType.equalsIgnoreCase("image/gif")) {
					type = 3;
				} else if (mimeType.equalsIgnoreCase("image/xmg")) {
					type = 4;
				}

				if (this.cacheWritable) {
					this.cacheWritable = this.saveToRecordStore(id, type, buffer.toByteArray());
				}

				this.deliverImage(picture, id);
				if (failed == null) {
					pending.removeAt(i--);
				}
			} catch (Exception e) {
				// Listeners for a failing id are closed only on a pass with no further retries.
				if (!retry) {
					this.releaseListeners(id);
				}

				if (failed != null) {
					failed.add(request);
				}
			}
		}
	}

	/**
	 * Record format: id, type code, byte length, then the image bytes; network packages use
	 * little-endian ints, cached records big-endian ints. An unknown type delivers the placeholder
	 * image and a zero length closes that id's listeners.
	 */
	private void readRecord(DataInputStream input, boolean fromNetwork) throws IOException {
		int id = fromNetwork ? WmlPageLoader.readLittleEndianInt(input) : input.readInt();
		int type = fromNetwork ? WmlPageLoader.readLittleEndianInt(input) : input.readInt();
		Object unused = null;
		String mimeType;
		if (type == 1) {
			mimeType = "image/png";
		} else if (type == 2) {
			mimeType = "image/jpg";
		} else if (type == 3) {
			mimeType = "image/gif";
		} else if (type == 4) {
			mimeType = "image/xmg";
		} else {
			mimeType = "dummy";
		}

		int length = fromNetwork ? WmlPageLoader.readLittleEndianInt(input) : input.readInt();
		byte[] data = null;
		if (mimeType.equals("dummy")) {
			this.deliverImage(ImageBlock.placeholderImage, id);
		} else if (length > 0) {
			Object unusedImage = null;
			data = readBytes(input, length);
			ByteArrayInputStream dataStream;
			Picture picture;
			// Decoding is tried with the flag true first, then again from the start of the same
			// bytes with false.
			if ((picture = Picture.decodeTyped(dataStream = new ByteArrayInputStream(data), mimeType, true)) == null) {
				dataStream.reset();
				picture = Picture.decodeTyped(dataStream, mimeType, false);
			}

			this.deliverImage(picture, id);
		} else {
			this.releaseListeners(id);
		}

		// Network records are mirrored into the cache as they are read; records with an unknown
		// type or no bytes are stored with length 0.
		if (fromNetwork && this.cacheWritable) {
			this.cacheWritable = this.saveToRecordStore(id, type, data);
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 4096, throwing EOFException if the stream
	 * ends first. Example: 10000 bytes take at least three reads, of 4096, 4096 and 1808.
	 */
	private static byte[] readBytes(DataInputStream input, int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * The store is named image_<cacheName>_<version>_cache. Records are read from index 1 upward
	 * and delivered like network records. It returns true whenever the store opened, even if a
	 * record failed to parse, and then, unless cancelled, closes all listeners.
	 */
	private boolean loadFromRecordStore() {
		if (this.cacheName == null) {
			return false;
		} else {
			String storeName = "image_" + this.cacheName + "_" + this.version + "_cache";
			RecordStore store = null;

			try {
				int numRecords = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords();

				for (int index = 1; index <= numRecords; ++index) {
					byte[] record = store.getRecord(index);
					this.readRecord(new DataInputStream(new ByteArrayInputStream(record)), false);
					if (this.finished) {
						break;
					}
				}
			} catch (Exception e) {
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception e) {
					}
				}

				if (store != null && !this.finished) {
					this.releaseListeners(-1);
				}

				return store != null;
			}
		}
	}

	/**
	 * Adds one record per image to image_<cacheId>_<version>_cache. The first call while
	 * freshCache is set deletes and recreates the store; later calls open the existing store and
	 * return false if it is missing. Any write error returns false, which stops further caching in
	 * the callers.
	 */
	private boolean saveToRecordStore(int id, int type, byte[] data) {
		if (this.cacheId == null) {
			return false;
		} else {
			String storeName = "image_" + this.cacheId + "_" + this.version + "_cache";
			RecordStore store = null;

			try {
				if (this.freshCache) {
					try {
						RecordStore.deleteRecordStore(storeName);
					} catch (Exception e) {
					}

					try {
						store = RecordStore.openRecordStore(storeName, true);
					} catch (Exception e) {
					}
				} else {
					try {
						store = RecordStore.openRecordStore(storeName, false);
					} catch (Exception e) {
						return false;
					}
				}

				// Big-endian id, type, length and bytes, the layout readRecord expects when
				// fromNetwork is false.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream output;
				(output = new DataOutputStream(buffer)).writeInt(id);
				output.writeInt(type);
				if (data == null) {
					output.writeInt(0);
				} else {
					output.writeInt(data.length);
					output.write(data);
				}

				byte[] record = buffer.toByteArray();
				store.addRecord(record, 0, record.length);
			} catch (Exception e) {
				return false;
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception e) {
					}
				}

				this.freshCache = false;
			}

			return true;
		}
	}
}
