import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/** The sound question and setting (record store luba2), and the music. */
public class SoundTest {
    /**
     * Index 9 of menuLabels is the entry the asserts below expect to read "SOUND ON" or "SOUND
     * OFF".
     */
    private static String label() throws Exception {
        return ((String[]) Phone.game("menuLabels"))[9];
    }

    /** The player of the music that MidiPlayer has loaded. */
    private static Player player() throws Exception {
        Object sound = Phone.game("sound");
        return (Player) Phone.read(sound.getClass(), sound, "player");
    }

    /** From the main menu: SETTINGS, SOUND ON/OFF, back. */
    private static void toggle() throws Exception {
        // Starts and ends on the main menu, so two calls in a row flip the setting twice.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT);
    }

    @Test
    public void theAnswerIsStoredKeptAndToggledInSettings() throws Exception {
        Game.begin();
        Phone.key(Phone.RIGHT); // YES
        Game.waitState(5);
        // The YES answer is kept as "1" in record 1 of luba2.
        assertEquals("1", Phone.record("luba2", 1));
        Phone.startGame(); // the next start
        Game.waitState(17);
        // On the next start the stored "1" is already in effect before the question is answered,
        // and the NO that follows overwrites it with "0".
        assertEquals(true, Phone.game("soundOn"));
        assertEquals("SOUND ON", label());
        Phone.key(Phone.LEFT); // NO
        assertEquals("0", Phone.record("luba2", 1));
        assertEquals("SOUND OFF", label());
        toggle();
        assertEquals(true, Phone.game("soundOn"));
        assertEquals("1", Phone.record("luba2", 1));
        assertEquals("SOUND ON", label());
        toggle();
        assertEquals("0", Phone.record("luba2", 1));
        assertEquals("SOUND OFF", label());
    }

    @Test
    public void withSoundOnAGamePlaysTheMusicUntilGameOverOrSoundOff() throws Exception {
        Game.begin();
        Phone.key(Phone.RIGHT); // YES
        Game.play(0);
        assertEquals(Player.STARTED, player().getState());
        // The sequencer is read from the player's own field; player() is looked up afresh on each
        // call.
        Sequencer sequencer = (Sequencer) Phone.read(player().getClass(), player(), "sequencer");
        assertNotNull(sequencer.getSequence()); // /puzzle.mid, read and playing
        Game.faultOut();
        Phone.key(Phone.FIRE);
        // Game over drops the sound object itself, so the wait is for null, not for a stopped
        // state.
        Phone.waitFor("the music to stop at game over", () -> Phone.game("sound") == null);
        Phone.waitFor("the menu or a name entry", () -> Game.state() == 5 || Game.state() == 9);
        if (Game.state() == 9) { // the faults came late: the score ranks
            Phone.key(Phone.FIRE);
            Phone.key(Phone.LEFT);
            Game.waitState(5);
        }
        Phone.key(Phone.FIRE); // MATCH IT again
        Game.waitState(8);
        assertEquals(Player.STARTED, player().getState());
        Phone.key(Phone.FIRE);
        // Leaving a game for the menu keeps the music; only turning the sound off clears "sound".
        Phone.key(Phone.SOFT_RIGHT); // to the menu: the music goes on
        Game.waitState(5);
        assertEquals(Player.STARTED, player().getState());
        Phone.key(Phone.LEFT);
        toggle();
        assertNull(Phone.game("sound"));
    }
}
