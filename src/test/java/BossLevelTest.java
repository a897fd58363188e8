import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Jobs 3, 5, 8 for a boss level: level 2, staying under the robot, ends in "Level Failed!". */
public class BossLevelTest {

    @Test
    public void level2IsLostAtZeroHealth() throws Exception {
        // Index 1 is level 2.
        Phone.startLevel(1);
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(103, 5000);
        Object level = Phone.field(GameStateManager.class, "level");
        Player2 player = (Player2) Phone.field(level, "player");
        Object boss = Phone.field(level, "hud");

        ButtonName held = null;
        long end = System.currentTimeMillis() + 70000;
        // The game thread runs freely here, so the limit is 70 s of wall time.
        while (Game.state == 103 && System.currentTimeMillis() < end) {
            if (DialogPlayer.isWaitingInput()) {
                // A dialog takes fire only after its first second, so movement is released and the
                // tap waits.
                held = Phone.hold(held, null);
                Phone.sleep(1000);
                Phone.tap(ButtonName.SELECT);
                continue;
            }
            // Subtraction binds tighter than >>, so the gap is shifted from 10-bit fixed point to
            // pixels. Within 3 px either way no key is held, which keeps the player under the
            // robot.
            int dx = ((Integer) Phone.field(boss, "posX")).intValue() - player.getPosX() >> 10;
            ButtonName want = dx > 3 ? ButtonName.RIGHT : dx < -3 ? ButtonName.LEFT : null;
            held = Phone.hold(held, want);
            Phone.sleep(20);
        }
        Phone.hold(held, null);
        assertEquals(104, Game.state);
        assertEquals(0, player.getHitPoints());
        assertTrue(Phone.shownText().startsWith("Level Failed!"));
    }
}
