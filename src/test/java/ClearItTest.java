/*
 * Plays CLEAR IT through the Game helper, reading the ring of 16 cells. One test checks that a
 * group of three or more clears and scores. The other avoids groups until the game-over texts show
 * and every cell is filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CLEAR IT: groups of three or more of a kind clear; a full ring ends the game. */
public class ClearItTest {
    /** The length of the run of the ball's kind that the ball makes in the cell. */
    static int run(int cell, int ball) throws Exception {
        int[] cells = Game.ints("boardCells");
        int n = 1;
        // Cells wrap modulo 16 and are counted up to nine on each side. For example, ball 2 in
        // cell 0, with 2 in cells 1 and 15 and not in cells 2 or 14, gives 3.
        for (int j = 1; j < 10 && cells[(cell + j) % 16] == ball; j++) {
            n++;
        }
        // Adding 16 keeps the index non-negative before the modulo.
        for (int j = 1; j < 10 && cells[(cell + 16 - j) % 16] == ball; j++) {
            n++;
        }
        return n;
    }

    @Test
    public void aGroupOfThreeOrMoreClears() throws Exception {
        Game.begin();
        Game.play(1);
        final int[] run = new int[1];
        int score = Game.num("score");
        // The wish stores the run length in run[0], an array so the lambda can write it; the run
        // of the shot taken stays there.
        int cell = Game.shootWhere((k, c, ball) -> (run[0] = run(c, ball)) >= 3);
        // Each ball beyond two in the group is worth at least 10 points, so a run of 4 adds at
        // least 20.
        assertTrue(Game.num("score") >= score + (run[0] - 2) * 10);
        Phone.waitFor("the group to clear", () -> Game.ints("boardCells")[cell] == 0);
    }

    @Test
    public void aFullRingEndsTheGame() throws Exception {
        Game.begin();
        Game.play(1);
        long end = System.currentTimeMillis() + 120000;
        while (Game.state() != 16 && System.currentTimeMillis() < end) {
            if (Game.state() == 7) {
                Phone.key(Phone.FIRE); // the next level: more balls
                Game.waitState(1);
            }
            boolean safe = false;
            // Looks for a direction whose landing cell would not make a group of three, so that
            // the ring fills up.
            for (int k = 0; k < 4 && !safe && Game.num("queueHead") >= 0; k++) {
                int c = Game.target(k);
                safe = c >= 0 && run(c, Game.ball()) < 3;
            }
            // Below a shotDelay of 30, any landing cell is accepted.
            if (safe || Game.num("shotDelay") < 30) {
                Game.shootWhere((k, c, ball) -> run(c, ball) < 3 || Game.num("shotDelay") < 30);
            }
            Thread.sleep(30);
        }
        assertEquals("GAME", Phone.game("statusTitle"));
        assertEquals("OVER!", Phone.game("statusMessage"));
        for (int c : Game.ints("boardCells")) {
            assertTrue(c != 0);
        }
    }
}
