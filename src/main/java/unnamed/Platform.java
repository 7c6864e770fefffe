/*
 * Detects the handset family once and publishes key codes that other classes compare against raw
 * key events. init must run first: it stores the MIDlet that getPlatform needs, runs detection,
 * and fills the soft key fields and keyUp, keyDown and keyFire according to the result. mapKey and
 * getGameAction2 turn raw key codes into game actions through the current Canvas, leaving the
 * number keys 2, 4, 5, 6 and 8 as they are.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class Platform {
	public static final int PLATFORM_UNKNOWN			= 0x1001;
	public static final int PLATFORM_SYMBIAN_60_ED1		= 0x1002;
	public static final int PLATFORM_SYMBIAN_60_ED2		= 0x1003;
	public static final int PLATFORM_SYMBIAN_60_ED3		= 0x1004;
	public static final int PLATFORM_SYMBIAN_40			= 0x1005;
	public static final int PLATFORM_SE					= 0x1006;
	public static final int PLATFORM_MOTO				= 0x1007;
	public static final int PLATFORM_SAMSUNG			= 0x1008;
	
	public static int 					softKeyLeft;
	public static int					softKeyRight;
	
	public static int keyUp;
	public static int keyDown;
	public static int keyFire;
	
	private static boolean				started		= false;
    private static int					platformId	= 0;
    private static MIDlet				midlet		= null;
    
    public static int getPlatform() {
        // Calling this before init has stored a MIDlet throws Exceptions.illegalState.
        if (midlet == null)
            throw Exceptions.illegalState;

        // Detection runs only while platformId is 0; it is set to PLATFORM_UNKNOWN first, so an
        // unmatched or failed lookup is cached as well and never retried.
        if (platformId == 0) {
            platformId = PLATFORM_UNKNOWN;
            try {
                String platform;

                // The JAD property wins; the system property is only a fallback
                if ((platform = midlet.getAppProperty("DevicePlatform")) != null) {
                    // A DevicePlatform value that matches none of these names leaves
                    // PLATFORM_UNKNOWN, and the system property is then not consulted.
                    if (platform.equalsIgnoreCase("SYMBIAN_60_ED1"))
                        platformId = PLATFORM_SYMBIAN_60_ED1;
                    else if (platform.equalsIgnoreCase("SYMBIAN_60_ED2"))
                        platformId = PLATFORM_SYMBIAN_60_ED2;
                    else if (platform.equalsIgnoreCase("SYMBIAN_60_ED3"))
                        platformId = PLATFORM_SYMBIAN_60_ED3;
                    else if (platform.equalsIgnoreCase("SYMBIAN_40"))
                        platformId = PLATFORM_SYMBIAN_40;
                    else if (platform.equalsIgnoreCase("SE"))
                        platformId = PLATFORM_SE;
                    else if (platform.equalsIgnoreCase("MOTO"))
                    	platformId = PLATFORM_MOTO;
                    else if (platform.equalsIgnoreCase("SAMSUNG"))
                    	platformId = PLATFORM_SAMSUNG;
                }
                else if ((platform = System.getProperty("microedition.platform")) != null) {
                    platform = platform.toUpperCase();

                    // Only the PLATFORM_SE case is a prefix match; the others need the whole
                    // upper-cased property to equal the name, so a value carrying a model suffix
                    // stays PLATFORM_UNKNOWN.
                    if (platform.startsWith("SONYERICSSON"))
                        platformId = PLATFORM_SE;
                    else if (platform.equalsIgnoreCase("NOKIA"))
                        platformId = PLATFORM_SYMBIAN_60_ED3;
                    else if (platform.equalsIgnoreCase("MOTO"))
                    	platformId = PLATFORM_MOTO;
                    else if (platform.equalsIgnoreCase("SAMSUNG"))
                    	platformId = PLATFORM_SAMSUNG;
                }
            }
            catch (Throwable t) { }
        }
        return platformId;
    }
    
	public static final int getGameAction2(int keyCode) {
		int gameAction;

		// Asks the current displayable, cast to Canvas, for the game action; a key code it rejects
		// with IllegalArgumentException is returned unchanged, so callers can still compare it
		// against raw codes.
		try { gameAction = ((Canvas)DisplayManager.getDisplayable()).getGameAction(keyCode); }
		catch (IllegalArgumentException e) {
			gameAction = keyCode;
		}
		return gameAction;
	}

	public static final int mapKey(int keyCode) {
		// The five number keys come back untranslated, which is why callers such as ExpandableItem
		// test for KEY_NUM5 alongside FIRE; every other code goes through getGameAction2.
		return
			(keyCode == Canvas.KEY_NUM2 ||
			 keyCode == Canvas.KEY_NUM8 ||
			 keyCode == Canvas.KEY_NUM4 ||
			 keyCode == Canvas.KEY_NUM6 ||
			 keyCode == Canvas.KEY_NUM5)
		 	 ? keyCode : getGameAction2(keyCode);
	}
    
	public static void init(MIDlet midlet) {
		Platform.midlet = midlet;

		platformId = getPlatform();

        // Motorola devices report their own soft key codes
        if (platformId == PLATFORM_MOTO) {
        	softKeyLeft = -21;
            softKeyRight = -22;
        }
        else {
        	softKeyLeft = -6;
            softKeyRight = -7;
        }
        
		// Only PLATFORM_SYMBIAN_40, the first two PLATFORM_SYMBIAN_60 editions and PLATFORM_MOTO
		// get their own values; every other result, PLATFORM_UNKNOWN included, sets all three to
		// 0.
		if (platformId == PLATFORM_SYMBIAN_40) {
			keyUp = -2;
			keyDown = -2;
			keyFire = -2;
		}
		else if (platformId == PLATFORM_SYMBIAN_60_ED1 || 
				platformId == PLATFORM_SYMBIAN_60_ED2) { 
			keyUp = 2;
			keyDown = 2;
			keyFire = 2;
		}
		else if (platformId == PLATFORM_MOTO) {
			keyUp = -2;
			keyDown = -2;
			keyFire = -2;
		}
		else {
			keyUp = 0;
			keyDown = 0;
			keyFire = 0;
		}
	}
}
