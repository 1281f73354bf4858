/*
 * Stand-in for the Wireless Messaging API (JSR 120): the connection that Connector.open of an
 * "sms://" URL returns on a phone that has WMA, with the members that privivio implements.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;

    int numberOfSegments(Message msg);
}
