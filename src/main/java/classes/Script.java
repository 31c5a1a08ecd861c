package classes;

public abstract class Script {
   public byte scriptKind;
   boolean finished;
   public boolean skipped;
   boolean keepsInput;

   public Script(boolean keepsInput) {
      this.keepsInput = keepsInput;
   }

   public abstract void restart();

   protected abstract void update();

   /**
    * finished is set before onFinish runs, so the handler already sees isFinished() as true.
    */
   public final void finish(boolean interrupted) {
      this.finished = true;
      this.onFinish(interrupted);
   }

   protected abstract void onFinish(boolean interrupted);

   public final boolean isFinished() {
      return this.finished;
   }
}
