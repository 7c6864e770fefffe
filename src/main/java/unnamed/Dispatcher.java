/*
 * Keeps a static list of timed entries and calls each entry's listener when its timer runs out.
 * start3 must run first, because it creates the queue, and schedule, cancel and tick all read the
 * queue without a null check. Entries are keyed by the listener's identity together with a
 * priority, so one listener can hold several timers under different priorities. Type 1 entries
 * measure wall-clock milliseconds; type 2 entries count down through decrementDeadline on each
 * tick.
 */
package unnamed;

/**
 * Dispatcher - 定时事件调度
 *
 */
public final class Dispatcher {
    private static int delay;
    private static GameLoopThread thread;
    private static ObjectList queue;
    private static boolean paused;

    static {
        Dispatcher.thread = null;
        Dispatcher.queue = null;
        Dispatcher.paused = false;
    }

    /**
     * Later calls return at once because the thread already exists, so the queue and the 40 ms
     * delay are set only once; the queue is built before the thread is started.
     */
    public static void start3() {
        if (Dispatcher.thread != null) {
            return;
        }
        Dispatcher.queue = new ObjectList();
        Dispatcher.delay = 40;
        Dispatcher.thread = new GameLoopThread(null);
        Dispatcher.thread.start();
    }

    /**
     * getDelay returns this value; start3 sets it to 40 the first time it runs.
     */
    public static final void setDelay(final int delay) {
        Dispatcher.delay = delay;
    }

    /**
     * Throws Exceptions.illegalArg for any type other than 1 or 2, and when an entry for the same
     * listener and priority is already queued.
     */
    public static final void schedule(final int type, final int priority, final long delay, final boolean onThread,
            final Listener target) {
        if (type != 2 && type != 1) {
            throw Exceptions.illegalArg;
        }
        if (indexOf(target, priority) != -1) {
            throw Exceptions.illegalArg;
        }
        final TimedEntry o = TimedEntry.create(type, priority, delay, true, target);
        Dispatcher.queue.add(o);
    }

    /**
     * Removes only the first matching entry and does nothing when none matches.
     */
    public static final void cancel(final Listener target, final int priority) {
        int indexOf = -1;
        if ((indexOf = indexOf(target, priority)) != -1) {
            Dispatcher.queue.removeAt(indexOf);
        }
    }

    /**
     * Linear scan that compares the listener by reference and the priority by value, returning the
     * first match or -1.
     */
    private static final int indexOf(final Listener target, final int priority) {
        int index = -1;
        for (int i = 0; i < Dispatcher.queue.size(); ++i) {
            final TimedEntry entry = (TimedEntry) Dispatcher.queue.get(i);
            if (TimedEntry.getTarget(entry) == target && TimedEntry.getPriority(entry) == priority) {
                index = i;
                break;
            }
        }
        return index;
    }

    // 类型 1 按系统时间计时，类型 2 按调用次数递减计时
    static void tick() {
        final long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < Dispatcher.queue.size(); ++i) {
            final TimedEntry entry = (TimedEntry) Dispatcher.queue.get(i);
            if (TimedEntry.getType(entry) == 1) {
                // The stored deadline works as a start time: with deadline 1000 and delay 500, the
                // entry fires at 1501 ms, not at 1500.
                if (currentTimeMillis - TimedEntry.getDeadline(entry) > TimedEntry.getDelay(entry)) {
                    // Under the !isRepeating test the entry is rearmed in place; otherwise it is
                    // removed before its listener is called.
                    if (!TimedEntry.isRepeating(entry)) {
                        TimedEntry.setDeadline(entry, currentTimeMillis);
                    } else {
                        Dispatcher.queue.removeAt(i);
                    }
                    if (TimedEntry.getTarget(entry) != null) {
                        TimedEntry.getTarget(entry).onEvent(TimedEntry.getTarget(entry), TimedEntry.getPriority(entry));
                    }
                }
            } else if (TimedEntry.getType(entry) == 2) {
                // Fires once the counter is zero or below; otherwise the counter is decremented
                // and checked again on the next tick.
                if (TimedEntry.getDeadline(entry) <= 0L) {
                    if (!TimedEntry.isRepeating(entry)) {
                        TimedEntry.setDeadline(entry, TimedEntry.getDelay(entry));
                    } else {
                        Dispatcher.queue.removeAt(i);
                    }
                    if (TimedEntry.getTarget(entry) != null) {
                        TimedEntry.getTarget(entry).onEvent(TimedEntry.getTarget(entry), TimedEntry.getPriority(entry));
                    }
                } else {
                    TimedEntry.decrementDeadline(entry);
                }
            }
        }
    }

    static int getDelay() {
        return Dispatcher.delay;
    }

    static boolean isPaused() {
        return false;
    }

}
