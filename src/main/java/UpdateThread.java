final class UpdateThread extends Thread {
   private LevelBase level;
   private volatile int index;

   public UpdateThread(LevelBase level) {
      this.level = level;
      this.index = 0;
   }

   public final synchronized int getIndex() {
      return this.index;
   }

   public final void run() {
      for(this.index = 0; this.index <= this.level.getProgressTotal(); ++this.index) {
         this.level.onStep(this.index);
         Thread.yield();
      }

   }
}
