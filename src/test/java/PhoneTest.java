import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

/** Jobs 18 and 19: the JAD's phone settings, and the phone suspending and resuming the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {

    @BeforeClass
    public static void start() {
        Phone.start("src/test/resources/phone.jad");
    }

    @Test
    public void a_localeSkipsTheLanguageMenuAndReversedSoftKeysSwapSides() {
        // phone.jad sets a locale, so there is no language menu. Language 0 is already chosen, and
        // the jad's screen height of 200 has been taken.
        Phone.waitForState(33, 10000);
        assertEquals(0, Strings.languageIndex);
        assertEquals(200, GameEngine.screenHeight);
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(18, 20000);
        Phone.choose(1);
        Phone.waitForState(20, 2000);
        // phone.jad reverses the soft keys, so SOFT2 leaves the screen as it is and SOFT1 goes
        // back. The star key also goes back.
        Phone.tap(ButtonName.SOFT2);
        assertEquals(20, Game.state);
        Phone.tap(ButtonName.SOFT1);
        Phone.waitForState(18, 2000);
        Phone.choose(1);
        Phone.waitForState(20, 2000);
        Phone.tap(ButtonName.KEY_STAR);
        Phone.waitForState(18, 2000);
    }

    /**
     * Runs after a_ because of the name order, and starts from the main menu a_ returns to.
     */
    @Test
    public void b_suspendPausesAndResumeCarriesOn() throws Exception {
        // The MIDlet's pause and start are called directly, as the phone would call them.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Strings.suspended);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(Strings.suspended);
        Phone.choose(1);
        Phone.waitForState(20, 2000);
    }
}
