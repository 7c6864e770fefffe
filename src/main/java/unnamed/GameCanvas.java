package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that keeps its own tracked size and paints the root widget tree either
 * straight to the screen or through an offscreen image.
 */
final class GameCanvas extends Canvas
{

    /**
     * Wrapper around the canvas graphics.
     */
    private GraphicsContext backBuffer;
    private Picture offscreen;
    private GraphicsContext screenBuffer;

    /**
     * Reference to the root of the scene graph.
     */
    private WidgetContainer2 game = null;

    /**
     * Tracked directly by the Canvas.
     */
    private int canvasWidth = -1;
    private int canvasHeight = -1;
    /**
     * When set, system size changes are ignored and the size passed at construction is kept.
     */
    private boolean fixedSize;

    /**
     * Cached reference to this MIDlet's Display object.
     */
    private Display display;
    /**
     * Cached reference to this MIDlet.
     */
    private MIDlet midlet;

    private boolean painting;
    private int keyPressCount;
    private int stepCounter;

    private GameCanvas(MIDlet midlet, int width, int height)
    {
        // The returned font is discarded.
        Font.getFont(0, 0, 8);
        
        // determine whether we're using a fixed size
        if (width > 0 && height > 0)
        {
            fixedSize = true;
        }
        
        // set full-screen mode to true
        setFullScreenMode(true);

        // initialize canvas tracked size
        if (fixedSize)
        {
            resize(width, height);
        }
        else
        {
            resize(super.getWidth(), super.getHeight());
        }

        // save system references
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);

        // initialize additional members
        painting = false;        
        keyPressCount = 0;
        stepCounter = 0;
    }


    /**
     * Handles full-screen mode initialization. This method always sets the
     * system's full-screen mode to true, overriding the provided argument.
     *
     * @param full indicates whether full-screen mode is on
     */
    public final void setFullScreenMode(boolean full)
    {
        super.setFullScreenMode(true);
    }

    /**
     * Overridden for internal consistency. Retrieves the Canvas width tracked by
     * the object.
     *
     * @return the canvas width
     */
    public final int getWidth()
    {
        return canvasWidth;
    }

    /**
     * Overridden for internal consistency. Retrieves the Canvas height tracked
     * by the object.
     *
     * @return the canvas height
     */
    public final int getHeight()
    {
        return canvasHeight;
    }

    /**
     * Synchronizes the canvasWidth and canvasHeight values with the Canvas
     * dimensions.
     *
     * @param w the new canvas width
     * @param h the new canvas height
     */
    public final void sizeChanged(int w, int h)
    {
        if (fixedSize)
        {
            return;
        }
        super.sizeChanged(w, h);

        resize(w, h);
    }

    /**
     * Resizes the Canvas.
     *
     * @param newWidth the new width
     * @param newHeight the new height
     */
    private void resize(int newWidth, int newHeight)
    {
        // Returns early on an unchanged size so the offscreen image is not rebuilt on every call.
        if (canvasWidth == newWidth && canvasHeight == newHeight)
        {
            return;
        }

        // clear previous canvas buffer
        if (offscreen != null)
        {
            // The old image is dropped and collected before a new one is allocated, so both never
            // need to be held in memory at once.
            offscreen = null;
            screenBuffer = null;
            System.gc();
        }

        // reinitialize system member
        if (DisplayManager.isNoDoubleBuffer() == true)
        {
            offscreen = Picture.createBlankImage(newWidth, newHeight);
            screenBuffer = offscreen.getGraphics();
        }

        // update tracked canvas size
        canvasWidth = newWidth;
        canvasHeight = newHeight;
    }


    /**
     * Renders the object to the canvas from the lcdui Graphics.
     *
     * @param graphics the lcdui Graphics
     */
    protected final void paint(Graphics graphics)
    {
        try
        {
            // assure device is in full-screen mode
            if (Platform.getPlatform() == 4098)
            {
                super.setFullScreenMode(true);

                // assure canvas size is cached properly
                resize(getWidth(), getHeight());
            }

            // initialize the back buffer if necessary
            if (backBuffer == null || backBuffer.getGraphics() != graphics)
            {
                backBuffer = new GraphicsContext(graphics);
            }            

            // update and draw the object's content
            GraphicsContext target = DisplayManager.isNoDoubleBuffer() == true ? screenBuffer : backBuffer;
            if (game != null)
            {
                // update full hierarchy
                game.pressed = false;
                game.pressed = game.updateWidgets();
                game.focusable = game.pressed;
                
                // bypass the focusability flag for a few frames in case of known key presses
                if (keyPressCount > 0 || stepCounter > 0)
                {
                    game.pressed = true;
                    game.focusable = true;
                }
                
                // draw object
                if (game.focusable || (!painting) || keyPressCount > 0 || stepCounter > 0)
                {
                    // draw object content
                    game.paint(target);
                    
                    // advance internal count and flags
                    if (keyPressCount > 0)
                    {
                        keyPressCount--;
                    }
                    if (stepCounter > 0)
                    {
                        stepCounter--;
                    }
                }
            }

            // draw bitmap buffer if necessary
            if (DisplayManager.isNoDoubleBuffer() != true)
            {
                // In direct mode the tree has already drawn to the screen, so there is nothing
                // left to copy.
                return;
            }
            int top = DisplayManager.getInsetTop();
            if (top == 0x1002)
            {
                offscreen.drawTransformed(backBuffer, 0, 0, 0x5, 20);
            }
            else
            {
                offscreen.draw(backBuffer, 0, 0, 20);
            }
        }
        catch (Throwable t)
        {
            // painting errors are ignored
        }
    }

    /**
     * Called when the object on the Canvas has been shown.
     */
    protected final void showNotify()
    {
        super.showNotify();
    }
    
    /**
     * Called when the object has been hidden.
     */
    protected final void hideNotify()
    {
        super.hideNotify();
    }

    /**
     * Dispatches a key press to the focused object.
     *
     * @param key the key whose assigned key code should be used for querying
     */
    protected final void keyPressed(int key)
    {
        dispatchKey(0, key);
        if (DisplayManager.isFullScreen())
        {
            DisplayManager.flashLight(DisplayManager.getInsetBottom());
        }
    }

    /**
     * Dispatches a key release to the focused object.
     *
     * @param key the key whose assigned key code should be used for querying
     */
    protected final void keyReleased(int key)
    {
        dispatchKey(1, key);
    }

    /**
     * Dispatches a key repeat to the focused object.
     *
     * @param key the key whose assigned key code should be used for querying
     */
    protected final void keyRepeated(int key)
    {
        dispatchKey(2, key);
        if (DisplayManager.isFullScreen())
        {
            DisplayManager.flashLight(DisplayManager.getInsetBottom());
        }
    }

    /**
     * Dispatches a generic key event with a specified type.
     *
     * @param type the type of event (0 pressed, 1 released, otherwise repeated)
     * @param key the key whose assigned key code should be used for querying
     */
    private void dispatchKey(int type, int key)
    {
        // The focused owner gets the key first, and the root widget receives it only when the
        // owner does not consume it.
        try
        {
            // bypass the object if it's not set to pass keys
            if (game == null || game.getEnabled() == false)
            {
                return;
            }
            
            // let the focused handler process the key first
            boolean processed = false;
            if (game.getOwner() != null)
            {
                if (type == 0)
                {
                    processed = game.getOwner().onKeyPress(key);
                }
                else
                if (type == 1)
                {
                    processed = game.getOwner().onKeyUp(key);
                }
                else
                {
                    processed = game.getOwner().onKeyDown(key);
                }
            }
            
            // if the key was not processed, pass it to the root object
            if (processed == false)
            {
                if (type == 0)
                {
                    game.onKeyPressed(key);
                }
                else
                if (type == 1)
                {
                    game.onKeyReleased(key);
                }
                else
                {
                    // Repeats that the owner does not consume reach the root through
                    // onPointerMoved.
                    game.onPointerMoved(key);
                }
            }
            // Each key event adds pending forced repaints, and the first one adds two, so the
            // frames that follow are painted even when the tree reports no change.
            keyPressCount++;
            if (keyPressCount == 1)
            {
                // ensure at least two repaints after the first key event
                keyPressCount++;
            }
        }
        catch (Throwable t)
        {
            // key handling errors are ignored
        }
    }

    /**
     * Width and height are discarded, so a canvas built this way always tracks the system size.
     */
    GameCanvas(MIDlet midlet, int width, int height, EmptyHolder2 access)
    {
        this(midlet, 0, 0);
    }

    static WidgetContainer2 getGame(GameCanvas canvas)
    {
        return canvas.game;
    }

    /**
     * Makes the canvas the current displayable.
     */
    static void show(GameCanvas canvas)
    {
        GameCanvas target = canvas;
        if (canvas.display == null)
        {
            target.display = Display.getDisplay(target.midlet);
        }
        if (target.display.getCurrent() != target)
        {
            target.display.setCurrent(target);
        }
    }

    static WidgetContainer2 setGame(GameCanvas canvas, WidgetContainer2 game)
    {
        canvas.game = game;
        return game;
    }

    static int getStepCounter(GameCanvas canvas)
    {
        return canvas.stepCounter;
    }

    /**
     * The count argument is ignored; the counter is always set to 2.
     */
    static int setStepCounter(GameCanvas canvas, int count)
    {
        canvas.stepCounter = 2;
        return 2;
    }

    /**
     * Repaints the canvas immediately when it is shown and needs it.
     */
    static void repaintNow(GameCanvas canvas)
    {
        GameCanvas target = canvas;
        if (canvas.game != null && target.isShown())
        {
            if (!target.game.getActive() || target.game.interactive)
            {
                target.painting = true;
                target.repaint();
                target.serviceRepaints();
                // Checked again because the root can be cleared while the repaint is being
                // serviced.
                if (target.game != null)
                {
                    target.game.interactive = false;
                }
                target.painting = false;
            }
            return;
        }
    }

}
