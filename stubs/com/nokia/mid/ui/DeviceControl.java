package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which MicroEmulator does not ship.
 * A desktop has no backlight to flash, so the call does nothing; only the member the browser calls is here.
 */
public class DeviceControl
{

    /**
     * The duration is ignored, whereas a Nokia phone lights up for that many milliseconds.
     */
    public static void flashLights(long duration)
    {
    }
}
