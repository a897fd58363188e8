import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupScreen
{
    // --- Popup modes ---

    private static final int MODE_OPTIONS  = 1;
    private static final int MODE_TXT      = 2;
    private static final int MODE_PROGRESS = 3;
    private static final int MODE_PANEL      = 4;
    private static final int MODE_SCORES   = 5;

    /** Panel mode after its timeout expired or a key was pressed. */
    private static final int MODE_CLOSED   = 6;

    // --- Layout flags ---

    private static final int LAY_RIGHT       = 0x02;
    private static final int LAY_BOTTOM      = 0x08;
    private static final int LAY_HCENTER     = 0x10;
    private static final int LAY_VCENTER     = 0x20;
    private static final int LAY_FIT_WIDTH   = 0x40;
    private static final int LAY_FIT_HEIGHT  = 0x80;
    private static final int LAY_FILL_WIDTH  = 0x100;
    private static final int LAY_FILL_HEIGHT = 0x200;

    /** Border ring colors (outside to inside). */
    private static final int[] borderColors = { 0x000096FF, 0x00007ED6, 0x000068B1, 0x00005C9C };

    /** Total inset from content to border edge (ring count + 2). */
    private static final int borderInset = 2 + borderColors.length;

    public static BitmapFont font;

    // --- Display mode ---

    /** Current popup display mode. */
    public static int mode;

    // --- Box geometry ---

    /** X offset of the popup box. */
    private static int       boxX;

    /** Y offset of the popup box. */
    private static int       boxY;

    /** Width of the popup box. */
    private static int       boxWidth;

    /** Height of the popup box. */
    private static int       boxHeight;

    /** When false, paint only sleeps. */
    public static boolean needsRepaint = true;

    // --- Items / sprites ---

    /** Sprite panel for EXT mode. */
    private static Sprite    panel;

    /** True when a panel sprite is assigned. */
    private static boolean   hasPanel;

    /** Item labels for options, message and scores modes. */
    private static Object[]  items;

    /** Maps display index to original entry index. */
    public static int[]      itemIndices;

    /** Score values for SCORES mode. */
    private static int[]     itemValues;

    // --- Interaction ---

    /** Auto-close timeout for panel mode (ms). */
    private static int       panelTimeout;

    /** Progress percentage for PROGRESS mode (0-100). */
    public static int progress;

    /** Tick counter for blinking caret. */
    private static int       tick;

    // --- Text lines ---

    /** Header text lines drawn above the box. */
    private static char[][]  topLines;

    /** Footer text lines drawn above the box, below the header. */
    private static char[][]  bottomLines;

    /** Enables drawing of header/footer lines. */
    public static boolean hasTextLines;

    // --- Auto-position / size flags ---

    /** Packed layout flags. */
    private static int       layoutFlags;

    /** True after layout is finalized. */
    public static boolean ready;

    /** Reusable result array for layout calculations. */
    private static int[]     layoutResult = new int[2];

    // --- Selection / scroll ---

    /** Currently highlighted item index. */
    public static int selected;

    /** Word-wrapped text lines [chars, offsets, lengths, widths]. */
    private static char[][]  wrappedLines;

    /** Number of visible text lines in viewport. */
    private static int       visibleLines;

    /** Total wrapped content height (pixels). */
    private static int       contentHeight;

    /** Scroll position within content (pixels). */
    private static int       scrollOffset;

    /** Key-repeat timer for continuous scroll (ms). */
    private static int       repeatTimer;

    /** When false, the next reset keeps the bounds from setBounds. */
    private static boolean   useDefaultBounds      = true;

    /** Blink counter for the prompt drawn over the panel. */
    private static int       blinkCounter     = 0;

    // --- Split mode helpers ---

    /**
     * Splits a pipe-delimited text segment into individual lines.
     */
    private static char[][] splitLines(String text, char delimiter)
    {
        Vector lines = new Vector(10);
        int start = 0;
        int index = 0;

        while ((index = text.indexOf(delimiter, index)) != -1)
        {
            lines.addElement(text.substring(start, index));
            start = ++index;
        }

        if (start < text.length())
            lines.addElement(text.substring(start));

        char[][] result = new char[lines.size()][];
        for (int i = 0; i < result.length; i++)
            result[i] = ((String) lines.elementAt(i)).toCharArray();
        return result;
    }

    /**
     * Computes header/footer heights and adjusts boxY to make room.
     */
    private static void setHeaderFooter(String header, String footer)
    {
        hasTextLines = true;
        topLines     = null;
        bottomLines  = null;

        if (header != null)
        {
            topLines = splitLines(header, '|');
            boxY += ((topLines.length - 1) * font.getHeight()) + 2;
        }

        if (footer != null)
        {
            bottomLines = splitLines(footer, '|');
            boxY += ((bottomLines.length - 1) * font.getHeight()) + 2;
        }
    }

    // =====================================================================
    // Reset
    // =====================================================================

    /**
     * Resets popup mode state for a new mode.
     *
     * @param newMode the popup mode to reset to.
     */
    public static void reset(int newMode)
    {
        ready = false;
        mode  = newMode;

        if (useDefaultBounds)
        {
            // full-screen default bounds
            boxX      = 0;
            boxY      = 0;
            boxWidth  = GameEngine.screenWidth;
            boxHeight = GameEngine.screenHeight;
            layoutFlags = 0;
        }
        else
            useDefaultBounds = true;

        panel        = null;
        items        = null;
        wrappedLines = null;
        progress     = 0;

        setHeaderFooter(null, null);
    }

    // =====================================================================
    // Show helpers
    // =====================================================================


    /**
     * Shows options mode: builds item list from mask, word-wraps labels
     * with vertical scrollbar when content exceeds viewport.
     *
     * @param items  the option labels.
     * @param mask   bitmask for conditional display.
     * @param header optional header text.
     * @param footer optional footer text.
     * @param reset  unused.
     */
    public static void showOptions(String items[], int mask, String header, String footer, boolean reset)
    {
        PopupScreen.reset(MODE_OPTIONS);

        // build filtered item list with index mapping
        Object[] strings;
        int[]    indices;

        int count = 0;
        int limit = Math.min(items.length, 32);

        for (int i = 0; i < limit; i++)
            if ((mask & LayoutTable.bitMasks[i]) == LayoutTable.bitMasks[i])
                count++;

        strings = new Object[count];
        indices = new int[count];

        for (int i = 0, index = 0; i < limit; i++)
            if ((mask & LayoutTable.bitMasks[i]) == LayoutTable.bitMasks[i])
            {
                strings[index] = items[i];
                indices[index] = i;
                index++;
            }

        PopupScreen.items        = strings;
        PopupScreen.itemIndices  = indices;
        PopupScreen.selected     = 0;

        setHeaderFooter(header, footer);
        refreshLayout(true);
    }

    /**
     * Shows a word-wrapped, scrollable text message.
     *
     * @param message the message text.
     * @param header  optional header text.
     * @param footer  optional footer text.
     */
    public static void showMessage(String message, String header, String footer)
    {
        reset(MODE_TXT);

        items = new String[] { message };

        setHeaderFooter(header, footer);
        refreshLayout(true);
    }

    /**
     * Shows the progress bar with an optional header text.
     *
     * @param text the header text.
     */
    public static void showProgress(String text)
    {
        reset(MODE_PROGRESS);
        panelTimeout = 0;
        setHeaderFooter(text, null);
        refreshLayout(true);
    }

    /**
     * Shows panel mode: stores a ready-made sprite.
     *
     * @param image the panel sprite image.
     */
    public static void showPanel(Sprite image)
    {
        reset(MODE_PANEL);

        panel        = image;
        hasPanel     = true;
        panelTimeout = 3000;
        refreshLayout(true);
    }

    /**
     * Shows the high-scores table.
     *
     * @param scores score values.
     * @param header header text.
     * @param footer unused.
     */
    public static void showScores(int[] scores, String header, String footer)
    {
        reset(MODE_SCORES);

        //build score list
        int count = 12;
        String[] displayItems = new String[count];

        String labelPrefix = Strings.getString(570360220);
        for (int i = 0; i < count; i++)
            displayItems[i] = labelPrefix + (i + 1);

        items      = displayItems;
        itemValues = scores;

        setHeaderFooter(header, null);
        refreshLayout(true);
    }

    // =====================================================================
    // Layout
    // =====================================================================

    /**
     * Finalizes box size and position for the current mode and content.
     *
     * @param reset unused.
     */
    private static void refreshLayout(boolean reset)
    {
        // build text or set panel size based on mode
        String text = null;

        switch (mode)
        {
            case MODE_OPTIONS:
            {
                // prefix option labels with vtab for center alignment
                StringBuffer buf = new StringBuffer(200);
                for (int i = 0; i < items.length; i++)
                {
                    buf.append('\u000B');      // vtab
                    buf.append(items[i]).append('\n');
                }
                text = buf.toString();
                break;
            }
            case MODE_TXT:
            {
                text = (String) items[0];
                break;
            }
            case MODE_SCORES:
            {
                text = buildScoreText();
                break;
            }
            case MODE_PROGRESS:
            {
                boxX     += 3;
                boxWidth -= 3 + 3;

                layoutBox(boxWidth, boxHeight);
                break;
            }
            case MODE_PANEL:
            {
                layoutBox(panel.getWidth(), panel.getHeight());
                break;
            }
        }

        // text layout (options/scores/txt)
        if (text != null)
            layoutText(text, true);

        ready = true;
    }

    /**
     * Builds the score table text with column alignment padding.
     */
    private static String buildScoreText()
    {
        int paddingWidth = font.charWidth(' ');

        // build formatted score table
        StringBuffer buf = new StringBuffer(200);
        String[] idx = new String[itemValues.length];

        int maxWidth = 0;
        for (int i = 0; i < itemValues.length; i++)
        {
            idx[i]   = String.valueOf(i + 1);
            maxWidth = Math.max(maxWidth, font.stringWidth(idx[i]));
        }
        int prefixWidth = maxWidth + font.stringWidth(". ");

        for (int i = 0; i < itemValues.length; i++)
        {
            String value = String.valueOf(itemValues[i]);
            int gapWidth = (contentWidth() - 1 - prefixWidth - font.stringWidth((String) items[i]) - font.stringWidth(value));
            int offset   = maxWidth - font.stringWidth(idx[i]);

            // right-align the rank number
            while (--offset >= 0)
                buf.append('\u0002');

            buf.append(idx[i]).append(". ").append(items[i]);

            int num = gapWidth / paddingWidth;
            int d   = gapWidth - (num * paddingWidth);

            while (--num >= 0)
                buf.append(' ');

            // value padding: trailing
            while (--d >= 0)
                buf.append('\u0002');

            buf.append(value).append('\n');
        }

        // separator line below the scores
        int dashWidth = font.stringWidth("-");
        int lineWidth = contentWidth() - 1;
        int lineLen = lineWidth / dashWidth;
        int offset = (lineWidth - (lineLen * dashWidth)) >> 1;

        for (int i = 0; i < offset; i++)
            buf.append('\u0002');

        for (int i = 0; i < lineLen; i++)
            buf.append("-");

        buf.append('\n');

        // total score
        String scoreLabel  = Strings.getString(570360322);
        String scoreOffset = String.valueOf(HighScores.totalScore());

        int lostWidth = font.stringWidth(scoreLabel) + font.stringWidth(scoreOffset);
        int spaceWidth = (contentWidth() - 1 - lostWidth);
        int num = spaceWidth / paddingWidth;
        int d   = spaceWidth - (num * paddingWidth);

        buf.append(scoreLabel);
        for (int i = 0; i < num; i++)
            buf.append(' ');

        // value padding: trailing
        for (int i = 0; i < d; i++)
            buf.append('\u0002');

        buf.append(scoreOffset).append('\n');

        return buf.toString();
    }

    /**
     * Word-wraps text into lines and computes box size from content.
     *
     * @param text the text to wrap.
     * @param wrap if true, breaks lines that exceed the content width.
     */
    private static void layoutText(String text, boolean wrap)
    {
        if (text == null)
            return;

        // setup word-wrap state
        int width = contentWidth();
        
        StringBuffer dstBuf = new StringBuffer(text);
        StringBuffer offBuf = new StringBuffer(200);
        StringBuffer lenBuf = new StringBuffer(200);
        StringBuffer widBuf = new StringBuffer(200);

        int i = 0;
        int lineWidth  = 0;
        int lineStart  = 0;
        int lastSpace  = 0;
        char curMarker = 0;

        // word-wrap loop
        while (i < dstBuf.length())
        {
            char ch   = dstBuf.charAt(i);
            char[] str = dstBuf.toString().toCharArray();

            switch (ch)
            {
                case ' ': //space >
                {
                    lastSpace = i;
                    break;
                }

                case '\u000B': //vertical tab  For center alignment
                case '\f':     //form feed     For right alignment
                case '\u0003': //end of text   For caret blinking
                {
                    curMarker = ch;

                    if (lineWidth == 0)
                    {
                        i++; //skip marker at line start
                        continue;
                    }
                    break;
                }

                case '\n': //line feed >
                {
                    offBuf.append((char) lineStart);
                    lenBuf.append((char) (i - lineStart));
                    widBuf.append((char) lineWidth);

                    lineWidth = 0;
                    lastSpace = ++i;
                    lineStart = i;
                    curMarker = 0;
                    continue;
                }
            }

            int lastWidth = lineWidth;
            lineWidth += font.charWidth(ch);

            if (wrap && lineWidth >= width)
            {
                //finish line
                offBuf.append((char) lineStart);
                widBuf.append((char) lastWidth);

                if (lineStart == lastSpace)
                {
                    //line>size
                    lenBuf.append((char) (i - lineStart));

                    //start new line
                    lastSpace = i;
                    lineWidth = font.charWidth(ch);
                }
                else
                {
                    //finish line
                    lenBuf.append((char) (lastSpace - lineStart));

                    if (dstBuf.charAt(lastSpace) == ' ')
                        lastSpace++;

                    //start new line
                    lineWidth = font.charsWidth(str, lastSpace, i - lastSpace + 1 /* cur line */);
                }

                // carry the alignment marker over to the new line
                if (curMarker != 0)
                    dstBuf.insert(lastSpace, curMarker);

                lineStart = lastSpace;
            }

            i++;
        }

        // finish last line
        char[] str = dstBuf.toString().toCharArray();

        //check for last line
        if ((dstBuf.length() - lineStart) > 0)
        {
            //finish line
            offBuf.append((char) lineStart);
            lenBuf.append((char) (i - lineStart));
            widBuf.append((char) font.charsWidth(str, lineStart, i - lineStart));
        }

        // store wrapped data
        wrappedLines = new char[][]{ str, offBuf.toString().toCharArray(), lenBuf.toString().toCharArray(), widBuf.toString().toCharArray() };

        //calc number of visible lines
        int numLines = wrappedLines[1].length; //get number of lines
        visibleLines = Math.min(numLines, viewHeight() / font.getHeight());
        contentHeight = numLines * font.getHeight();
        scrollOffset = 0; //reset scroll

        // compute box size
        int innerWidth = 0;

        if ((layoutFlags & LAY_FIT_WIDTH) != 0)
        {
            for (int j = 0; j < wrappedLines[3].length; j++)
                innerWidth = Math.max(wrappedLines[3][j], innerWidth);
        }
        else
            innerWidth = boxWidth;

        int innerHeight = visibleLines * font.getHeight();

        layoutBox(innerWidth + (borderInset << 1) + 4, innerHeight + (borderInset << 1));
    }

    // =====================================================================
    // Scrolling / selection
    // =====================================================================

    /**
     * Moves selection to a new index and scrolls viewport if needed.
     *
     * @param index the new selected item index.
     */
    public static void moveSelection(int index)
    {
        if (mode != MODE_OPTIONS)
            return;

        selected = (index + items.length) % items.length;

        // scroll if selection is out of view
        if (contentHeight > viewHeight())
        {
            int lineHeight = font.getHeight();
            int relOffset  = scrollOffset % lineHeight;
            int startIndex = (scrollOffset / lineHeight) + ((relOffset > 0) ? 1 : 0);
            int endIndex   = startIndex + (visibleLines - ((((lineHeight - relOffset) % lineHeight) > (viewHeight() % lineHeight)) ? 2 : 1));

            if (selected < startIndex)
                scrollOffset = (selected * lineHeight);
            else if (selected > endIndex)
                scrollOffset = ((selected + 1) * lineHeight) - viewHeight();
        }
    }

    // =====================================================================
    // Cheat menu
    // =====================================================================

    /**
     * Handles cheat key combinations: unlock all, or show the font test popup.
     */
    public static final void handleCommand()
    {
        if (GameEngine.featureFlags[2])
            return;

        //skip if no key is pressed
        if (KeyInput.prevKeys == 0)
            return;

        if ((KeyInput.lastKeyBits & 0x262446646L) == 10238584390L) //unlockall
        {
            LevelBase.unlockAll();
            SoundPlayer.play(184549881, false);
            return;
        }

        if ((KeyInput.lastKeyBits & 0x151335535L) == 5657285941L)
        {
            //enable invulnerable mode
            Mover.invulnerable = true;

            //enter cheat-menu
            KeyInput.menuOpen = true;

            //show popup
            setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 404);
            showMessage("AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz\u00c0\u00e0\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u00c4\u00e4\u00c7\u00e7\u00c8\u00e8\u00c9\u00e9\u00ca\u00ea\u00cb\u00eb\u00cc\u00ec\u00cd\u00ed\u00ce\u00ee\u00cf\u00ef\u00d2\u00f2\u00d3\u00f3\u00d4\u00f4\u00d5\u00f5\u00d6\u00f6\u00d9\u00f9\u00da\u00fa\u00db\u00fb\u00dc\u00fc\u00d1\u00f1\u00df0123456789.,:;!?@\u00a9-'&~\u2122\"%()#<>=[]\\_|\u00a1\u00bf\u2026\u0153\u0152",
                    "Font Test", "");
        }
    }

    // =====================================================================
    // Update / paint
    // =====================================================================

    /**
     * Per-frame update: handles scrolling and selection based on mode.
     *
     * @param elapsed frame delta-time in milliseconds.
     */
    public static void update(int elapsed)
    {
        // skip if layout is not ready
        if (!ready)
            return;

        //cheat-menu
        switch (Game.state)
        {
            case 26:
            {
                handleCommand();
                break;
            }

            default:
                break;
        }

        tick += elapsed;

        // key-repeat handling
        boolean pressed  = KeyInput.prevKeys != 0;

        boolean wasUp    = KeyInput.wasHeld(256);
        boolean wasDown  = KeyInput.wasHeld(128);
        boolean isScroll = KeyInput.isHeld(384);

        // key-repeat: first repeat after 500ms, then every 150ms
        if (isScroll)
        {
            if (wasUp || wasDown)
                repeatTimer = 500;
            else if ((repeatTimer -= elapsed) <= 0)
            {
                if      (KeyInput.isHeld(256)) wasUp   = true;
                else if (KeyInput.isHeld(128)) wasDown = true;

                repeatTimer = 150; //hold-timer
            }
        }

        int insetHeight = boxHeight - (borderInset << 1);

        // update per-mode
        switch (mode)
        {
            // --- Options: selection navigation ---
            case MODE_OPTIONS:
            {
                if      (wasUp)   moveSelection(selected - 1);
                else if (wasDown) moveSelection(selected + 1);
                break;
            }

            // --- Scrollable text / scores ---
            case MODE_TXT:
            case MODE_SCORES:
            {
                if (contentHeight > insetHeight)
                {
                    int lineHeight = font.getHeight();

                    // adjust scroll offset
                    if      (wasUp)   scrollOffset = Math.max(0, scrollOffset - lineHeight);
                    else if (wasDown) scrollOffset = Math.min(contentHeight - viewHeight(), scrollOffset + lineHeight);
                }
                break;
            }

            // --- Timed panel: auto-close after timeout ---
            case MODE_PANEL:
            {
                if (TimerPool.isFirstActive())
                {
                    if (TimerPool.tick(0, elapsed) || pressed)
                        mode = MODE_CLOSED;
                }
                else
                    TimerPool.start(0, panelTimeout);

                break;
            }
        }
    }

    /**
     * Paints the popup content to the given graphics context.
     *
     * @param g the graphics context.
     */
    public static void paint(Graphics g)
    {
        // guard: skip if not ready
        if (!ready)
            return;

        // throttle while repainting is disabled
        if (!needsRepaint)
        {
            RandomUtil.sleep(85L);
            return;
        }

        //init x,y,width,height for content painting
        int innerX      = boxX;
        int innerY      = boxY;
        int innerWidth  = boxWidth;
        int innerHeight = boxHeight;

        // clear screen except for the progress bar
        if (mode != MODE_PROGRESS)
            ClipStack.fillScreen(g, 0x00000000);

        // draw header/footer text above the box
        if (((topLines != null) || (bottomLines != null)) && hasTextLines)
        {
            int cx = innerX + (innerWidth >> 1);
            int cy = innerY - 2;

            if (bottomLines != null)
            for (int i = bottomLines.length - 1; i >= 0; i--)
            {
                cy -= font.getHeight();
                font.drawChars(g, bottomLines[i], cx, cy, Graphics.HCENTER | Graphics.TOP);
            }

            if (topLines != null)
            for (int i = topLines.length - 1; i >= 0; i--)
            {
                cy -= font.getHeight();
                font.drawChars(g, topLines[i], cx, cy, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // draw border
        switch (mode)
        {
            case MODE_PANEL:
            case MODE_PROGRESS:
            case MODE_CLOSED:
                break;

            default:
            {
                // draw border rings
                for (int i = borderColors.length - 1; i >= 0; i--)
                {
                    g.setColor(borderColors[i]);
                    g.drawRect(innerX + i, innerY + i, innerWidth - 1 - (i << 1), innerHeight - 1 - (i << 1));
                }

                // update content rect
                innerY      += borderInset;
                innerHeight -= borderInset << 1;
                innerX      += borderInset;
                innerWidth  -= borderInset << 1;
            }
        }

        // setup text content
        int cx = innerX;
        int cy = innerY;

        // draw highlighted line, progress bar or panel
        switch (mode)
        {
            // --- Highlight selected options item ---
            case MODE_OPTIONS:
            {
                // draw highlighted item line
                g.setClip(innerX, innerY, innerWidth, innerHeight);

                // highlight box params
                int highX = cx;
                int highY = (cy + (selected * font.getHeight())) - scrollOffset;
                int highWidth  = innerWidth;

                if (contentHeight > innerHeight)
                    highWidth -= 4; //scrollbar

                int lineHeight = font.getHeight();

                g.setColor(0x0625A9);
                g.fillRoundRect(highX, highY, highWidth, lineHeight, 8, 8);

                // restore clip
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                break;
            }

            case MODE_TXT:
            case MODE_SCORES:
                break;

            // --- Progress bar ---
            case MODE_PROGRESS:
            {
                int x = innerX;
                int y = innerY;
                int w = innerWidth;
                int h = innerHeight;

                //draw background
                g.setColor(0x00000000);
                g.fillRect(x, y, w - 1, h - 1);

                //draw border
                g.setColor(0x00f2b700);
                g.drawRect(x, y, w - 1, h - 1);

                //draw progress bar
                x += 2;
                y += 2;
                w -= 2 + 2;
                h -= 2 + 2;

                g.fillRect(x, y, w * progress / 100, h);

                needsRepaint = true;

                return;
            }

            // --- Ready-made panel sprite ---
            case MODE_PANEL:
            {
                ClipStack.fillScreen(g, hasPanel ? 0x00ffffff : 0x00000000);
                panel.draw(g, innerX, innerY);

                // draw blinking prompt
                if (GameEngine.featureFlags[2])
                {
                    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

                    if (blinkCounter < 5 && Game.spriteIndex == 2)
                    {
                        font.drawString(g, Strings.getString(570360079), GameEngine.screenWidth / 2, GameEngine.screenHeight - 10);
                    }

                    if (++blinkCounter > 10)
                        blinkCounter = 0;
                }
                return;
            }

            default:
                return;
        }

        //======= draw text content

        // word-wrapped viewport
        switch (mode)
        {
            case MODE_TXT:
            case MODE_OPTIONS:
            case MODE_SCORES:
            {
                if (wrappedLines == null)
                    break;

                int x = innerX;
                int y = innerY;
                int w = innerWidth;
                int h = innerHeight;

                // draw scrollbar
                if (contentHeight > h)
                {
                    int sh = Math.max(10, (h << 10) / contentHeight * h >> 10);
                    int dy = y + ((scrollOffset << 10) / (contentHeight - h) * (h - sh) >> 10);

                    g.fillRect(x + w - 4 + 1, dy, 4 - 1, sh);
                }

                // compute visible line range
                int lineHeight = font.getHeight();
                int relOffset  = scrollOffset % lineHeight;
                int startIndex = scrollOffset / lineHeight;
                int endIndex   = startIndex + visibleLines;

                cy = y - relOffset; //scroll

                if (relOffset > 0) //one more line
                    endIndex++;

                if (wrappedLines[1].length > visibleLines)
                    if (((lineHeight - relOffset) % lineHeight) < (h % lineHeight)) //partial
                        endIndex++;

                for (int i = startIndex; i < endIndex; i++)
                {
                    int length = 1;
                    int align  = Graphics.TOP | Graphics.LEFT;
                    int offset = 0;
                    int width  = x;

                    char[] wrapped = wrappedLines[0];

                    // consume leading alignment / caret markers
                    while (true)
                    {
                        boolean quit = false;

                        switch (wrapped[wrappedLines[1][i] + offset])
                        {
                            case '\f': //for RIGHT alignment
                            {
                                align  = Graphics.TOP | Graphics.RIGHT;
                                width += contentWidth();
                                break;
                            }

                            case '\u000B': //for CENTER alignment
                            {
                                align = Graphics.TOP | Graphics.HCENTER;
                                width = (x + (w >> 1)) - ((w % 2) << 1); // adjust for odd width
                                break;
                            }

                            case '\u0003': //for CARET blinking
                            {
                                length = (tick % 500) < 250 ? 1 /* show */ : 0 /* hide */;
                                break;
                            }

                            default:
                                quit = true;
                        }

                        if (quit) break;
                        offset++;
                    }

                    // draw the line
                    if (length != 0)
                    {
                        if ((align & Graphics.HCENTER) != 0)
                            width = x + (w >> 1);

                        font.drawCharsClipped(g, wrapped, (wrappedLines[1][i] + offset), wrappedLines[2][i] - offset, width, cy, x, y, w, h, align);
                    }

                    cy += font.getHeight();
                }
            }

            break;
        }
    }

    private static int contentWidth()
    {
        return boxWidth - (borderInset << 1) - 4;
    }

    private static int viewHeight()
    {
        return boxHeight - (borderInset << 1);
    }

    // =====================================================================
    // Auto-positioning
    // =====================================================================

    /**
     * Sets the popup bounding box and alignment flags.
     *
     * @param x position X.
     * @param y position Y.
     * @param w width.
     * @param h height.
     * @param flags layout flags (LAY_* bitfield).
     */
    public static void setBounds(int x, int y, int w, int h, int flags)
    {
        ready = false;

        // store all values
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        layoutFlags = flags;

        // fill both axes: full screen with fixed margins
        if ((flags & LAY_FILL_WIDTH) != 0 && (layoutFlags & LAY_FILL_HEIGHT) != 0)
        {
            boxX      = 3;
            boxWidth  = GameEngine.screenWidth - 6;

            boxY      = 20;
            boxHeight = (GameEngine.screenHeight - 20) - boxY;

            useDefaultBounds = false;
            return;
        }

        // perform initial layout
        alignAxis(boxX, boxWidth,  GameEngine.screenWidth,  (layoutFlags & LAY_HCENTER) != 0, (layoutFlags & LAY_RIGHT) != 0,  (layoutFlags & LAY_FILL_WIDTH) != 0,  (layoutFlags & LAY_FIT_WIDTH) != 0);
        boxX     = layoutResult[0];
        boxWidth = layoutResult[1];

        alignAxis(boxY, boxHeight, GameEngine.screenHeight, (layoutFlags & LAY_VCENTER) != 0, (layoutFlags & LAY_BOTTOM) != 0, (layoutFlags & LAY_FILL_HEIGHT) != 0, (layoutFlags & LAY_FIT_HEIGHT) != 0);
        boxY      = layoutResult[0];
        boxHeight = layoutResult[1];

        useDefaultBounds = false;
    }

    /**
     * Re-positions the box based on actual content size.
     *
     * @param w content width.
     * @param h content height.
     */
    private static void layoutBox(int w, int h)
    {
        alignAxisInner(boxX, boxWidth, w, (layoutFlags & LAY_HCENTER) != 0, (layoutFlags & LAY_RIGHT) != 0, (layoutFlags & LAY_FIT_WIDTH) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];

        alignAxisInner(boxY, boxHeight, h, (layoutFlags & LAY_VCENTER) != 0, (layoutFlags & LAY_BOTTOM) != 0, (layoutFlags & LAY_FIT_HEIGHT) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];

        // reset layout flags after re-layout
        layoutFlags = 0;
    }

    /**
     * Computes position and size along one axis based on alignment flags.
     *
     * @param pos     current position.
     * @param size    current size.
     * @param screen  screen dimension along this axis.
     * @param center  true = center; false = check trail.
     * @param trail   true = right/bottom; false = left/top.
     * @param shrink  true = derive size from screen and position.
     * @param fillAll true = derive size from screen and position.
     */
    private static void alignAxis(int pos, int size, int screen, boolean center, boolean trail, boolean shrink, boolean fillAll)
    {
        // derive size from screen
        if (shrink || fillAll)
        {
            if (center)
                size = screen; //full screen extent
            else if (trail)
                size = pos; //from the screen start up to the position
            else
                size = screen - pos; //from the position to the screen end
        }

        // position along axis
        if (center)
            pos -= size >> 1;
        else if (trail)
            pos -= size;

        layoutResult[0] = pos;
        layoutResult[1] = size;
    }

    /**
     * Re-positions inner content within the resized box.
     *
     * @param pos    box position.
     * @param size   box size.
     * @param inner  content size.
     * @param center true = center content.
     * @param trail  true = right/bottom align.
     * @param shrink true = shrink to fit.
     */
    private static void alignAxisInner(int pos, int size, int inner, boolean center, boolean trail, boolean shrink)
    {
        // reposition x if resized
        if (shrink)
        {
            if (center)
                pos += (size - inner) >> 1;
            else if (trail)
                pos = size - inner;

            size = inner;
        }

        layoutResult[0] = pos;
        layoutResult[1] = size;
    }
}
