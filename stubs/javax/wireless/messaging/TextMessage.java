/*
 * Stand-in for the Wireless Messaging API (JSR 120): a message with a text payload.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
