/*
 * Shows a message as a run of marker-tagged text segments in a box at the bottom of the screen,
 * each optionally paired with an animated sprite. parseMessage fills the shared static segment
 * arrays and start selects the first segment. update then moves on by countdown or key press, and
 * paint draws the current segment with scrolling. init must run before parsing, and loadMarker(0)
 * must run before other indices because it allocates the sprite array.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogPlayer {
  /**
   * Parallel tables indexed by marker code, which is the position of the marker character here.
   * Code 5 has a negative sequence, so it gets no sprite, and update and paint skip it.
   */
  private static final char[] markerChars = new char[]{'b', 'g', 'l', 'm', 'c', 't', 'x', 'p', 'z'};
  private static final int[] markerIds = new int[]{29, 27, 28, 26, 30, -1, 31, 32, 33};
  private static final int[] markerSequences = new int[]{0, 0, 0, 0, 0, -1, 0, 0, 0};
  /**
   * Per-segment arrays sized for ten segments, filled at index markerCount; a negative time means
   * the segment waits for a key instead of timing out.
   */
  private static byte[] markerCodes;
  private static int[] markerTimes;

  private static Mover2[] markerSprites;
  private static char[][][] markerLines;
  private static int[] markerHeights;
  private static int markerCount;
  private static int currentMarker;
  private static int markerTimer;
  private static int scrollOffset = 0;
  private static int visibleLines = 0;
  private static int scrollBarHeight = 0;
  /**
   * Computed once when the class is initialised, so later setScreenSize calls do not change it.
   */
  private static final int scrollTrackHeight = GameEngine.screenHeight - 4 - 14;

  public static final void init() {
    markerCodes = new byte[10];
    markerTimes = new int[10];
    markerLines = new char[10][][];
    markerHeights = new int[10];
    reset();
  }

  /**
   * Index 0 allocates a fresh sprite array, so calling it with 0 again discards the sprites
   * already created.
   */
  public static final void loadMarker(int index) {
    if(index == 0) {
      markerSprites = new Mover2[9];
    }

    if(markerSequences[index] >= 0) {
      Init.load(markerIds[index],0);
      markerSprites[index] = new Mover2(markerIds[index],0);
      markerSprites[index].setSequence(markerSequences[index],true);
    }

  }

  private static void reset() {
    markerCount = 0;
    currentMarker = -1;
    resetScroll();
  }

  public static final void release() {
    markerCodes = null;
    markerLines = null;
    markerHeights = null;
    markerTimes = null;

    for(int i = 0; i < 9; ++i) {
      if(markerSequences[i] >= 0) {
        Init.unload(markerIds[i],0);
        markerSprites[i] = null;
      }
    }

    markerSprites = null;
  }

  public static final void loadMessage(int messageId) {
    reset();
    switch(messageId) {
      case 570360210:
      case 570360258:
        parseMessage(FlagParser.format(Strings.getString(messageId),new String[]{Strings.getString(570360078),Strings.getString(570360315)}));
        break;
      case 570360359:
        parseMessage(FlagParser.format(Strings.getString(messageId),new String[]{Strings.getString(570360315)}));
        break;
      default:
        parseMessage(Strings.getString(messageId));
    }

  }

  // Splits a message into "[<marker><time>]text" segments.
  public static final void parseMessage(String message) {
    if(message.length() <= 0) {
      return;
    }
    int start = 0;
    int end;

    while(start >= 0) {
      // A segment runs from one '[' to the next, or to the end of the message; since the first
      // segment starts at 0, the message must begin with '[' for charAt(1) to be the marker.
      String segment = (end = message.indexOf("[",start+1)) == -1?message.substring(start):message.substring(start,end);
      char markerChar = segment.charAt(1);
      int timeToShow = -1;
      int contentStart = 3;
      // For "[b1500]Hi", close is 6, timeStr is "1500" and contentStart becomes 7, giving "Hi";
      // for "[c]Hi", close is 2, no time is read and the text starts at 3.
      int close = segment.indexOf("]",2);
      String timeStr = close == 2?null:segment.substring(2,close);
      if(timeStr != null) {
        timeToShow = Integer.valueOf(timeStr).intValue();
        contentStart += timeStr.length();
      }
      // Timed segments apply only on level index 12; on every other level each segment waits for
      // input.
      if(GameStateManager.getLevelIndex() != 12) {
        timeToShow = -1;
      }

      // A marker character not in markerChars matches no code, so that segment is dropped without
      // taking a slot.
      for(byte code = 0; code < 9; ++code) {
        if(markerChars[code] == markerChar) {
          String text = segment.substring(contentStart);

          markerCodes[markerCount] = code;
          markerTimes[markerCount] = timeToShow;
          int width = GameEngine.screenWidth - 6 - 20 - 5 - KeyInput.getSoftKeyWidth();
          char[][] lines = GameStateManager.font.wrap(text, width);
          markerLines[markerCount] = lines;
          int lineCount = lines[1].length;
          markerHeights[markerCount] = lineCount * GameStateManager.font.getHeight();
          ++markerCount;
          break;
        }
      }

      start = end;
    }

  }

  public static final void start() {
    // The 1000 ms delay before input is accepted is set only here, so only the first segment gets
    // it; once markerTimer drops below zero it stays there.
    markerTimer = -1;
    if(markerCount > 0) {
      currentMarker = 0;
      if(markerTimes[currentMarker] < 0) {
        markerTimer = 1000;
      }
    }

  }

  public static final boolean hasMarker() {
    return currentMarker >= 0;
  }

  public static final boolean isWaitingInput() {
    return hasMarker() && markerTimes[currentMarker] < 0;
  }

  /**
   * Moving past the last segment calls reset, which sets currentMarker to -1 so hasMarker turns
   * false; zeroed visibleLines makes paint recompute the layout.
   */
  private static final void advance() {
    if(++currentMarker >= markerCount) {
      reset();
    }

    visibleLines = 0;
    scrollOffset = 0;
    scrollBarHeight = 0;
  }

  public static final void update(int deltaMs) {
    if(!hasMarker()) {
      return;
    }
    switch(markerCodes[currentMarker]) {
      case 5:
        break;
      default:
        markerSprites[markerCodes[currentMarker]].advance(deltaMs);
    }

    if(markerTimes[currentMarker] < 0) {
      if(markerTimer >= 0) {
        markerTimer -= deltaMs;
        return;
      }

      // Only one of the key masks 16, 256 and 128 acts per frame, since each branch returns: 16
      // advances, while 256 and 128 scroll one line within the segment's line count.
      if(KeyInput.wasHeld(16)) {
        advance();
        KeyInput.prevKeys = 0;
        resetScroll();
        return;
      }

      if(KeyInput.wasHeld(256) && scrollOffset > 0) {
        --scrollOffset;
        KeyInput.prevKeys = 0;
        return;
      }

      if(KeyInput.wasHeld(128) && scrollOffset + visibleLines < markerLines[currentMarker][1].length) {
        ++scrollOffset;
        KeyInput.prevKeys = 0;
        return;
      }
    } else {
      // The stored time itself is counted down, so the parsed value is used up as the segment
      // plays.
      markerTimes[currentMarker] -= deltaMs;
      if(markerTimes[currentMarker] < 0) {
        advance();
      }
    }

  }

  private static void resetScroll() {
    scrollBarHeight = 0;
    scrollOffset = 0;
    visibleLines = 0;
  }

  public static final void paint(Graphics graphics) {
    if(!hasMarker()) {
      return;
    }
    char[][] lines = markerLines[currentMarker];
    int top = GameEngine.screenHeight - 2 - markerHeights[currentMarker];
    int clipHeight = GameEngine.screenHeight - 4;
    int clipWidth = GameEngine.screenWidth - 6 - 20 - 5;
    int height = markerHeights[currentMarker];
    // Layout is computed on a segment's first paint. With a 12-pixel font, 10 lines (height 120)
    // and a 100-pixel screen, visibleLines is min(120, 96) / 12 = 8, and since 96 < 120 the thumb
    // is 82 * 8 / 10 = 65 pixels.
    if(visibleLines == 0) {
      visibleLines = Math.min(height,GameEngine.screenHeight - 4) / GameStateManager.font.getHeight();
      if(clipHeight < height) {
        scrollBarHeight = scrollTrackHeight * visibleLines / lines[1].length;
      }
    }

    int boxHeight = height + 2 + 2;
    graphics.setColor(0);
    graphics.fillRect(0,GameEngine.screenHeight - boxHeight,GameEngine.screenWidth,boxHeight);
    switch(markerCodes[currentMarker]) {
      case 5:
        break;
      default:
        markerSprites[markerCodes[currentMarker]].paintAt(graphics,12 + (KeyInput.cbLeftSoftKey?10:0),GameEngine.screenHeight);
    }

    // Text taller than the screen gives a negative top, so drawing starts at y = 2 while the clip
    // still uses top.
    int y = top < 2 ? 2 : top;

    for(int i = scrollOffset; i < scrollOffset + visibleLines; ++i) {
      GameStateManager.font.drawCharsClipped(graphics, lines[0], lines[1][i], lines[2][i], 24 + (KeyInput.cbLeftSoftKey?10:0), y, 24, top, clipWidth, height, 20);
      y += GameStateManager.font.getHeight();
    }

    if(scrollBarHeight > 0) {
      graphics.setColor(25775);
      graphics.drawRect(clipWidth + 24, 2, 5, scrollTrackHeight + 3);
      graphics.fillRect(clipWidth + 24 + 2, 4 + scrollOffset * scrollTrackHeight / lines[1].length, 2, scrollBarHeight);
    }

  }
}
