/*
 * Checks the sprite loader against the test resource /anim_test.ant: the animations and frames it
 * reads and which frames are used, how an animation counts ticks and loops until it finishes and
 * then tells its listener, and how a placement's script becomes pending again each time that
 * placement is reached. Copies are checked to hold their own animations and placements, and
 * /anim_bad.ant must fail to load with an IOException.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Frame;

public class AnimationLoaderTest {

    /**
     * Logs each listener call in order, so a test can compare the whole call sequence with one
     * toString of the Vector.
     */
    private static class Recorder implements ActionListener {
        final Vector calls = new Vector();

        public void onEvent(Animation animation) {
            calls.addElement("onEvent " + animation.name);
        }

        public void release() {
            calls.addElement("release");
        }
    }

    @Test
    public void loadsAnimationsFramesAndImageUse() throws IOException {
        AnimationLoader loader = AnimationLoader.load("/anim_test.ant");
        assertEquals("stand", loader.animations[0].name);
        assertSame(loader.animations[1], loader.loadAnimation("hit"));
        assertNull(loader.loadAnimation("none"));
        assertEquals("1,2,3,4", loader.animations[0].params);
        assertEquals(2, loader.frames.length);
        // Bounds of the union of both pieces: right edge 10+4=14 and bottom edge 0+4=4, so width
        // 14-(-8)=22 and height 4-(-8)=12.
        Frame f = loader.frames[0]; // pieces (-8,-8,16,8) and a ROT90 4x4 at (10,0)
        assertArrayEquals(new int[] {-8, -8, 22, 12}, new int[] {f.offsetX, f.offsetY, f.width, f.height});
        assertTrue(loader.hasFrame(2));
        assertTrue(loader.hasFrame(3));
        assertFalse(loader.hasFrame(1));
        assertSame(loader.frames[1], loader.animations[1].placements[1].getCurrentFrame());
    }

    @Test
    public void finishesAfterItsLoopsThenCallsOnEventThenRelease() throws IOException {
        Animation hit = AnimationLoader.load("/anim_test.ant").loadAnimation("hit");
        Recorder listener = new Recorder();
        hit.setListener(listener);
        // 2 loops of (1 + 2 ticks)
        for (int i = 0; i < 5; i++) {
            hit.update();
        }
        // Six ticks make two loops of three, so after five it still plays and the sixth ends it on
        // placement 1; onEvent then release follow, and a further update adds no call.
        assertFalse(hit.isFinished());
        hit.update();
        assertTrue(hit.isFinished());
        assertEquals(1, hit.getFrameIndex());
        assertEquals("[onEvent hit, release]", listener.calls.toString());
        hit.update();
        assertEquals(2, listener.calls.size());
        // a finished animation put back on a frame plays again
        hit.setFrame(0);
        assertFalse(hit.isFinished());
        hit.setLoopCount(1);
        for (int i = 0; i < 3; i++) {
            hit.update();
        }
        assertTrue(hit.isFinished());
        assertEquals(4, listener.calls.size());
    }

    @Test
    public void keyFrameScriptIsPendingEachTimeItsPlacementIsEntered() throws IOException {
        AnimationLoader shared = AnimationLoader.load("/anim_test.ant");
        AnimationLoader loader = AnimationLoader.copy(shared);
        Animation hit = loader.loadAnimation("hit");
        // The copy owns its animations, so a script set pending on it cannot show up in the shared
        // loader.
        assertNotSame(shared.animations[1], hit);
        assertSame(loader.animations[1], hit);
        Animation other = Animation.copyOf(hit);
        assertNull(hit.getSequence().pendingScript);
        hit.update();
        assertEquals(3, hit.getSequence().offsetX);
        assertEquals("target.beAttacked(hit1); camera.ShanPing()", hit.getSequence().pendingScript);
        // copyOf gives the copy its own placements, still at frame 0 and untouched by the update
        // of hit.
        assertNull(other.placements[1].pendingScript);
        assertEquals(0, other.getFrameIndex());
        // Clearing it by hand stands for a caller that has run the script; three more ticks go
        // round the three-tick loop and enter the placement again, which sets the script pending
        // once more.
        hit.getSequence().pendingScript = null;
        hit.update();
        hit.update();
        hit.update();
        assertEquals("target.beAttacked(hit1); camera.ShanPing()", hit.getSequence().pendingScript);
    }

    @Test(expected = IOException.class)
    public void stepOnAMissingFrameIsALoadError() throws IOException {
        AnimationLoader.load("/anim_bad.ant");
    }
}
