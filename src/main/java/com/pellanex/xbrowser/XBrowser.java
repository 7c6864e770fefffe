/*
 * Runs as the MIDlet entry point and switches between the application's full-screen views. The
 * constructor publishes the instance in self and initialises display, theme and settings, and
 * startApp shows the splash screen once. Each goto method records the current screen as
 * previousScreen, installs the new one and hands it to DisplayManager. CleanupPrevScreen later
 * drops the field holding that previous screen. shutdown saves state, stops downloads when a base
 * path is set and ends the MIDlet.
 */
package com.pellanex.xbrowser;

import javax.microedition.midlet.MIDlet;

import unnamed.HelpDialog;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.Picture;
import unnamed.Settings;
import unnamed.UpdateChecker;
import unnamed.WidgetContainer2;

public class XBrowser extends MIDlet
{
	/**
	 * Assigned first in the constructor; other classes reach the running MIDlet through it, for
	 * example to call CleanupPrevScreen.
	 */
	public static XBrowser self;
	private boolean started = false;
	private SplashScreen splashScreen;
	private BrowserCanvas browserScreen;
	private SettingsScreen settingsScreen;
	private BookmarkScreen aboutScreen;
	private HistoryScreen helpScreen;
	private DownloadScreen historyScreen;
	private SearchEngineScreen bookmarkScreen;
	private ThemeColorScreen themeColorScreen;
	/**
	 * currentScreen is the screen handed to DisplayManager; previousScreen is the one it replaced,
	 * kept until CleanupPrevScreen releases it.
	 */
	private WidgetContainer2 currentScreen, previousScreen;

	public XBrowser()
	{
		self = this;
		DisplayManager.init(this);

		// Any exception from theme, key or settings setup is printed and swallowed, so
		// construction completes and startApp still runs.
		try
		{
			UiTheme.initTileSlots();
			WebUtils.dispatchBackKey();

			Settings.load();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void startApp()
	{
		// startApp can be called again after pauseApp; the flag keeps the splash screen from being
		// rebuilt on resume.
		if(started == false)
		{
			gotoSplashScreen();
			started = true;
		}
	}

	public void pauseApp()
	{

	}

	public void destroyApp(boolean unconditional)
	{

	}
	
	//-------------------------------------------------------------------------
	final void shutdown()
	{
		Settings.save();
		HelpDialog.saveConfig();

		UpdateChecker.activateProfiles();

		Settings.firstRun = false;

		// Downloads are shut down only when a base path has been set.
		if(Settings.basePath != null)
			DownloadManager.getInstance().shutdown();

		SettingsScreen.clearPageCache();

		// notifyDestroyed comes last, after every save above has run.
		notifyDestroyed();
	}

	public void gotoSplashScreen()
	{
		try
		{
			previousScreen = currentScreen;
			splashScreen = new SplashScreen();
			currentScreen = splashScreen;
			DisplayManager.setCurrentScreen(splashScreen);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void gotoBrowserScreen(int targetScreen, String url, int index)
	{
		try
		{
			previousScreen = currentScreen;
			// Unlike the other screens, the browser canvas is created once and reused on every
			// visit.
			if(browserScreen == null)
			{
				browserScreen = new BrowserCanvas();
			}
			currentScreen = browserScreen;
			// Only a return from the settings screen resets the canvas background to the current
			// UiTheme.backgroundImage.
			if(previousScreen == settingsScreen)
				browserScreen.setBackground(UiTheme.backgroundImage, 4097);
			DisplayManager.setCurrentScreen(browserScreen);

			// A null or empty url opens nothing unless targetScreen is 3 or 4. A
			// non-empty url is opened even when targetScreen is 1 or 2.
			if((targetScreen == 3) || (targetScreen == 4) || (url != null && url.length() > 0))
			{
				// targetScreen 4 passes true as openUrl's first argument; every other case
				// reaching here passes false.
				browserScreen.openUrl(targetScreen == 4, url, index);
			}
			else if(targetScreen == 1)
			{
				browserScreen.showBookmarks();
			}
			else if(targetScreen == 2)
			{
				browserScreen.showPageScreen();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	final void gotoSettingsScreen(boolean first)
	{
		previousScreen = currentScreen;
		// The other screens are built anew on each visit, and the earlier instance is dropped by
		// CleanupPrevScreen.
		settingsScreen = new SettingsScreen(first);
		currentScreen = settingsScreen;
		DisplayManager.setCurrentScreen(settingsScreen);
	}

	final void gotoThemeColorScreen(Picture sourceImage, Picture targetImage)
	{
		previousScreen = currentScreen;
		themeColorScreen = new ThemeColorScreen(sourceImage, targetImage);
		currentScreen = themeColorScreen;
		DisplayManager.setCurrentScreen(themeColorScreen);
	}

	final void gotoHelpScreen()
	{
		previousScreen = currentScreen;
		try
		{
			helpScreen = new HistoryScreen();
			currentScreen = helpScreen;
			DisplayManager.setCurrentScreen(helpScreen);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	final void gotoAboutScreen()
	{
		previousScreen = currentScreen;
		aboutScreen = new BookmarkScreen();
		currentScreen = aboutScreen;
		DisplayManager.setCurrentScreen(currentScreen);
	}

	final void gotoHistoryScreen()
	{
		previousScreen = currentScreen;
		
		historyScreen = new DownloadScreen();
		
		currentScreen = historyScreen;
		DisplayManager.setCurrentScreen(currentScreen);
	}

	final void gotoBookmarkScreen()
	{
		previousScreen = currentScreen;
		
		bookmarkScreen = new SearchEngineScreen();
		
		currentScreen = bookmarkScreen;
		DisplayManager.setCurrentScreen(currentScreen);
	}

	final BrowserCanvas getBrowserScreen()
	{
		return browserScreen;
	}

	public void CleanupPrevScreen()
	{
		// Nulls only the field whose screen equals previousScreen, letting that screen be
		// collected. If previousScreen is the browser canvas, no branch matches and previousScreen
		// stays set. System.gc is requested in every case except a null previousScreen.
		if(previousScreen == null)return;
		if(previousScreen == splashScreen)
		{
			splashScreen = null;
			previousScreen = null;
		}
		else if(previousScreen == aboutScreen)
		{
			aboutScreen = null;
			previousScreen = null;
		}
		else if(previousScreen == helpScreen)
		{
			helpScreen = null;
			previousScreen = null;
		}
		else if(previousScreen == historyScreen)
		{
			historyScreen = null;
			previousScreen = null;
		}
		else if(previousScreen == themeColorScreen)
		{
			themeColorScreen = null;
			previousScreen = null;
		}
		else if(previousScreen == settingsScreen)
		{
			settingsScreen = null;
			previousScreen = null;
		}
		else if(previousScreen == bookmarkScreen)
		{
			bookmarkScreen = null;
			previousScreen = null;
		}
		System.gc();
	}
	
	public boolean isSplashScreen(WidgetContainer2 SplashScreen)
	{
		// True only while the splash field is non-null and refers to the same instance as the
		// argument. Once CleanupPrevScreen releases the splash, this returns false.
		if((splashScreen != null) && (splashScreen == SplashScreen))
			return true;
		return false;
	}
}
