package tools;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import ui.game.GameView;

/**
 * Background music from a MIDI resource. The player is made ready but not started; on any error
 * it stays null and every method does nothing.
 */
public final class MidiPlayer {

    private Player player;

    /**
     * @param path      class-path resource, e.g. "/sound/1.mid"
     * @param unused    always 0 at the call sites
     * @param loopCount MMAPI loop count, -1 loops for ever
     */
    public MidiPlayer(String path, int unused, int loopCount) {
        try {
            InputStream in = GameView.openResource(MidiPlayer.class, path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            player = null;
        }
    }

    public void play() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
