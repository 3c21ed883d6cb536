/*
 * Plays one sound at a time through the MMAPI, stopping any previous player before starting the
 * next. A sound's bytes come from a name-matched in-memory cache when present, otherwise from a
 * jar resource. Errors during playback setup or shutdown are swallowed, so a failed sound simply
 * stays silent. All state is static.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private static boolean enabled = true;
    private static Player player = null;
    /**
     * Names paired by index with soundData; a null entry never matches in play because
     * name.equals(null) is false.
     */
    private static String[] soundCache = new String[32];
    private static byte[][] soundData = new byte[32][];

    /**
     * Creates a new instance of SoundPlayer
     */
    public SoundPlayer() {
    }

    private static DataInputStream openStream(String filename) {
        // The leading slash makes the path absolute within the jar.
        return new DataInputStream(cMIDlet.app.getClass().getResourceAsStream("/" + filename));
    }

    public static void setEnabled(boolean enabled) {
        SoundPlayer.enabled = enabled;
    }

    public static void play(String name, boolean loop) {
        if (enabled) {
            // Stopping first leaves a single active player, since the static field is overwritten.
            SoundPlayer.stop();
            // Look for a preloaded copy of the sound:
            int idx = -1;
            for (int i = 0; i < soundCache.length; i++) {
                if (name.equals(soundCache[i])) {
                    idx = i;
                    break;
                }
            }
            InputStream stream = (idx >= 0) ? new ByteArrayInputStream(soundData[idx]) : openStream(name);
            SoundPlayer.startPlayer(name, stream, loop);
        }
    }

    private static void startPlayer(String resName, InputStream stream, boolean loop) {

        try {
            // Names ending in ".ws" (any case) are played as WAV; all others as MIDI.
            player = Manager.createPlayer(stream, (resName.toLowerCase().endsWith(".ws")) ? "audio/x-wav" : "audio/midi");
            if (loop) {
                // A loop count of -1 repeats the sound until it is stopped.
                player.setLoopCount(-1);
            }
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stop() {
        try {
            if (player != null) {
                player.stop();
                // Freeing and closing the player, then nulling the field, makes a repeated stop
                // harmless.
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }
}
