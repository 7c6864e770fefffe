/*
 * Eases a point from its start to its end coordinates along a bounce ease-out curve, landing in
 * shrinking hops. Each onTick recomputes both coordinates from the ticks elapsed so far, rounds
 * them to the nearest int and always reports a redraw.
 */
package unnamed;

public final class BounceAnimation extends Tween {
    private double elapsed2;
    private double duration3;
    private double progress;

	public BounceAnimation(int type, int tickCount, int move, int duration, int accelerate, int elapsedTime) {
		super(1, tickCount, move, duration, 0, 30);
	}

	protected boolean onTick() {
		this.currentX = (int) Math.floor(easeOutBounce(this.elapsed, this.startX, this.endX - this.startX, this.duration2) + 0.5);
		this.currentY = (int) Math.floor(easeOutBounce(this.elapsed, this.startY, this.endY - this.startY, this.duration2) + 0.5);
		return true;
	}

	protected void onStep() {
		// nthing to do here.
	}

    // bounce ease-out curve.
    private double easeOutBounce(int t, int b, int c, int d) {
        this.elapsed2 = t;
        this.duration3 = d;
        this.progress = this.elapsed2 / this.duration3;
        // Progress p = t/d picks one of four parabolas; at p = 0.5 the second applies, p becomes
        // about -0.045 and the result is b + 0.766c, while p = 1 gives exactly b + c.
        if (this.progress < (1d / 2.75d)) {
        	  return (7.5625d *  this.progress * this.progress) * c + b;
        } else if (this.progress < (2d / 2.75d)) {
            this.progress -= (1.5d / 2.75d);
            return (7.5625d *  this.progress *  this.progress + 0.75d) * c + b;
        } else if (this.progress < (2.5d / 2.75d)) {
        	  this.progress -= (2.25d / 2.75d);
            return (7.5625d *  this.progress * this.progress + 0.9375d) * c + b;
        }
        this.progress -= (2.625d / 2.75d);
        return (7.5625d * this.progress * this.progress + 0.984375d) * c + b;
    }
}
