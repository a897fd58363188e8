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
        sleep(80);
        input.buttonReleased(J2SEDeviceButtonsHelper.getButton(key), '\0');
        sleep(150);
    }

    /** Moves the menu's highlight to the given item with the arrow keys and selects it. */
    static void choose(int item) {
        while (PopupScreen.selected != item) {
            tap(PopupScreen.selected < item ? ButtonName.DOWN : ButtonName.UP);
        }
        tap(ButtonName.SELECT);
    }

    /** The text of the message the popup screen shows. */
    static String shownText() throws Exception {
        Field items = PopupScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        return (String) ((Object[]) items.get(null))[0];
    }

    /** Collects the URLs that the game hands to the phone's platformRequest. */
    static StringBuffer platformRequests() {
        final StringBuffer urls = new StringBuffer();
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
        while (Game.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, still " + Game.state);
            }
            sleep(10);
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
