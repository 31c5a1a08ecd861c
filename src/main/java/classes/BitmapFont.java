/*
 * Renders text from a bitmap font. The constructor reads per-glyph metrics from a resource, and
 * the caller assigns the glyph images to glyphs afterwards. charWidth, stringWidth and drawString
 * map each char to a glyph through charIndex, after folding Cyrillic chars into the 192–255 range.
 */
package classes;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   public byte height;
   /**
    * Maps a char code from 0 to 255 to a glyph number; codes the resource does not list stay 0 and
    * so use glyph 0.
    */
   private short[] charIndex;
   public Image[] glyphs;
   private byte[] glyphTops;
   private byte[] glyphAdvances;

   public BitmapFont(String path, boolean option) {
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         // Resource layout is a height byte and a glyph count byte, then for each glyph a code
         // byte, a top offset and an advance stored one less than its value.
         this.height = (byte)in.read();
         this.charIndex = new short[256];
         int count = in.read() & 255;
         this.glyphTops = new byte[count];
         this.glyphAdvances = new byte[count];

         for(short glyph = 0; glyph < count; ++glyph) {
            int code = in.read() & 255;
            this.charIndex[code] = glyph;
            this.glyphTops[glyph] = (byte)in.read();
            this.glyphAdvances[glyph] = (byte)(in.read() + 1);
         }

         in.close();
      } catch (IOException e) {
      }
   }

   public final int charWidth(char c) {
      // Cyrillic maps to its Windows-1251 code; ё/Ё fall back to е/Е
      if (c == ' ') {
         // A space has no glyph and advances half the font height, e.g. 5 for height 11.
         return this.height >> 1;
      } else if (c > 1039 && c < 1104) {
         c -= 848;
      } else if (c == 1105) {
         c = 229;
      } else if (c == 1025) {
         c = 197;
      } else if (c >= 256) {
         return 0;
      }

      return this.glyphAdvances[this.charIndex[c]];
   }

   public final int stringWidth(String text) {
      if (text == null) {
         return 0;
      } else {
         int width = 0;
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            width += this.charWidth(text.charAt(i));
         }

         return width;
      }
   }

   public final void drawString(Graphics g, int x, int y, String text) {
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         int code;
         if ((code = text.charAt(i)) == 32) {
            x += this.height >> 1;
         } else {
            // Example: 'Я' (1071) becomes 223 before the lookup.
            if (code > 1039 && code < 1104) {
               code -= 848;
            } else if (code == 1105) {
               code = 229;
            } else if (code == 1025) {
               code = 197;
            } else if (code < 32 || code >= 256) {
               continue;
            }

            short glyph = this.charIndex[code];
            // Anchor 20 is TOP|LEFT; the glyph's top offset shifts it down within the line.
            g.drawImage(this.glyphs[glyph], x, y + this.glyphTops[glyph], 20);
            x += this.glyphAdvances[glyph];
         }
      }

   }
}
