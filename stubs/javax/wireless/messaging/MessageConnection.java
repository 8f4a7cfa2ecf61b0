// Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves; only the
// members the engine calls. No implementation exists: Connector.open("sms://...") fails.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that sends messages. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
