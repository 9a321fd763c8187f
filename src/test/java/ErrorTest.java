/*
 * Starts with the ad service stopped, or with its options cleared, and checks that Start shows the
 * error form and that OK then leads into the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** With the ad service down or refusing, Start shows the error form and OK goes on into the game. */
public class ErrorTest {
    @Before
    public void setUp() throws Exception {
        Phone.fresh();
        Phone.serve();
    }

    private void startShowsTheErrorThenTheGame() throws Exception {
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        Phone.key(Phone.FIRE);
        Phone.waitForText("The service could not be reached.");
        assertEquals("Error", Phone.current().getTitle());
        Phone.ok();
        Phone.waitForScreen("PuzzleCanvas");
    }

    @Test
    public void serviceDown() throws Exception {
        Phone.server.stop();
        startShowsTheErrorThenTheGame();
    }

    @Test
    public void serviceRefusing() throws Exception {
        // With its options cleared the server still answers, and the first request must carry app
        // and n=0.
        Phone.server.options.clear();
        startShowsTheErrorThenTheGame();
        assertTrue(Phone.server.received.get(0).contains("/ads?app=YOUR_APP_ID&n=0"));
    }
}
