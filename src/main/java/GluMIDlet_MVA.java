/*
 * MIDlet entry point. The constructor registers the MIDlet with GameEngine and creates the canvas;
 * startApp makes it current if it is not already and resumes the engine, and pauseApp suspends it.
 * run loads game resources while counted in GameEngine.loadingThreads.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GluMIDlet_MVA extends MIDlet implements Runnable {
   private static Displayable displayable;
   private static GameCanvas canvas;

   public GluMIDlet_MVA() {
      GameEngine.midlet = this;

      GluMIDlet_MVA.displayable = GluMIDlet_MVA.canvas = GameEngine.createCanvas();
   }

   public void destroyApp(boolean unconditional) {
   }

   public void pauseApp() {
      GameEngine.suspend(true);
   }

   public void startApp() {
      Displayable current;
      if ((current = GluMIDlet_MVA.displayable) != null) {
         if (GameEngine.display.getCurrent() != current) {
            GameEngine.display.setCurrent(current);
         }
      }

      if (GluMIDlet_MVA.displayable == GluMIDlet_MVA.canvas) {
         GameEngine.resume();
      }

   }

   public void run() {
      ++GameEngine.loadingThreads;

      try {
         Game.loadResources();
      } catch (Exception e) {
      }

      --GameEngine.loadingThreads;
      // Reached even when loadResources throws an Exception, because the exception is swallowed,
      // so slot 0 is freed either way.
      GameEngine.gameThreads[0] = null;
   }
}
