/*
 * Plays one MIDI track at a time through a single MIDP Player, closing it before another track
 * loads. currentTrack keeps the last request even while sound is off, so resume and the settings
 * screen can start that track later.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music: one MIDP Player on /snd/<track>.mid. Nothing plays while Input.soundOn is false.
 */
public final class Sound {
    static int currentTrack = 0;
    private static Player player;
    /**
     * The track the open player was made for; -1 before any player is made.
     */
    private static int playing = -1;

    static void play(int track, int loops) {
        currentTrack = track;
        if (!Input.soundOn) {
            return;
        }
        try {
            // Asking for the loaded track again only resets the loop count and starts it, without
            // reloading.
            if (player == null || playing != track) {
                if (player != null) {
                    player.close();
                }
                player = Manager.createPlayer(Sound.class.getResourceAsStream("/snd/" + track + ".mid"), "audio/midi");
                player.realize();
                playing = track;
            }
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // Dropping the player makes the next play rebuild it, whatever playing still holds.
            player = null;
        }
    }

    static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    static void resume() {
        if (Input.soundOn) {
            // A loop count of -1 repeats the track without end.
            play(currentTrack, -1);
        }
    }

    /** Volume 0 turns the sound off, any other value on at that volume. */
    static void setVolume(int volume) {
        Input.soundOn = volume > 0;
        if (!Input.soundOn) {
            pause();
        } else if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
