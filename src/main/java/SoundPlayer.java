/*
 * Plays one sound at a time through the MIDP media API: play stops and closes the previous Player,
 * builds a new one from the resource for the id and starts it, looping forever on request.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    private static Player currentPlayer = null;

    private static Player createPlayer(int id) {
        Player player = null;
        String mime;
        // Bits 24 to 28 of id select the MIME type: two values give MIDI and MPEG, and any other
        // gives WAV.
        int kind = id & 0x1F000000;
        if (kind == 184549376) {
            mime = "audio/midi";
        } else if (kind == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }

        try {
            player = Manager.createPlayer(Strings.openStream(id), mime);
        } catch (Exception ignored) {
        }

        return player;
    }

    public static void play(int id, boolean loop) {
        if (!musicEnabled || id == 0) {
            return;
        }

        stop();
        currentPlayer = createPlayer(id);
        Player player = currentPlayer;

        // Any exception from setup or start is swallowed, so play never throws.
        try {
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception ignored) {
        }
    }

    public static void stop() {
        Player player = currentPlayer;
        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception ignored) {
        }

        // close runs even when stop threw.
        player.close();
        currentPlayer = null;
    }
}
