import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * Jobs 7 and 8: the mini-game level 12 (index 11). The player jumps into the swooping leader four
 * times, then beats the boss it leaves; the win runs on into the finale (index 12).
 */
public class MiniGameLevelTest {
    private ButtonName held;

    @Test
    public void fourHitsOnTheLeaderThenTheBossWin() throws Exception {
        // the About screen's second key sequence makes the player invulnerable to the leader's shots
        Phone.startLevel(11, "151335535");
        // Each frame is now stepped from this thread as 20 ms of game time, so the run repeats
        // exactly.
        Phone.holdGameThread(true);
        // Fire stays down across stepped frames until the level starts, for at most 1 s of game
        // time.
        Phone.press(ButtonName.SELECT);
        Phone.stepToState(103, 1000);
        Phone.release(ButtonName.SELECT);
        Object stage = Phone.field(GameStateManager.class, "level");
        PlayerActor ball = (PlayerActor) Phone.field(stage, "ball");
        MiniGame game = (MiniGame) Phone.field(stage, "minigame");
        // t counts game time in 20 ms frames, with a cap of 240 s.
        for (int t = 0; Game.state == 103 && t < 240000; t += 20) {
            if (DialogPlayer.isWaitingInput()) {
                held = Phone.hold(held, null);
                Phone.closeDialogs(10000);
                continue;
            }
            int x = ball.getPosX() >> 10;
            int phase = ((Integer) Phone.field(game, "state")).intValue();
            // Phase 3 with a score of 0 ends the stepped part, and the rest runs on the game
            // thread below.
            if (phase == 3 && game.getScore() == 0) {
                break;
            }
            int targetX;
            if (phase == 1) {
                targetX = ((Integer) Phone.field(game, "posX")).intValue() >> 10;
            } else if (phase == 3) {
                targetX = ((Enemy) Phone.field(game, "stage")).getPosX() >> 10;
            } else {
                targetX = x;
            }
            int dx = targetX - x;
            // A jump needs no movement key held and starts only from ball state 0. UP goes first,
            // then a 100 ms press of fire.
            if (phase == 1 && Math.abs(dx) < 16 && ball.getState() == 0) {
                held = Phone.hold(held, null);
                Phone.tap(ButtonName.UP);
                Phone.step(100);
                Phone.press(ButtonName.SELECT);
                Phone.step(100);
                Phone.release(ButtonName.SELECT);
            } else if (phase == 3 && Math.abs(dx) < 24 && game.isIdle() && ball.getState() == 0) {
                held = Phone.hold(held, dx > 0 ? ButtonName.RIGHT : ButtonName.LEFT);
                Phone.step(20);
                held = Phone.hold(held, null);
                Phone.press(ButtonName.SELECT);
                Phone.step(100);
                Phone.release(ButtonName.SELECT);
            } else {
                // The 8 px dead zone keeps the keys from flipping back and forth around the
                // target.
                held = Phone.hold(held, Math.abs(dx) < 8 ? null : dx > 0 ? ButtonName.RIGHT : ButtonName.LEFT);
            }
            Phone.step(20);
        }
        held = Phone.hold(held, null);
        // the beaten boss falls off the screen (noticed when it is painted): give the loop back to the game thread
        Phone.holdGameThread(false);
        // The game thread runs freely here, so the limit is 20 s of wall time, and dialogs are
        // answered after their first second.
        for (long end = System.currentTimeMillis() + 20000; Game.state == 103 && System.currentTimeMillis() < end; Phone.sleep(10)) {
            if (DialogPlayer.isWaitingInput()) {
                Phone.sleep(1000);
                Phone.tap(ButtonName.SELECT);
            }
        }
        // Allows up to 30 s for the next level to reach state 102.
        Phone.waitForState(102, 30000);
        // the win runs on into the finale, level index 12
        assertEquals(12, GameStateManager.getLevelIndex());
    }
}
