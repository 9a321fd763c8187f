/*
 * Plays the MATCH IT level through Game and checks the board, lives, score and status texts that
 * the running canvas keeps. Shots follow a rule given as a lambda over the slot, the target cell
 * and the ball in hand. The board has 16 cells whose finished values come from Game.pattern.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** MATCH IT: the balls fill the ring's gaps; a wrong ball costs a life and time; three faults end the game. */
public class MatchItTest {
    @Test
    public void rightBallsFillTheGapsAndFinishTheLevel() throws Exception {
        Game.begin();
        Game.play(0);
        int[] gaps = Game.ints("boardCells");
        assertEquals(3, Game.ints("shotQueue").length);
        while (Game.state() == 1) {
            int score = Game.num("score");
            // A negative cell means no shot was made on this pass; only shots that land are
            // checked.
            int cell = Game.shootWhere((k, c, ball) -> Game.pattern(c) == ball);
            if (cell >= 0) {
                assertEquals(Game.pattern(cell), Game.ints("boardCells")[cell]);
                assertEquals(3, Game.num("livesLeft"));
                assertTrue(Game.num("score") >= score + 10);
            }
        }
        assertEquals(7, Game.state()); // LEVEL 1 FINISHED
        int[] full = new int[16];
        for (int i = 0; i < 16; i++) {
            full[i] = Game.pattern(i);
            // Every cell given at the start was either 0 or already its final ball, so the
            // finished board must match the pattern in all 16 cells.
            assertTrue(gaps[i] == 0 || gaps[i] == full[i]);
        }
        assertArrayEquals(full, Game.ints("boardCells"));
    }

    @Test
    public void wrongBallsCostLivesAndTimeUntilThreeFaultsEndTheGame() throws Exception {
        Game.begin();
        Game.play(0);
        Game.faultOut();
        assertEquals(0, Game.num("livesLeft"));
        assertEquals("FAULT", Phone.game("statusTitle"));
        assertEquals("OUT!", Phone.game("statusMessage"));
        assertEquals(true, Phone.game("gameOver"));
    }

    @Test
    public void aRightBallOnAMarkedSpotGivesItsSpecial() throws Exception {
        Game.begin();
        Game.play(0);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && Game.state() != 16) {
            if (Game.state() == 7) {
                Phone.key(Phone.FIRE);
                Game.waitState(1);
            }
            int[] effects = Game.ints("effects");
            // effects holds five ints per slot: the first is the special kind (0 for none) and the
            // second a frame count. Only marks more than 15 frames ahead of Game.frames are used,
            // and the loop stops once queueHead turns negative.
            for (int k = 0; k < 4 && Game.num("queueHead") >= 0; k++) {
                int cell = Game.target(k), special = effects[5 * k];
                if (special > 0 && cell >= 0 && effects[5 * k + 1] > Game.frames + 15 && Game.pattern(cell) == Game.ball()) {
                    int extra = Game.num("extraShots");
                    Arrays.fill((int[]) Phone.game("comboTimers"), 1000); // all three rows still showing
                    Game.shoot(k);
                    assertEquals(0, Game.ints("effects")[5 * k]);
                    Class<?> texts = Phone.current().getClass().getClassLoader().loadClass("GameText");
                    // hudLabels is read with a null instance, as a static field of GameText; its
                    // index is the special kind minus one.
                    String label = ((String[]) Phone.read(texts, null, "hudLabels"))[special - 1];
                    assertTrue(((String[]) Phone.game("comboTexts"))[2].endsWith(label)); // in the last row
                    if (special == 4) {
                        // Special 4 adds one extra shot, capped at three, so a count already at 3
                        // stays 3.
                        assertEquals(Math.min(extra + 1, 3), Game.num("extraShots")); // PREVIEW + 1
                    }
                    return;
                }
            }
            if (Game.num("shotDelay") < 30) { // shoot before the game does, and keep the lives
                Game.shootWhere((k, c, ball) -> Game.pattern(c) == ball);
            }
            Thread.sleep(30);
        }
        fail("no marked spot came in time");
    }
}
