/*
 * Runs the game loop on its own thread and tracks key state for the current Scene. Each 50 ms
 * frame locks the scene, calls update then render, then advances heldFrames for every key index: a
 * held key counts up and a released one drops to 0. The key callbacks lock the same scene, so key
 * state does not change during an update. A new press shows heldFrames 0 during its first update,
 * which is what the *Pressed checks test.
 */
package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private Thread thread;
   public Scene scene;
   /**
    * Indexed by the values keyToIndex returns, 0 to 19.
    */
   public short[] heldFrames = new short[20];
   public boolean[] keyDown = new boolean[20];
   private final Graphics screenGraphics;

   public GameScreen() {
      super(false);
      super.setFullScreenMode(true);
      this.screenGraphics = super.getGraphics();
   }

   public final void setScene(Scene aScene) {
      // Clearing thread makes a running loop exit at its next check; a null scene leaves the loop
      // stopped.
      this.thread = null;

      if (aScene != null) {
         this.scene = aScene;
         this.startThread();
      }
   }

   private void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void run() {
      // The loop ends once thread refers to another thread or to null, which is how setScene and
      // hideNotify stop it.
      while(this.thread == Thread.currentThread()) {
         long frameStart = System.currentTimeMillis();
         synchronized(this.scene) {
            this.scene.update(this);
            this.scene.render(this.screenGraphics);

            for(byte key = 0; key < 20; ++key) {
               if (this.keyDown[key]) {
                  ++this.heldFrames[key];
               } else {
                  this.heldFrames[key] = 0;
               }
            }
         }
         super.flushGraphics();

         try {
            // aim for one frame every 50 ms
            long remaining = frameStart + 50L - System.currentTimeMillis();
            // Sleeping at least 1 ms lets other threads run even after a frame overran its budget.
            Thread.sleep(remaining > 0L ? remaining : 1L);
         } catch (InterruptedException e) {
         }
      }

   }

   protected final void sizeChanged(int width, int height) {
   }

   protected final void showNotify() {
      if (this.scene != null) {
         if (this.thread == null) {
            this.startThread();
         }

         this.scene.onShow();
      }

      // Clears every key so that a key released while the screen was hidden does not stay down.
      for(byte key = 0; key < 20; ++key) {
         this.keyDown[key] = false;
         this.heldFrames[key] = 0;
      }

   }

   protected final void hideNotify() {
      this.thread = null;

      this.scene.onHide();
   }

   /**
    * Maps a key code to a key index, or to -1 for keys the game ignores. Digit keys '0' to '9'
    * give 10 to 19, '*' gives 8 and '#' gives 9, and the negative device codes give 0 to 7, with
    * -7 and -11 both giving 2.
    */
   private static byte keyToIndex(int keyCode) {
      switch(keyCode) {
      case -11:
      case -7:
         return 2;
      case -8:
         return 3;
      case -6:
         return 1;
      case -5:
         return 0;
      case -4:
         return 7;
      case -3:
         return 6;
      case -2:
         return 5;
      case -1:
         return 4;
      case 35:
         return 9;
      case 42:
         return 8;
      case 48:
         return 10;
      case 49:
         return 11;
      case 50:
         return 12;
      case 51:
         return 13;
      case 52:
         return 14;
      case 53:
         return 15;
      case 54:
         return 16;
      case 55:
         return 17;
      case 56:
         return 18;
      case 57:
         return 19;
      default:
         return -1;
      }
   }

   protected final void keyPressed(int keyCode) {
      byte key;
      if ((key = keyToIndex(keyCode)) >= 0) {
         synchronized(this.scene) {
            this.keyDown[key] = true;
         }
      }
   }

   protected final void keyReleased(int keyCode) {
      byte key;
      if ((key = keyToIndex(keyCode)) >= 0) {
         this.releaseKey(key);
      }

   }

   /**
    * Public so game code can force a key up; its heldFrames then returns to 0 at the end of the
    * next frame.
    */
   public final void releaseKey(int key) {
      synchronized(this.scene) {
         this.keyDown[key] = false;
      }
   }

   public final void resetHeld(int key, short value) {
      synchronized(this.scene) {
         this.heldFrames[key] = 0;
      }
   }

   /**
    * Each direction accepts one of the negative-code keys or a digit twin: left 6 or '4' (14),
    * right 7 or '6' (16), up 4 or '2' (12), down 5 or '8' (18), and fire 0 or '5' (15).
    */
   public final boolean isLeft() {
      return this.keyDown[6] || this.keyDown[14];
   }

   /**
    * When both twins are held, the longer hold counts.
    */
   public final int getLeftHeldFrames() {
      return Math.max(this.heldFrames[6], this.heldFrames[14]);
   }

   public final boolean isRight() {
      return this.keyDown[7] || this.keyDown[16];
   }

   public final int getRightHeldFrames() {
      return Math.max(this.heldFrames[7], this.heldFrames[16]);
   }

   public final boolean isUp() {
      return this.keyDown[4] || this.keyDown[12];
   }

   public final int getUpHeldFrames() {
      return Math.max(this.heldFrames[4], this.heldFrames[12]);
   }

   public final boolean isDown() {
      return this.keyDown[5] || this.keyDown[18];
   }

   public final int getDownHeldFrames() {
      return Math.max(this.heldFrames[5], this.heldFrames[18]);
   }

   public final boolean isFire() {
      return this.keyDown[0] || this.keyDown[15];
   }

   public final int getFireHeldFrames() {
      return Math.max(this.heldFrames[0], this.heldFrames[15]);
   }

   public final boolean isLeftSoftHeld() {
      return this.keyDown[1];
   }

   public final boolean isRightSoftHeld() {
      return this.keyDown[2];
   }

   /**
    * True only while the index-2 key is down and no frame has yet ended with it held.
    */
   public final boolean isConfirmPressed() {
      return this.keyDown[2] && this.heldFrames[2] == 0;
   }

   public final boolean isFirePressed() {
      return this.isFire() && this.getFireHeldFrames() == 0;
   }

   public final boolean isSkipPressed() {
      return this.keyDown[1] && this.heldFrames[1] == 0;
   }
}
