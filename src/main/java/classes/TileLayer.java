package classes;

import javax.microedition.lcdui.Graphics;

final class SpriteField {
   SpriteGrid[] sprites;
   private int tick;
   final byte[][] frameData;
   private byte[][] frameDelays;
   private boolean dirty;
   final GameScene owner;

   SpriteField(GameScene owner, int count, byte[][] frameData, byte[][] frameDelays) {
      this.owner = owner;
      this.sprites = new SpriteGrid[count];
      this.frameData = frameData;
      this.frameDelays = frameDelays;
      this.dirty = false;
   }

   static void advance(SpriteField field) {
      ++field.tick;
      int count = field.sprites.length;

      for(int i = 0; i < count; ++i) {
         SpriteGrid grid = field.sprites[i];

         for(int anim = 1; anim < grid.animCount; ++anim) {
            byte frame = grid.frameIndex[anim];
            if (grid.field.tick % grid.field.frameDelays[anim][frame] == 0) {
               ++frame;
               grid.frameIndex[anim] = frame < grid.field.frameData[anim].length ? frame : 0;
            }
         }

         // each cycle plays three loops at a quick random pace, then pauses for a longer random delay
         for(int cycle = 1; cycle < grid.cycleCount; ++cycle) {
            if (grid.field.tick % grid.cycleTimers[cycle] == 0) {
               ++grid.cycleIndex[cycle];
               grid.cycleIndex[cycle] = grid.cycleIndex[cycle] < grid.cycleLengths[cycle] ? grid.cycleIndex[cycle] : 0;
               --grid.cycleRemaining[cycle];
               if (grid.cycleRemaining[cycle] == 0) {
                  grid.cycleTimers[cycle] = (byte)ResourceLoader.randomInt(30, 70);
                  grid.cycleRemaining[cycle] = (byte)(grid.cycleLengths[cycle] * 3);
               } else {
                  grid.cycleTimers[cycle] = (byte)ResourceLoader.randomInt(5, 15);
               }
            }
         }
      }

   }

   static void layout(SpriteField field, short viewX, short viewY, short viewW, short viewH) {
      int count = field.sprites.length;

      for(int i = 0; i < count; ++i) {
         SpriteGrid grid = field.sprites[i];
         int spanX = viewW;
         int startX = viewX;
         int visibleW = spanX;
         if (grid.left != 0) {
            grid.relX = (short)(grid.left - viewX);
            int overlapX;
            if (grid.relX >= 0) {
               overlapX = spanX + viewX - grid.left;
               spanX = grid.width;
               startX = 0;
            } else {
               overlapX = grid.left + grid.width - viewX;
               startX = -grid.relX;
            }

            if (overlapX < 0) {
               grid.visible = false;
               continue;
            }

            visibleW = spanX < overlapX ? spanX : overlapX;
         }

         grid.minCol = startX / grid.tileW;
         grid.maxCol = (startX + visibleW) / grid.tileW;
         int startY = viewY;
         int visibleH = viewH;
         if (grid.top != 0) {
            grid.relY = (short)(grid.top - viewY);
            int overlapY;
            int spanY;
            if (grid.relY >= 0) {
               overlapY = viewH + viewY - grid.top;
               spanY = grid.height;
               startY = 0;
            } else {
               spanY = viewH;
               overlapY = grid.top + grid.height - viewY;
               startY = -grid.relY;
            }

            if (overlapY < 0) {
               grid.visible = false;
               continue;
            }

            visibleH = spanY < overlapY ? spanY : overlapY;
         }

         grid.minRow = startY / grid.tileH;
         grid.maxRow = (startY + visibleH) / grid.tileH;
         if (grid.maxCol >= grid.cols) {
            grid.maxCol = grid.cols - 1;
         }

         if (grid.maxRow >= grid.rows) {
            grid.maxRow = grid.rows - 1;
         }

         grid.visible = true;
      }

   }

   static void render(SpriteField field, Graphics g) {
      int count = field.sprites.length;

      for(int i = 0; i < count; ++i) {
         SpriteGrid grid;
         if ((grid = field.sprites[i]).visible) {
            int startX = grid.left + grid.minCol * grid.tileW;
            int drawY = grid.top + grid.minRow * grid.tileH;

            for(int row = grid.minRow; row <= grid.maxRow; ++row) {
               int drawX = startX;
               short[] cells = grid.cells[row];

               for(int col = grid.minCol; col <= grid.maxCol; ++col) {
                  short tile;
                  if ((tile = cells[col]) != 0) {
                     if (tile < 0) {
                        // animated cell: low 11 bits select the animation, the bits above a cycle slot
                        int packed = -tile;
                        int cycle = (packed & -2048) >> 11;
                        int anim = packed & 2047;
                        tile = (short)grid.field.frameData[anim][cycle == 0 ? grid.frameIndex[anim] : grid.cycleIndex[cycle]];
                     }

                     g.drawImage(GameScene.hudImagesOf(grid.field.owner)[tile], drawX, drawY, 0);
                  }

                  drawX += grid.tileW;
               }

               drawY += grid.tileH;
            }
         }
      }

   }
}
