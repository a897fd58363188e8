import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Jobs 3, 4, 8, 9 for a race level: level 1 from the level menu to "Level Complete!". */
public class RaceLevelTest {

    @Test
    public void level1IsWonByCollectingTenBonusesAndReachingTheEnd() throws Exception {
        Phone.startToMainMenu("mva.jad");
        Phone.choose(0);
        Phone.waitForState(31, 5000);
        Phone.choose(0);
        Phone.waitForState(102, 20000);
        // This test never holds the game thread, so every wait below is wall time.
        Phone.tap(ButtonName.SELECT);
        Phone.waitForState(103, 5000);
        Player2 kart = (Player2) Phone.field(Phone.field(GameStateManager.class, "level"), "kart");

        // SOFT2 during the level opens a menu whose first item is "Resume".
        Phone.tap(ButtonName.SOFT2);
        assertEquals("Resume", Phone.shownText());
        Phone.choose(0);
        Phone.waitForState(103, 5000);

        // the level's two lanes start at x = 312 and 432 px; five walkers stand on each
        for (int lane = 0; lane < 2; lane++) {
            Phone.press(ButtonName.RIGHT);
            long end = System.currentTimeMillis() + 15000;
            // Runs right until the kart is in state 3 and past the lane's x: 312 px for lane 0,
            // 432 px for lane 1.
            while ((kart.getState() != 3 || (kart.getPosX() >> 10) < 312 + 120 * lane) && System.currentTimeMillis() < end) {
                closeDialog();
                Phone.sleep(10);
            }
            Phone.release(ButtonName.RIGHT);
            for (int i = 0; i < 12; i++) {
                Phone.tap(ButtonName.SELECT);
            }
        }
        Phone.press(ButtonName.RIGHT);
        long end = System.currentTimeMillis() + 40000;
        while (Game.state == 103 && System.currentTimeMillis() < end) {
            closeDialog();
            Phone.sleep(10);
        }
        Phone.release(ButtonName.RIGHT);
        // The loop has already left state 103, so 1 s is enough.
        Phone.waitForState(105, 1000);
        assertTrue(kart.getScoreAccum() >= 10);
        assertTrue(Phone.shownText().startsWith("Level Complete!\nLandings:"));
        assertTrue(HighScores.totalScore() > 0);
        assertTrue(LevelBase.isUnlocked(1));
    }

    @Test
    public void aWallCellPushedFromTheRightKeepsStrengthOne() throws Exception {
        // a wall of four columns and one middle row at x = 0..32 px; the kart runs left into its right end
        Lane wall = new Lane(0, 0, 100 << 10, 2, 0, 0, 1, 0);
        for (int hit = 0; hit < 3; hit++) {
            // Three hits from the right, each at full speed moving left.
            wall.checkHit(null, 40000, 81000, 30000, 81000, 4096, 4096, -Player2.topSpeed, new int[3], true, false, true);
        }
        byte[] level = (byte[]) Phone.field(wall, "cellLevel");
        byte[] bias = (byte[]) Phone.field(wall, "cellBias");
        assertEquals(1, level[7] + bias[7]);
        assertEquals(-1, bias[6]);
    }

    /** A waiting dialog takes the fire key once its first second is over. */
    private static void closeDialog() {
        if (DialogPlayer.isWaitingInput()) {
            // RIGHT is released during the dialog and pressed again afterwards, so the kart
            // resumes its run.
            Phone.release(ButtonName.RIGHT);
            Phone.sleep(1000);
            Phone.tap(ButtonName.SELECT);
            Phone.press(ButtonName.RIGHT);
        }
    }
}
