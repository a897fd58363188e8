import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Job 1: from the start to the main menu, as a player presses the keys. */
public class StartupTest {

    @Test
    public void startsThroughLanguageAndSoundToTheMainMenu() {
        Phone.start("mva.jad");
        Phone.waitForState(4, 10000);
        // mva.jad sets no locale, so no language is chosen until the menu is answered.
        assertEquals(-1, Strings.languageIndex);
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(33, 5000);
        assertEquals("Enable sound?", Game.messages[1]);
        // DOWN moves from the default No to Yes, so music ends up enabled. startToMainMenu's plain
        // SELECT answers No.
        Phone.tap(ButtonName.DOWN);
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(9, 5000);
        assertTrue(SoundPlayer.musicEnabled);
        Phone.waitForState(12, 5000);
        Phone.waitForState(18, 20000);
        assertEquals("Main Menu", Strings.getString(570360083));
    }
}
