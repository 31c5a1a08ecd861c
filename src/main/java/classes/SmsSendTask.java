/*
 * Timer task that moves the game from state 4 to state 14 when it fires, and does nothing in any
 * other state.
 */
package classes;

import java.util.TimerTask;

final class SmsSendTask extends TimerTask {
   private final GameScreen2 game;

   SmsSendTask(GameScreen2 game) {
      this.game = game;
   }

   public final void run() {
      if (this.game.state == 4) {
         this.game.setStates(new byte[]{4}, new byte[]{14}, (byte)14);
      }

   }
}
