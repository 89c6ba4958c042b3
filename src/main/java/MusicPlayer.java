/*
 * Keeps three MIDI tracks in memory and plays one at a time through a single shared Player.
 * loadTracks reads each resource into its fixed buffer and should run before playTrack. playTrack
 * releases any current player and then builds a new one from the chosen buffer. stopTrack is
 * shared with the app's pause handling.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐播放类
 */
public final class MusicPlayer {
    public static final String[] TRACK_PATHS = { "/prologue.mid", "/clang.mid", "/pain.mid" };

    public static Player player;

    /**
     * Fixed-size buffers: bytes past each length are never read.
     */
    public static byte[] prologueData = new byte[3268];
    public static byte[] clangData = new byte[107];
    public static byte[] painData = new byte[447];

    // Reads until the buffer is full or the stream ends, as one read call may fill less.
    private static void readFully(InputStream stream, byte[] buffer) throws IOException {
        // Stops when the buffer is full or read returns 0 or -1; for example, reads of 100 then 7
        // bytes fill the 107-byte buffer.
        for (int n = 0, count; n < buffer.length && (count = stream.read(buffer, n, buffer.length - n)) > 0; n += count) {
        }
    }

    /**
     * 加载音乐
     */
    public static void loadTracks() {
        InputStream stream = null;

        try {
            for (int i = 0; i < TRACK_PATHS.length; i++) {
                stream = Class.forName("MusicPlayer").getClass().getResourceAsStream(TRACK_PATHS[i]);

                if (stream == null) {
                    // A missing resource ends loading, so the tracks after it stay unread.
                    return;
                }

                if (i == 0) {
                    readFully(stream, prologueData);
                } else if (i == 1) {
                    readFully(stream, clangData);
                } else if (i == 2) {
                    readFully(stream, painData);
                }

                stream.close();
            }
        } catch (Exception e) {
        }
    }

    public static final void playTrack(int trackIndex, int loops) {
        // Indices outside 0 to 2 do nothing; index 2 takes the final else branch.
        if (trackIndex < TRACK_PATHS.length && trackIndex >= 0) {
            try {
                // Releasing the old player first keeps at most one player in the static field.
                stopTrack();
                if (trackIndex == 0) {
                    player = Manager.createPlayer(new ByteArrayInputStream(prologueData), "audio/midi");
                } else if (trackIndex == 1) {
                    player = Manager.createPlayer(new ByteArrayInputStream(clangData), "audio/midi");
                } else {
                    player = Manager.createPlayer(new ByteArrayInputStream(painData), "audio/midi");
                }

                player.realize();
                player.prefetch();
                // In MMAPI, -1 loops forever; 0 throws, and the empty catch swallows it.
                player.setLoopCount(loops);
                player.setMediaTime(0L);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static final void stopTrack() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.deallocate();
            player.close();
            // Clearing the field makes later stopTrack calls return early.
            player = null;
        } catch (Exception e) {
        }
    }
}
