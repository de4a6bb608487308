// Missing project class: background music (MIDI resources) through javax.microedition.media; silent where the platform has no sound.
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One track at a time. load(path) makes it current (null unloads), play() starts it with the loop
 * count set by setLoopCount (-1 = forever; kept across loads), stop() stops and rewinds it.
 * While muted nothing sounds; un-muting starts again a track that was playing. Any platform failure
 * (no sound device, bad file) leaves the player silent and the game running; getCurrent() still tells
 * the loaded path.
 */
public final class MusicPlayer implements PlayerListener {
    private static final MusicPlayer listener = new MusicPlayer();
    private static String current;
    private static Player player;
    private static int loopCount = 1;
    private static boolean muted;
    private static int volume = 100;
    private static boolean playing;
    private static boolean ended;

    private MusicPlayer() {
    }

    public static synchronized void load(String path) {
        if (path != null && path.equals(current) && player != null) {
            return;
        }
        close();
        current = path;
        if (path != null) {
            open();
        }
    }

    public static synchronized void play() {
        playing = true;
        ended = false;
        if (player == null || muted) {
            return;
        }
        try {
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(loopCount == 0 ? 1 : loopCount);
                applyVolume();
                player.start();
            }
        } catch (Exception e) {
            System.out.println("MusicPlayer.play(" + current + "): " + e);
        }
    }

    public static synchronized void play(String path) {
        load(path);
        play();
    }

    public static synchronized void play(int loops) {
        setLoopCount(loops);
        play();
    }

    public static synchronized void stop() {
        playing = false;
        halt();
    }

    public static synchronized void setLoopCount(int loops) {
        loopCount = loops;
    }

    public static synchronized void setMuted(boolean mute) {
        muted = mute;
        if (mute) {
            halt();
        } else if (playing) {
            play();
        }
    }

    public static synchronized boolean isMuted() {
        return muted;
    }

    public static synchronized int getVolume() {
        return volume;
    }

    public static synchronized void setVolume(int level) {
        volume = level < 0 ? 0 : (level > 100 ? 100 : level);
        applyVolume();
    }

    /** Per-frame pump: a track that ended after its loops counts as stopped; one the platform stopped is started again. */
    public static synchronized void update() {
        if (!playing || muted || player == null) {
            return;
        }
        if (ended) {
            playing = false;
            ended = false;
            halt();
        } else if (player.getState() != Player.STARTED) {
            play();
        }
    }

    public static synchronized String getCurrent() {
        return current;
    }

    public void playerUpdate(Player source, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            synchronized (MusicPlayer.class) {
                if (source == player) {
                    ended = true;
                }
            }
        }
    }

    private static void open() {
        InputStream in = MusicPlayer.class.getResourceAsStream(current);
        if (in == null) {
            System.out.println("MusicPlayer.load: no resource " + current);
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(listener);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            System.out.println("MusicPlayer.load(" + current + "): " + e);
            close();
        }
    }

    private static void halt() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0L);
        } catch (Exception e) {
            System.out.println("MusicPlayer.stop(): " + e);
        }
    }

    private static void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                System.out.println("MusicPlayer.close(): " + e);
            }
            player = null;
        }
        ended = false;
    }

    private static void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
            System.out.println("MusicPlayer.setVolume(" + volume + "): " + e);
        }
    }
}
