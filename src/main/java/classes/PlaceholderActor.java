/*
 * An inert actor with type -1 at the origin. It is hidden, pinned and disabled from construction,
 * with empty frame and event hooks, zero drawing offsets and 0 from both collision checks.
 */
package classes;

final class PlaceholderActor extends Actor {
   PlaceholderActor(GameScene scene) {
      super(scene, (short)-1, (short)0, (short)0, (byte)0, (byte)0, (byte)0);
      this.visible = false;
      this.pinned = true;
      super.disabled = true;
   }

   protected final void onFrameEnd() {
   }

   protected final void onFrameStart() {
   }

   public final void onEvent(byte event, Actor source, Object data) {
   }

   protected final byte getOffsetX(byte frame) {
      return 0;
   }

   protected final byte getOffsetY(byte frame) {
      return 0;
   }

   protected final byte onCollide(Actor other) {
      return 0;
   }

   protected final byte onCollideClimbing(Actor other) {
      return 0;
   }
}
