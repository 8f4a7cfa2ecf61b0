package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one MIDI track at a time from /music/<track>.mid. Any failure of the media
 * API is swallowed, so the game goes on without sound.
 */
public final class SessionManager {
    /** The track and loop count playing now; -1 when nothing plays. */
    public int track = -1;
    public int loops = -1;
    private Player player;
    private int volume = 100;

    /** Plays a track; loops -1 repeats it forever, a negative track plays nothing. */
    public final void play(int track, int loops) {
        // Stopping first resets track and loops to -1, so a negative track leaves both at -1.
        stop();
        if (track < 0) {
            return;
        }
        // These are set before the player is built, so they name the track even when loading it
        // fails.
        this.track = track;
        this.loops = loops;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // Applies the kept level. It must come after realize(), since a player's controls are
            // only available once it is realized.
            setVolume(volume);
            player.start();
        } catch (Throwable e) {
        }
    }

    /** Ends the track and frees the player. */
    public final void stop() {
        // Cleared even when no player exists.
        track = loops = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public final void pause() {
        if (player != null) {
            try {
                // Pause keeps the player and the track, so resume() starts again from the same
                // point.
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public final void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    public final void close() {
        stop();
    }

    /** Sets the level, 0 to 100, for this track and the next ones. */
    public final void setVolume(int level) {
        volume = level;
        if (player != null) {
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
            } catch (Throwable e) {
            }
        }
    }

    public final boolean isPlaying() {
        // False after pause(), since the player then leaves the STARTED state.
        return player != null && player.getState() == Player.STARTED;
    }
}
