/*
 * MIDlet entry point: the first startApp registers the singleton, reads two application
 * properties, builds GameScreen2 and shows its options; unlock stores a one-byte record, then
 * passes new states to the screen.
 */
package brat2;

import classes.GameScreen2;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Brat2 extends MIDlet {
   public static Brat2 instance;
   public static boolean introShown;
   public Object extraData;
   public String linkUrl;

   protected final void startApp() {
      // startApp also runs on each resume from pause; this check keeps the screen from being built
      // twice.
      if (instance == null) {
         instance = this;
         this.linkUrl = this.getAppProperty("Brat2-Link");
         this.extraData = this.getAppProperty("Brat2-Extra");
         new GameScreen2();
         GameScreen2.instance.showOptions();
      }

   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }

   public final void quit() {
      this.notifyDestroyed();
   }

   // records the purchase; ResourceLoader.isTimerEnabled is false from then on
   public final void unlock() {
      try {
         RecordStore store = RecordStore.openRecordStore("RMS.Brat2.unlock", true);
         // Adding only to an empty store keeps repeated unlocks at one record.
         if (store.getNumRecords() == 0) {
            store.addRecord(new byte[]{1}, 0, 1);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      GameScreen2.instance.setStates(null, new byte[]{3, 10}, (byte)10);
   }
}
