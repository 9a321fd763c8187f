import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the home screen, Start downloads and shows the start ads, OK goes on into the game. */
public class LaunchTest {
    @Test
    public void startShowsTheStartAdsThenTheGame() throws Exception {
        Phone.serve();
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        Phone.key(Phone.FIRE); // Start
        Phone.waitForText("Play more games!");
        System.out.println(Phone.describe(Phone.current()));
        Phone.ok();
        Phone.waitForText("See you soon");
        Phone.ok();
        Phone.waitForScreen("PuzzleCanvas");
        assertEquals(17, Phone.game("state")); // the sound question
        assertEquals("1", Phone.record("AdCacheTOC", 4).length() > 0 ? "1" : "0");
        assertTrue(Phone.server.received.get(0).startsWith("GET " + StandInServer.ADS + "/ads?app=YOUR_APP_ID&n=0"));
    }
}
