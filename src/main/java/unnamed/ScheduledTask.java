package unnamed;

import java.util.TimerTask;

/**
 * Timer task that forwards each firing to one loader; timerTarget is not kept.
 */
public final class ScheduledTask extends TimerTask
{

    /**
     * Loader notified when the timer fires.
     */
    private WmlLoader target;

    public ScheduledTask(WmlLoader timerTarget, WmlLoader myTarget)
    {
        this.target = null;
        target = myTarget;
    }

    /**
     * Executed after the set delay; notifies the target loader.
     */
    public final void run()
    {
        // With a null target the firing does nothing.
        if (target != null)
        {
            target.runOnTimer();
        }
    }

}
