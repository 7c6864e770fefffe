/*
 * Static holder for the MIDlet and the single GameCanvas that shows whichever WidgetContainer2 is
 * current. init must run before any method that uses midlet or canvas; it also records whether the
 * canvas lacks double buffering and starts the dispatcher. setCurrentScreen swaps screens and runs
 * their hide and show callbacks, and markDirty flags the current screen. Full screen is reported
 * as off and both insets as zero.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DisplayManager
{

    public static void init(MIDlet miDlet)
    {
        midlet = miDlet;
        Platform.init(miDlet);
        noDoubleBuffer = !(canvas = new GameCanvas(miDlet, 0, 0, null)).isDoubleBuffered();
        Dispatcher.start3();
    }

    public static int getWidth()
    {
        return canvas.getWidth();
    }

    public static int getHeight()
    {
        return canvas.getHeight();
    }


    /**
     * The argument goes straight to DeviceControl.flashLights, and the result is always true.
     */
    public static boolean flashLight(int i)
    {
        DeviceControl.flashLights(i);
        return true;
    }

    public static Display getDisplay()
    {
        return Display.getDisplay(midlet);
    }

    /**
     * Does nothing if the screen is already current. The old screen is hidden before the new one
     * is shown and reset. setGame must come before markDirty, because markDirty ignores any screen
     * that is not current. Passing null hides the old screen and leaves none current.
     */
    public static void setCurrentScreen(WidgetContainer2 widgetcontainer2)
    {
        if(GameCanvas.getGame(canvas) != widgetcontainer2)
        {
            WidgetContainer2 widgetcontainer;
            if((widgetcontainer = GameCanvas.getGame(canvas)) != null)
            {
                widgetcontainer.onHide();
            }
            if(widgetcontainer2 != null)
            {
                widgetcontainer2.onShow();
                Dispatcher.setDelay(widgetcontainer2.getPreferredHeight());
            }
            GameCanvas.show(canvas);
            if(widgetcontainer2 != null)
            {
                widgetcontainer2.reset();
            }
            GameCanvas.setGame(canvas, widgetcontainer2);
            if(widgetcontainer2 != null)
            {
                markDirty(widgetcontainer2);
            }
        }
    }

    public static WidgetContainer2 getCurrentScreen()
    {
        return GameCanvas.getGame(canvas);
    }

    public static Displayable getDisplayable()
    {
        return canvas;
    }

    /**
     * Non-current screens are ignored. The step counter is only raised to 2, never lowered, so a
     * counter of 5 stays 5.
     */
    public static void markDirty(WidgetContainer2 widgetcontainer2)
    {
        if(widgetcontainer2 != GameCanvas.getGame(canvas))
        {
            return;
        }
        if(widgetcontainer2 != null)
        {
            widgetcontainer2.focusable = true;
            if(GameCanvas.getStepCounter(canvas) < 2)
            {
                GameCanvas.setStepCounter(canvas, 2);
            }
        }
    }

    public static boolean isCurrent(WidgetContainer2 widgetcontainer2)
    {
        if(GameCanvas.getGame(canvas) == widgetcontainer2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    static boolean isNoDoubleBuffer()
    {
        return noDoubleBuffer;
    }

    static boolean isFullScreen()
    {
        return false;
    }

    static int getInsetTop()
    {
        return 0;
    }

    static int getInsetBottom()
    {
        return 0;
    }

    public static void repaint()
    {
        GameCanvas.repaintNow(canvas);
    }

    private static MIDlet midlet;
    private static GameCanvas canvas;
    private static boolean noDoubleBuffer;
    private static boolean suspended = false;

}
