import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** Job 16: the demo build keeps its trial: plays counted and saved, the time limit, the upgrade handed to the phone. */
public class DemoTest {

    @Test
    public void demoCountsPlaysStopsAtTheTimeLimitAndHandsTheUrlToThePhone() throws Exception {
        // The listener is registered before the start, so requests made during startup are caught
        // too.
        StringBuffer requests = Phone.platformRequests();
        Phone.startToMainMenu("src/test/resources/demo.jad");
        assertEquals(3, GameEngine.demoPlaysUsed);

        Phone.choose(0);
        Phone.waitForState(38, 2000);
        assertTrue(Phone.shownText().endsWith("http://localhost/buy"));
        Phone.tap(ButtonName.SOFT2);
        Phone.waitForState(18, 2000);

        Phone.choose(1);
        Phone.waitForState(46, 2000);
        Phone.tap(ButtonName.SOFT1);
        Phone.waitForState(31, 2000);
        Phone.choose(0);
        Phone.waitForState(34, 2000);
        assertTrue(Phone.shownText().indexOf("Plays left: 3") != -1);
        Phone.tap(ButtonName.SOFT1);
        // The counter drops by one as the play starts, and the saved record holds the new value.
        assertEquals(2, GameEngine.demoPlaysUsed);
        assertEquals(2, RecordStoreUtil.loadRecord(2, 1)[0]);

        // Allows up to 10 s for the demo's time limit to end the level.
        Phone.waitForState(36, 10000);
        Phone.tap(ButtonName.SOFT1);
        Phone.waitForState(33, 2000);
        Phone.choose(1);
        Phone.waitForState(43, 2000);
        // Gives the platform request time to reach the listener before the check.
        Phone.sleep(500);
        assertTrue(requests.toString(), requests.toString().endsWith("http://localhost/buy"));
    }
}
