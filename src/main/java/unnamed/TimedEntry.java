/*
 * Record for a timed callback with static accessors. create() sets the starting deadline by type:
 * type 1 takes the current time in milliseconds, type 2 takes the delay value itself, and any
 * other type leaves it 0. The deadline can later be replaced with setDeadline or counted down with
 * decrementDeadline, which returns the value from before the decrement.
 */
package unnamed;

final class TimedEntry {
	private int type;
	private int priority;
	private long delay;
	private boolean repeating;
	private Listener target;
	private long deadline;

	private TimedEntry() {
	}

	static TimedEntry create(int type, int priority, long delay, boolean repeating, Listener target) {
		TimedEntry entry;
		(entry = new TimedEntry()).type = type;
		entry.priority = priority;
		entry.delay = delay;
		entry.repeating = repeating;
		entry.target = target;
		if (type == 1) {
			entry.deadline = System.currentTimeMillis();
		} else if (type == 2) {
			entry.deadline = delay;
		}

		return entry;
	}

	static Listener getTarget(TimedEntry entry) {
		return entry.target;
	}

	static int getPriority(TimedEntry entry) {
		return entry.priority;
	}

	static int getType(TimedEntry entry) {
		return entry.type;
	}

	static long getDeadline(TimedEntry entry) {
		return entry.deadline;
	}

	static long getDelay(TimedEntry entry) {
		return entry.delay;
	}

	static boolean isRepeating(TimedEntry entry) {
		return entry.repeating;
	}

	static long setDeadline(TimedEntry entry, long deadline) {
		entry.deadline = deadline;
		return deadline;
	}

	static long decrementDeadline(TimedEntry entry) {
		return entry.deadline--;
	}
}
