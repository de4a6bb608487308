/*
 * Drives the main menu, MenuCanvas, inside the emulator, reached the way the game reaches it.
 * menuAt resets static flags, opens SwitchCanvas(2), waits for the menu and steps right to an
 * item. key sends one key and runs one frame so that it gets handled. Tests check private fields
 * through Emulator.get and check painted pixels. Tests that end the MIDlet run the last frame
 * through frameEndsTheGame, which starts the game again so later tests still have a context.
 * Shared state such as the save record, volume, pause and network prompt is set back by the tests
 * that change it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.AppContext;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuCanvasTest {
    private static final int FIRE = -5;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void game() {
        // Started once for the class; frameEndsTheGame starts it again after ending it.
        Emulator.startGame();
    }

    /** A fresh main menu reached as the game reaches it (SwitchCanvas(2), ListScreen), with item `item` picked. */
    private static MenuCanvas menuAt(int item) {
        // Earlier tests can leave the prompt shown, the game paused or keys down, and any of these
        // would change what the first key does.
        MenuCanvas.showNetworkPrompt = false;
        Startup.paused = false;
        InputHandler.reset();
        AppContext.getInstance().setScreen(new SwitchCanvas(2));
        // Fails unless the menu appears within 20 frames.
        MenuCanvas menu = (MenuCanvas) Emulator.framesUntil(MenuCanvas.class, 20);
        for (int i = 0; i < item; i++) {
            // Each RIGHT moves the selection one item, so item n is reached with n presses from
            // item 0.
            key(RIGHT);
        }
        return menu;
    }

    private static void key(int code) {
        Emulator.key(code);
        // One frame lets the menu handle the key before the caller asserts.
        Emulator.frames(1);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Copies the whole image row by row, with the width as scan length, so two screenshots can
        // be compared with Arrays.equals.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * Runs the frame that ends the MIDlet on a thread of the game's MIDlet context (the frame's closing
     * serviceRepaints never returns once the context is gone), tells whether the context ended, starts anew.
     */
    private static boolean frameEndsTheGame() throws Exception {
        final MIDlet game = AppContext.getInstance().midlet;
        Thread frame = new Thread(new Runnable() {
            public void run() {
                // The frame runs under the game's context, as it would on the phone.
                MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(game));
                Emulator.frames(1);
            }
        });
        // A daemon thread, so a frame that never returns cannot keep the JVM alive.
        frame.setDaemon(true);
        frame.start();
        // Polls for up to 250 × 20 ms = 5 s for the context to disappear.
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(game) != null; i++) {
            Thread.sleep(20L);
        }
        boolean ended = MIDletBridge.getMIDletContext(game) == null;
        // Restarts whether or not the game ended, so the next test has a running game.
        Emulator.startGame();
        return ended;
    }

    @Test
    public void cyclesTheNineItemsBothWays() throws Exception {
        MenuCanvas menu = menuAt(0);
        key(LEFT);
        // LEFT from item 0 wraps to 8. RIGHT wraps back to 0, and the repaint must differ.
        assertEquals(8, Emulator.get(menu, "selectedIndex"));
        int[] last = pixels(Emulator.paint());
        key(RIGHT);
        assertEquals(0, Emulator.get(menu, "selectedIndex"));
        assertFalse(Arrays.equals(last, pixels(Emulator.paint())));
    }

    @Test
    public void newGameStopsTheMusicAndOpensTheDreamMap() throws Exception {
        menuAt(0);
        key(FIRE);
        // New game clears the current track and shows SwitchCanvas. Three frames later the map is
        // the dream with no save data.
        assertNull(MusicPlayer.getCurrent());
        assertTrue(Emulator.screen() instanceof SwitchCanvas);
        Emulator.frames(3);
        RolePlayingCanvas map = (RolePlayingCanvas) Emulator.screen();
        assertEquals(Boolean.TRUE, Emulator.get(map, "isDream"));
        assertNull(Emulator.get(map, "saveData"));
    }

    @Test
    public void loadListsTheThreeSlotsAndOpensAFilledOne() throws Exception {
        // Writes a slot-1 title record: the thumbnail length, 1600 magenta pixels, a timestamp and
        // three strings. Share.loadConfig then sees slot 1 as filled.
        int[] thumbnail = new int[1600];
        Arrays.fill(thumbnail, 0xffff00ff);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(thumbnail.length);
        for (int i = 0; i < thumbnail.length; i++) {
            out.writeInt(thumbnail[i]);
        }
        out.writeLong(System.currentTimeMillis());
        out.writeUTF("taixumenhuayan");
        out.writeUTF("taixumenhuayan");
        out.writeUTF("taixumenhuayan");
        RecordStore store = RecordStore.openRecordStore("/GYKD_TITLE1", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        try {
            // Loaded after the record is written, so Share.titles[1] picks the record up.
            Share.loadConfig();
            MenuCanvas menu = menuAt(1);
            key(FIRE);
            // Rows are 54 px apart. Slot 1's thumbnail (row 1) shows magenta while row 0 does not,
            // and 0xffffb0 at x + 140 marks the selected row, which starts at row 0.
            int x = 32 + Share.systemBoxMaxHMargin + 10;
            int y = 58 + Share.systemBoxMaxVMargin + 10;
            Image shot = Emulator.paint();
            assertEquals(0xff00ff, Emulator.pixel(shot, x + 23, y + 54 + 23));
            assertNotEquals(0xff00ff, Emulator.pixel(shot, x + 23, y + 23));
            assertEquals(0xffffb0, Emulator.pixel(shot, x + 140, y + 2));
            // UP from row 0 wraps to row 2. FIRE on that empty slot keeps the menu as it is.
            key(UP);
            assertEquals(0xffffb0, Emulator.pixel(Emulator.paint(), x + 140, y + 2 * 54 + 2));
            key(FIRE);
            assertSame(menu, Emulator.screen());
            key(RIGHT_SOFT);
            assertEquals(1, Emulator.get(menu, "state"));
            key(FIRE);
            // The list reopens with the cursor still on row 2, so two DOWNs wrap 2 → 0 → 1, back
            // onto the filled slot.
            key(DOWN);
            key(DOWN);
            assertEquals(0xffffb0, Emulator.pixel(Emulator.paint(), x + 140, y + 54 + 2));
            key(LEFT_SOFT);
            Emulator.frames(3);
            RolePlayingCanvas map = (RolePlayingCanvas) Emulator.screen();
            // The map gets the very object loaded into Share.titles[1], and it is not a dream.
            assertSame(Share.titles[1], Emulator.get(map, "saveData"));
            assertEquals(Boolean.FALSE, Emulator.get(map, "isDream"));
        } finally {
            // Removes the record and the cached title so other tests see slot 1 empty.
            RecordStore.deleteRecordStore("/GYKD_TITLE1");
            Share.titles[1] = null;
        }
    }

    @Test
    public void gameCircleAndRecommendedAskForTheNetworkThenHandBack() throws Exception {
        MenuCanvas menu = menuAt(2);
        // FIRE on item 2 asks for the network first. RIGHT_SOFT declines, which hides the prompt
        // without pausing.
        key(FIRE);
        assertTrue(MenuCanvas.showNetworkPrompt);
        key(RIGHT_SOFT);
        assertFalse(MenuCanvas.showNetworkPrompt);
        assertFalse(Startup.paused);
        key(FIRE);
        // Accepting pauses the game and stops the music after one frame; '*' resumes and replays
        // /fm.mid.
        key(LEFT_SOFT);
        Emulator.frames(1);
        // the portal stand-in hands back at once (ErrorReporter): 按*键继续, the music held
        assertTrue(Startup.paused);
        assertEquals(Boolean.FALSE, Emulator.get(MusicPlayer.class, "playing"));
        key('*');
        assertFalse(Startup.paused);
        assertEquals("/fm.mid", MusicPlayer.getCurrent());
        assertEquals(Boolean.TRUE, Emulator.get(MusicPlayer.class, "playing"));
        // Once allowed, FIRE pauses straight away with no prompt. Item 3 changes nothing.
        key(FIRE);
        // network allowed now: straight to the portal (StartupCallback)
        assertTrue(Startup.paused);
        key('*');
        key(RIGHT);
        key(FIRE);
        // 精品推荐 has no callback: the menu stays as it is
        assertFalse(Startup.paused);
        assertFalse(MenuCanvas.showNetworkPrompt);
        assertSame(menu, Emulator.screen());
    }

    @Test
    public void moreGamesAsksThePlatformThenEndsTheGame() throws Exception {
        MenuCanvas menu = menuAt(4);
        AppContext app = AppContext.getInstance();
        MIDlet midlet = app.midlet;
        // With no MIDlet the request fails on the first FIRE, so the menu and the context both
        // survive.
        app.midlet = null;
        key(FIRE);
        // platformRequest threw: the menu stays
        app.midlet = midlet;
        assertSame(menu, Emulator.screen());
        assertTrue(MIDletBridge.getMIDletContext(midlet) != null);
        // Emulator.key only queues the key, so the frame that ends the game runs on the game's
        // context thread.
        Emulator.key(FIRE);
        assertTrue(frameEndsTheGame());
    }

    @Test
    public void settingsBarsFollowAndSetTheVolume() throws Exception {
        // Starting at 100 shows 4 bars. Each LEFT takes 25 off: one gives 75, four give 0 and
        // mute. RIGHT then unmutes at 25.
        MusicPlayer.setVolume(100);
        MenuCanvas menu = menuAt(5);
        key(FIRE);
        assertEquals(4, Emulator.get(menu, "volumeLevel"));
        key(LEFT);
        assertEquals(75, MusicPlayer.getVolume());
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(0, Emulator.get(menu, "volumeLevel"));
        assertTrue(MusicPlayer.isMuted());
        key(RIGHT);
        assertFalse(MusicPlayer.isMuted());
        assertEquals(25, MusicPlayer.getVolume());
        key(RIGHT_SOFT);
        assertEquals(1, Emulator.get(menu, "state"));
        // The volume is static, so it is set back for later tests.
        MusicPlayer.setVolume(100);
    }

    @Test
    public void helpAndAboutScrollALineATickWhileHeld() throws Exception {
        MenuCanvas menu = menuAt(6);
        key(FIRE);
        String[] lines = (String[]) Emulator.get(menu, "textLines");
        assertSame(Emulator.get(menu, "helpLines"), lines);
        // The largest offset the help can scroll to is its line count minus the lines that fit.
        int most = lines.length - ((Integer) Emulator.get(menu, "visibleLines")).intValue();
        assertTrue("the help text needs more lines than the screen holds", most > 0);
        Emulator.press(DOWN);
        Emulator.frames(1);
        // While DOWN is held the offset grows by one line per frame.
        assertEquals(1, Emulator.get(menu, "scrollOffset"));
        Emulator.frames(most + 2);
        // most + 2 more frames prove that the offset stops at most.
        assertEquals(most, Emulator.get(menu, "scrollOffset"));
        Emulator.release(DOWN);
        Emulator.press(UP);
        Emulator.frames(1);
        Emulator.release(UP);
        Emulator.frames(1);
        // A single frame of UP scrolls back exactly one line.
        assertEquals(most - 1, Emulator.get(menu, "scrollOffset"));
        key(RIGHT_SOFT);
        key(RIGHT);
        key(FIRE);
        assertSame(Emulator.get(menu, "aboutLines"), Emulator.get(menu, "textLines"));
        // Opening about resets the offset. Since its text fits on the screen, holding DOWN leaves
        // the offset at 0.
        assertEquals(0, Emulator.get(menu, "scrollOffset"));
        Emulator.press(DOWN); // the about text fits on the screen: nothing to scroll
        Emulator.frames(2);
        Emulator.release(DOWN);
        assertEquals(0, Emulator.get(menu, "scrollOffset"));
    }

    @Test
    public void exitAsksFirstThenEndsTheGame() throws Exception {
        MenuCanvas menu = menuAt(8);
        key(FIRE);
        // FIRE on exit only asks, and RIGHT_SOFT cancels the question. A second FIRE followed by
        // LEFT_SOFT confirms, and that frame ends the game.
        assertEquals(Boolean.TRUE, Emulator.get(menu, "confirmExit"));
        key(RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Emulator.get(menu, "confirmExit"));
        key(FIRE);
        Emulator.key(LEFT_SOFT);
        assertTrue(frameEndsTheGame());
    }
}
