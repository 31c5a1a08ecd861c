package classes;

public abstract class ToggleControl {
   public byte state;
   boolean active;
   public boolean paused;
   boolean looping;

   public ToggleControl(boolean looping) {
      this.looping = looping;
   }

   public abstract void tick();

   protected abstract void onStop();

   public final void start(boolean value) {
      this.active = true;
      this.onStart(value);
   }

   protected abstract void onStart(boolean value);

   public final boolean isActive() {
      return this.active;
   }
}
