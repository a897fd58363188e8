import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ButtonName;

/** Jobs 2 and 10-15: each main-menu item opens its screen, does its work, and back returns. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final int PLAY = 0, HIGH_SCORES = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, EXIT = 5;

    @BeforeClass
    public static void toTheMainMenu() {
        Phone.startToMainMenu("mva.jad");
    }

    private static void back(int state) {
        Phone.tap(ButtonName.SOFT2);
        Phone.waitForState(state, 2000);
    }

    private static void keys(ButtonName[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Phone.tap(keys[i]);
        }
    }

    @Test
    public void a_aboutCheatsUnlockAllLevelsAndShowTheFontTest() {
        Phone.choose(ABOUT);
        Phone.waitForState(26, 2000);
        assertFalse(LevelBase.isUnlocked(11));
        ButtonName two = ButtonName.KEY_NUM2, four = ButtonName.KEY_NUM4, six = ButtonName.KEY_NUM6;
        keys(new ButtonName[]{two, six, two, four, four, six, six, four, six});
        assertTrue(LevelBase.isUnlocked(11));
        ButtonName one = ButtonName.KEY_NUM1, three = ButtonName.KEY_NUM3, five = ButtonName.KEY_NUM5;
        keys(new ButtonName[]{one, five, one, three, three, five, five, three, five});
        assertTrue(KeyInput.menuOpen);
        back(18);
    }

    @Test
    public void b_unlockedLevelsComeBackFromTheRecordStore() throws Exception {
        Field unlocked = LevelBase.class.getDeclaredField("unlocked");
        unlocked.setAccessible(true);
        Arrays.fill((boolean[]) unlocked.get(null), false);
        assertFalse(LevelBase.isUnlocked(11));
        GameEngine.loadSettings();
        assertTrue(LevelBase.isUnlocked(11));
    }

    @Test
    public void c_optionsToggleMusicAndResetClearsProgress() {
        Phone.choose(OPTIONS);
        Phone.waitForState(23, 2000);
        boolean music = SoundPlayer.musicEnabled;
        Phone.choose(0);
        assertEquals(!music, SoundPlayer.musicEnabled);
        Phone.choose(1);
        Phone.waitForState(33, 2000);
        assertEquals("Erase all progress?", Game.messages[1]);
        Phone.choose(1);
        Phone.waitForState(23, 2000);
        assertFalse(LevelBase.isUnlocked(1));
        back(18);
        Phone.choose(PLAY);
        Phone.waitForState(31, 2000);
        Phone.choose(1);
        assertEquals(31, Game.state);
        back(18);
    }

    @Test
    public void d_helpShowsHowToPlayAndControls() {
        Phone.choose(HELP);
        Phone.waitForState(25, 2000);
        Phone.choose(0);
        Phone.waitForState(29, 2000);
        back(25);
        Phone.choose(1);
        Phone.waitForState(30, 2000);
        back(25);
        back(18);
    }

    @Test
    public void e_highScoresListTheLevels() {
        Phone.choose(HIGH_SCORES);
        Phone.waitForState(20, 2000);
        assertEquals(0, HighScores.totalScore());
        back(18);
    }

    @Test(timeout = 30000)
    public void z_exitAsksThenThanksAndEnds() throws Exception {
        Phone.choose(EXIT);
        Phone.waitForState(33, 2000);
        Phone.choose(0);
        Phone.waitForState(18, 2000);
        Phone.choose(EXIT);
        Phone.waitForState(33, 2000);
        Phone.choose(1);
        Phone.waitForState(41, 2000);
        // a caret marker after the text on its line is laid out, not looped on
        synchronized (GameEngine.midlet) {
            PopupScreen.showMessage(Phone.shownText() + "\u0003", null, null);
        }
        assertTrue(Phone.shownText().endsWith("\u0003"));
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(43, 2000);
    }
}
