/*
 * Drives the application: it reads descriptor properties, creates the canvas, loads and saves
 * persistent settings, and runs the frame loop that updates and repaints the game. Only one thread
 * stays in the frame loop; a new one waits in run until the old one clears gameThreadActual, and
 * clearing gameThreadRef ends the loop. Game.update and paint both lock on the midlet object, so
 * they never interleave. With double buffering, the loop renders into an off-screen image and the
 * canvas paint only copies it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {
  /**
   * Index 0 is set from the upsell property and index 2 from the demo property.
   */
  public static final boolean[] featureFlags = new boolean[3];
  public static GameCanvas gameCanvas;
  public static GluMIDlet_MVA midlet;
  public static Thread[] gameThreads = new Thread[4];
  public static Display display;
  public static int screenHeight;
  public static int screenWidth;
  public static int halfHeight;
  public static int halfWidth;

  private static long lastFrameTime;

  public static String version;
  public static boolean firstPaint = true;

  /**
   * A gap between frames longer than this many milliseconds triggers suspend(false); 0 disables
   * the check.
   */
  private static int idleThresholdMs = 0;
  /**
   * Cleared after each render; in single-buffered mode paint draws nothing until the loop sets it
   * again.
   */
  private static boolean repaintPending = true;
  private static boolean paused = true;
  private static boolean blankScreen = false;
  private static boolean doubleBuffered;
  private static Image backBuffer = null;
  private static Graphics backBufferGraphics = null;
  public static String platformUrl = null;
  private static long frameDelta;
  private static long accumulatedTime;
  public static int loadingThreads = 0;
  /**
   * gameThreadRef is the thread that should run the loop and gameThreadActual the one inside it;
   * the loop continues only while they match.
   */
  private static Thread gameThreadRef;
  private static Thread gameThreadActual;
  /**
   * Read from a descriptor property and added to every height given to setScreenSize.
   */
  private static int canvasVariance;

  public static String demoUrl;
  public static String demoUpgradePrompt;
  public static String demoInfoText;
  public static String demoTimeExpPrompt;
  public static int demoPlayLimit;
  public static int demoPlaysUsed;
  public static int demoTimeLimit;
  public static int demoExtraLimit;
  public static int demoGameLimit;
  public static String wapType;
  public static String upsellUrl;
  public static boolean tickEnabled = true;
  public static boolean ignoreNotify = true;

  public static GameCanvas createCanvas() {
    gameCanvas = new GameCanvas();
    display = Display.getDisplay(midlet);
    // Needs midlet to be set first; Integer.parseInt throws NumberFormatException if the property
    // is not an integer.
    canvasVariance = Integer.parseInt(getAppProperty("Glu-Canvas-Variance","0"));
    setScreenSize(gameCanvas.getWidth(),gameCanvas.getHeight());
    return gameCanvas;
  }

  public static void gc() {
    System.gc();
  }

  public static void startGameThread() {
    gameThreads[0] = new Thread(midlet);
    gameThreads[0].start();
  }

  public static void loadAppProperties() {
    version = getAppProperty("MIDlet-Version","1.0.0");
    Strings.setLocale(getAppProperty("Glu-Locale",null));
    KeyInput.kbLeftSoftKey = Integer.parseInt(getAppProperty("Glu-Left-Key-Code",String.valueOf(21)));
    KeyInput.kbRightSoftKey = Integer.parseInt(getAppProperty("Glu-Right-Key-Code",String.valueOf(22)));
    KeyInput.kbBackKey = Integer.parseInt(getAppProperty("Glu-Back-Key-Code",String.valueOf(-8)));
    KeyInput.setLeftHanded(FlagParser.parseBoolean(getAppProperty("Glu-Softkey-Reverse",null)));
    featureFlags[2] = FlagParser.parseBoolean(getAppProperty("Glu-Demo-Enabled",null));
    // Demo values are read only when the demo flag is on; otherwise the demo fields keep their
    // defaults.
    if(featureFlags[2]) {
      demoUrl = getAppProperty("Glu-Demo-URL",null);
      Game.messages[3] = getAppProperty("Glu-Demo-Menu",Strings.getString(570360347));
      demoPlayLimit = Integer.parseInt(getAppProperty("Glu-Demo-Play-Limit","0"));
      demoTimeLimit = Integer.parseInt(getAppProperty("Glu-Demo-Time-Limit","0"));
      demoGameLimit = Integer.parseInt(getAppProperty("Glu-Demo-Game-Limit","1"));
      demoInfoText = getAppProperty("Glu-Demo-Info-Text",Strings.getString(570360270));
      getAppProperty("Glu-Demo-Play-Exp",Strings.getString(570360092));
      demoTimeExpPrompt = getAppProperty("Glu-Demo-Time-Exp-Prompt",Strings.getString(570360287));
      demoUpgradePrompt = getAppProperty("Glu-Demo-Upgrade-Prompt",Strings.getString(570360142));
      getAppProperty("Glu-Demo-Unavailable-Text",Strings.getString(570360195));
    }
    ignoreNotify = FlagParser.parseBoolean(getAppProperty("Glu-Ignore-Notify",null));
    wapType = getAppProperty("Glu-Wap-Type","0");
    featureFlags[0] = FlagParser.parseBoolean(getAppProperty("Glu-Upsell-Enabled",null));
    if(featureFlags[0]) {
      upsellUrl = getAppProperty("Glu-Upsell-URL",null);
    }
    doubleBuffered = FlagParser.parseBoolean(getAppProperty("Glu-Use-Double-Buffer",null));
    FlagParser.parseBoolean(getAppProperty("Glu-Cheats-Enable",null));
    Strings.testLocalisation = FlagParser.parseBoolean(getAppProperty("Glu-Test-Localisation",null));
    idleThresholdMs = Integer.parseInt(getAppProperty("Glu-Idle-Threshold","0"));
  }

  public static void applyLocale(String locale) {
    // Re-reads the demo texts so that defaults taken from Strings come from the new locale; the
    // numeric demo limits are not re-read.
    Strings.setLocale(locale);
    featureFlags[2] = FlagParser.parseBoolean(getAppProperty("Glu-Demo-Enabled",null));
    if(featureFlags[2]) {
      demoUrl = getAppProperty("Glu-Demo-URL",null);
      Game.messages[3] = getAppProperty("Glu-Demo-Menu",Strings.getString(570360347));
      demoInfoText = getAppProperty("Glu-Demo-Info-Text",Strings.getString(570360270));
      getAppProperty("Glu-Demo-Play-Exp",Strings.getString(570360092));
      demoTimeExpPrompt = getAppProperty("Glu-Demo-Time-Exp-Prompt",Strings.getString(570360287));
      demoUpgradePrompt = getAppProperty("Glu-Demo-Upgrade-Prompt",Strings.getString(570360142));
      getAppProperty("Glu-Demo-Unavailable-Text",Strings.getString(570360195));
    }
  }

  public static void loadSettings() {
    boolean isLoaded = false;
    if(RecordStoreUtil.hasStore(0)) {
      try {
        // The record holds the sfx flag, then LevelBase data, then HighScores data, in the same
        // order saveSettings writes them.
        byte[] record = RecordStoreUtil.loadRecord(0,1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
        SoundPlayer.sfxEnabled = dis.readBoolean();
        LevelBase.load(dis);
        HighScores.load(dis);
        isLoaded = true;
      } catch(IOException e) {
        // A record that fails to read is deleted, and the defaults below are applied instead.
        RecordStoreUtil.deleteStore(0);
      }
    }
    if(!isLoaded) {
      SoundPlayer.sfxEnabled = false;
      HighScores.clearScores();
      LevelBase.resetUnlocks();
    }
    if(GameEngine.featureFlags[2]) {
      if(RecordStoreUtil.hasStore(2)) {
        // Only the first byte of the record is read; without a stored record the count starts at
        // demoPlayLimit.
        demoPlaysUsed = RecordStoreUtil.loadRecord(2,1)[0];
      } else {
        demoPlaysUsed = demoPlayLimit;
      }
    }
  }

  public static void saveSettings() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(SoundPlayer.sfxEnabled);
      LevelBase.save(dos);
      HighScores.save(dos);
      // pad the record to a fixed size of 512 bytes
      for(int i = 512 - baos.size(); i-- > 0; baos.write(0));
      baos.close();
      // Content already over 512 bytes skips the padding and is saved at its full length; any
      // IOException from the streams is ignored.
      RecordStoreUtil.saveRecord(0,1,baos.toByteArray());
    } catch(IOException e) {
    }
  }

  public static void setScreenSize(int width, int height) {
    // The variance is added first, so screenHeight and halfHeight include it.
    height += canvasVariance;
    // The back buffer is rebuilt only when double buffering is on and the buffer is missing or
    // grows in either dimension; shrinking keeps the larger image.
    if(doubleBuffered && (backBuffer == null || height > screenHeight || width > screenWidth)) {
      backBuffer = null;
      backBuffer = Image.createImage(width,height);
      backBufferGraphics = backBuffer.getGraphics();
    }
    screenWidth = width;
    halfWidth = width >>> 1;
    screenHeight = height;
    halfHeight = height >>> 1;
  }

  public static void run() {
    Thread current = Thread.currentThread();
    // A new thread spins here while an older loop is still running, and gives up if it is no
    // longer the expected thread.
    synchronized(gameCanvas) {
      while(gameThreadActual != null) {
        if(gameThreadRef != current) {
          return;
        }
        RandomUtil.sleep(0L);
      }
      gameThreadActual = current;
    }
    do {
      blankScreen = false;
      long now;
      long delta;
      // wait until at least 10 ms have passed since the previous frame
      while((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
      }
      lastFrameTime = now;
      if(idleThresholdMs > 0 && delta > idleThresholdMs) {
        suspend(false);
      }
      // Gaps above one second are replaced by the previous frame's delta, so the game does not
      // jump after a stall; resume sets this to 1000.
      if(delta > 1000L) {
        delta = frameDelta;
      }
      frameDelta = delta;
      if(paused) {
        RandomUtil.sleep(0L);
      } else {
        synchronized(midlet) {
          // Key state is finalised and the game updated under the midlet lock shared with paint.
          KeyInput.endFrame();
          Game.update((int)delta);
        }
        // State 43 ends the application: sound stops and clearing gameThreadRef ends this loop. If
        // platformUrl is set, it is requested before the MIDlet is destroyed.
        if(Game.state == 43) {
          SoundPlayer.stop();
          gameThreadRef = null;
          if(platformUrl != null) {
            MIDlet app = midlet;
            String url = platformUrl;

            try {
              app.platformRequest(url);
              app.notifyDestroyed();
            } catch (Exception e) {
              ;
            }

            midlet.notifyDestroyed();
          } else {
            midlet.notifyDestroyed();
          }
        }
      }
      if(!paused) {
        repaintPending = true;
        // In double-buffered mode the frame is rendered into the back buffer here, and the canvas
        // repaint only copies it; serviceRepaints blocks until that paint has run.
        if(doubleBuffered && backBufferGraphics != null) {
          paint(backBufferGraphics);
        }
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
      }
      long sleepTime = 0L;
      if(loadingThreads == 0) {
        // delta is never negative here, so this gives 5 ms; no sleep happens while loadingThreads
        // is nonzero.
        sleepTime = Math.max(-delta,5L);
      }
      accumulatedTime += delta;
      if(sleepTime > 0L) {
        RandomUtil.sleep(sleepTime);
      }
    } while(gameThreadRef == gameThreadActual);
    // Clearing this lets a waiting replacement thread leave the hand-off loop.
    gameThreadActual = null;
  }

  public static void paint(Graphics graphics) {
    try {
      synchronized(midlet) {
        // A call with any Graphics other than the back buffer's comes from the canvas and only
        // copies the image.
        if(doubleBuffered && graphics != backBufferGraphics) {
          graphics.drawImage(backBuffer,0,0,0);
        } else {
          if(!repaintPending) {
            return;
          }
          // At start and after a suspend, the whole screen is cleared to black before the game
          // draws.
          if(firstPaint) {
            ClipStack.resetClip(graphics);
            ClipStack.fillScreen(graphics,0);
            firstPaint = false;
          }
          Game.paint(graphics);
          KeyInput.paint(graphics);
          // While blankScreen is set by suspend, the frame is drawn and then covered in black; the
          // loop clears the flag at the start of each frame.
          if(blankScreen) {
            ClipStack.resetClip(graphics);
            ClipStack.fillScreen(graphics,0);
          }
        }

        repaintPending = false;
      }
    } catch(Exception e) {
    }
  }

  protected static void suspend(boolean stopThread) {
    // Only a running game is affected. With stopThread false the loop keeps running while the game
    // state is paused and keys are released; true also ends the loop thread and sets paused, so
    // resume must restart it.
    if(!paused) {
      if(stopThread) {
        gameThreadRef = null;
        paused = true;
        Strings.suspended = true;
      }
      GameStateManager.paused = true;
      KeyInput.markReleased(-1);
      firstPaint = true;
      PopupScreen.needsRepaint = true;
    }
    blankScreen = true;
  }

  protected static void resume() {
    PopupScreen.needsRepaint = true;
    // A new loop thread is created only when paused, and assigning it to gameThreadRef makes any
    // old loop exit at its next check; resetting lastFrameTime keeps the suspended time out of the
    // next delta.
    if(paused) {
      paused = false;
      Strings.suspended = false;
      lastFrameTime = System.currentTimeMillis();
      frameDelta = 1000;
      gameThreadRef = new Thread(gameCanvas);
      gameThreadRef.start();
    }
  }

  private static String getAppProperty(String key, String defaultValue) {
    // An absent property gives the default; a present one is trimmed of surrounding whitespace.
    String value = midlet.getAppProperty(key);
    return value == null?defaultValue:value.trim();
  }
}
