/*
 * Callbacks that report an SMS send as it starts, then as sent or failed.
 */
package classes;

public interface SmsListener {
   void onSending();

   void onSent();

   void onError();
}
