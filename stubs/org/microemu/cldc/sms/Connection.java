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
 * Stand-in for the phone's SMS service, ahead of microemu-jsr-120's class of
 * this name (whose open() gives null): Connector.open("sms://NUMBER") gives
 * this connection; a sent text message is kept in SENT as {number, text} and
 * printed on the console. It receives nothing.
 */
public class Connection implements MessageConnection, ClosedConnection {

    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String messageAddress) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new TextMessage() {
            private String to = messageAddress, text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getAddress() {
                return to;
            }

            public void setAddress(String newAddress) {
                to = newAddress;
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress();
        if (number.startsWith("sms://")) {
            number = number.substring("sms://".length());
        }
        String text = ((TextMessage) message).getPayloadText();
        SENT.addElement(new String[] {number, text});
        System.out.println("SMS to " + number + ": " + text);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void close() {
    }
}
