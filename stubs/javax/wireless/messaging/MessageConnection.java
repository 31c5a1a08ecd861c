// Stands in for the phone's Wireless Messaging API (JSR-120), which no package registry serves:
// it declares only the members SmsSender calls, for compiling; the phone supplies the real API.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
   Message newMessage(String type);

   void send(Message message) throws IOException;
}
