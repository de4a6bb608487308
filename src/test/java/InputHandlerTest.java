/*
 * Checks the static InputHandler. press and release take raw key codes, and poll turns them into a
 * per-frame pressed mask and a held mask. Because this state is static, noKeys clears it before
 * every test.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InputHandlerTest {

    @Before
    public void noKeys() {
        InputHandler.clear();
        InputHandler.reset();
    }

    @Test
    public void aPressIsSeenInOneFrameAndHeldUntilReleased() {
        // A press is not visible until the next poll.
        InputHandler.press(-1);
        assertFalse(InputHandler.isPressed(4096));
        InputHandler.poll();
        assertTrue(InputHandler.isPressed(4100));
        assertTrue(InputHandler.isHeld(4096));
        // Pressed lasts a single poll, while held stays set until the release.
        InputHandler.poll();
        assertFalse(InputHandler.isPressed(4096));
        assertTrue(InputHandler.isHeld(4096));
        InputHandler.release(-1);
        assertFalse(InputHandler.isHeld(4096));
    }

    @Test
    public void aKeyReleasedBeforeTheFrameStillCountsOnce() {
        // Pressed and released within one frame, the key still counts as pressed once but never as
        // held.
        InputHandler.press('5');
        InputHandler.release('5');
        InputHandler.poll();
        assertTrue(InputHandler.isPressed(262176));
        assertFalse(InputHandler.isHeld(262176));
    }

    @Test
    public void bothSoftKeyCodesOfEachSideGiveTheSameMask() {
        InputHandler.press(-6);
        // Each pair sends one code per side, and each pair gives both masks.
        InputHandler.press(-22);
        InputHandler.poll();
        assertTrue(InputHandler.isPressed(65536));
        assertTrue(InputHandler.isPressed(131072));
        InputHandler.clear();
        InputHandler.press(-21);
        InputHandler.press(-7);
        InputHandler.poll();
        assertTrue(InputHandler.isPressed(65536));
        assertTrue(InputHandler.isPressed(131072));
    }
}
