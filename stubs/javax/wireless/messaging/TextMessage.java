// Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves; only the
// members the engine calls. No implementation exists: Connector.open("sms://...") fails.
package javax.wireless.messaging;

/** A text message. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
