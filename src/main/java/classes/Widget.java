/*
 * Base for drawable items that carry a bitmap font and a visibility flag, with subclasses
 * supplying draw.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   public BitmapFont font;
   public boolean visible = true;

   public Widget(BitmapFont font) {
      this.font = font;
   }

   public abstract void draw(Graphics g, short x, short y, short width);
}
