/*
 * Holds a kind byte and a text string, set once through the constructors and read only through the
 * two static getters.
 */
package unnamed;

final class TextNode{ 
	
	private byte kind;

	private String text;

	private TextNode(WmlPageLoader loader, byte paramByte, String paramString) {
		kind = paramByte;
		text = paramString;
	}

	TextNode(WmlPageLoader loader, byte paramByte, String paramString,
			EmptyHolder2 access) {
		this(loader, paramByte, paramString);
	}

	static String getText(TextNode message) {
		return message.text;
	}

	static byte getKind(TextNode message) {
		return message.kind;
	}
}
