/*
 * Plays one MIDI resource at a time through a single shared player, loading songs on background
 * threads so callers do not wait on the media system. playSong stores the requested song and loop
 * count in static fields, and the worker threads read them back through getters when they run.
 * transitioning is true while a worker loads, starts or closes the player. currentSong holds the
 * song last loaded for playback, so a repeat request for the song already playing is ignored;
 * stopPlayback and resetPlayback set it back to -1.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;
    /**
     * Set to true once loadSong has run, even when the player could not be created; the next load
     * then closes first.
     */
    private boolean isLoaded = false;
    private static MidiPlayer instance = new MidiPlayer();
    public static boolean transitioning;
    private static int currentSong = -1;
    private static int songIndex;
    private static int loopCount;

    public final void loadSong(String path) {
        // Any earlier player is stopped and closed before the new one replaces it.
        if (this.isLoaded) {
            this.close();
        }

        InputStream input = GameCanvas.openResource(path.getClass(), path);
        try {
            this.player = Manager.createPlayer(input, "audio/midi");
            this.player.realize();
        } catch (Exception ex) {
            // On failure the player stays null, so isPlaying reports false and play takes its
            // error path.
            System.out.println("" + ex);
        }

        VolumeControl volumeControl;
        // The volume is set to 70 on the control's 0 to 100 scale, only when the control exists.
        if (this.player != null && (volumeControl = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
            volumeControl.setLevel(70);
        }

        this.isLoaded = true;
    }

    public final void play(int loops) {
        try {
            // A player that has already started is left running, and the new loop count applies
            // only to a fresh start.
            if (!this.isPlaying()) {
                this.player.setLoopCount(loops);
                this.player.start();
            }

        } catch (Exception ex) {
            // Errors, including a null player, are appended to the shared error text. The player
            // is then closed so the next load starts fresh.
            GameCanvas2.mediaErrors = GameCanvas2.mediaErrors + "MediaException: " + ex;
            this.close();
        }
    }

    public final void stop() {
        try {
            if (this.isPlaying()) {
                this.player.stop();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void close() {
        // A MediaException from stop is only printed, so close still runs.
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }

            this.player.close();
        }

        this.player = null;
        this.isLoaded = false;
    }

    public final boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    // Carga la primera canción sin iniciarla.
    public static void loadDefault() {
        instance.loadSong(GameUtils.soundPaths[0]);
    }

    public static void playSong(int song, int loops) {
        // Stored before the sound check, so the last request is kept even while sound is off.
        loopCount = loops;
        songIndex = song;

        if (!GameCanvas2.soundOn) {
            return;
        }
        if (instance.isPlaying()) {
            // A request for the song already playing does nothing. Any other song is loaded by a
            // worker thread, and loadSong closes the current player first.
            if (currentSong != songIndex) {
                new Thread() {
                    public final void run() {
                        MidiPlayer.transitioning = true;
                        MidiPlayer.setCurrentSong(MidiPlayer.getSongIndex());
                        MidiPlayer.getInstance().loadSong(GameUtils.soundPaths[MidiPlayer.getSongIndex()]);
                        MidiPlayer.getInstance().play(MidiPlayer.getLoopCount());
                        MidiPlayer.transitioning = false;
                    }
                }.start();
            }
        } else {
            // When nothing is playing, the song is always reloaded, even if it matches
            // currentSong.
            new Thread() {
                public final void run() {
                    MidiPlayer.transitioning = true;
                    MidiPlayer.setCurrentSong(MidiPlayer.getSongIndex());
                    MidiPlayer.getInstance().loadSong(GameUtils.soundPaths[MidiPlayer.getSongIndex()]);
                    MidiPlayer.getInstance().play(MidiPlayer.getLoopCount());
                    MidiPlayer.transitioning = false;
                }
            }.start();
        }
    }

    public static void stopPlayback() {
        (new Thread() {
            public final void run() {
                // Runs on its own thread and does nothing unless the player has actually started.
                if (!MidiPlayer.getInstance().isPlaying()) {
                    return;
                }
                MidiPlayer.transitioning = true;
                if (MidiPlayer.getInstance() != null) {
                    MidiPlayer.getInstance().stop();
                    MidiPlayer.getInstance().close();
                }

                MidiPlayer.setCurrentSong(-1);
                MidiPlayer.transitioning = false;
            }
        }).start();
    }

    /**
     * Same steps as stopPlayback but on the caller's thread, so playback has stopped by the time
     * it returns.
     */
    public static void resetPlayback() {
        if (!instance.isPlaying()) {
            return;
        }
        transitioning = true;
        if (instance != null) {
            instance.stop();
            instance.close();
        }

        currentSong = -1;
        transitioning = false;
    }

    public static int setCurrentSong(int song) {
        return currentSong = song;
    }

    public static int getSongIndex() {
        return songIndex;
    }

    public static MidiPlayer getInstance() {
        return instance;
    }

    public static int getLoopCount() {
        return loopCount;
    }
}
