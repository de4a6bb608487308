/*
 * Drives AppContext through the test Emulator with a screen that logs each hook it gets, checking
 * the order of the loading steps, that a replaced screen is hidden and gets no further calls, and
 * how raw key codes become engine key bits. The emulator starts once for the class, and each test
 * puts a new screen in place with setScreen.
 */
import static org.junit.Assert.assertEquals;

import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import javax.microedition.lcdui.Graphics;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppContextTest {

    /** A screen that writes down every hook call; resource 0 fails once before it loads. */
    static class Recorder extends BaseCanvas {
        final StringBuffer log = new StringBuffer();
        BaseCanvas next;
        /**
         * Makes loadResource(0) return false on its first call only, so the log shows that step
         * being tried again.
         */
        private boolean failedOnce;

        private void note(String s) {
            log.append(s).append(' ');
        }

        public void initialize() {
            note("init");
        }

        public int getResourceCount() {
            note("count");
            return 2;
        }

        public boolean loadResource(int i) {
            note("load" + i);
            if (i == 0 && !failedOnce) {
                failedOnce = true;
                return false;
            }
            return true;
        }

        public void show() {
            note("show");
        }

        public void paint(Graphics g) {
            note("paint");
        }

        public void paintLoading(Graphics g, int loaded, int total) {
            note("loading" + loaded + "/" + total);
        }

        public void update() {
            note("update");
            // Switching screens from inside update is the case the replacement test checks, with a
            // repaint asked for right after setScreen.
            if (next != null) {
                AppContext.getInstance().setScreen(next);
                AppContext.getInstance().repaint();
            }
        }

        public void onKeyPressed(int keyBits, int keyCode) {
            note("key" + keyBits + "," + keyCode);
        }

        public void onHide() {
            note("hide");
        }
    }

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    /**
     * Runs four frames so a fresh screen is past loading, then empties its log so a test sees only
     * what comes after show.
     */
    private static Recorder loaded() {
        Recorder screen = new Recorder();
        AppContext.getInstance().setScreen(screen);
        Emulator.frames(4);
        screen.log.setLength(0);
        return screen;
    }

    @Test
    public void loadsAScreenStepByStepThenUpdatesIt() {
        Recorder screen = new Recorder();
        AppContext.getInstance().setScreen(screen);
        Emulator.press('5');
        for (int i = 0; i < 5; i++) {
            Emulator.frames(1);
            Emulator.paint();
        }
        // Five frame and paint pairs: the failed load0 is repeated before load1, loading0/2 is
        // painted before each try of resource 0, and show is followed by paint, update and paint.
        // No key entry appears, so the '5' pressed while loading never reaches onKeyPressed.
        assertEquals("init count loading0/2 load0 loading0/2 load0 loading1/2 load1 show paint "
                + "update paint ", screen.log.toString());
    }

    @Test
    public void aReplacedScreenIsHiddenAndNeverUpdatedOrPaintedAgain() {
        Recorder first = loaded();
        Recorder second = new Recorder();
        first.next = second;
        Emulator.frames(1);
        Emulator.paint();
        Emulator.frames(1);
        // The old screen logs hide after its last update and gets no paint; the new one has only
        // begun loading.
        assertEquals("update hide ", first.log.toString());
        assertEquals("init count ", second.log.toString());
    }

    @Test
    public void translatesRawKeyCodesToEngineKeyBits() {
        Recorder screen = loaded();
        int[] codes = {-5, -1, -2, -3, -4, '0', '1', '9', '*', '#', -6, -21, -7, -22, 99};
        for (int i = 0; i < codes.length; i++) {
            Emulator.press(codes[i]);
        }
        Emulator.frames(1);
        // Keys pressed between frames are handed over before that frame's update. Digit d gives 32
        // << d ('0' is 32, '9' is 16384); -6 and -21 share one bit, as do -7 and -22, and an
        // unknown code such as 99 gives 0.
        assertEquals("key1,-5 key2,-1 key4,-2 key8,-3 key16,-4 key32,48 key64,49 key16384,57 key32768,42 "
                + "key65536,35 key131072,-6 key131072,-21 key262144,-7 key262144,-22 key0,99 update ",
                screen.log.toString());
    }

    @Test
    public void gameActionTurnsKeypadDigitsIntoDirectionsAndFire() {
        AppContext app = AppContext.getInstance();
        // Digits 2, 8, 4 and 6 map to the up, down, left and right bits (2, 4, 8, 16) and 5 to
        // fire (1), the same bits keys -1 to -5 give above; the '*' bit 32768 comes back
        // unchanged.
        assertEquals(2, app.getGameAction(32 << 2));
        assertEquals(4, app.getGameAction(32 << 8));
        assertEquals(8, app.getGameAction(32 << 4));
        assertEquals(16, app.getGameAction(32 << 6));
        assertEquals(1, app.getGameAction(32 << 5));
        assertEquals(32768, app.getGameAction(32768));
    }
}
