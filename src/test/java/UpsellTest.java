import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: More Games asks, then hands the upsell URL to the phone and ends. */
public class UpsellTest {

    @Test
    public void moreGamesHandsTheUpsellUrlToThePhone() {
        StringBuffer requests = Phone.platformRequests();
        Phone.startToMainMenu("src/test/resources/upsell.jad");
        // With upsell.jad, item 1 of the main menu is More Games.
        Phone.choose(1);
        Phone.waitForState(33, 2000);
        Phone.choose(1);
        Phone.waitForState(43, 2000);
        // Gives the platform request time to reach the listener before the check.
        Phone.sleep(500);
        assertTrue(requests.toString(), requests.toString().endsWith("http://localhost/games"));
    }
}
