/*
 * Loads a MIDI resource into one media Player, prepares it, and plays it in an endless loop at a
 * fixed volume. load must run before play; it first releases any earlier player, and release
 * stops, frees and closes the current one. A failure while creating the player clears playable,
 * which makes play do nothing. Failures during later preparation are ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player;
    private int volume;
    private boolean playable = true;
    private VolumeControl volumeControl;

    public MidiPlayer() {
        
        volume = 50;
    }

    public final void load(String resource, byte type) {
        
        if (player != null) {
            release();
        }
        playable = true;
        try {
            // Each load resets the level to 40, replacing the constructor's 50.
            volume = 40;
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
        } catch (Exception e) {
            playable = false;
        }
        if (player != null) {
            try {
                player.realize();
            } catch (Exception e) {
            }
            try {
                player.prefetch();
            } catch (Exception e) {
            }
            try {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            } catch (Exception e) {
            }
        } else {
            playable = false;
        }
    }

    public final boolean isReady() {
        // This also returns true when there is no player or its state can't be read, so false
        // comes only from an existing player that is not yet prefetched.
        if (player == null) {
            return true;
        }
        try {
            if (player.getState() == Player.PREFETCHED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exception) {
            return true;
        }
    }

    public final void play(int i) {
        if (!playable || player == null) {
            return;
        }
        try {
            if (volumeControl != null) {
                // VolumeControl levels run from 0 to 100; without the control the player keeps its
                // own level.
                volumeControl.setLevel(volume);
            }
            // A loop count of -1 repeats the MIDI indefinitely.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception exception) {
        }
    }

    public final void release() {
        if (player != null) {
            try {
                // Stop and deallocate are tried only for a playable player that is running; the
                // player is closed and dropped whatever its state.
                if (playable && player != null && player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }
                    try {
                        player.deallocate();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception exception) {
            }
            // wait until the player has left the started state
            do {
                if (player.getState() != Player.STARTED) {
                    break;
                }
            } while (true);
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
