/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves:
 * the members of javax.wireless.messaging that the game calls or implements.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}
