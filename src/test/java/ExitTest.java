/*
 * Checks that leaving the game shows the two exit ads and then destroys the MIDlet, and that Exit
 * on a fresh home screen destroys it at once without any request.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Leaving the game shows the exit ads, then the MIDlet is destroyed; with none, at once. */
public class ExitTest {
    @Before
    public void setUp() throws Exception {
        Phone.fresh();
        Phone.serve();
    }

    @Test
    public void exitInTheGameShowsTheExitAdsThenDestroys() throws Exception {
        Phone.startGame();
        Phone.exitGame();
        Phone.waitForText("ImageItem");
        Phone.ok();
        // OK on the image ad moves on to the text ad; OK there ends the exit flow.
        Phone.waitForText("See you soon");
        Phone.ok();
        Phone.waitFor("destroyed", Phone::destroyed);
    }

    @Test
    public void exitOnTheHomeScreenWithNoExitAdsDestroysAtOnce() throws Exception {
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        // DOWN moves to Exit, the second menu item.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("destroyed at once", Phone::destroyed);
        assertTrue(Phone.server.received.isEmpty());
    }
}
