package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service. MicroEmulator opens "sms://..." through the class of this
 * name, and its own one hands out no connection. A desktop sends no SMS: each text message sent is
 * printed on standard output and kept in {@link #sent} as {address, text}, where a run or a test
 * can read it.
 */
public class Connection implements MessageConnection, ClosedConnection {

    /** Every message sent, as String[] {address, text}, oldest first. */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, this.address);
    }

    /**
     * Binary messages are refused here too, which MessageConnection accepts.
     */
    public Message newMessage(String type, String address) {
        if (!MessageConnection.TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.address = address;
        return message;
    }

    /**
     * This is always 1, however long the text, unlike MessageConnection, which counts the segments
     * needed.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages");
        }
        String[] record = {message.getAddress(), ((TextMessage) message).getPayloadText()};
        sent.addElement(record);
        System.out.println("SMS to " + record[0] + ": " + record[1]);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() throws IOException {
    }

    /** The text message handed out by newMessage. */
    private static class Text implements TextMessage {
        String address;
        private String text;

        public String getAddress() {
            return this.address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
