package unnamed;

/**
 * Plain holder; callers manage start and total.
 */
final class TimeCounter {
	
	public long start;
	public long total = 0L;

	public TimeCounter() {
		this.start = 0L;
	}
}
