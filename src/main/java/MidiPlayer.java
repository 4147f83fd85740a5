/*
 * Loads a title tune and an in-game tune from MIDI resources when constructed, then starts, stops
 * and pauses them, gated by the music flag. Media and I/O errors are caught and ignored
 * throughout.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer {
    Player titlePlayer;
    Player inGamePlayer;
    boolean effectsEnabled = true;
    boolean musicEnabled = true;
    /**
     * Stays true after one start or a stopTitle call, so the title tune plays at most once until
     * enableMusic clears it.
     */
    boolean titlePlayed = false;
    /**
     * Set when pauseInGame stops a running track and cleared when playInGame starts it.
     */
    boolean inGamePaused = false;

    public MidiPlayer() {
        loadTitleMusic();
        loadInGameMusic();
    }

    public void enableEffects() { effectsEnabled = true; }
    public void disableEffects() { effectsEnabled = false; }
    public void enableMusic() { musicEnabled = true; titlePlayed = false; }
    public void disableMusic() { musicEnabled = false; }

    private void loadTitleMusic() {
        try {
            titlePlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/titel.mid"), "audio/midi");
            // Realizing then prefetching moves the player through its states ahead of time, which
            // shortens the delay when start is called.
            titlePlayer.realize();
            titlePlayer.prefetch();
            // A loop count of 1 plays the title tune once.
            titlePlayer.setLoopCount(1);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    private void loadInGameMusic() {
        try {
            inGamePlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/ingame.mid"), "audio/midi");
            inGamePlayer.realize();
            inGamePlayer.prefetch();
            // A loop count of -1 repeats the in-game tune indefinitely.
            inGamePlayer.setLoopCount(-1);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    // Sound effects are not implemented; this does nothing.
    public void playEffect(int effect) { if (effectsEnabled) {} }

    public void playTitle() {
        if (musicEnabled && !titlePlayed) {
            try {
                titlePlayed = true;
                titlePlayer.start();
            } catch (MediaException e) {
            }
        }
    }

    public void playInGame() {
        // Skipping an already started player avoids a redundant start; a stopped player resumes
        // from where it stopped.
        if (musicEnabled && inGamePlayer.getState() != Player.STARTED) {
            inGamePaused = false;
            try {
                inGamePlayer.start();
            } catch (MediaException e) {
            }
        }
    }

    public void stopTitle() {
        titlePlayed = true;
        try {
            titlePlayer.stop();
        } catch (MediaException e) {
        }
    }

    public void pauseInGame() {
        // Only a running track is stopped, so inGamePaused is never set when nothing was playing.
        if (inGamePlayer.getState() == Player.STARTED) {
            inGamePaused = true;
            try {
                inGamePlayer.stop();
            } catch (MediaException e) {
            }
        }
    }
}
