package unnamed;

/**
 * This class represents a widget that is shown as an overlay of a container.
 * <p>
 * Implementations should extend this class and implement its abstract methods.
 */
public abstract class AbstractWidget extends WidgetContainer implements Listener, KeyHandler {

    private static final int FADE_EVENT_ID = 0x1100;

    private static final int TRANSITION_END_EVENT_ID = 0x1100;

    /**
     * Interpolation type for the slide-in animation.
     */
    private static final int INTERPOLATION_TYPE = 2;

    /**
     * Fading configuration.
     */
    private boolean fadeEnabled;

    private long fadeDuration;

    /**
     * Focus configuration.
     */
    private boolean focusable;

    /**
     * Background image configuration.
     */
    private Picture backgroundImage = null;

    /**
     * Border size and color configuration.
     */
    private int markerCount;

    private int markerColor;

    private Picture cursorImage = null;

    private boolean imageDirty = false;

    private int scrollOffset;

    private int scrollPosition;

    /**
     * Transition configuration to apply when entering, exiting, changing state etc.
     */

    private Tween enterTransition;

    private Tween pendingEnterTransition;

    private Tween pendingShowTransition;

    private Tween exitTransition;

    private Tween pendingExitTransition;

    private Tween pendingHideTransition;

    private Tween stateTransition;

    private Tween pendingStateTransition;

    private Tween pendingAltTransition;

    private int alignment;

    private Tween queuedTransition;

    private Tween pendingQueuedTransition;

    private Tween pendingQueuedShow;

    private int maxSize;

    /**
     * Transition status.
     */
    private boolean hidden = false;

    private boolean hiding = false;

    private boolean showing = false;

    private KeyHandler savedFocus;

    private boolean modal;

    private boolean showPending;

    private boolean interactive;

    private boolean keepAlive;

    private int opacity;

    private int width2;

    private int height2;

    private int baseX;

    private int baseY;

    /**
     * Constructs a new focusable <code>AbstractWidget</code> instance.
     *
     * @param type
     *            Ignored; type 1 is always used
     * @param x
     *            The widget's horizontal location
     * @param y
     *            The widget's vertical location
     * @param width
     *            The widget's width
     * @param height
     *            The widget's height
     */
    protected AbstractWidget(int type, int x, int y, int width, int height) {
        // Every call is forwarded with type 1 and focusable set to true, so the type argument
        // never reaches the superclass.
        this(1, x, y, width, height, true);
    }

    /**
     * Constructs a new <code>AbstractWidget</code> instance.
     *
     * @param type
     *            The widget type
     * @param x
     *            The widget's horizontal location
     * @param y
     *            The widget's vertical location
     * @param width
     *            The widget's width
     * @param height
     *            The widget's height
     * @param focusable
     *            Whether the widget can receive focus
     */
    protected AbstractWidget(int type, int x, int y, int width, int height,
            boolean focusable) {
        super(type, x, y, width, height);

        width2 = width;
        height2 = height;

        // maxSize is the opacity applied on every attach; both it and opacity use the 0 to 100
        // scale that setOpacityInternal enforces.
        maxSize = 100;
        opacity = 100;

        // Alignment 3 sets bits 1 and 2, so layoutText centres the widget on baseX and baseY in
        // both directions.
        alignment = 3;

        this.focusable = focusable;
    }

    /**
     * Adds this widget on top of the given container's overlays and starts its pending
     * transitions.
     *
     * @param owner
     *            The container to show the widget in
     * @param modal
     *            Whether the container ignores input while the widget is shown
     * @param async
     *            Not used
     */
    public final void attachTo(WidgetContainer2 owner, boolean modal, boolean async) {
        // Attaching only proceeds while all three state flags are clear, which is the same test
        // isIdle makes; a second call while showing, shown or dismissing does nothing.
        if (!hidden && !hiding && !showing) {
            synchronized (owner) {
                this.modal = modal;
                if (modal) {
                    // The owner ignores input until hide clears this flag again, and hide only
                    // clears it when modal is set.
                    owner.ignoreInput = true;
                }

                hidden = false;

                WidgetContainer2.setOwnerOf(this, owner);
                // Index 0 is the top of the overlay list. hide relies on this order when it hands
                // the saved focus to the nearest focusable overlay that is still above this one.
                owner.floatingWidgets.insert(this, 0);
                DisplayManager.markDirty(owner);

                if (focusable) {
                    // The previous owner is kept so that hide can give it back, or pass it to
                    // another overlay that still covers it.
                    savedFocus = owner.getOwner();

                    owner.setOwner(this);
                }

                if (opacity != maxSize) {
                    setOpacityInternal(maxSize);
                }

                if (width2 != width || height2 != height) {
                    setSizeInternal(width, height);
                }

                // This is read before any transition is applied. While it is true, advance never
                // finishes the show, even after every transition has ended.
                keepAlive = hasPendingTransition();

                // Any running transitions are cancelled before the pending ones replace them, so
                // no old tween keeps driving the fields.
                removeChild(enterTransition);
                removeChild(exitTransition);
                removeChild(stateTransition);
                removeChild(queuedTransition);

                enterTransition = pendingEnterTransition;
                exitTransition = pendingExitTransition;
                stateTransition = pendingStateTransition;
                queuedTransition = pendingQueuedTransition;

                // The pending slots are cleared so that the next attach starts without transitions
                // unless setTransitions or setAnimatedPosition is called again.
                pendingEnterTransition = null;
                pendingExitTransition = null;
                pendingStateTransition = null;
                pendingQueuedTransition = null;

                if (enterTransition != null) {
                    // The first frame uses the tween's current point, so the widget does not flash
                    // at its final position.
                    posX = enterTransition.getCurrentX();
                    posY = enterTransition.getCurrentY();
                }

                if (queuedTransition != null) {
                    // The tween's x value is used as the opacity. It must stay within 0 to 100 or
                    // setOpacityInternal throws.
                    setOpacityInternal(queuedTransition.getCurrentX());
                }

                if (exitTransition != null || stateTransition != null) {
                    int size1 = width2;
                    int size2 = height2;

                    if (exitTransition != null) {
                        size1 = exitTransition.getCurrentX();
                    }

                    if (stateTransition != null) {
                        size2 = stateTransition.getCurrentX();
                    }

                    anchorBase();
                    setSizeInternal(size1, size2);

                    // The size has changed, so the position is recomputed from baseX, baseY and
                    // the alignment.
                    layoutText();
                }

                if (enterTransition != null) {
                    addChild(enterTransition);
                }

                if (exitTransition != null) {
                    addChild(exitTransition);
                }

                if (stateTransition != null) {
                    addChild(stateTransition);
                }

                if (queuedTransition != null) {
                    addChild(queuedTransition);
                }

                // showPending tells advance to call onShown and show once the transitions end.
                // interactive lets advance apply the tweens.
                showPending = true;
                interactive = true;

                hidden = false;
                // While in this state isIdle returns false, so setTransitions and
                // setAnimatedPosition throw until the widget is shown.
                hiding = true;
                showing = false;

                // With no transitions and no pending work the widget is shown at once instead of
                // waiting for advance.
                if (!keepAlive
                        && enterTransition == null
                        && exitTransition == null
                        && stateTransition == null
                        && queuedTransition == null) {
                    onShown();
                    show();
                }

                // pause is not called in this method; hide calls it when the widget is
                // removed.
                reset();
            }
        }
    }

    /**
     * Sets a background image for the widget. The image top-left corner will be placed at the
     * widget's position.
     *
     * @param image
     *            The background image.
     */
    public final void setBackgroundImage(Picture image) {
        // The previous image is always dropped, so passing null leaves the widget with a plain
        // colour fill.
        backgroundImage = null;
        imageDirty = false;

        if (image != null) {
            // The copy is the one that gets resized and made translucent, so the caller's picture
            // is not changed.
            backgroundImage = new Picture(image);
            backgroundImage.setCacheEnabled(true);

            if (width2 > 0 && height2 > 0 && image != null) {
                backgroundImage.setSize(width2, height2);
            }

            if (opacity > 0 && opacity <= 100) {
                // This maps opacity from the 0 to 100 scale onto the 0 to 255 alpha scale. For
                // example, 50 gives 255 * 50 / 100 = 127, using integer division.
                backgroundImage.setAlpha(255 * opacity / 100);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setColor(int color) {
        this.color = color;

        backgroundImage = null;
        // Dropping the image makes paintContent fall back to filling with this colour.
        imageDirty = false;
    }

    /**
     * Enables a one pixel border with the given color. The border is located inside the widget's
     * bounds.
     *
     * @param width
     *            Not used; the border is always one pixel wide
     * @param color
     *            The border color
     */
    public final void setBorder(int width, int color) {
        // Only one border ring is ever drawn; paintContent draws markerCount nested rectangles.
        markerCount = 1;
        markerColor = color;
    }

    /**
     * Changes the widget's size.
     *
     * @param width
     *            The widget's new width
     * @param height
     *            The widget's new height
     */
    public final void setSize(int width, int height) {
        // width and height are the laid-out size, while setSizeInternal updates width2 and
        // height2, which are the painted size used by the transitions.
        if (this.width != width || this.height != height) {
            super.setSize(width, height);

            setSizeInternal(width, height);
        }
    }

    /**
     * Prepares a transition that slides the widget in from a screen edge to the given position.
     *
     * @param mode
     *            Not used
     * @param target
     *            The target x, the target y and the edge to slide in from
     */
    public final void setAnimatedPosition(int mode, int[] target) {
        // The widget can only be configured while idle, not while showing, shown or dismissing.
        if (!isIdle()) {
            throw Exceptions.illegalState;
        }

        // Three values are needed: target x, target y and the edge code.
        if (target.length < 3) {
            throw Exceptions.illegalArg;
        }

        // Any earlier setup is discarded before the slide is prepared. setTransitions then stores
        // only the position tween.
        pendingEnterTransition = null;
        pendingExitTransition = null;
        pendingStateTransition = null;
        pendingQueuedTransition = null;

        Object transition = null;

        int displayWidth = DisplayManager.getWidth();
        int displayHeight = DisplayManager.getHeight();

        int x = target[0];
        int y = target[1];

        // An unknown edge code leaves posX and posY as they are, so the slide starts from the
        // current position.
        switch (target[2]) {
        // From the left edge.
        case 4129:
            // Starting one full width to the left places the widget just off screen.
            posX = -width;
            posY = y;
            break;

        // From the right edge.
        case 4130:
            posX = displayWidth;
            posY = y;
            break;

        // From the top edge.
        case 4131:
            posX = x;
            posY = -height;
            break;

        // From the bottom edge.
        case 4132:
            posX = x;
            posY = displayHeight;
            break;
        }

        // The last two arguments are one fifth of the distance on each axis. For example, sliding
        // from x -100 to 0 gives 20.
        setTransitions(
             new SplineMotion(1, INTERPOLATION_TYPE, posX, posY,
                    x, y, 1,
                    (x - posX) / 5f, (y - posY) / 5f), null, null,
                    0, null
        );
    }

    /**
     * Sets the transitions to apply the next time this widget is attached.
     *
     * @param enterTransition
     *            The transition of the widget's position.
     * @param exitTransition
     *            The transition of the widget's width.
     * @param stateTransition
     *            The transition of the widget's height.
     * @param alignment
     *            The alignment to apply when the component size changes.
     * @param queuedTransition
     *            The transition of the widget's opacity.
     * @throws IllegalStateException
     *             if the widget is not interactive.
     */
    public final void setTransitions(Tween enterTransition, Tween exitTransition,
            Tween stateTransition, int alignment, Tween queuedTransition) {
        if (!isIdle()) {
            throw Exceptions.illegalState;
        }

        pendingEnterTransition = enterTransition;
        pendingExitTransition = exitTransition;
        pendingStateTransition = stateTransition;

        this.alignment = alignment;

        pendingQueuedTransition = queuedTransition;

        // interactive is cleared until the next attach. advance only applies tweens while it is
        // set.
        interactive = false;
    }

    /**
     * Sets whether the widget is dismissed automatically after the given delay once shown. If the
     * widget is currently shown, the timer is restarted.
     *
     * @param fade
     *            Whether automatic dismissal is enabled
     * @param duration
     *            Delay (ms)
     */
    public final void setFade(boolean fade, long duration) {
        fadeEnabled = fade;
        fadeDuration = duration;

        if (fadeEnabled) {
            // The timer is only restarted while the widget is shown, meaning hidden is true and
            // the other two flags are clear; show starts it in the other cases.
            if (duration > 0 && hidden && !hiding && !showing) {
                // Any earlier timer is cancelled first so that only one dismissal stays scheduled.
                Dispatcher.cancel(this, FADE_EVENT_ID);
                Dispatcher.schedule(
                        1, FADE_EVENT_ID, duration, true, this);
            }
        } else {
            Dispatcher.cancel(this, FADE_EVENT_ID);
        }
    }

    /**
     * Prepares the transition to apply when the widget is dismissed by
     * {@link #onTransitionEnd()}. Only the first transition is used; the other ones are cleared
     * and the alignment is reset.
     *
     * @param showTransition
     *            The transition of the widget's position.
     * @param hideTransition
     *            Not used
     * @param altTransition
     *            Not used
     * @param alignment
     *            Not used
     * @param queuedShowTransition
     *            Not used
     */
    public final void setHideTransitions(Tween showTransition, Tween hideTransition,
            Tween altTransition, int alignment, Tween queuedShowTransition) {
        pendingShowTransition = showTransition;
        pendingHideTransition = null;
        pendingAltTransition = null;

        // Alignment 0 leaves posX and posY at baseX and baseY when layoutText runs during
        // dismissal.
        this.alignment = 0;

        pendingQueuedShow = null;

        if (!hiding && !showing) {
            interactive = false;
        }
    }

    /**
     * Starts dismissing the widget with the prepared hide transitions.
     */
    public void onTransitionEnd() {
        // This runs only while showing or shown, not while idle or already dismissing, so repeated
        // events start one dismissal at most.
        if (!isIdle() && !showing) {
            onHideStart();

            removeChild(enterTransition);
            removeChild(exitTransition);
            removeChild(stateTransition);
            removeChild(queuedTransition);

            enterTransition = pendingShowTransition;
            exitTransition = pendingHideTransition;
            stateTransition = pendingAltTransition;
            queuedTransition = pendingQueuedShow;

            pendingShowTransition = null;
            pendingHideTransition = null;
            pendingAltTransition = null;
            pendingQueuedShow = null;

            if (enterTransition != null) {
                posX = enterTransition.getCurrentX();
                posY = enterTransition.getCurrentY();
            }

            if (queuedTransition != null) {
                setOpacityInternal(queuedTransition.getCurrentX());
            }

            if (exitTransition != null || stateTransition != null) {
                // Unlike attachTo, the starting size here is the laid-out width and height, not
                // width2 and height2.
                int size1 = width;
                int size2 = height;

                if (exitTransition != null) {
                    size1 = exitTransition.getCurrentX();
                }

                if (stateTransition != null) {
                    size2 = stateTransition.getCurrentX();
                }

                anchorBase();
                setSizeInternal(size1, size2);

                layoutText();
            }

            if (enterTransition != null) {
                addChild(enterTransition);
            }

            if (exitTransition != null) {
                addChild(exitTransition);
            }

            if (stateTransition != null) {
                addChild(stateTransition);
            }

            if (queuedTransition != null) {
                addChild(queuedTransition);
            }

            // showPending is false, so advance calls onHidden and hide when the dismissal tweens
            // end.
            showPending = false;
            interactive = true;
            keepAlive = false;

            hidden = false;
            hiding = false;
            showing = true;

            hidden = false;

            // keepAlive is not checked here, so a dismissal without transitions removes the widget
            // at once.
            if (enterTransition == null
                    && exitTransition == null
                    && stateTransition == null
                    && queuedTransition == null) {
                onHidden();
                hide();
            }
        }
    }

    /**
     * It returns <code>false</code> if the widget is shown, showing or being dismissed; otherwise
     * it returns <code>true</code>.
     *
     * @return <code>true</code> if the widget is idle, which is before attachTo and after hide.
     */
    public final boolean isIdle() {
        // hidden is true once the widget has been shown, so the flag name does not match the state.
        return !hidden && !hiding && !showing;
    }

    /**
     * Clears the saved focus.
     */
    public final void clearFocus() {
        savedFocus = null;
    }

    /**
     * Handles the scheduled dismissal event.
     *
     * {@inheritDoc}
     */
    public void onEvent(Listener dispatchable, int eventType) {
        if (dispatchable == this) {
            switch (eventType) {
            // FADE_EVENT_ID and TRANSITION_END_EVENT_ID have the same value, so the scheduled fade
            // event reaches this case and starts the dismissal.
            case TRANSITION_END_EVENT_ID:
                onTransitionEnd();
                break;
            }
        }
    }

    /**
     * Does nothing: this widget does not support changing its visibility.
     *
     * @param visible
     *            whether the widget is visible.
     */
    public final void setVisible(boolean visible) {
    }

    /**
     * Returns <code>true</code> unless the widget is shown.
     *
     * @return <code>true</code> unless the widget is shown.
     */
    public boolean onKeyPress(int timestamp) {
        // hidden being false means the widget has not been shown yet, and then these queries
        // return true.
        if (!hidden) {
            return true;
        }

        if (buffer == null) {
            return false;
        }

        return false;
    }

    /**
     * Returns <code>true</code> unless the widget is shown.
     *
     * @return <code>true</code> unless the widget is shown.
     */
    public boolean onKeyUp(int timestamp) {
        if (!hidden) {
            return true;
        }

        if (buffer == null) {
            return false;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean onKeyDown(int timestamp) {
        if (!hidden) {
            return true;
        }

        if (buffer == null) {
            return false;
        }

        return false;
    }

    /**
     * Marks the widget as shown, notifies the widget listener and starts the automatic dismissal
     * if it is enabled.
     */
    protected final void show() {
        // The hidden flag marks the shown state; see isIdle.
        hidden = true;
        hiding = false;
        showing = false;
        interactive = false;

        if (listener2 != null) {
            // 257 is the event sent when the widget is shown; hide sends 258.
            listener2.onWidgetEvent(this, 257, null, 0);
        }

        if (fadeEnabled) {
            if (fadeDuration > 0) {
                Dispatcher.schedule(
                        1, FADE_EVENT_ID, fadeDuration, true, this);
                return;
            }

            // A fade with a duration of zero or less dismisses the widget straight away.
            onTransitionEnd();
        }
    }

    /**
     * Removes this widget from its displaying container and notifies the widget listener.
     */
    public final void hide() {
        // buffer holds the container that setOwnerOf assigned. If it is null, the widget is not
        // attached and there is nothing to remove.
        if (buffer == null) {
            return;
        }

        synchronized (buffer) {
            int ZOrder = ((WidgetContainer2) buffer).floatingWidgets.indexOf(this);
            if (ZOrder != -1) {
                ((WidgetContainer2) buffer).floatingWidgets.removeAt(ZOrder);
                DisplayManager.markDirty((WidgetContainer2) buffer);
            }

            if (focusable) {
                // If this widget was on top, the focus goes straight back to the saved owner.
                if (ZOrder == 0) {
                    buffer.setOwner(savedFocus);
                } else if (ZOrder > 0) {
                    boolean foundSavedWidget = false;

                    // The search walks from the nearest overlay above this one up to the top. The
                    // first focusable one inherits savedFocus so that the chain of focus handoffs
                    // stays intact.
                    for (int i = 1; i <= ZOrder; i++) {
                        // This cast assumes that every overlay in the list is an AbstractWidget.
                        AbstractWidget overlay = (AbstractWidget) ((WidgetContainer2) buffer).floatingWidgets.get(ZOrder - i);
                        if (overlay.focusable) {
                            overlay.savedFocus = savedFocus;
                            foundSavedWidget = true;
                            break;
                        }
                    }

                    if (!foundSavedWidget) {
                        buffer.setOwner(savedFocus);
                    }
                }
            }

            if (modal) {
                ((WidgetContainer2) buffer).ignoreInput = false;
            }

            // The owner link is cleared only after the overlay list, focus and input flag have
            // been restored.
            WidgetContainer2.setOwnerOf(this, null);

            hidden = false;
            hiding = false;
            showing = false;
            interactive = false;

            Dispatcher.cancel(this, FADE_EVENT_ID);

            pause();

            if (listener2 != null) {
                listener2.onWidgetEvent(this, 258, null, 0);
            }
        }
    }

    /**
     * Return whether the widget should lock the interaction with the other widgets when shown.
     *
     * @return whether the widget should lock the interaction with the other widgets when shown.
     */
    protected final boolean isModal() {
        return modal;
    }

    /**
     * Advances the widget animation: if this widget has running transitions, they are applied to
     * its position, size and opacity.
     *
     * @return <code>true</code> if the widget content has been modified during the call (e.g.
     *         animations have changed the bounds); otherwise, it returns <code>false</code>.
     */
    protected final boolean advance() {
        boolean modified = super.advance();

        // Tweens advance only while interactive, which is between attach or dismissal start and
        // completion.
        if (interactive && enterTransition != null) {
            if (enterTransition.isDone()) {
                removeChild(enterTransition);
                enterTransition = null;
            } else {
                // A finished tween leaves the last position it applied, because the final frame is
                // not read again.
                posX = enterTransition.getCurrentX();
                posY = enterTransition.getCurrentY();
            }

            modified = true;
        }

        if (interactive && queuedTransition != null) {
            if (queuedTransition.isDone()) {
                removeChild(queuedTransition);
                queuedTransition = null;
            } else {
                setOpacityInternal(queuedTransition.getCurrentX());
            }

            modified = true;
        }

        if (interactive && (exitTransition != null || stateTransition != null)) {
            // A finished or missing axis keeps its current painted size.
            int size1 = width2;
            int size2 = height2;

            if (exitTransition != null) {
                if (exitTransition.isDone()) {
                    removeChild(exitTransition);
                    exitTransition = null;
                } else {
                    size1 = exitTransition.getCurrentX();
                }
            }

            if (stateTransition != null) {
                if (stateTransition.isDone()) {
                    removeChild(stateTransition);
                    stateTransition = null;
                } else {
                    size2 = stateTransition.getCurrentX();
                }
            }

            setSizeInternal(size1, size2);

            layoutText();

            modified = true;
        }

        // This finishes the pending show or dismissal once every tween is gone, unless keepAlive
        // is holding the widget open.
        if ((hiding || showing) && !keepAlive
                && enterTransition == null
                && exitTransition == null
                && stateTransition == null
                && queuedTransition == null) {
            // interactive is cleared so that this runs only once per show or dismissal.
            interactive = false;

            if (showPending) {
                onShown();
                show();
            } else {
                onHidden();
                hide();
            }
        }

        return modified;
    }

    /**
     * Paints the widget's contents.
     *
     * @param g
     *            The graphics context
     */
    protected void paintContent(GraphicsContext g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (isClipping()) {
            // The clip is narrowed to the laid-out bounds and restored after painting, so
            // subclasses cannot draw outside them.
            g.clipRect(0, 0, width, height);
        }

        // At opacity 0 the background is skipped completely instead of drawn with zero alpha.
        if (opacity > 0) {
            if (backgroundImage != null) {
                backgroundImage.draw(g, 0, 0, 20);
            } else {
                g.setColor(color);
                g.fillRect(0, 0, width2, height2);
            }
        }

        drawContent(g);

        if (markerCount > 0) {
            g.setColor(markerColor);

            for (int i = 0; i < markerCount; i++) {
                // Each ring is inset by i on every side.
                g.drawRect(i, i, width2 - i - i, height2 - i - i);
            }
        }

        if (isClipping()) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Returns whether the widget stays in its showing state after being attached, even without
     * transitions.
     *
     * @return <code>true</code> if the widget must not be marked as shown right away; otherwise,
     *         it returns <code>false</code>.
     */
    protected abstract boolean hasPendingTransition();

    /**
     * Paints the content of the widget.
     *
     * @param g
     *            The graphics context
     */
    protected abstract void drawContent(GraphicsContext g);

    /**
     * Called when the widget is about to be marked as shown.
     */
    protected abstract void onShown();

    /**
     * Called when the widget is about to start being hidden.
     */
    protected abstract void onHideStart();

    /**
     * Called when the widget is about to be removed.
     */
    protected abstract void onHidden();

    /**
     * Keeps the point that layoutText aligns to, taken from the current position and painted
     * size before a size transition starts.
     */
    private void anchorBase() {
        baseX = posX;
        baseY = posY;

        if ((alignment & 8) != 0) {
            baseX += width2;
        } else if ((alignment & 1) != 0) {
            baseX += width2 / 2;
        }

        if ((alignment & 0x20) != 0) {
            baseY += height2;
        } else if ((alignment & 2) != 0) {
            baseY += height2 / 2;
        }
    }

    /**
     * Recalculates the widget's position, based on the current size and alignment.
     */
    private void layoutText() {
        posX = baseX;
        posY = baseY;

        // Bit 8 anchors at the right edge and bit 1 at the horizontal centre; bit 8 wins if both
        // are set.
        if ((alignment & 8) != 0) {
            posX -= width2;
        } else if ((alignment & 1) != 0) {
            posX -= (width2 / 2);
        }

        // Bit 0x20 anchors at the bottom and bit 2 at the vertical centre.
        if ((alignment & 0x20) != 0) {
            posY -= height2;
        } else if ((alignment & 2) != 0) {
            posY -= (height2 / 2);
        }
    }

    /**
     * Changes the widget's size.
     *
     * @param width
     *            The widget's new width.
     * @param height
     *            The widget's new height.
     */
    private void setSizeInternal(int width, int height) {
        if (this.width2 != width || this.height2 != height) {
            this.width2 = width;
            this.height2 = height;

            // Zero or negative sizes are stored but not passed on to the image.
            if (this.width2 > 0 && this.height2 > 0 && backgroundImage != null) {
                backgroundImage.setSize(this.width2, this.height2);
            }
        }
    }

    /**
     * Changes the widget's opacity.
     *
     * @param opacity
     *            The widget's new opacity.
     */
    private void setOpacityInternal(int opacity) {
        if (this.opacity != opacity) {
            // The range is checked only when the value changes. An out-of-range tween value throws
            // in the middle of the animation.
            if (opacity < 0 || opacity > 100) {
                throw Exceptions.illegalArg;
            }

            this.opacity = opacity;

            if (this.opacity > 0 && this.opacity <= 100 && backgroundImage != null) {
                backgroundImage.setAlpha(255 * this.opacity / 100);
            }
        }
    }

}
