import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

/** Test helper: plays the game (PuzzleCanvas) through keys, reading its state by reflection. */
final class Game {
    /** The keys that shoot left, right, up and down, and the ring positions they aim at. */
    static final int[] KEYS = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN }, AIMS = { 8, 0, 12, 4 };

    static int state() throws Exception {
        return (Integer) Phone.game("state");
    }

    static int num(String field) throws Exception {
        return ((Number) Phone.game(field)).intValue();
    }

    static int[] ints(String field) throws Exception {
        // The array is cloned so the test's changes never touch the game's own.
        return ((int[]) Phone.game(field)).clone();
    }

    static void waitState(final int state) throws Exception {
        Phone.waitFor("game state " + state, () -> state() == state);
    }

    /** A new phone whose ad service keeps the ads for later: Start leads straight to the game. */
    static void phone() throws Exception {
        Phone.fresh();
        Phone.serve().options.put("ShowAdsImmediately", "false");
    }

    /** A new phone: Start leads to the sound question. */
    static void begin() throws Exception {
        phone();
        Phone.startGame();
        waitState(17);
    }

    /** From the sound question (NO) or the main menu: PLAY, the mode (0 MATCH IT, 1 CLEAR IT, 2 SHOOT OUT), past its help. */
    static void play(int mode) throws Exception {
        if (state() == 17) {
            // LEFT answers NO to the sound question.
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
        for (int i = 0; i < mode; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        waitState(8);
        Phone.key(Phone.FIRE);
        waitState(1);
    }

    /** The ball to be shot next. */
    static int ball() throws Exception {
        int head = num("queueHead");
        return head < 0 ? 0 : ints("shotQueue")[head]; // 0: all balls are shot
    }

    /** The colour MATCH IT wants in the cell. */
    static int pattern(int cell) throws Exception {
        // Patterns are stored four per level, for example level 2, cell 3 at index 11.
        return ((int[]) Phone.game("cellPatterns"))[(num("levelIndex") << 2) + cell];
    }

    /** The frames until the ball that target() last worked out lands. */
    static int frames;

    /**
     * The ring cell that a shot in direction k will land in, worked out from the ring's turn, or -1 when
     * that depends on which frame reads the key.
     */
    static int target(int k) throws Exception {
        int[] cells = ints("boardCells");
        int pos = num("rotationPos"), off = num("rotationOffset"), step = num("rotationStep");
        int slots = num("ringSlots"), mode = num("mode"), ball = ball(), found = -2;
        // A changed rotationPos means a frame ran between the reads, so the values may not match
        // each other.
        if (pos != num("rotationPos") || num("inputCooldown") > 0) {
            return -1; // a frame went by while reading, or the key would wait
        }
        // The key may be read 0, 1 or 2 frames late. A cell is returned only when all three agree.
        for (int lag = 0; lag < 3; lag++) {
            int t = land(cells.clone(), pos, off, step, slots, mode, ball, AIMS[k], lag);
            if (found != -2 && t != found) {
                return -1;
            }
            found = t;
        }
        return found;
    }

    private static int land(int[] cells, int pos, int off, int step, int slots, int mode, int ball, int aim, int lag) {
        // At most 300 frames are simulated, and -1 means no landing was found.
        for (int t = 0; t < 300; t++) {
            pos += step;
            // Passing either end of the slots shifts the ring offset by one cell. For example,
            // with 5 slots, pos 4 + 1 gives pos 0 and off - 1 mod 16.
            if (pos < 0) {
                pos = slots - 1;
                off = (off + 1) % 16;
            } else if (pos >= slots) {
                pos = 0;
                off = (off + 15) % 16;
            }
            for (int i = 0; i < 16; i++) {
                // Cells above 4 count up by 5 each frame and become gaps again at the limits
                // below.
                if (cells[i] > 4) {
                    cells[i] += 5;
                    if ((cells[i] > 204 && cells[i] > 280) || (cells[i] <= 100 && cells[i] > 80)) {
                        cells[i] = 0;
                    }
                }
            }
            // The aim plus the ring offset gives the cell under the shot.
            int c = (aim + off) % 16;
            // A ball lands no earlier than 8 frames after the key, only while pos < 3. It lands in
            // a gap, or in mode 2 on a cell holding the same ball.
            if (t >= lag + 8 && pos < 3 && (cells[c] == 0 || (mode == 2 && cells[c] == ball))) {
                frames = t;
                return c;
            }
        }
        return -1;
    }

    /** Shoots in direction k and waits until the ball has landed. */
    static void shoot(final int k) throws Exception {
        Phone.key(KEYS[k]);
        // Each direction's queued shot takes three ints, with the first cleared once the ball has
        // landed.
        Phone.waitFor("the shot to land", () -> ints("queuedShots")[3 * k] == 0 || state() != 1);
    }

    /** Waits for a direction whose landing cell the test wants, then shoots there; returns the cell (-1: the level ended). */
    static int shootWhere(Wish wish) throws Exception {
        // This gives up after 15 s, which fails only if the level is still in play.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && state() == 1) {
            // A negative queueHead means no ball is left to shoot.
            for (int k = 0; k < 4 && num("queueHead") >= 0; k++) {
                int cell = target(k);
                if (cell >= 0 && wish.wants(k, cell, ball())) {
                    shoot(k);
                    return cell;
                }
            }
            Thread.sleep(10);
        }
        assertTrue("no direction found in time", state() != 1);
        return -1;
    }

    /** MATCH IT: shoots each ball into a gap that wants it, until the level is over. */
    static void fillGaps() throws Exception {
        while (state() == 1) {
            shootWhere((k, c, ball) -> pattern(c) == ball);
        }
    }

    /** A phone whose high scores are all low; MATCH IT: a level, then three faults; ends on the name entry. */
    static int rankingGame() throws Exception {
        phone();
        Phone.start();
        Phone.waitForScreen("MainMenuCanvas");
        RecordStore scores = Phone.store("luba1");
        for (int i = 0; i < 9; i++) {
            // The nine 4-byte scores run 3, 2, 1 repeating, each followed by the name LOW, so any
            // real score ranks.
            byte[] score = { 0, 0, 0, (byte) (3 - i % 3) };
            scores.addRecord(score, 0, 4);
            scores.addRecord("LOW".getBytes(), 0, 3);
        }
        scores.closeRecordStore();
        Phone.startGame();
        play(0);
        fillGaps();
        waitState(7);
        Phone.key(Phone.FIRE);
        waitState(1);
        faultOut();
        Phone.key(Phone.FIRE);
        waitState(9);
        return num("score");
    }

    /**
     * MATCH IT: shoots wrong balls until three faults end the game (a right one where no gap wants another),
     * checking that each fault costs a life and time.
     */
    static void faultOut() throws Exception {
        while (state() != 16) {
            if (state() == 7) {
                Phone.key(Phone.FIRE);
                waitState(1);
            } else if (num("queueHead") < 0) {
                Thread.sleep(30);
                continue;
            }
            int lives = num("livesLeft"), time = num("timeLeft");
            final boolean wrong = wrongGap(ints("boardCells"), ball());
            // While some gap wants another ball, this shoots into a mismatching cell. Otherwise it
            // shoots into a matching one to use up the ball.
            int cell = shootWhere((k, c, ball) -> (pattern(c) != ball) == wrong);
            if (wrong && cell >= 0) {
                assertTrue(num("livesLeft") < lives); // (a shot of the game's own may have come too)
                // Losing the last life ends the game, so the cell and time checks apply only while
                // lives remain.
                if (lives > 1) {
                    assertTrue(ints("boardCells")[cell] > 4); // flashing, then a gap again
                    assertTrue(num("timeLeft") <= time - 5);
                }
            }
        }
    }

    /** Whether some gap of the ring wants another ball than this one. */
    static boolean wrongGap(int[] cells, int ball) throws Exception {
        for (int c = 0; c < 16; c++) {
            if (cells[c] == 0 && pattern(c) != ball) {
                return true;
            }
        }
        return false;
    }

    interface Wish {
        boolean wants(int k, int cell, int ball) throws Exception;
    }
}
