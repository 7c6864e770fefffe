/*
 * Makes a position jitter around a fixed point: the tween starts and ends at the same coordinates,
 * and each tick swaps between plus and minus the amplitudes.
 */
package unnamed;

public final class Wobbler extends Tween
{

    private int amplitudeX;
    private int amplitudeY;

    public Wobbler(int mode, int startX, int startY, int duration, int amplitudeX, int amplitudeY)
    {
        super(1, startX, startY, startX, startY, duration);
        this.amplitudeX = amplitudeX;
        this.amplitudeY = amplitudeY;
    }

    protected final boolean onTick()
    {
        // alternate around the start position on every step
        currentX = startX + ((elapsed % 2 == 0) ? amplitudeX : -amplitudeX);
        currentY = startY + ((elapsed % 2 == 0) ? amplitudeY : -amplitudeY);
        return true;
    }

    protected final void onStep()
    {
    }

}
