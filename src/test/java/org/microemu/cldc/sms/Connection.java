package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

import privivio.MessageConnectionImpl;

/**
 * Test-only "sms" protocol for MicroEmulator's Connector, which looks it up by name. It refuses,
 * as the host does, unless the system property "sms.paid" is "true"; then each sent text message
 * is appended to the system property "sms.sent" as "address TAB payload NEWLINE". System
 * properties are used because this class lives in the system class loader and the tests in the
 * MIDlet's.
 */
public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(final String name, int mode, boolean timeouts) throws IOException {
        if (!Boolean.getBoolean("sms.paid")) {
            throw new IOException("no sms protocol: " + name);
        }
        return new MessageConnectionImpl(name) {
            public void send(Message msg) throws IOException {
                String sent = System.getProperty("sms.sent", "");
                System.setProperty("sms.sent", sent + msg.getAddress() + "\t" + ((TextMessage) msg).getPayloadText() + "\n");
            }
        };
    }
}
