import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SHOOT OUT: a ball onto its own kind clears it; an empty ring finishes the level. */
public class ShootOutTest {
    @Test
    public void ownKindsClearUntilTheRingIsEmpty() throws Exception {
        Game.begin();
        Game.play(2);
        int clears = 0;
        while (Game.state() == 1) {
            final int[] cells = Game.ints("boardCells");
            int score = Game.num("score"), ball = Game.ball();
            // Aims onto the same kind, or anywhere if that kind is not in the ring. cells is the
            // board as it was before the shot.
            int cell = Game.shootWhere((k, c, b) -> cells[c] == b || !hasKind(cells, b));
            if (cells[cell] == ball) { // onto its own kind: cleared
                assertTrue(Game.num("score") >= score + 10);
                // A cleared cell becomes 0 or a value above 200.
                assertTrue(Game.ints("boardCells")[cell] > 200 || Game.ints("boardCells")[cell] == 0);
                clears++;
            } else { // no ball of its kind in the ring: it stays
                assertEquals(ball, Game.ints("boardCells")[cell]);
            }
        }
        assertEquals(7, Game.state()); // LEVEL 1 FINISHED
        // At least six clears happen, and the ring ends with only empty cells or cells above 200.
        assertTrue(clears >= 6);
        for (int c : Game.ints("boardCells")) {
            assertTrue(c == 0 || c > 200);
        }
    }

    private static boolean hasKind(int[] cells, int ball) {
        for (int c : cells) {
            if (c == ball) {
                return true;
            }
        }
        return false;
    }
}
