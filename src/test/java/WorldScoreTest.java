/*
 * Tests the WORLD high-score screen. setUp walks from the main menu through HIGHSCORE and WORLD to
 * the second mode, and each test then presses FIRE to request that mode's board through the server
 * the phone reaches as its HTTP proxy. One test seeds board "2" and checks the stored response,
 * the POST fields and that four rows are drawn. The other two make the request fail, one with a
 * listener that never answers and one with the server stopped, and expect state 13 with CONNECT
 * FAILED!.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** HIGHSCORE > WORLD > a mode downloads and lists the best five; with the server down, CONNECT FAILED! */
public class WorldScoreTest {
    @Before
    public void setUp() throws Exception {
        // LEFT answers the sound question NO, as in SoundTest, so no music runs during these
        // tests.
        Game.begin();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // HIGHSCORE
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // WORLD
        Phone.key(Phone.DOWN);
    }

    @Test
    public void aModesWorldScoresAreDownloaded() throws Exception {
        Phone.server.boards.put("2", new ArrayList<>(Arrays.asList(new String[] { "900", "zed" }, new String[] { "40", "ann" },
                new String[] { "30", "o'neil" }, new String[] { "20", "bo" }))); // the font has no apostrophe
        Phone.key(Phone.FIRE); // CLEAR IT
        Game.waitState(14);
        // The second list entry is index 1, while the request names it sgd=2, which is why the
        // board above is stored under "2".
        assertEquals(1, Game.num("selectedBoard"));
        Class<?> request = Phone.current().getClass().getClassLoader().loadClass("ServerRequest");
        // responseText is static, so it is read with a null instance; it lacks the "000 " result
        // code that the server puts in front.
        assertEquals("900;zed;40;ann;30;o'neil;20;bo;", Phone.read(request, null, "responseText"));
        // Each row is probed one line, 4 pixels below its top; with fontLargeHeight 10 the probed
        // lines are 34, 44, 54 and 64.
        int top = Game.num("fontLargeHeight") + 20;
        Phone.waitFor("four rows drawn", () -> {
            javax.microedition.lcdui.Image screen = Phone.screen();
            for (int row = 0; row < 4; row++) {
                int[] line = new int[screen.getWidth()];
                screen.getRGB(line, 0, line.length, 0, top + row * Game.num("fontLargeHeight") + 4, line.length, 1);
                // The mask drops alpha, so only pure white text counts.
                if (Arrays.stream(line).noneMatch(rgb -> (rgb & 0xffffff) == 0xffffff)) {
                    return false; // no white glyph in this row
                }
            }
            return true;
        });
        String post = Phone.server.received.get(Phone.server.received.size() - 1);
        assertTrue(post, post.startsWith("POST http://api.gameserver.example/api.php vw=0&start=0&end=5&"));
        assertTrue(post, post.contains("&sgd=2&") && post.endsWith("&req=scoreget"));
        Phone.key(Phone.LEFT);
        Game.waitState(5);
    }

    @Test
    public void aStalledServerTimesOut() throws Exception {
        // Port 0 takes any free port. The backlog lets the connection be accepted by the system
        // without accept(), so the request hangs until the game gives up.
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", Integer.toString(stalled.getLocalPort())); // takes the request, never answers
            Phone.key(Phone.FIRE);
            Game.waitState(13);
            assertEquals("CONNECT FAILED!", Phone.game("message"));
        }
    }

    @Test
    public void withTheServerDownTheDownloadFails() throws Exception {
        Phone.server.stop();
        Phone.key(Phone.FIRE);
        Game.waitState(13);
        assertEquals("CONNECT FAILED!", Phone.game("message"));
        Phone.key(Phone.FIRE);
        Game.waitState(14); // back goes to the (empty) list
    }
}
