package classes;

// the animations of one sprite type, indexed by animation id (sparse)
final class SpriteData {
    short id;
    // x-shift applied when switching from one animation to another
    byte[][] transitions;
    short[] widths;
    short[] heights;
    byte[][] durations;
    // four bytes per part: cell id (two bytes), x, y
    byte[][][] frames;
    GameScene imageSource;

    /**
     * Every table gets slots entries. durations and frames stay null until filled, so an unused
     * animation id reads as null.
     */
    SpriteData(GameScene scene, short id, byte slots) {
        this.imageSource = scene;
        this.id = id;
        this.transitions = new byte[slots][slots];
        this.widths = new short[slots];
        this.heights = new short[slots];
        this.durations = new byte[slots][];
        this.frames = new byte[slots][][];
    }
}
