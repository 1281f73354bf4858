/*
 * Stand-in for the Wireless Messaging API (JSR 120): the listener type a connection holds.
 */
package javax.wireless.messaging;

public interface MessageListener {
}
