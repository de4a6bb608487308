/*
 * Checks that MusicPlayer keeps working in the emulator with no sound and with a missing track.
 * Every call must return without throwing. play records the track name whether or not the file
 * exists, the volume survives stop and mute changes, and load(null) clears the current track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicPlayerTest {

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Test
    public void keepsWorkingSilentlyWithoutSoundOrFile() {
        MusicPlayer.setLoopCount(-1);
        MusicPlayer.play("/fm.mid");
        MusicPlayer.update();
        MusicPlayer.setVolume(50);
        MusicPlayer.setMuted(true);
        MusicPlayer.setMuted(false);
        MusicPlayer.stop();
        assertEquals("/fm.mid", MusicPlayer.getCurrent());
        // A track that does not exist is still recorded as current.
        MusicPlayer.play("/no_such_track.mid");
        assertEquals("/no_such_track.mid", MusicPlayer.getCurrent());
        assertEquals(50, MusicPlayer.getVolume());
        MusicPlayer.load(null);
        assertNull(MusicPlayer.getCurrent());
    }
}
