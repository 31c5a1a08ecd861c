// Stands in for the phone's Wireless Messaging API (JSR-120), which no package registry serves:
// it declares only the members SmsSender calls, for compiling; the phone supplies the real API.
package javax.wireless.messaging;

public interface TextMessage extends Message {
   void setPayloadText(String text);
}
