package unnamed;

/**
 * One line of wrapped text: the start offset and char count in the text, and its width in pixels.
 */
final class Segment {
	/**
	 * The line covers chars start to start + length - 1 of the text.
	 */
	public int start;
	public int length;
	public int width;
}
