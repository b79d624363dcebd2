/*
 * Plays background music from resource files through a single javax.microedition.media Player kept
 * in players[0], chosen by a track index into FILE_NAMES. play keeps the open player when the same
 * track is asked for again; otherwise it closes it and builds a new one from the resource bytes.
 * resume restarts the last track, and stop halts and rewinds. playingTrack records the track last
 * started and is reset to -1 when stop finds the player not running.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
    /**
     * Indexed by createPlayer's typeIndex; play passes 0, so music is opened as audio/midi.
     */
    private static final String[] MIME_TYPES = new String[]{"audio/midi", "audio/x-wav", "audio/mpeg",
                                                                "audio/basic", "audio/x-tone-seq"};
    private static final String[] FILE_NAMES = new String[]{
        "win.mid", "lose.mid", "title.mid", "base.mid", "other.mid",
        "other.mid", "boss.mid"
    };
    private static int playingTrack = -1;
    public static final Player[] players = new Player[1];

    private static byte[] readResource(String name) {
        try {
            InputStream in = "".getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).toString());
            byte[] b = new byte[in.available()];
            new DataInputStream(in).readFully(b);
            in.close();
            in = null;
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    private static String fileName(int index) {
        return FILE_NAMES[index];
    }

    public static final int currentTrack() {
        return playingTrack;
    }

    private static String mimeType(int index) {
        return MIME_TYPES[index];
    }

    /**
     * Any failure, including a null data array, returns null instead of throwing.
     */
    private static final Player createPlayer(byte[] data, int typeIndex) {
        String mimeType = mimeType(typeIndex);

        try {
            return Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
        } catch (Throwable e) {
            return null;
        }
    }

    public static final void prefetchAll() {
        try {
            for (int i = 0; i != 0; ++i) {
                String name = fileName(i);
                players[i] = createPlayer(readResource(name), 1);
                players[i].prefetch();
            }
        } catch (Throwable e) {
        }

    }

    public static final void play(int track, boolean looping) {
        if (!GameUtil.musicOn) {
            return;
        }

        int trackId = track;

        try {
            boolean needReopen;
            if (null == players[0]) {
                needReopen = true;
            } else if (trackId == playingTrack) {
                needReopen = false;
            } else {
                needReopen = true;
                players[0].close();
            }

            if (needReopen) {
                String fileName = fileName(trackId);
                players[0] = createPlayer(readResource(fileName), 0);
                players[0].prefetch();
            }

            // If the player is already started nothing changes, including the loop count. stop
            // runs first to rewind and may reset playingTrack, which is why playingTrack is
            // assigned after it.
            if (Player.STARTED != players[0].getState()) {
                stop();
                if (!looping) {
                    players[0].setLoopCount(1);
                } else {
                    players[0].setLoopCount(-1);
                }

                playingTrack = trackId;
                players[0].start();
            }
        } catch (Throwable e) {
        }

    }

    public static final void resume() {
        if (!GameUtil.musicOn) {
            return;
        }

        if (null == players[0]) {
            // With no player the last track is rebuilt: track 2 plays once and every other track
            // loops. If playingTrack is -1 the file lookup throws and play's catch leaves the
            // music off.
            if (playingTrack == 2) {
                play(playingTrack, false);
            } else {
                play(playingTrack, true);
            }

        } else {
            try {
                if (Player.STARTED != players[0].getState()) {
                    players[0].start();
                }
            } catch (Throwable e) {
            }

        }
    }

    public static final void stop() {
        try {
            if (players[0] != null) {
                // playingTrack survives stopping a running player, so a later play of the same
                // track reuses that player; setMediaTime(0) rewinds it, so resume starts from the
                // beginning.
                if (Player.STARTED != players[0].getState()) {
                    playingTrack = -1;
                }

                players[0].stop();
                players[0].setMediaTime(0L);
            }
        } catch (Throwable e) {
        }

    }
}
