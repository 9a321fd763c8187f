/*
 * Plays levels through Game and checks how the game moves between states. It follows a finished
 * level through a start animation into the next, play running out of time, the menu and CONTINUE
 * back into play, and the pause that the emulator's pauseApp brings on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The level flow and its timer, continue from the menu, pause. */
public class LevelFlowTest {
    @Test
    public void aFinishedLevelLeadsToTheNextThroughAStartAnimation() throws Exception {
        Game.begin();
        Game.play(0);
        Game.fillGaps();
        Game.waitState(7); // LEVEL 1 FINISHED
        assertEquals(0, Game.num("level"));
        Phone.key(Phone.FIRE);
        // FIRE on the finish screen picks one of six start animations, numbered 0 to 5, before
        // play resumes on the next level with three balls queued.
        int animation = Game.num("animationKind");
        assertTrue(animation >= 0 && animation < 6);
        Game.waitState(1);
        assertEquals(1, Game.num("level"));
        assertEquals(3, Game.ints("shotQueue").length);
    }

    @Test
    public void theTimerRunsOutToTimeIsUp() throws Exception {
        Game.begin();
        Game.play(2);
        // Polls every half second for up to 150 seconds; play ending any other way stops the loop
        // early and fails the state check.
        long end = System.currentTimeMillis() + 150000;
        while (Game.state() == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals(16, Game.state());
        assertEquals(0, Game.num("timeLeft"));
        assertEquals("TIME", Phone.game("statusTitle"));
        assertEquals("IS UP!", Phone.game("statusMessage"));
    }

    @Test
    public void theRightSoftKeyGoesToTheMenuWhereContinueResumes() throws Exception {
        Game.begin();
        Game.play(0);
        int[] board = Game.ints("boardCells");
        Phone.key(Phone.SOFT_RIGHT);
        Game.waitState(5);
        assertEquals("CONTINUE", ((String[]) Phone.game("menuLabels"))[5]);
        // The menu opened from play starts with the cursor at 10, and one FIRE there resumes with
        // the same board and all three lives.
        assertEquals(10, Game.num("menuCursor"));
        Phone.key(Phone.FIRE);
        Game.waitState(1);
        assertArrayEquals(board, Game.ints("boardCells"));
        assertEquals(3, Game.num("livesLeft"));
    }

    @Test
    public void hidingTheGameShowsPauseUntilAKey() throws Exception {
        Game.begin();
        Game.play(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitState(13);
        assertEquals("PAUSE", Phone.game("message"));
        int time = Game.num("timeLeft");
        Thread.sleep(1500);
        assertEquals(time, Game.num("timeLeft")); // the timer stands still
        Phone.key(Phone.FIRE);
        Game.waitState(1);
    }
}
