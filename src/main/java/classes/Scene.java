/*
 * Callbacks GameScreen drives: update then render each frame, plus show and hide.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public interface Scene {
   void update(GameScreen screen);

   void render(Graphics g);

   void onShow();

   void onHide();
}
