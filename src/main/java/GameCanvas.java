/*
 * A full-screen MIDP canvas that forwards its visibility, key, soft-key command, paint and resize
 * callbacks to the static GameEngine and KeyInput, and whose run method hands control to
 * GameEngine.run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // While GameEngine.ignoreNotify is set, hiding and showing the canvas neither suspends nor
        // resumes the engine.
        if (!GameEngine.ignoreNotify) GameEngine.suspend(true);
    }

    public final void showNotify() {
        if (!GameEngine.ignoreNotify) GameEngine.resume();
    }

    public final void keyPressed(int keyCode) {
        // The boolean tells KeyInput whether the key went down (true) or up (false).
        KeyInput.onKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        KeyInput.onKey(keyCode, false);
    }

    public final void run() {
        GameEngine.run();
    }

    public final void paint(Graphics g) {
        GameEngine.paint(g);
    }

    /**
     * Touch input has no effect, because all three pointer handlers are empty.
     */
    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void commandAction(Command c, Displayable d) {
        KeyInput.applySoftKey(c);
    }

    public final void sizeChanged(int w, int h) {
        GameEngine.setScreenSize(w, h);
    }
}
