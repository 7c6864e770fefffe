/*
 * Pair of a byte type and an int amount, read through static accessors; the loader argument is
 * ignored.
 */
package unnamed;

final class NumberNode {
	private byte type;
	private int amount;

	private NumberNode(WmlPageLoader loader, byte type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	NumberNode(WmlPageLoader loader, byte type, int amount, EmptyHolder holder) {
		this(loader, type, amount);
	}

	static byte getType(NumberNode pair) {
		return pair.type;
	}

	static int getAmount(NumberNode pair) {
		return pair.amount;
	}
}
