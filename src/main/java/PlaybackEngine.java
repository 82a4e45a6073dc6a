import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Music through MMAPI: one player per music resource (/<id>, audio/midi), one of them current.
 * A player that fails leaves the game silent; its time then stays at 0.
 */
public final class PlaybackEngine implements PlayerListener {

    private final Hashtable players = new Hashtable();
    private int current = -1;
    private boolean finished = false;

    /**
     * Stops and drops every player.
     */
    public void reset() {
        stop();
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        players.clear();
        current = -1;
    }

    public void loadAll(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            load(ids[i]);
        }
    }

    /**
     * Creates the player of a resource unless it is loaded; a player closed at the end of its
     * media is created anew.
     */
    public void load(int id) {
        Player player = (Player) players.get(new Integer(id));
        if (player != null && player.getState() != Player.CLOSED) {
            return;
        }
        try {
            player = Manager.createPlayer(Resources.openResource(id), "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            players.put(new Integer(id), player);
        } catch (Exception e) {
            e.printStackTrace();
            players.remove(new Integer(id));
        }
    }

    /**
     * Makes id the current music, stopping any other; restart or resume starts it.
     */
    public void play(int id) {
        if (id != current) {
            stop();
        }
        current = id;
        load(id);
    }

    public void restart() {
        resume(current, 1, 0);
    }

    public void stop() {
        Player player = currentPlayer();
        finished = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops where the music is; resume goes on from a given time.
     */
    public void pause() {
        stop();
    }

    /**
     * Plays id from time (microseconds), loops times.
     */
    public void resume(int id, int loops, long time) {
        stop();
        current = id;
        load(id);
        Player player = currentPlayer();
        if (player != null) {
            try {
                player.setLoopCount(loops);
                player.setMediaTime(time);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The media time of the current music in microseconds.
     */
    public long getTime() {
        Player player = currentPlayer();
        return player == null ? 0 : player.getMediaTime();
    }

    /**
     * True once the current music has reached its end, until it is started again.
     */
    public boolean isFinished() {
        return finished;
    }

    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && player == currentPlayer()) {
            finished = true;
        }
    }

    private Player currentPlayer() {
        return (Player) players.get(new Integer(current));
    }
}
