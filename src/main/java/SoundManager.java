/*
 * Plays the game's sounds through javax.microedition.media. Sound id n is the resource /sndn.wav;
 * a missing resource, sound switched off or a device that cannot play it leaves the game silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    boolean enabled = true;
    private Player player;

    public final boolean isAvailable(int id) {
        InputStream in = open(id);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return true;
    }

    private InputStream open(int id) {
        return enabled ? MM.getResource("/snd" + id + ".wav") : null;
    }

    /**
     * Plays sound id, loops times; -1 repeats it until stop.
     */
    public final void play(int id, int loops) {
        InputStream in = open(id);
        if (in == null) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
