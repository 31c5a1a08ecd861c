/*
 * Creates and realizes media players from resources, fills two slots in turn and sets each
 * player's volume; play does not start playback itself.
 */
package classes;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   public int[] priorities;
   public int lastPriority = -1;
   public int volume = 60;
   public Player[] players;
   public volatile Player currentPlayer;
   /**
    * Index of the slot that play fills next; it advances on every call, whether or not the call
    * succeeded.
    */
   private int playerIndex = 0;

   public SoundPlayer() {
      this.players = new Player[2];
      this.priorities = new int[2];
   }

   public final void play(String path, String mimeType) {
      this.priorities[this.playerIndex] = 5;
      InputStream in = this.getClass().getResourceAsStream(path);

      try {
         this.currentPlayer = Manager.createPlayer(in, mimeType);
         this.currentPlayer.realize();
         VolumeControl control;
         // The volume is applied only when the player offers a VolumeControl, whose level range is
         // 0 to 100.
         if ((control = (VolumeControl)((Controllable)this.currentPlayer).getControl("VolumeControl")) != null) {
            control.setLevel(this.volume);
         }

         this.players[this.playerIndex] = this.currentPlayer;
      } catch (Exception e) {
         // On failure the stream is closed and the slot keeps its previous content.
         try {
            in.close();
         } catch (Exception closing) {
         }
      }

      ++this.playerIndex;
   }
}
