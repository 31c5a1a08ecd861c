/*
 * Holds the tile grids of one layer and drives them in three steps. advance moves the animation
 * frames on by one tick, layout works out which rows and columns of each grid fall inside the
 * view, and render draws only those cells. All grids share the layer's animation tables and tick
 * counter, while each grid keeps its own frame indices and visible range. render uses whatever
 * range the latest layout set.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class TileLayer {
   TileGrid[] grids;
   private int tick;
   /**
    * For each animation, the tile numbers of its frames; animDelays holds one delay in ticks for
    * each frame.
    */
   final byte[][] animFrames;
   private byte[][] animDelays;
   private boolean dirty;
   final GameScene owner;

   TileLayer(GameScene owner, int count, byte[][] animFrames, byte[][] animDelays) {
      this.owner = owner;
      this.grids = new TileGrid[count];
      this.animFrames = animFrames;
      this.animDelays = animDelays;
      this.dirty = false;
   }

   static void advance(TileLayer layer) {
      ++layer.tick;
      int count = layer.grids.length;

      for(int i = 0; i < count; ++i) {
         TileGrid grid = layer.grids[i];

         // Slot 0 is never advanced. A frame moves on when the tick is a multiple of that frame's
         // delay, e.g. with a delay of 4 on ticks 4, 8 and 12, and wraps to frame 0 after the last
         // frame.
         for(int anim = 1; anim < grid.animCount; ++anim) {
            byte frame = grid.frameIndex[anim];
            if (grid.layer.tick % grid.layer.animDelays[anim][frame] == 0) {
               ++frame;
               grid.frameIndex[anim] = frame < grid.layer.animFrames[anim].length ? frame : 0;
            }
         }

         // each cycle plays three loops at a quick random pace, then pauses for a longer random delay
         for(int cycle = 1; cycle < grid.cycleCount; ++cycle) {
            if (grid.layer.tick % grid.cycleTimers[cycle] == 0) {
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

   static void layout(TileLayer layer, short viewX, short viewY, short viewW, short viewH) {
      int count = layer.grids.length;

      for(int i = 0; i < count; ++i) {
         TileGrid grid = layer.grids[i];
         // Without a left offset the grid starts at the world origin, so its local x equals view
         // x.
         int spanX = viewW;
         int startX = viewX;
         int visibleW = spanX;
         if (grid.left != 0) {
            grid.relX = (short)(grid.left - viewX);
            int overlapX;
            // When the grid begins right of the view's left edge, the visible width is what
            // remains of the view, capped at the grid width. Otherwise the view starts inside the
            // grid at -relX.
            if (grid.relX >= 0) {
               overlapX = spanX + viewX - grid.left;
               spanX = grid.width;
               startX = 0;
            } else {
               overlapX = grid.left + grid.width - viewX;
               startX = -grid.relX;
            }

            // An overlap of exactly zero still counts as visible.
            if (overlapX < 0) {
               grid.visible = false;
               continue;
            }

            visibleW = spanX < overlapX ? spanX : overlapX;
         }

         // Example: a grid at 100 that is 320 px wide, a view at 150 that is 240 px wide and 16 px
         // tiles give start 50, visible width 240 and columns 3 to 18.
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
         // The end column and end row are inclusive and clamped to the grid, since the division
         // can land one past the last tile.
         if (grid.maxCol >= grid.cols) {
            grid.maxCol = grid.cols - 1;
         }

         if (grid.maxRow >= grid.rows) {
            grid.maxRow = grid.rows - 1;
         }

         grid.visible = true;
      }

   }

   static void render(TileLayer layer, Graphics g) {
      int count = layer.grids.length;

      for(int i = 0; i < count; ++i) {
         TileGrid grid;
         if ((grid = layer.grids[i]).visible) {
            // Cell positions are in world coordinates: the grid origin plus the offset of the
            // first visible tile.
            int startX = grid.left + grid.minCol * grid.tileW;
            int drawY = grid.top + grid.minRow * grid.tileH;

            for(int row = grid.minRow; row <= grid.maxRow; ++row) {
               int drawX = startX;
               short[] cells = grid.cells[row];

               for(int col = grid.minCol; col <= grid.maxCol; ++col) {
                  short tile;
                  // Tile 0 is empty and is skipped.
                  if ((tile = cells[col]) != 0) {
                     if (tile < 0) {
                        // animated cell: low 11 bits select the animation, the bits above a cycle slot
                        int packed = -tile;
                        int cycle = (packed & -2048) >> 11;
                        int anim = packed & 2047;
                        // Example: tile -4099 gives 4099, which is cycle 2 and animation 3, drawn
                        // from cycleIndex[2]; cycle 0 uses the animation's own frameIndex.
                        tile = grid.layer.animFrames[anim][cycle == 0 ? grid.frameIndex[anim] : grid.cycleIndex[cycle]];
                     }

                     g.drawImage(GameScene.tileImagesOf(grid.layer.owner)[tile], drawX, drawY, 0);
                  }

                  drawX += grid.tileW;
               }

               drawY += grid.tileH;
            }
         }
      }

   }
}
