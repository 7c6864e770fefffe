/*
 * Holds the browser's user and preference values as static fields and persists them as record 1 of
 * the USERINFO store. load sets defaults first, then overwrites them in a fixed field order,
 * followed by the site records. save writes the same order, so the two must change together.
 * initPaths picks the storage root from storageMode and the platform code and derives the download
 * folder.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import com.pellanex.xbrowser.XBrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Settings {
	public static int userId;//用户id
	public static boolean autoLogin = false;
    private static String userName = "";//用户name
	public static int fontSize;//字体大小
	public static int backgroundImage;
	public static int imageQuality;

	public static int storageMode; // 0=phone , 1= memcard
	public static int alertMode;
	public static int linkUnderline;
							
	public static boolean wapRelay;
	public static boolean pagedMode;
	public static boolean hasSaved = false;
	public static boolean firstRun = false;
	public static boolean nightMode;
	public static boolean animations;
	public static boolean imageCache;
	public static int backlightDelay = 50;
	public static String downloadPath = null;

	private static String displayName = "";
	private static String contactEmail = "";
      
	public static int convertedPageCount = 0;
	public static int wapPageCount = 0;
	public static int widgetUpdateCount = 0;
	public static int stars = 0;

	public static String basePath = null;

	public static String serverHost = null;
	public static String primaryHost = "";
	public static String userServerHost = "";
	/**
	 * Loads the settings from the record store.
	 */
	public static void load() {
		RecordStore store = null;
		// Host values are read from application properties only on the first load; later loads
		// keep them. A missing property falls back to a fixed host name.
		if (serverHost == null) {
		    serverHost = XBrowser.self.getAppProperty("ServerHost");
		    if (serverHost == null) {
		        serverHost = "server.example";
		    }
			
			primaryHost = serverHost;
			
			userServerHost = XBrowser.self.getAppProperty("UserServerHost");
			
            if (userServerHost == null) {
				userServerHost = "server.example";
			}
        }

		// Defaults are set before reading, so a missing or short record still leaves every field
		// set. If a read fails partway, earlier fields keep their stored values and later ones
		// keep these defaults. userName, displayName, contactEmail, backlightDelay and stars are
		// not reset here.
		UiTheme.themeIndex = -1;
		userId = -1;
		fontSize = 2;
		backgroundImage = 1;
		linkUnderline = 2;
		imageQuality = 2;
		storageMode = 0;
		alertMode = 0;
		wapRelay = true;
		pagedMode = true;
		nightMode = false;
		animations = true;
		imageCache = true;
		downloadPath = null;
		convertedPageCount = 0;
		wapPageCount = 0;
		widgetUpdateCount = 0;
		
		try {
			byte[] bytes;
			ByteArrayInputStream inputStream;
			DataInputStream dataInputStream;
			// The store is opened without creating it. A missing store throws, which lands in the
			// catch and installs the default site records.
			store = RecordStore.openRecordStore("USERINFO", false);
			bytes = store.getRecord(1);
			inputStream = new ByteArrayInputStream(bytes);
			dataInputStream = new DataInputStream(inputStream);
			userId = dataInputStream.readInt();
			displayName = dataInputStream.readUTF();
			userName = dataInputStream.readUTF();
			contactEmail = dataInputStream.readUTF();
			fontSize = dataInputStream.readInt();
			linkUnderline = dataInputStream.readInt();
			backgroundImage = dataInputStream.readInt();
			UiTheme.themeIndex = dataInputStream.readInt();
			imageQuality = dataInputStream.readInt();
			storageMode = dataInputStream.readInt();
			alertMode = dataInputStream.readInt();
			wapRelay = dataInputStream.readBoolean();
			pagedMode = dataInputStream.readBoolean();
			imageCache = dataInputStream.readBoolean();
			nightMode = dataInputStream.readBoolean();
			animations = dataInputStream.readBoolean();
			
			backlightDelay = dataInputStream.readInt();

			downloadPath = dataInputStream.readUTF();
			// save writes an empty string for a null path. load maps that back to basePath, which
			// stays null unless initPaths has already run.
			if (downloadPath == null || downloadPath.length() == 0) {
				downloadPath = basePath;
			}
			
			convertedPageCount = dataInputStream.readInt();
			wapPageCount = dataInputStream.readInt();
			widgetUpdateCount = dataInputStream.readInt();
			stars = dataInputStream.readInt();

			// hasSaved is true only for a positive stored id, so -1 and 0 both count as not saved.
			hasSaved = userId > 0;

			// Existing site records are cleared before the stored ones are appended, so repeated
			// loads do not duplicate them.
			SiteRecord.clearAll();
			SiteRecord.typeOneCount = dataInputStream.readInt();
			SiteRecord.typeTwoCount = dataInputStream.readInt();
			int count = dataInputStream.readInt();
			for (int i = 0; i < count; i++) {
				SiteRecord siteRec = SiteRecord.read(dataInputStream);
				SiteRecord.records.add(siteRec);
			}
			dataInputStream.close();
			inputStream.close();

		} catch (Exception e) {
			// On any failure the site records are replaced with the defaults. Preference fields
			// keep whatever was read before the failure.
			e.printStackTrace();
				
			SiteRecord.initDefaults();
			
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					System.gc();
				}
			} catch (Exception ex) {
			}
		}
	
		// Cookies are loaded whether or not the record was read.
		CookieHttpClient.loadCookies();

    }
    
    /**
     * If no theme index was stored (-1), a fixed theme value is applied. Otherwise themeIndex is
     * set back to -1 before the stored index is passed to applyTheme.
     */
    public static void flushPendingEvent() {
    	int index=-1;
    	if(UiTheme.themeIndex==-1){
    		UiTheme.applyTheme(2456026);
    	}else{
    		index=UiTheme.themeIndex;
    		UiTheme.themeIndex=-1;
    		UiTheme.applyTheme(index);
    	}
    }
    
	/**
	 * Writes every field in the order load reads them. Null strings become empty, because writeUTF
	 * cannot take null. Errors are only printed, and a failure before the store write leaves the
	 * stored record unchanged.
	 */
	public static void save() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeInt(userId);
			dos.writeUTF((displayName == null) ? "" : displayName);
			dos.writeUTF((userName == null) ? "" : userName);
			dos.writeUTF((contactEmail == null) ? "" : contactEmail);
			dos.writeInt(fontSize);
			dos.writeInt(linkUnderline);
			dos.writeInt(backgroundImage);
			dos.writeInt(UiTheme.themeIndex);
			dos.writeInt(imageQuality);
			dos.writeInt(storageMode);
			dos.writeInt(alertMode);
			
			dos.writeBoolean(wapRelay);
			dos.writeBoolean(pagedMode);
			dos.writeBoolean(imageCache);
			dos.writeBoolean(nightMode);
			dos.writeBoolean(animations);
			
			dos.writeInt(backlightDelay);
			
			dos.writeUTF((downloadPath == null) ? "" : downloadPath);
			
			dos.writeInt(convertedPageCount);
			dos.writeInt(wapPageCount);
			dos.writeInt(widgetUpdateCount);
			dos.writeInt(stars);
			
		    dos.writeInt(SiteRecord.typeOneCount);
		    dos.writeInt(SiteRecord.typeTwoCount);
			
			dos.writeInt(SiteRecord.records.size());
			for (int i = 0; i < SiteRecord.records.size(); i++) {
				SiteRecord siteRec = (SiteRecord) SiteRecord.records.get(i);
				siteRec.write(dos);
			}

			byte[] recBytes = out.toByteArray();
			store = RecordStore.openRecordStore("USERINFO", true);
			// In a new store the first added record gets id 1, the id that load reads. Later saves
			// overwrite that record.
			if (store.getNumRecords() == 0) {
				store.addRecord(recBytes, 0, recBytes.length);

			} else {
				store.setRecord(1, recBytes, 0, recBytes.length);

			}

		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
    }

	/**
	 * Sets the userName
	 */
	public static void setUserName(String name) {
		userName = name;
    }

	/**
	 * Returns the userName
	 */
	public static String getUserName() {
		return userName;
	}

	/**
	 * storageMode 0 selects the c: drive and any other value selects e:. Platform codes 4100 and
	 * 4101 pick their own folders, and every other code shares one.
	 */
	public static void initPaths() {
		if (storageMode == 0) {
			if (Platform.getPlatform() == 4100) {
				basePath = "file:///c:/data/go_java/";
			} else if (Platform.getPlatform() == 4101) {
				basePath = "file:///c:/predefgallery/predefphotos/go_java/";
			} else {
				basePath = "file:///c:/other/go_java/";
			}
		} else {
			if (Platform.getPlatform() == 4100) {
				basePath = "file:///e:/go_java/";
			} else if (Platform.getPlatform() == 4101) {
				basePath = "file:///e:/predefgallery/predefphotos/go_java/";
			} else {
				basePath = "file:///e:/other/go_java/";
			}
		}

		// A path longer than 256 characters is treated like a missing one and replaced with the
		// downloads folder under basePath.
		if (downloadPath == null || downloadPath.length() <= 0 || downloadPath.length() > 256) {
			downloadPath = basePath;
			downloadPath = downloadPath + "downloads/";
		}
		
		// The root directories are requested on every call.
		WebUtils.createDirectories(basePath);
	}
}
