package unnamed;

/**
 * Plain holder; callers manage time and total.
 */
final class TimeCounter {
	
	public long time;
	public long total = 0L;

	public TimeCounter() {
		this.time = 0L;
	}
}
