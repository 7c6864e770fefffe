package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private String address;
	private String text;

	public SmsSender(String address, String text) {
		this.address = address;
		this.text = text;
	}

	public final void run() {
		String addr = "sms://" + this.address;
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(addr);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(addr);
			msg.setPayloadText(text);
			conn.send(msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Closing comes after the catch, so it runs even when sending failed.
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
