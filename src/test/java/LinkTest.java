import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A link in an ad opens its page, posting the ad's transaction id; OK goes on. */
public class LinkTest {
    @Test
    public void aLinkOpensItsPage() throws Exception {
        Phone.fresh();
        Phone.serve();
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        Phone.key(Phone.FIRE);
        Phone.waitForText("Play more games!");
        // Set before the click, so the linked page is served without its length.
        Phone.server.unsized = true; // the page comes without its length
        Phone.click("Join the club");
        Phone.waitForText("name:NameValuePair");
        // The click posts the ad's transaction id t11 to the link's page on the ads server.
        assertTrue(Phone.server.received.contains("POST " + StandInServer.ADS + "/page/club id=t11"));
        Phone.ok();
        Phone.waitForText("See you soon");
        Phone.ok();
        Phone.waitForScreen("PuzzleCanvas");
    }
}
