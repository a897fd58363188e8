import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs GluMIDlet_MVA in MicroEmulator's headless phone, in this JVM, and presses
 * its keys through MicroEmulator's own input path, as a player does in the window.
 */
final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet with the given JAD. Without --quit, a destroyed MIDlet leaves the JVM running. */
    static void start(String jad) {
        // The system class loader makes the game's classes the same ones the tests read. A
        // separate loader would give the game separate static fields.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", new File(jad).getAbsolutePath(), "GluMIDlet_MVA"});
    }

    /** Starts the MIDlet and answers the language menu and "Enable sound?" (No) up to the main menu. */
    static void startToMainMenu(String jad) {
        start(jad);
        waitForState(4, 10000);
        tap(ButtonName.SELECT);
        waitForState(33, 5000);
        tap(ButtonName.SELECT);
        waitForState(18, 20000);
    }

    /** Presses and releases a key, then waits until the game has seen it. */
    static void tap(ButtonName key) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(J2SEDeviceButtonsHelper.getButton(key), '\0');
        // The key stays down 80 ms so a frame can see it, and the 150 ms after the release lets
        // the game react before the caller checks its state.
        sleep(80);
        input.buttonReleased(J2SEDeviceButtonsHelper.getButton(key), '\0');
        sleep(150);
    }

    /** Presses a key and keeps it held (held keys drive movement in a level). */
    static void press(ButtonName key) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(J2SEDeviceButtonsHelper.getButton(key), '\0');
        sleep(50);
    }

    /** Releases a key held with press. */
    static void release(ButtonName key) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(J2SEDeviceButtonsHelper.getButton(key), '\0');
        sleep(50);
    }

    /** Changes the held movement key from held to key (either may be null); returns the key now held. */
    static ButtonName hold(ButtonName held, ButtonName key) {
        // An unchanged key is left alone, so it is not pressed again on every loop. The old key is
        // released first, so two movement keys are never down together.
        if (held != key) {
            if (held != null) {
                release(held);
            }
            if (key != null) {
                press(key);
            }
        }
        return key;
    }

    /** Reads a field of a game object (a Class for a static field), as the player reads it off the screen. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by that exact class, not inherited ones. A
        // Class owner means a static field, so get is given null.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Moves the menu's highlight to the given item with the arrow keys and selects it. */
    static void choose(int item) {
        // The item must exist, because the loop ends only when the highlight reaches it.
        while (PopupScreen.selected != item) {
            tap(PopupScreen.selected < item ? ButtonName.DOWN : ButtonName.UP);
        }
        tap(ButtonName.SELECT);
    }

    /** The text of the message the popup screen shows. */
    static String shownText() throws Exception {
        Field items = PopupScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        // The message text is the first entry of items.
        return (String) ((Object[]) items.get(null))[0];
    }

    /** Collects the URLs that the game hands to the phone's platformRequest. */
    static StringBuffer platformRequests() {
        final StringBuffer urls = new StringBuffer();
        // Every message shown is appended, not only URLs, so callers check the end of the buffer.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                urls.append(text);
            }
        });
        return urls;
    }

    /** Waits until Game.state is the given state; fails after the timeout. */
    static void waitForState(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 10 ms. A state reached by the deadline still passes, since the deadline is
        // checked only while the state differs.
        while (Game.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, still " + Game.state);
            }
            sleep(10);
        }
    }

    /**
     * From the start to "Press 5 to start" of level index: language and sound menus, the About
     * screen's unlock-all key sequence, then Play and the level in the level menu.
     */
    static void startLevel(int index) {
        startLevel(index, "");
    }

    /** As startLevel(index), with more digit keys typed on the About screen. */
    static void startLevel(int index, String aboutKeys) {
        startToMainMenu("mva.jad");
        choose(4);
        waitForState(26, 5000);
        ButtonName[] digits = {ButtonName.KEY_NUM0, ButtonName.KEY_NUM1, ButtonName.KEY_NUM2, ButtonName.KEY_NUM3, ButtonName.KEY_NUM4,
            ButtonName.KEY_NUM5, ButtonName.KEY_NUM6, ButtonName.KEY_NUM7, ButtonName.KEY_NUM8, ButtonName.KEY_NUM9};
        // The fixed sequence unlocks all levels, and any extra keys follow it.
        for (char c : ("262446646" + aboutKeys).toCharArray()) {
            tap(digits[c - '0']);
        }
        // SOFT2 leaves the About screen for the main menu.
        tap(ButtonName.SOFT2);
        waitForState(18, 5000);
        choose(0);
        waitForState(31, 5000);
        choose(index);
        waitForState(102, 20000);
    }

    /**
     * Takes the frame loop from the game thread (true), so that step runs every frame with a chosen
     * frame time and a run repeats exactly; false gives it back.
     */
    static void holdGameThread(boolean hold) throws Exception {
        Field paused = GameEngine.class.getDeclaredField("paused");
        paused.setAccessible(true);
        // Uses the same lock as step, so the flag never changes in the middle of a stepped frame.
        synchronized (GameEngine.midlet) {
            paused.setBoolean(null, hold);
        }
    }

    /** Runs the game's own frame (KeyInput.endFrame + Game.update) for ms of game time in 20 ms frames. */
    static void step(int ms) {
        // Runs whole frames only: ms=30 runs two frames (40 ms) and ms=0 runs none.
        for (int t = 0; t < ms; t += 20) {
            synchronized (GameEngine.midlet) {
                KeyInput.endFrame();
                Game.update(20);
            }
        }
    }

    /** Steps until no dialog is open, pressing FIRE to turn the pages; fails after ms of game time. */
    static void closeDialogs(int ms) {
        // Each turn costs 520 ms of game time, so ms=10000 allows 20 turns (t = 0 to 9880) before
        // failing.
        for (int t = 0; DialogPlayer.hasMarker(); t += 520) {
            if (t > ms) {
                throw new AssertionError("dialog still open");
            }
            step(500);
            // The step after the tap lets the game take the page turn before hasMarker is checked
            // again.
            tap(ButtonName.SELECT);
            step(20);
        }
    }

    /** Steps until Game.state is the given state; fails after ms of game time. */
    static void stepToState(int state, int ms) {
        // The budget is game time in 20 ms steps, not wall time.
        for (int t = 0; Game.state != state; t += 20) {
            if (t > ms) {
                throw new AssertionError("state " + state + " not reached, still " + Game.state);
            }
            step(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
