package classes;

final class TileGrid {
   final TileLayer layer;
   final short left;
   final short top;
   final short cols;
   final short rows;
   final short tileW;
   final short tileH;
   short relX;
   short relY;
   final int width;
   final int height;
   boolean visible;
   int minCol;
   int maxCol;
   int minRow;
   int maxRow;
   final short[][] cells;
   final int animCount;
   final byte[] frameIndex;
   final int cycleCount;
   final byte[] cycleLengths;
   final byte[] cycleIndex;
   final byte[] cycleTimers;
   final byte[] cycleRemaining;

   TileGrid(TileLayer layer, short left, short top, short cols, short rows, short tileW, short tileH, short[][] cells, byte[] cycleLengths) {
      this.layer = layer;
      this.left = left;
      this.top = top;
      this.cols = cols;
      this.rows = rows;
      this.tileW = tileW;
      this.tileH = tileH;
      // Pixel size of the grid: 20 columns of 16-pixel tiles give a width of 320.
      this.width = cols * tileW;
      this.height = rows * tileH;
      this.visible = false;
      this.cells = cells;
      this.animCount = layer.animFrames == null ? 0 : layer.animFrames.length;
      this.frameIndex = new byte[this.animCount];
      this.cycleCount = cycleLengths.length;
      this.cycleLengths = cycleLengths;
      this.cycleIndex = new byte[this.cycleCount];
      this.cycleTimers = new byte[this.cycleCount];
      this.cycleRemaining = new byte[this.cycleCount];

      // Each cycle starts with a random step delay of 5..15 ticks and three loops to play, so a
      // 4-frame cycle gets 12 steps. Lengths above 42 overflow the byte.
      for(int cycle = 0; cycle < this.cycleCount; ++cycle) {
         this.cycleTimers[cycle] = (byte)ResourceLoader.randomInt(5, 15);
         this.cycleRemaining[cycle] = (byte)(cycleLengths[cycle] * 3);
      }

   }
}
