/*
 * Draws the bottom HUD panel for the player CombatUnit on a 240×320 screen. It shows a health bar
 * cut to a width proportional to health, an icon for the current weapon, and that weapon's ammo as
 * two digits. An ammo count of zero blinks between the normal and red-digit fonts, and setAlert
 * shows a victories/3 label that flashes for 100 frames.
 */
package classes;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StatusWidget extends Widget {
   private short barWidth;
   private Image icon;
   private byte lastCharges;
   private String valueText;
   private String labelText;
   private byte flashTicks;
   private BitmapFont altFont;
   private byte blinkState;
   private byte flashState;
   private int blinkCounter;

   StatusWidget(BitmapFont font) {
      super(font);

      try {
         this.altFont = new BitmapFont("/fonts/red_digits.ffp", true);
         // The glyph images for the red font are loaded from their own resource.
         this.altFont.glyphs = ResourceLoader.loadImages("/fonts/red_digits.fpi", null, null)[0];
      } catch (IOException e) {
      }

      this.icon = null;
      this.lastCharges = 0;
      this.valueText = "00";
      this.labelText = "0/0";
   }

   public final void setAlert(boolean show) {
      if (show) {
         this.labelText = new StringBuffer().append(Integer.toString(CombatUnit.victoryCount)).append("/").append(Integer.toString(3)).toString();
         this.flashTicks = 100;
      } else {
         this.flashTicks = 0;
      }

   }

   public final void draw(Graphics g, short x, short y, short width) {
      CombatUnit player = (CombatUnit)GameScreen2.instance.game.playerActor;
      // Example: a 100 px bar image at 30 of 120 health is drawn 25 px wide.
      this.barWidth = (short)(GameScreen2.interfaceImages[0].getWidth() * player.health / player.maxHealth);
      // A weapon value outside 0 to 3 keeps the previous icon.
      switch(player.weapon) {
      case 0:
         this.icon = GameScreen2.interfaceImages[5];
         break;
      case 1:
         this.icon = GameScreen2.interfaceImages[3];
         break;
      case 2:
         this.icon = GameScreen2.interfaceImages[6];
         break;
      case 3:
         this.icon = GameScreen2.interfaceImages[4];
      }

      byte charges;
      // The text is rebuilt only when the count changes: 7 becomes "07", and 0 or below becomes
      // "00".
      if ((charges = player.ammo[player.weapon]) != this.lastCharges) {
         this.lastCharges = charges;
         if (charges <= 0) {
            this.valueText = "00";
         } else {
            this.valueText = Integer.toString(charges);
            if (charges < 10) {
               this.valueText = new StringBuffer().append("0").append(this.valueText).toString();
            }
         }
      }

      int bottom = y + 320;
      g.drawImage(GameScreen2.interfaceImages[1], x, bottom - 41, 0);
      // The clip cuts the full bar image to barWidth, and the clip is then reset to the whole
      // screen.
      g.setClip(x + 32, bottom - 12, this.barWidth, GameScreen2.interfaceImages[0].getHeight());
      g.drawImage(GameScreen2.interfaceImages[0], x + 32, bottom - 12, 0);
      g.setClip(x, y, 240, 320);
      g.drawImage(GameScreen2.interfaceImages[7], x + 173, bottom - 50, 0);
      if (this.icon != null) {
         // The 60 px slot is split into three equal gaps. A 20 px icon and 16 px text leave 24 px,
         // so the gap is 8 px, placed before the icon and again between the icon and the text.
         int gap = 60 - this.icon.getWidth() - this.font.stringWidth(this.valueText);
         gap /= 3;
         int iconX = x + 176 + gap;
         // The icon and the text are both centred in a 23 px band that starts 28 px above the
         // bottom.
         int iconY = bottom - 28 + (23 - this.icon.getHeight() >> 1);
         g.drawImage(this.icon, iconX, iconY, 0);
         if (this.valueText.compareTo("00") == 0) {
            // an empty counter blinks between the two fonts
            ++this.blinkCounter;
            if (this.blinkCounter % 8 == 0) {
               this.blinkState = (byte)(++this.blinkState % 2);
            }

            (this.blinkState == 0 ? this.font : this.altFont).drawString(g, x + 176 + this.icon.getWidth() + (gap << 1), bottom - 28 + (23 - this.font.height >> 1), this.valueText);
         } else {
            this.font.drawString(g, x + 176 + this.icon.getWidth() + (gap << 1), bottom - 28 + (23 - this.font.height >> 1), this.valueText);
         }
      }

      if (this.flashTicks > 0) {
         // Toggles every 8 ticks: counting down from 100, the first toggle is at 96, then 88, 80
         // and so on.
         if (this.flashTicks % 8 == 0) {
            this.flashState = (byte)(++this.flashState % 2);
         }

         BitmapFont labelFont = this.flashState == 0 ? this.font : this.altFont;
         --this.flashTicks;
         g.drawImage(GameScreen2.interfaceImages[9], x + 5, y + 4, 0);
         labelFont.drawString(g, x + 5 + 26 + (short)(28 - this.font.stringWidth(this.labelText) >> 1), y + 4 + (short)(26 - this.font.height >> 1), this.labelText);
      }
   }
}
