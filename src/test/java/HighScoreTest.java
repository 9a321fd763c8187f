import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A ranking score asks for a name and is stored in luba1; SUBMIT? YES posts it online. */
public class HighScoreTest {
    /** Enters the name B-AA: UP on the first letter, the second down past '1' to '-', one more letter. */
    private static void enterName() throws Exception {
        assertEquals("AAA", Phone.game("nameBuffer").toString());
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        for (int i = 0; i < 11; i++) {
            Phone.key(Phone.DOWN);
        }
        // The first RIGHT moves to the third letter and the second steps past it, which adds a
        // fourth letter A; that is how AAA becomes B-AA.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals("B-AA", Phone.game("nameBuffer").toString());
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Game.waitState(10); // SUBMIT?
    }

    @Test
    public void aRankingScoreIsStoredUnderTheNameAndListed() throws Exception {
        int score = Game.rankingGame();
        enterName();
        Phone.key(Phone.LEFT); // NO
        Game.waitState(5);
        assertEquals("B-AA", Phone.record("luba1", 2));
        assertEquals("LOW", Phone.record("luba1", 4));
        byte[] stored = Phone.store("luba1").getRecord(1);
        // Record 1 of luba1 starts with the score as a big-endian int, the form
        // DataInputStream.readInt reads.
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(stored)).readInt());
        assertEquals("B-AA", Phone.record("luba2", 2)); // the name is kept for next time
        assertTrue(Phone.server.received.stream().noneMatch(r -> r.contains("gameserver")));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // HIGHSCORE
        Phone.key(Phone.FIRE); // YOURS
        Game.waitState(11);
        assertEquals("B-AA", ((String[]) Phone.game("scoreNames"))[0]);
        // Each FIRE moves the selected board on by one, from 0 to 1, to 2 and back to 0.
        for (int board : new int[] { 1, 2, 0 }) {
            Phone.key(Phone.FIRE);
            assertEquals(board, Game.num("selectedBoard"));
        }
    }

    @Test
    public void submitYesPostsTheScoreOnline() throws Exception {
        int score = Game.rankingGame();
        enterName();
        Phone.key(Phone.RIGHT); // YES
        Game.waitState(13);
        assertEquals("SCORE ONLINE", Phone.game("message"));
        String post = Phone.server.received.get(Phone.server.received.size() - 1);
        assertTrue(post, post.startsWith("POST http://api.gameserver.example/api.php pid=B-AA&score=" + score + "&scp=" + score));
        assertTrue(post, post.contains("&gid=82&cid=15&cpw=SERVER_PASSWORD&sgd=1&rxv=22&dump=") && post.endsWith("&req=scoreadd"));
        assertArrayEquals(new String[] { "" + score, "B-AA" }, Phone.server.boards.get("1").get(0));
        Phone.key(Phone.FIRE);
        Game.waitState(5);
    }

    @Test
    public void submitWithTheServerDownFails() throws Exception {
        Game.rankingGame();
        enterName();
        // The server is stopped before YES, so the post fails and the message shows that failure
        // instead of SCORE ONLINE.
        Phone.server.stop();
        Phone.key(Phone.RIGHT); // YES
        Game.waitState(13);
        assertEquals("SENDING FAILED!", Phone.game("message"));
    }

    @Test
    public void eachBoardKeepsItsThreeBestInOrder() throws Exception {
        Phone.fresh();
        Phone.serve();
        Phone.start();
        // Binds the test thread to the running MIDlet, as Phone.store does, before HighScores
        // opens its record store from this thread.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
        HighScores scores = new HighScores("ranks");
        scores.open();
        scores.close();
        // rankOf gives the 0-based place a score would take, or -1: on board 1, 101 would take the
        // third place while 100 takes none.
        assertEquals(2, scores.rankOf(1, 101));
        assertEquals(-1, scores.rankOf(1, 100));
        scores.addScore(1, 300, "X"); // second
        scores.addScore(1, 600, "Y"); // first
        scores.addScore(1, 50, "Z"); // not ranked
        scores.addScore(2, 101, "W"); // third
        // The adds came after close, yet a second instance on the same store name reads them back,
        // so each addScore stores its change itself; both arrays run board by board, three entries
        // each, best first.
        HighScores again = new HighScores("ranks");
        again.open();
        again.close();
        assertArrayEquals(new int[] { 500, 250, 100, 600, 500, 300, 500, 250, 101 }, again.getScores());
        assertArrayEquals(new String[] { "AAA", "BBB", "CCC", "Y", "DDD", "X", "GGG", "HHH", "W" }, again.getNames());
    }
}
