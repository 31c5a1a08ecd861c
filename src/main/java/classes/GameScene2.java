package classes;

import javax.microedition.lcdui.Graphics;

public interface GameScene2 {
   void update(GameScreen screen);

   void render(Graphics g);

   void onShow();

   void onHide();
}
