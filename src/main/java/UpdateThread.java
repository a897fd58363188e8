/**
 * Calls level.onStep for each step from 0 through getProgressTotal inclusive, yielding between
 * steps, while getStep lets another thread poll progress.
 */
final class UpdateThread extends Thread {
   private LevelBase level;
   private volatile int step;

   public UpdateThread(LevelBase level) {
      this.level = level;
      this.step = 0;
   }

   public final synchronized int getStep() {
      return this.step;
   }

   public final void run() {
      for(this.step = 0; this.step <= this.level.getProgressTotal(); ++this.step) {
         this.level.onStep(this.step);
         Thread.yield();
      }

   }
}
