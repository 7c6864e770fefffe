/*
 * Moves a point around a fixed centre. Each tick, the start point's offset from the centre is
 * rotated by an angle proportional to elapsed time, and the rotated point plus the centre becomes
 * currentX and currentY. A zero speed leaves the current position untouched.
 */
package unnamed;

public final class OrbitSprite extends Tween
{
    private int centerX;
    private int centerY;
    private int speed;
    private int[] inPoint;
    private int[] outPoint;

    public OrbitSprite(int startX, int startY, int duration, int centerX, int centerY, int totalArc, int speed)
    {
        super(startX, startY, duration, Integer.MAX_VALUE, Integer.MAX_VALUE, totalArc);
        this.centerX = centerX;
        this.centerY = centerY;
        this.speed = speed;
        this.inPoint = new int[2];
        this.outPoint = new int[2];
    }

    protected final boolean onTick()
    {
        if (this.speed != 0)
        {
            // rotate the start point around the center by the angle reached so far
            int angle = this.elapsed * this.speed / this.duration2;
            this.inPoint[0] = this.startX - this.centerX;
            this.inPoint[1] = this.startY - this.centerY;
            // The two scratch arrays are reused every tick rather than allocated per frame.
            ImageOps.rotatePoint(this.inPoint, this.outPoint, 1.0D, 1.0D, angle);
            this.currentX = this.outPoint[0] + this.centerX;
            this.currentY = this.outPoint[1] + this.centerY;
        }
        // Reports the tick as handled whether or not the position moved.
        return true;
    }

    protected final void onStep()
    {
    }
}
