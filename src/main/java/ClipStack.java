import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Clip stack for nested rendering. Saves/restores clip rectangles.
 */
public final class ClipStack
{
    private static Stack clipStack = new Stack();

    /** Fill screen with solid color. */
    public static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(
            0, 0,
            GameEngine.screenWidth,
            GameEngine.screenHeight);
    }

    /** Save current clip rectangle and push onto stack. */
    public static void pushClip(Graphics g)
    {
        clipStack.push(new int[]{
            g.getClipX(),
            g.getClipY(),
            g.getClipWidth(),
            g.getClipHeight()
        });
    }

    /** Pop clip rect from stack and restore it. */
    public static void popClip(Graphics g)
    {
        int[] rect = (int[]) clipStack.pop();
        g.setClip(
            rect[0],
            rect[1],
            rect[2],
            rect[3]);
    }

    /** Set clip to full screen. */
    public static void resetClip(Graphics g)
    {
        g.setClip(
            0, 0,
            GameEngine.screenWidth,
            GameEngine.screenHeight);
    }
}
