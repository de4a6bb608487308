/*
 * Drives the running game through the screens that SwitchCanvas hands off to, and checks what each
 * one paints and when it moves on. The game is started once per class and reaches MenuScreen
 * before any test runs. Each test then installs its own screen through AppContext, so the tests
 * share one game loop and must not leave it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.AppContext;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SwitchCanvasTest {
    @BeforeClass
    public static void game() {
        Emulator.startGame();
        Emulator.framesUntil(MenuScreen.class, 10);
        Share.initShareAnimation();
    }

    @Test
    public void logoShowsTheScaledImageForTwoSecondsThenTheIntro() {
        AppContext.getInstance().setScreen(new SwitchCanvas(0));
        Emulator.framesUntil(LogoCanvas.class, 10);
        long shown = System.currentTimeMillis();
        // /logo/et.png is 256x256: scaled to the 240 px width, centred, on white
        Image shot = Emulator.paint();
        // Column 120 is mid-width; row 36 is still white background and row 44 is not, so the
        // scaled image's top edge lies between the two.
        assertEquals(0xffffff, Emulator.pixel(shot, 120, 36));
        assertNotEquals(0xffffff, Emulator.pixel(shot, 120, 44));
        // Five frames later the logo is still up, so it leaves after a time and not after a count
        // of frames.
        Emulator.frames(5);
        assertTrue(Emulator.screen() instanceof LogoCanvas);
        Emulator.waitForScreen(MenuScreen.class, 4000);
        // The start time is taken only after the logo appears, so a 100 ms margin under two
        // seconds absorbs that delay.
        assertTrue(System.currentTimeMillis() - shown >= 1900);
    }

    @Test
    public void endWipesInTheWordsThenReturnsToTheMenu() {
        AppContext.getInstance().setScreen(new SwitchCanvas(3));
        Emulator.framesUntil(EndCanvas.class, 10);
        Emulator.frames(10);
        // the first words (entry 0 of /end_words.bin, frame 0 of /end_words.ant at x 40, y 88) come in from the left
        Image shot = Emulator.paint();
        // Ten frames in, x 44 is drawn but x 190 is still black, so the wipe has not yet crossed
        // the screen.
        assertNotEquals(0, Emulator.pixel(shot, 44, 92));
        assertEquals(0, Emulator.pixel(shot, 190, 92));
        Emulator.framesUntil(MenuCanvas.class, 600);
    }

    @Test
    public void listScreenPausesAndResumesTheLoop() throws Exception {
        // The private paused flag is read by reflection, so renaming that field breaks this test.
        Field paused = AppContext.class.getDeclaredField("paused");
        paused.setAccessible(true);
        ListScreen list = new ListScreen();
        list.resume();
        assertFalse(paused.getBoolean(AppContext.getInstance()));
        list.pause();
        assertTrue(paused.getBoolean(AppContext.getInstance()));
        // Resumed again so the shared loop is not left paused for tests that run after this one.
        list.resume();
    }
}
