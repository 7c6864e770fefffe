package com.pellanex.xbrowser;

import javax.microedition.lcdui.Display;

// Vibrates the device: one 2000ms pulse if pulseCount > 0, else three 500ms pulses spaced by 200ms sleeps.
final class VibrateThread extends Thread
{
	private final int pulseCount;

	VibrateThread(int pulseCount)
	{
		this.pulseCount = pulseCount;
	}

	@Override
	public final void run()
	{
		Display display = Display.getDisplay(XBrowser.self);

		// Zero or a negative count gives the triple-pulse pattern.
		if(pulseCount > 0)
		{
			display.vibrate(2000);
		}
		else
		{
			display.vibrate(500);
			// An interruption is ignored so the remaining pulses still fire.
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}

			display.vibrate(500);
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)
			{
			}

			display.vibrate(500);
		}
	}
}
