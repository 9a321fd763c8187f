import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On a later start the home screen is the server's cached menu, and its items work. */
public class MenuTest {
    @Test
    public void theCachedMenuIsTheHomeScreenOnTheNextStart() throws Exception {
        Phone.fresh();
        Phone.serve();
        // The first full start caches the server's menu, so the second start opens on MenuCanvas.
        Phone.startGame();
        Phone.start();
        Phone.waitForScreen("MenuCanvas");
        assertTrue(Phone.drawnText(), Phone.drawnText().startsWith("Lubaja Club|Menu|"));
        Phone.key(Phone.SOFT_LEFT);
        String menu = Phone.drawnText();
        assertTrue(menu, menu.contains("1.  News|2.  Start|3.  Exit|"));
        // Items are chosen by their digit key; '1' is News.
        Phone.key('1');
        Phone.waitForText("No news today.");
        Phone.ok();
        Phone.waitForScreen("PuzzleCanvas");
    }
}
