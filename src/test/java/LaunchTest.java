import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The home screen, Start downloads and shows the start ads, OK goes on into the game. */
public class LaunchTest {
    @Test
    public void startShowsTheStartAdsThenTheGame() throws Exception {
        Phone.fresh();
        Phone.serve();
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        Phone.key(Phone.FIRE); // Start
        Phone.waitForText("Play more games!");
        Phone.ok();
        Phone.waitForText("See you soon");
        Phone.ok();
        Phone.waitForScreen("PuzzleCanvas");
        assertEquals(17, Phone.game("state")); // the sound question
        // the TOC lists the three ads; the shown ones keep their lowered counts, the exit ad is untouched
        assertEquals("\u0001\u0002\u0003", Phone.record("AdCacheTOC", 4));
        assertEquals("st", Phone.record("AdCache1", 3));
        assertEquals("2", Phone.record("AdCache1", 4));
        assertEquals("4", Phone.record("AdCache3", 4));
        assertEquals("2", Phone.record("AdCache2", 4));
        assertTrue(Phone.server.received.get(0).startsWith("GET " + StandInServer.ADS + "/ads?app=YOUR_APP_ID&n=0"));
    }
}
