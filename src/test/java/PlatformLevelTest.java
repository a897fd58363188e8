import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Jobs 6 and 8: platform level 3 (index 2) won by hitting its target three times, then lost in its pit. */
public class PlatformLevelTest {

    @Test
    public void targetHitThreeTimesWinsAndThePitLoses() throws Exception {
        Phone.startLevel(2);
        // With the game thread held, the walk below is exact game time.
        Phone.holdGameThread(true);
        play();
        // walk right to just before the target (60 px/s from x=104 to about x=300), closing the hints on the way
        Phone.press(ButtonName.RIGHT);
        // At 60 px/s, 3300 ms covers about 198 px, from x=104 to about x=302. closeDialogs does
        // nothing while no dialog is open.
        for (int walked = 0; walked < 3300; walked += 20) {
            Phone.closeDialogs(5000);
            Phone.step(20);
        }
        Phone.release(ButtonName.RIGHT);
        Phone.closeDialogs(5000);
        for (int hit = 0; hit < 3; hit++) {
            Phone.press(ButtonName.SELECT);
            Phone.step(100);
            Phone.release(ButtonName.SELECT);
            Phone.step(1000);
        }
        // The level is still running after the third hit, and the win comes after the closing
        // dialog.
        assertEquals(103, Game.state);
        Phone.closeDialogs(10000);
        Phone.stepToState(105, 2000);
        assertTrue(Phone.shownText().startsWith("Level Complete!"));
        // the result screen leads back to the level menu, on the next level; start level 3 again
        Phone.holdGameThread(false);
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(31, 5000);
        Phone.choose(2);
        Phone.waitForState(102, 20000);
        Phone.holdGameThread(true);
        play();
        // walk left into the pit
        Phone.press(ButtonName.LEFT);
        // Stepping stops as soon as a dialog opens or the state changes, so the fall's dialog is
        // closed below. 2000 ms at 60 px/s is at most 120 px.
        for (int walked = 0; walked < 2000 && Game.state == 103 && !DialogPlayer.hasMarker(); walked += 20) {
            Phone.step(20);
        }
        Phone.release(ButtonName.LEFT);
        // The loss comes only after its dialog, so the level is still running here.
        assertEquals(103, Game.state);
        Phone.closeDialogs(5000);
        Phone.stepToState(104, 2000);
    }

    /** Presses 5 on "Press 5 to start" and closes the intro dialog. */
    private static void play() {
        Phone.press(ButtonName.SELECT);
        Phone.stepToState(103, 1000);
        Phone.release(ButtonName.SELECT);
        Phone.closeDialogs(5000);
    }
}
