/*
 * Test stand-in for the phone's text-message network, not part of the game. MicroEmulator's
 * Connector opens "sms://..." by instantiating org.microemu.cldc.sms.Connection and calling its
 * ConnectionImplementation.openConnection; this class sits ahead of microemu-jsr-120's empty one
 * on the test/run class path. send appends one line per message ("address<TAB>text", line
 * breaks in the text written as \n) to the file named by the system property "sms.outbox", or
 * prints it to System.out when the property is unset, and throws IOException for an address
 * without a digit.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        TextMessage message = new SmsTextMessage();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.matches(".*[0-9].*")) {
            throw new IOException("cannot deliver to " + to);
        }
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : null;
        String line = to + "\t" + String.valueOf(text).replace("\n", "\\n") + "\n";
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null) {
            System.out.print(line);
            return;
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
        try {
            out.write(line);
        } finally {
            out.close();
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
