/*
 * Moves a point from start to end along a linear, quadratic or cubic path chosen by type. The
 * constructor derives per-axis speed, acceleration and jerk, and onTick evaluates the polynomial
 * at the inherited elapsed value.
 */
package unnamed;

public final class SplineMotion extends Tween
{
	public SplineMotion(int id, int type, int startX, int startY, int endX, int endY, int lengthMs, float startDx, float startDy)
	{
			super(id, startX, startY, endX, endY, lengthMs);
			switch(type)
			{
				case 0:
				{
					// Constant speed: 0 to 100 over 50 gives 2 per unit.
					dx = (1.0F * (endX - startX)) / lengthMs;
					dy = (1.0F * (endY - startY)) / lengthMs;
					break;
				}
			
				case 1:
				{
					dx = startDx;
					dy = startDy;
					// Constant acceleration chosen to land on end; distance 100, start speed 0 and
					// length 10 give 2.
					ddx = (2.0F * ((endX - startX) - startDx * lengthMs)) / (lengthMs * lengthMs);
					ddy = (2.0F * ((endY - startY) - startDy * lengthMs)) / (lengthMs * lengthMs);
					break;
				}
			
				case 2:
				{
					dx = startDx;
					dy = startDy;
					// Adds jerk, so the path ends exactly at end with zero speed, whatever the
					// start speed.
					ddx = ((6F * (endX - startX)) / (lengthMs * lengthMs)) - ((4F * startDx)/ lengthMs);
					dddx = ((6F * startDx)/ (lengthMs * lengthMs)) - ((12F * (endX - startX)) / ((float) lengthMs * lengthMs * lengthMs));
					ddy = ((6F * (endY - startY)) / (lengthMs * lengthMs)) - ((4F * startDy)/ lengthMs);
					dddy = ((6F * startDy)/ (lengthMs * lengthMs)) - ((12F * (endY - startY)) / ((float) lengthMs * lengthMs * lengthMs));
					break;
				}
			
				default:
		            throw Exceptions.illegalArg;
			}
	}

	protected final boolean onTick()
	{
        double xt = startX + dx * elapsed + 0.5D * ddx * elapsed * elapsed + 0.1666667D * dddx * elapsed * elapsed * elapsed;
        double yt = startY + dy * elapsed + 0.5D * ddy * elapsed * elapsed + 0.1666667D * dddy * elapsed * elapsed * elapsed;
        // Rounds half up to whole units.
        currentX = (int) Math.floor(xt + 0.5D);
        currentY = (int) Math.floor(yt + 0.5D);		
        return true;
	}

	protected final void onStep()
	{
	}
	
	private float dx;
    private float dy;
    private float ddx;
	private float dddx;
    private float ddy;
    private float dddy;
}
