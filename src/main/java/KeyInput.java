/*
 * Tracks key state for a game loop as bit masks. onKey translates key codes into command bits and
 * stores them in pending until endFrame moves them into prevKeys. Meanwhile cur holds the bits of
 * keys still down until their release clears them. Soft keys go a separate way: setLeftHanded
 * loads their sprite sheet and commands, setSoftKeyLabels chooses each side's label cell, paint
 * draws them, and a press reaches the bit masks through applySoftKey. setLeftHanded must run
 * before setSoftKeyLabels, paint or getSoftKeyWidth, which read the sprite it creates.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class KeyInput
{
    /**
     * Bits pressed during the last completed frame, read through wasHeld.
     */
    public static int prevKeys = 0;
    /**
     * Bits of keys currently held; set on press and cleared on release.
     */
    public static int cur  = 0;
    private static int pending = 0;

    public static int kbLeftSoftKey;
    public static int kbRightSoftKey;
    public static boolean cbLeftSoftKey;
    public static int kbBackKey;

    private static Command csk1Menu;
    private static Command csk2Menu;
    private static char[] csk1Title;
    private static char[] csk2Title;
    public static char[] csk1Cancel;
    public static char[] csk2Cancel;
    public static char[] csk1OK;
    private static Sprite csk;

    private static int csk1Image;
    private static int csk2Image;
    private static int csk1CmdType;
    private static int csk2CmdType;

    private static final char[] EMPTY = new char[0];
    private static int cskHeight = 0;
    /**
     * The last key presses in state 26, four bits per key with the newest in the low nibble; older
     * keys shift out after sixteen presses.
     */
    public static long lastKeyBits = 0;
    public static boolean menuOpen = false;

    public static final int getSoftKeyWidth()
    {
        // The soft key sheet holds three equal cells side by side, chosen by csk1Image and
        // csk2Image values 0 to 2.
        return csk.getWidth() / 3;
    }

    /**
     * The two commands differ only in priority, and applySoftKey uses that priority to pick which
     * bits a press sets, so swapping the priorities swaps the meaning of the two sides.
     */
    public static void setLeftHanded(boolean leftHanded)
    {
        KeyInput.cbLeftSoftKey = leftHanded;
        if(leftHanded)
        {
            csk1CmdType = 2;
            csk2CmdType = 1;
        }
        else
        {
            csk1CmdType = 1;
            csk2CmdType = 2;
        }

        csk = new Sprite(ResourceUtil.loadResource(33554714));
        csk1OK = "OK".toCharArray();
        // Command type 1 is Command.SCREEN; the third argument is the priority.
        csk1Menu = new Command("+", 1, csk1CmdType);
        csk2Menu = new Command("-", 1, csk2CmdType);
    }

    /**
     * Call once per frame. A press and release between two calls still shows up in prevKeys,
     * because a release only clears cur.
     */
    public static void endFrame()
    {
        prevKeys = pending;
        pending = 0;
    }

    public static void onKey(int id, boolean pressed)
    {
        if(id == -11 || id == -8)
            return;

        // Example: in state 26, pressing 1 then * leaves lastKeyBits ending in 0x1A; '#' adds 0xB.
        if(pressed && Game.state == 26) {
            if (id >= '0' && id <= '9')
                lastKeyBits = (lastKeyBits << 4) | (id - '0');
            else if(id >= '*')
                lastKeyBits = (lastKeyBits << 4) | 0xA;
            else if(id >= '#')
                lastKeyBits = (lastKeyBits << 4) | 0xB;

            PopupScreen.handleCommand();
        }

        // This check does not return, so the key is still mapped and recorded below.
        if(pressed && Game.state == 103 && menuOpen && id == '#')
        {
            GameStateManager.enterState(105);
        }

        int keyBits = mapKeyToBits(id);
        if(pressed)
        {
            boolean softKeyPressed = false;
            int softKeyOffset = 1;
            int rightSoftKeyOffset = -1;
            // In left-handed mode the physical left key fires csk2Menu and the right key fires
            // csk1Menu.
            if(cbLeftSoftKey)
            {
                softKeyOffset = -1;
                rightSoftKeyOffset = 1;
            }
            // Each soft key is matched by its key code or that code's negation. A side whose label
            // is EMPTY fires nothing.
            if(id == kbLeftSoftKey || id == -kbLeftSoftKey)
            {
                softKeyPressed = true;
                Command command = csk1Menu;
                char[] title = csk1Title;
                if(softKeyOffset == -1)
                {
                    command = csk2Menu;
                    title = csk2Title;
                }
                if(title != EMPTY)
                    applySoftKey(command);
            } else
            if(id == kbRightSoftKey || id == -kbRightSoftKey)
            {
                softKeyPressed = true;
                Command command = csk2Menu;
                char[] title = csk2Title;
                if(rightSoftKeyOffset != -1)
                {
                    command = csk1Menu;
                    title = csk1Title;
                }
                if(title != EMPTY)
                    applySoftKey(command);
            }
            // Soft key presses stop here, so they never set cur.
            if(softKeyPressed) {
                return;
            } else if(id == kbBackKey)
            {
                // The back key sets the same bits as the second soft key command, 0xA00000.
                markPressed(10485760);
            } else
            {
                // Of the mapped presses, only a value equal to bit 22 or bit 21 is kept out of
                // cur; every other one is both held and recorded.
                if(keyBits != (1 << 22) && keyBits != (1 << 21))
                    cur |= keyBits;
                markPressed(keyBits);
            }
        } else
        {
            // A release clears held bits only; pending keeps the press for this frame.
            markReleased(keyBits);
        }
    }

    /**
     * Game actions follow MIDP: UP maps to 256, DOWN to 128, LEFT to 64, RIGHT to 32, FIRE to
     * 0x1000010, and GAME_A to GAME_D to 8, 4, 2 and 1. Number keys 2, 4, 6, 8 and 5 carry the
     * matching direction or fire bits plus a bit of their own; for example, '2' gives 0x40100,
     * which is UP's 256 plus 0x40000. Unknown codes, and codes whose game action throws or is
     * unmapped, return 0x2000000.
     */
    private static int mapKeyToBits(int id)
    {
        switch(id)
        {
            default:
                int gameAction;
                try {
                    gameAction = GameEngine.gameCanvas.getGameAction(id);
                } catch (Exception ex) {
                    gameAction = 0;
                }
                switch(gameAction)
                {
                    case 1:
                        return 256;

                    case 6:
                        return 128;

                    case 10:
                        return 4;

                    case 9:
                        return 8;

                    case 11:
                        return 2;

                    case 12:
                        return 1;

                    case 2:
                        return 64;

                    case 5:
                        return 32;

                    case 8:
                        return 0x1000010;
                }
                return 0x2000000;

            case 49: // '1'
                return 0x80000;

            case 50: // '2'
                return 0x40100;

            case 53: // '5'
                return 0x1008010;

            case 52: // '4'
                return 0x10040;

            case 55: // '7'
                return 0x2000;

            case 54: // '6'
                return 0x4020;

            case 56: // '8'
                return 0x1080;

            case 57: // '9'
                return 0x800;

            case 35: // '#'
                return 0x400;

            case 48: // '0'
                return 0x100000;

            case 42: // '*'
                return 0x200;

            case 51: // '3'
                return 0x20000;
        }
    }

    public static boolean isHeld(int cmd)
    {
        // True when any bit of cmd is held, so a mask of several bits tests for any of its keys.
        return (cur & cmd) != 0;
    }

    public static boolean wasHeld(int cmd)
    {
        return (prevKeys & cmd) != 0;
    }

    private static void markPressed(int bits)
    {
        pending |= bits;
    }

    public static void markReleased(int bits)
    {
        cur &= ~bits;
    }

    public static void applySoftKey(Command item)
    {
        if(item != null)
        {
            // The priority identifies the side: csk1CmdType sets 0x1400000 and csk2CmdType sets
            // 0xA00000.
            int cmdType = item.getPriority();
            if(cmdType == csk1CmdType)
                markPressed(20971520);
            else if(cmdType == csk2CmdType)
                markPressed(10485760);
        }
    }

    /**
     * Bits 1 and 4 choose the first side: 1 shows OK, 4 shows cancel, and both or neither hides
     * it. Bits 2 and 8 choose the second side's cell, 1 or 2. Setting cskHeight here is what
     * enables paint.
     */
    public static void setSoftKeyLabels(int flags)
    {
        int cmd = flags & 5;
        switch(cmd)
        {
            case 1:
                csk1Title = csk1OK;
                csk1Image = 0;
                break;

            case 4:
                csk1Title = csk1Cancel;
                csk1Image = 0;
                break;

            default:
                csk1Title = EMPTY;
                csk1Image = -1;
                break;
        }
        cmd = flags & 10;
        switch(cmd)
        {
            case 2:
                csk2Title = csk2Cancel;
                csk2Image = 1;
                break;

            case 8:
                csk2Title = csk2Cancel;
                csk2Image = 2;
                break;

            default:
                csk2Title = EMPTY;
                csk2Image = -1;
                break;
        }
        cskHeight = csk.getHeight();
    }

    public static void paint(Graphics g)
    {
        // cskHeight stays 0 until setSoftKeyLabels runs, so nothing is drawn before then.
        if(cskHeight > 0)
        {
            ClipStack.resetClip(g);
            int width = getSoftKeyWidth();
            // Left-handed mode swaps which side's image goes in the bottom-left corner; an image
            // of -1 leaves that corner empty.
            int image = cbLeftSoftKey ? csk2Image : csk1Image;
            if(image != -1)
                csk.drawPart(g, width * image, width, cskHeight, 0, GameEngine.screenHeight - cskHeight);
            image = cbLeftSoftKey ? csk1Image : csk2Image;
            if(image != -1)
                csk.drawPart(g, width * image, width, cskHeight, GameEngine.screenWidth - width, GameEngine.screenHeight - cskHeight);
        }
    }
}
