/*
 * Three counters plus four MatchResult slots created once; reset zeroes the counters and each
 * slot's position, length and distance in place, without reallocating.
 */
package unnamed;

final class SessionState {
	public int count = 0;

	public int index = 0;

	public int total = 0;

	public MatchResult[] slots = new MatchResult[4];

	public SessionState(ArrayUtil arr) {
		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i] = new MatchResult(arr);
		}

		this.reset();
	}

	public final void reset() {
		this.index = 0;
		this.count = 0;
		this.total = 0;

		for (int i = 0; i < this.slots.length; ++i) {
			MatchResult slot = this.slots[i];
			slot.position = 0;
			slot.length = 0;
			slot.distance = 0;
		}

	}
}
