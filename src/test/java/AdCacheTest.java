/*
 * Drives a fresh phone and ad server through keys and reads the ad stores by record number to
 * check which ads are kept and which are shown. The record numbers follow AdStoreTask's layout: 2
 * transaction ids, 3 placement, 4 count, 6 text, 7 image data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The ad cache keeps each ad in its store; Count, ExpiryDate, GamePlacement and ConcurrentAds pick the ads. */
public class AdCacheTest {
    static final String XHTML = "application/vnd.hovr.binary+xhtml";

    @Before
    public void setUp() throws Exception {
        Phone.fresh();
        Phone.serve();
    }

    @Test
    public void adsWaitInTheirStoresWhenNotShownImmediately() throws Exception {
        // With this option Start leads straight to the game, and the fetched ads stay in their
        // stores.
        Phone.server.options.put("ShowAdsImmediately", "false");
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        Phone.key(Phone.FIRE);
        Phone.waitForScreen("PuzzleCanvas");
        assertEquals("2", Phone.record("AdCacheTOC", 8));
        assertTrue(Phone.record("AdCache1", 6).contains("Play more games!"));
        assertEquals("t11,t12,t13", Phone.record("AdCache1", 2));
        assertEquals("3", Phone.record("AdCache1", 4));
        assertEquals("en", Phone.record("AdCache2", 3));
        assertTrue(Phone.store("AdCache2").getRecord(7).length > 50);
        assertEquals("5", Phone.record("AdCache3", 4));
    }

    @Test
    public void usedUpExpiredAndSurplusAdsAreNotShown() throws Exception {
        long now = System.currentTimeMillis();
        // The first ad is used up, one added ad has already expired, and ConcurrentAds 1 allows a
        // single ad.
        Phone.server.ads.get(0).put("Count", "0");
        Phone.server.addAd(XHTML, "4", "t41", "st", now - 1000, "<p>Expired</p>");
        Phone.server.addAd(XHTML, "4", "t51", "st", now + 100000, "<p>Fresh</p>");
        Phone.server.options.put("ConcurrentAds", "1");
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        Phone.key(Phone.FIRE);
        Phone.waitForText("Lubaja");
        String ad = Phone.describe(Phone.current());
        // The != acts as an exclusive or: exactly one of the two remaining ads must be on screen.
        assertTrue(ad, ad.contains("See you soon") != ad.contains("Fresh"));
        assertFalse(ad, ad.contains("Play more games!") || ad.contains("Expired"));
        Phone.ok();
        Phone.waitForScreen("PuzzleCanvas");
    }

    @Test
    public void anExitAdShowsAsOftenAsItsCount() throws Exception {
        // With Count 1 the image exit ad shows once and then has no showings left, so the second
        // exit below destroys the MIDlet at once.
        Phone.server.ads.get(1).put("Count", "1");
        Phone.server.ads.remove(2);
        Phone.startGame();
        Phone.exitGame();
        Phone.waitForText("ImageItem");
        Phone.ok();
        Phone.waitFor("destroyed", Phone::destroyed);
        assertEquals("0", Phone.record("AdCache2", 4));
        Phone.start();
        Phone.waitForScreen("MenuCanvas");
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('3'); // Exit
        Phone.waitFor("destroyed at once", Phone::destroyed);
    }
}
