import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.AppContext;
import org.junit.Test;

public class StartupTest {
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /** Through the splash (星级, 24 ticks) to the sound prompt, answers it, and runs on to the loaded main menu. */
    private static void answerTheSoundPrompt(int softKey) {
        Emulator.framesUntil(MenuScreen.class, 10);
        Emulator.frames(30);
        Emulator.key(softKey);
        Emulator.framesUntil(MenuCanvas.class, 100);
    }

    @Test
    public void startupRunsThroughTheSoundPromptToTheMainMenu() {
        Emulator.startGame();
        answerTheSoundPrompt(LEFT_SOFT);
        assertFalse(MusicPlayer.isMuted());
        assertEquals("/fm.mid", MusicPlayer.getCurrent());
    }

    @Test
    public void theSoundChoiceHoldsOnTheWayToTheMenu() {
        Emulator.startGame();
        AppContext.getInstance().setScreen(new MenuScreen());
        answerTheSoundPrompt(RIGHT_SOFT);
        try {
            assertTrue(MusicPlayer.isMuted());
            // back to the menu the way the end screen and the map go
            AppContext.getInstance().setScreen(new SwitchCanvas(2));
            Emulator.framesUntil(MenuCanvas.class, 20);
            assertTrue(MusicPlayer.isMuted());
        } finally {
            MusicPlayer.setMuted(false);
        }
    }
}
