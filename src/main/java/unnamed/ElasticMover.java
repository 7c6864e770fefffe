/*
 * Tween that moves a point from start to end coordinates with an overshooting swing, recomputing
 * currentX and currentY on each tick from the elapsed time through the static ease function. The
 * swing on each axis is the travel distance times rangeFactor. The oscillation period is the
 * amplitude argument, or half the duration when that argument is negative.
 */
package unnamed;

public final class ElasticMover extends Tween {
	private double rangeX;
	private double rangeY;
	private double easeAmplitude;

	public ElasticMover(int type, int startX, int startY, int endX, int endY, int duration, double smoothFactor) {
		this(type, startX, startY, endX, endY, duration, 1.0D, smoothFactor);
	}

	public ElasticMover(int type, int startX, int startY, int endX, int endY, int duration, double rangeFactor,
			double amplitude) {
		super(type, startX, startY, endX, endY, duration);
		// Example: 10 to 50 with factor 1 gives rangeX 40; an axis that does not move gets range
		// 0.
		this.rangeX = (double) Math.abs(endX - startX) * rangeFactor;
		this.rangeY = (double) Math.abs(endY - startY) * rangeFactor;
		if (amplitude < 0.0D) {
			// A duration of 600 gives a period of 300.
			this.easeAmplitude = (double) duration / 2.0D;
		} else {
			this.easeAmplitude = amplitude;
		}

	}

    @Override
	protected final void onStep() {
	}

    @Override
	protected final boolean onTick() {
		// floor(x + 0.5) rounds to the nearest pixel, so 49.5 becomes 50.
		this.currentX = (int) Math.floor(ease(this.elapsed, this.startX, this.endX - this.startX, this.duration2,
				this.rangeX, this.easeAmplitude) + 0.5D);
		this.currentY = (int) Math.floor(ease(this.elapsed, this.startY, this.endY - this.startY, this.duration2,
				this.rangeY, this.easeAmplitude) + 0.5D);
		return true;
	}

	// elastic easing that swings around and settles on start + change
	private static double ease(int elapsed, int start, int change, int duration, double amplitude, double period) {
		double progress = 1.0D * (double) elapsed / (double) duration;
		if (elapsed == 0) {
			return (double) start;
		}
		if (progress == 1.0D) {
			return (double) (start + change);
		}
		// A zero period falls back to 0.3 of the duration.
		if (period == 0.0D) {
			period = (double) duration * 0.3D;
		}

		if (change < 0) {
			amplitude = -amplitude;
		} else if (change == 0) {
			amplitude = 0.0D;
		}

		// The factor 1 - sqrt(1 - (p-1)^2) is 1 at p=0, about 0.134 at p=0.5 and 0 at p=1, so the
		// sine swing around start + change dies out. A negative change flips the swing and a zero
		// change removes it.
		return amplitude * (1.0D - Math.sqrt(1.0D - (progress - 1.0D) * (progress - 1.0D)))
				* Math.sin((progress * (double) duration - period / 4.0D) * 6.283185307179586D / period)
				+ (double) change + (double) start;
	}
}
