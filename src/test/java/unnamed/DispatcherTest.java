/*
 * Schedules timed events through Dispatcher and records, for each event id, how often it fired and
 * when. Event 0 fires first and sets up the others from inside its own handling, including one
 * cancelled before it can fire. After an extra wait, the counts show each timer fired exactly once
 * and the cancelled one never fired.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;

public class DispatcherTest {
    @Test
    public void aTimerFiresOnceAfterItsDelayAndNotAfterCancel() throws Exception {
        Emu.start();
        // Indexed by event id 0 to 3; the times are wall-clock milliseconds.
        final int[] fired = new int[4];
        final long[] at = new long[4];
        Listener listener = new Listener() {
            public void onEvent(Listener source, int event) {
                fired[event]++;
                at[event] = System.currentTimeMillis();
                if (event == 0) {
                    // set up on the game loop, where the program's own timers are set up too
                    Dispatcher.schedule(1, 1, 300L, true, this);   // 300 ms
                    Dispatcher.schedule(2, 2, 5L, true, this);     // 5 frames
                    Dispatcher.schedule(1, 3, 100L, true, this);
                    // Cancels event 3 by listener and id right after scheduling it, well before
                    // its 100 ms delay is up.
                    Dispatcher.cancel(this, 3);
                }
            }
        };
        // Event 0 has no delay, so it fires on the next dispatch and starts the timers above.
        Dispatcher.schedule(2, 0, 0L, true, listener);
        Emu.waitFor("the timers", () -> fired[1] > 0 && fired[2] > 0);
        assertTrue("fired after its delay", at[1] - at[0] >= 300);
        // frames are 30 ms apart, less the jitter of one frame's painting
        assertTrue("fired after its 5 frames", at[2] - at[0] >= 4 * 25);
        // 700 ms is more than twice the longest delay, long enough for a repeat firing to show in
        // the counts.
        Thread.sleep(700);
        assertEquals("fired once", 1, fired[0]);
        assertEquals("fired once", 1, fired[1]);
        assertEquals("fired once", 1, fired[2]);
        assertEquals("cancelled", 0, fired[3]);
    }
}
