/*
 * Drives the game's menus with key presses and checks the page and cursor numbers the game keeps,
 * and the state it is in. Before each test, setUp boots the game, answers the sound question and
 * waits for state 5, the state the tests come back to after help or about. Cursor numbers are ids
 * of the entries, not positions on a page, so the highscore page starts at 30 and the world page
 * at 320.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game's menus, the controls help and the about screen. */
public class GameMenuTest {
    @Before
    public void setUp() throws Exception {
        Game.begin();
        Phone.key(Phone.LEFT); // no sound
        Game.waitState(5);
    }

    /**
     * Checks both numbers at once and names the one that differs.
     */
    private static void at(int page, int cursor) throws Exception {
        assertEquals("page", page, Game.num("menuPage"));
        assertEquals("cursor", cursor, Game.num("menuCursor"));
    }

    @Test
    public void upDownFireAndBackMoveThroughTheMenus() throws Exception {
        Phone.key(Phone.UP);
        at(1, 0); // PLAY is the top
        // Five presses from PLAY stop on EXIT at 4, so the cursor halts at the last entry instead
        // of wrapping.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        at(1, 4); // EXIT is the bottom
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        at(30, 30); // HIGHSCORE: YOURS, WORLD
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        at(320, 320); // WORLD: MATCH IT, CLEAR IT, SHOOT OUT
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        at(320, 322);
        // LEFT goes back one page with the cursor on the entry that opened the sub-page, 31 here,
        // while the right soft key returns to the top page at cursor 0.
        Phone.key(Phone.LEFT);
        at(30, 31); // back on WORLD
        Phone.key(Phone.UP);
        at(30, 30);
        Phone.key(Phone.SOFT_RIGHT);
        at(1, 0);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        at(20, 20); // SETTINGS: SOUND
        Phone.key(Phone.DOWN);
        at(20, 20);
        assertEquals(5, Game.state());
    }

    @Test
    public void controlsShowTheHelpPages() throws Exception {
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Game.waitState(4);
        int pages = 1;
        // Each DOWN must open the page that the previous page's helpNextStart pointed to; the loop
        // ends once that value is zero or less, and at least two pages must have been seen.
        while (Game.num("helpNextStart") > 0) { // MORE
            int start = Game.num("helpNextStart");
            Phone.key(Phone.DOWN);
            assertEquals(start, Game.num("helpPageStart"));
            pages++;
        }
        assertTrue(pages > 1);
        Phone.key(Phone.FIRE);
        Game.waitState(5);
    }

    @Test
    public void aboutAndBack() throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Game.waitState(12);
        Phone.key(Phone.LEFT);
        Game.waitState(5);
    }
}
