/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: the message
 * interface as the MIDlet's push poll thread uses it.
 */
package javax.wireless.messaging;

public interface Message {
}
