package unnamed;

/**
 * Immutable type and amount pair; the loader and holder arguments are unused.
 */
final class ByteIntPair {
	private byte type;
	private int amount;

	private ByteIntPair(WmlPageLoader loader, byte type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	ByteIntPair(WmlPageLoader loader, byte type, int amount, EmptyHolder holder) {
		this(loader, type, amount);
	}

	static byte getType(ByteIntPair pair) {
		return pair.type;
	}

	static int getAmount(ByteIntPair pair) {
		return pair.amount;
	}
}
