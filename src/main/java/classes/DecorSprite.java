/*
 * A static decoration actor held on frame 0, with empty frame and event hooks and zero drawing
 * offsets; it answers 1 to ordinary collisions and 0 while climbing.
 */
package classes;

final class DecorSprite extends Actor {
   DecorSprite(GameScene scene, short type, short x, short y, byte layer, byte actorId, byte stage) {
      super(scene, type, x, y, layer, actorId, stage);
      // Type 73 is placed in the scene but starts hidden.
      if (this.typeIndex == 73) {
         this.visible = false;
      }

      super.setFrame((byte)0);
   }

   protected final void onFrameEnd() {
   }

   protected final void onFrameStart() {
   }

   public final void onEvent(byte event, Actor source, Object data) {
   }

   protected final byte onCollide(Actor other) {
      return 1;
   }

   protected final byte onCollideClimbing(Actor other) {
      return 0;
   }

   protected final byte getOffsetX(byte frame) {
      return 0;
   }

   protected final byte getOffsetY(byte frame) {
      return 0;
   }
}
