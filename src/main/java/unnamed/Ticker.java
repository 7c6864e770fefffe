/*
 * Base for objects that are ticked from outside and may own child tickers. Each tick first serves
 * a pending wait set by start2, measured in ticks or in wall-clock milliseconds. When no wait is
 * active, every period-th tick calls advance, which runs the subclass's onTick and then ticks the
 * children, returning true if any of them reported a change. pause stops ticking until reset.
 */
package unnamed;

public abstract class Ticker
{
    public final int getPeriod()
    {
        return period;
    }

    public final void addChild(Ticker ticker)
    {
        if(ticker == null)
        {
            // Null children are rejected with the shared exception; the list is created on the
            // first add.
            throw Exceptions.illegalArg;
        } else
        {
            if(children == null)
            {
                children = new ObjectList();
            }

            children.add(ticker);
            return;
        }
    }

    public final void removeChild(Ticker ticker)
    {
        if(ticker != null && children != null)
        {
            children.remove(ticker);
            if(children.size() == 0)
            {
                // An emptied list is dropped, so a ticker with no children keeps children null.
                children = null;
            }
        }
    }

    /**
     * Unpauses and restarts the period count; a millisecond wait restarts its clock, while a
     * tick-count wait keeps its remaining count.
     */
    public final void reset()
    {
        paused = false;
        tickCount = 0;
        if(mode == 1)
        {
            startTime = System.currentTimeMillis();
        }
    }

    public final void pause()
    {
        paused = true;
    }

    public final boolean isPaused()
    {
        return paused;
    }

    // Mode 2 waits for the given number of ticks, mode 1 for the given number of milliseconds.
    public final void start2(int i, long l)
    {
        if(i != 2 && i != 1)
        {
            throw Exceptions.illegalArg;
        }
        if(l < 0L)
        {
            throw Exceptions.illegalArg;
        }
        // A zero duration clears any wait, so isActive returns false at once.
        if(l == 0L)
        {
            state = 0;
            mode = 0;
            duration = 0L;
            totalDuration = 0L;
        } else
        {
            state = i;
            mode = i;
            duration = l;
            totalDuration = l;
            startTime = System.currentTimeMillis();
        }
    }

    public final boolean isActive()
    {
        return state != 0;
    }

    public final void setListener(EventListener eventlistener)
    {
        eventListener = eventlistener;
    }

    public final EventListener getListener()
    {
        return eventListener;
    }

    protected abstract boolean onTick();

    /**
     * While a wait is active, a tick only serves the wait and returns false without counting
     * toward the period. Example: after start2(2, 3), three ticks bring duration from 3 to 0, and
     * only the fourth tick counts.
     */
    protected boolean tick()
    {
        if(!paused && period > 0)
            if(state == 2)
            {
                duration--;
                if(duration <= 0L)
                {
                    state = 0;
                }
                return false;
            } else
            if(state == 1)
            {
                if(System.currentTimeMillis() - startTime >= duration)
                {
                    state = 0;
                }
                return false;
            } else
            {
                boolean flag = false;
                tickCount++;
                // With period 3, the first two ticks only count, and the third calls advance and
                // resets the count.
                if(tickCount == tickInterval)
                {
                    flag = advance();
                    tickCount = 0;
                }
                return flag;
            }
        else
            return false;
    }

    protected boolean advance()
    {
        boolean flag = onTick();
        if(tickChildren())
        {
            flag = true;
        }
        return flag;
    }

    protected final boolean tickChildren()
    {
        boolean flag = false;
        if(children != null)
        {
            // Every child is ticked even after one reports a change, so no child misses its tick.
            for(int i = 0; children != null && i < children.size(); i++)
            {
                if(((Ticker)children.get(i)).tick())
                {
                    flag = true;
                    // a child may have cleared the list while ticking
                    if(children == null)
                    {
                        break;
                    }
                }
            }

        }
        return flag;
    }

    protected Ticker(int i)
    {
        paused = false;
        eventListener = null;
        // A negative period is rejected; zero is accepted, but then tick always returns false.
        if(i < 0)
        {
            throw Exceptions.illegalArg;
        } else
        {
            period = i;
            tickInterval = i;
            state = 0;
            mode = 0;
            duration = 0L;
            totalDuration = 0L;
            return;
        }
    }

    private int period;
    private int tickInterval;
    private int tickCount;
    private ObjectList children;
    private boolean paused;
    private int state;
    private int mode;
    private long startTime;
    private long duration;
    private long totalDuration;
    private EventListener eventListener;
}
