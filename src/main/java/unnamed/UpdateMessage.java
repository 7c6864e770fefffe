package unnamed;

final class UpdateMessage{ 
	
	private byte kind;

	private String text;

	private UpdateMessage(WmlPageLoader loader, byte paramByte, String paramString) {
		kind = paramByte;
		text = paramString;
	}

	UpdateMessage(WmlPageLoader loader, byte paramByte, String paramString,
			EmptyHolder2 access) {
		this(loader, paramByte, paramString);
	}

	static String getText(UpdateMessage message) {
		return message.text;
	}

	static byte getKind(UpdateMessage message) {
		return message.kind;
	}
}
