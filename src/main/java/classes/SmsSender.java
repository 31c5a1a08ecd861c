package classes;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
   private final SmsListener listener;
   private MessageConnection connection = null;
   private String address;
   private String body;

   public SmsSender(SmsListener listener) {
      this.listener = listener;
   }

   /**
    * Both this method and run lock the sender, so a second call blocks until a delivery in
    * progress releases the lock.
    */
   public final synchronized void send(String number, String text) {
      this.address = new StringBuffer().append("sms://").append(number).toString();
      this.body = text;
      new Thread(this).start();
   }

   public final synchronized void run() {
      try {
         this.connection = (MessageConnection)Connector.open(this.address);
         TextMessage message = (TextMessage)this.connection.newMessage("text");
         message.setAddress(this.address);
         // The listener hears onSending before the pause and before the payload is set.
         this.listener.onSending();
         Thread.sleep(200L);
         // throws for a missing body, which is reported as an error
         this.body.length();
         message.setPayloadText(this.body);
         this.connection.send(message);
         if (this.connection != null) {
            this.connection.close();
         }
      } catch (Throwable e) {
         this.listener.onError();
         return;
      }

      this.listener.onSent();
   }
}
