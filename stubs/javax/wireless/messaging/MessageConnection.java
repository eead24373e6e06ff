/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: the connection that
 * Connector.open("sms://:port") hands out (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /** Blocks until a message reaches the connection's port. */
    Message receive() throws IOException;
}
