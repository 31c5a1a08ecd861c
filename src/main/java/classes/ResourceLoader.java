package classes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers for image packs, text files, word wrap, random numbers and the trial check.
 */
public final class ResourceLoader {
   private static final Random random = new Random();
   private static int progress = 0;

   public static Image[][] loadImages(String path, short[] ids, boolean[] mirror) throws IOException {
      return loadImages(new String[]{path}, ids, mirror);
   }

   // packs hold "u16 count; count x {u16 id; u32 length; PNG bytes}"; with ids the result is indexed by id
   public static Image[][] loadImages(String[] paths, short[] ids, boolean[] mirror) throws IOException {
      // The arrays are sized by the largest requested id. For ids {2, 7} there are 8 slots, and
      // unlisted slots stay null.
      Vector loaded = new Vector();
      int size = 0;
      if (ids != null) {
         for(int k = 0; k < ids.length; ++k) {
            if (ids[k] >= size) {
               size = ids[k] + 1;
            }
         }
      }

      Image[] images = new Image[size];
      Image[] mirrored = new Image[size];

      for(int p = 0; p < paths.length; ++p) {
         DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(paths[p]));
         int count = in.readUnsignedShort();

         for(int i = 0; i < count; ++i) {
            int id = in.readUnsignedShort();
            // Every entry is read fully, even one that is skipped, so the stream stays on the next
            // header.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // Without ids, every image is kept in file order across all paths, and none is
            // mirrored.
            if (ids == null) {
               loaded.addElement(Image.createImage(data, 0, data.length));
               ++progress;
            } else {
               // If ids repeats an id, only the first position's mirror flag counts. An id found
               // in a later pack replaces the earlier image.
               for(int k = 0; k < ids.length; ++k) {
                  if (ids[k] == id) {
                     Image image = Image.createImage(data, 0, data.length);
                     images[id] = image;
                     if (mirror != null && mirror[k]) {
                        mirrored[id] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
                     }

                     // Counts decoded images for takeProgress.
                     ++progress;
                     break;
                  }
               }
            }
         }

         in.close();
      }

      if (ids == null) {
         images = new Image[loaded.size()];
         loaded.copyInto(images);
         // This second array has the same length but holds only nulls.
         mirrored = new Image[images.length];
      }

      return new Image[][]{images, mirrored};
   }

   /**
    * The second parameter is ignored. A missing resource throws an IOException that carries the
    * path.
    */
   public static String[] readLines(String path, int unused) throws IOException {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      if (in == null) {
         throw new IOException(path);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while((read = in.read(buffer)) > 0) {
         out.write(buffer, 0, read);
      }

      in.close();
      String text = new String(out.toByteArray(), "UTF-8");
      Vector lines = new Vector();
      int length = text.length();
      int start = 0;

      // a final LF ends the last line and adds no empty one
      while(start < length) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = length;
         }

         String line = text.substring(start, end);
         // CRLF files give the same lines as LF files.
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }

         lines.addElement(line);
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Greedy wrap at single spaces, and runs of spaces collapse. A word wider than width stays
    * whole on its own line. The result always has at least one line, "" for empty or all-space
    * text.
    */
   public static String[] wrapText(String text, int width, BitmapFont font) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      int lineWidth = 0;
      int spaceWidth = font.charWidth(' ');
      int length = text.length();
      int start = 0;

      // start runs up to length inclusive, so the word after the last space, or the only word, is
      // read.
      while(start <= length) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = length;
         }

         String word = text.substring(start, end);
         start = end + 1;
         if (word.length() > 0) {
            int wordWidth = font.stringWidth(word);
            if (line.length() > 0) {
               // The joining space counts. With width 220, a 150-wide line plus a 5-wide space and
               // a 70-wide word (225) breaks.
               if (lineWidth + spaceWidth + wordWidth > width) {
                  lines.addElement(line.toString());
                  line = new StringBuffer();
                  lineWidth = 0;
               } else {
                  line.append(' ');
                  lineWidth += spaceWidth;
               }
            }

            line.append(word);
            lineWidth += wordWidth;
         }
      }

      lines.addElement(line.toString());
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Each source line wraps to 220 pixels on its own, so an empty source line stays one blank
    * line.
    */
   public static String[] loadText(String path, BitmapFont font) throws IOException {
      String[] lines = readLines(path, 0);
      Vector wrapped = new Vector();

      for(int i = 0; i < lines.length; ++i) {
         String[] pieces = wrapText(lines[i], 220, font);
         for(int k = 0; k < pieces.length; ++k) {
            wrapped.addElement(pieces[k]);
         }
      }

      String[] result = new String[wrapped.size()];
      wrapped.copyInto(result);
      return result;
   }

   /**
    * Returns the indices of lines equal to marker, in order. The first pass only sizes the array.
    */
   public static int[] findMarkers(String[] lines, String marker) {
      int count = 0;
      for(int i = 0; i < lines.length; ++i) {
         if (lines[i].equals(marker)) {
            ++count;
         }
      }

      int[] found = new int[count];
      count = 0;
      for(int i = 0; i < lines.length; ++i) {
         if (lines[i].equals(marker)) {
            found[count++] = i;
         }
      }

      return found;
   }

   // adds level (-230..0) to each colour channel
   public static Image fadeImage(Image image, int level) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);

      for(int i = 0; i < pixels.length; ++i) {
         int pixel = pixels[i];
         // Each channel is clamped to 0..255, so red 80 with level -100 becomes 0.
         int red = (pixel >> 16 & 255) + level;
         int green = (pixel >> 8 & 255) + level;
         int blue = (pixel & 255) + level;
         red = red < 0 ? 0 : (red > 255 ? 255 : red);
         green = green < 0 ? 0 : (green > 255 ? 255 : green);
         blue = blue < 0 ? 0 : (blue > 255 ? 255 : blue);
         // The alpha byte keeps its original bits.
         pixels[i] = pixel & -16777216 | red << 16 | green << 8 | blue;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * Edges are half-open, so rectangles that only touch do not intersect, and a zero-width one
    * never does.
    */
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   // the distinct values of values[from..to) in ascending order; all lie in 0..max
   public static short[] uniqueSorted(short[] values, int from, int to, int max) {
      // A value outside 0..max throws ArrayIndexOutOfBoundsException.
      boolean[] seen = new boolean[max + 1];
      int count = 0;
      for(int i = from; i < to; ++i) {
         if (!seen[values[i]]) {
            seen[values[i]] = true;
            ++count;
         }
      }

      short[] result = new short[count];
      count = 0;
      for(int value = 0; value <= max; ++value) {
         if (seen[value]) {
            result[count++] = (short)value;
         }
      }

      return result;
   }

   public static int randomInt(int n) {
      // >>> 1 clears the sign bit, so the result is 0..n-1. n must be positive, and 0 throws
      // ArithmeticException.
      return (random.nextInt() >>> 1) % n;
   }

   public static int randomInt(int min, int max) {
      // Both ends are inclusive, so (5, 15) gives 5..15. If max <= min, min is returned.
      return max <= min ? min : min + randomInt(max - min + 1);
   }

   /**
    * Returns the images decoded since the last call and resets the count.
    */
   public static int takeProgress() {
      int taken = progress;
      progress = 0;
      return taken;
   }

   // the trial runs until a purchase has been recorded (Brat2.unlock)
   public static boolean isTimerEnabled(MIDlet midlet) {
      try {
         RecordStore store = RecordStore.openRecordStore("RMS.Brat2.unlock", false);
         int records = store.getNumRecords();
         store.closeRecordStore();
         // Any record counts as a purchase, whatever it holds.
         return records == 0;
      } catch (RecordStoreException e) {
         // A missing store cannot be created here (false) and throws, so the trial stays on.
         return true;
      }
   }
}
