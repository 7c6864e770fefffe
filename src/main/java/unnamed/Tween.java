/*
 * Moves a point from a start position to an end position over a number of frames. Each advance
 * increments elapsed and calls the subclass's onTick until the duration has passed. It then
 * notifies the listener and either stops or, once start was called, restarts from the same
 * endpoints. A duration of Integer.MAX_VALUE means open-ended: the run ends after onTick returns
 * false. An end coordinate of Integer.MAX_VALUE means there is no fixed end, so the current value
 * is never snapped to it.
 */
package unnamed;

public abstract class Tween extends Ticker {
	protected int startX;
	protected int startY;
	protected int endX;
	protected int endY;
	protected int currentX;
	protected int currentY;
	protected int duration2;
	protected int elapsed;
	private boolean reversed;
	private boolean started;
	private int loops;

	public Tween(int id, int fromX, int fromY, int toX, int toY, int duration) {
		super(id);
		// Rejects a start coordinate of MAX_VALUE and a non-positive duration. An open-ended
		// duration also needs both end coordinates fixed.
		if ((fromX != Integer.MAX_VALUE) && (fromY != Integer.MAX_VALUE) && (duration > 0)) {
			if ((duration == Integer.MAX_VALUE) && ((toX == Integer.MAX_VALUE)
					|| (toY == Integer.MAX_VALUE))) {
				throw Exceptions.illegalArg;
			}
			reset(fromX, fromY, toX, toY, duration);
			started = false;
			loops = 0;
		} else {
			throw Exceptions.illegalArg;
		}
	}

	/**
	 * Example with duration 15: calls 1 to 15 run onTick, and call 15 snaps the current position
	 * to the end. Call 16 finds elapsed 16 > 15 and notifies the listener. It returns true only if
	 * started, in which case the tween restarts at elapsed 0.
	 */
	protected final boolean advance() {
		elapsed++;
		if (((duration2 != Integer.MAX_VALUE) && (elapsed > duration2))
				|| ((duration2 == Integer.MAX_VALUE) && reversed)) {
			if (getListener() != null) {
				getListener().onActionEvent(this);
			}
			if (started) {
				reset(startX, startY, endX, endY, duration2);
				loops++;
				onStep();
				// When the restarted tween has no travel and isActive is false, it advances again
				// at once.
				if ((startX == endX) && (startY == endY) && !isActive()) {
					advance();
				}
				return true;
			}
			return false;
		}
		// reversed records that onTick reported completion. For an open-ended tween, this ends the
		// run on the next advance.
		reversed = !onTick();
		if (((endX != Integer.MAX_VALUE) && (endY != Integer.MAX_VALUE))
				&& (((duration2 == Integer.MAX_VALUE) && reversed) || ((duration2 != Integer.MAX_VALUE) && (elapsed == duration2)))) {
			currentX = endX;
			currentY = endY;
		}
		tickChildren();
		return true;
	}

	/**
	 * Returns the progress 0-100 %
	 */
	public final int getProgress() {
		// Open-ended tweens report only 0 or 100. Example: a duration of 20 with elapsed 5 gives
		// 25.
		if (duration2 == Integer.MAX_VALUE) {
			if (reversed) {
				return 100;
			}
			return 0;
		}
		if (elapsed <= duration2) {
			return elapsed * 100 / duration2;
		}
		return 100;
	}

	/**
	 * Checks if is done
	 */
	public final boolean isDone() {
		if (duration2 == Integer.MAX_VALUE) {
			return reversed;
		}
		if (elapsed > duration2) {
			return true;
		}
		return false;
	}

	/**
	 * Makes this Tween restart each time it finishes; the argument is ignored.
	 */
	public final void start(boolean countdown) {
		started = true;
		loops = 0;
	}

	protected abstract void onStep();

	private void reset(int fromX, int fromY, int toX, int toY, int duration) {
		duration2 = duration;
		startX = fromX;
		startY = fromY;
		endX = toX;
		endY = toY;
		currentX = fromX;
		currentY = fromY;
		elapsed = 0;
		reversed = false;
	}

	/**
	 * Returns if Tween was started
	 */
	public final boolean isStarted() {
		return started;
	}

	public final int getCurrentX() {
		if ((endX != Integer.MAX_VALUE) && isDone()) {
			return endX;
		}
		return currentX;
	}

	public final int getCurrentY() {
		if ((endY != Integer.MAX_VALUE) && isDone()) {
			return endY;
		}
		return currentY;
	}
}
