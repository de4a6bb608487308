import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.AreaAction;
import game.engine.core.sprite.BattleCallback;
import game.engine.core.sprite.GameMap;
import game.engine.core.sprite.NamedLayer;
import game.engine.core.sprite.Sprite;
import game.engine.core.sprite.Widget;

// Bodies are 16x16 boxes anchored at their bottom middle (world_test.ant); the map is world_test.map.
public class SpriteTest {

    private static Sprite sprite(int x, int y) throws IOException {
        return new Sprite(Animation.copyOf(AnimationLoader.load("/world_test.ant").loadAnimation("block")), x, y);
    }

    @Test
    public void moveStopsAtABlockingTile() throws IOException {
        NamedLayer ground = GameMapTest.load(new GameMapTest.Listener()).layers[0];
        // body 24..39 x 16..31; the blocking cell (3,1) starts at x 48
        Sprite s = sprite(32, 32);
        assertTrue(s.move(ground, 8, 10, 0, 0, false, false, true));
        assertEquals(40, s.getX());
        assertFalse(s.move(ground, 8, 10, 0, 0, false, false, true));
        assertEquals(40, s.getX());
        // the map edge blocks too
        assertTrue(s.move(ground, 1, 40, 0, 0, false, false, true));
        assertEquals(16, s.getY());
    }

    @Test
    public void moveStopsAtAnObjectAndDetoursAroundItsEdge() throws IOException {
        NamedLayer layer = GameMapTest.load(new GameMapTest.Listener()).layers[1];
        // the block's body is 64..79 x 16..31
        Sprite s = sprite(40, 32);
        assertTrue(s.move(layer, 8, 20, 0, 0, false, false, true));
        assertEquals(56, s.getX());
        // 4 px of overlap in height: without detour it stays, with detour it slides up 2 px a time
        s.setY(20);
        assertFalse(s.move(layer, 8, 4, 0, 0, false, false, true));
        assertTrue(s.move(layer, 8, 4, 6, 2, false, false, true));
        assertEquals(56, s.getX());
        assertEquals(18, s.getY());
        // a disabled layer's objects block nothing
        layer.setEnabled(false);
        assertTrue(s.move(layer, 8, 4, 0, 0, false, false, true));
        assertEquals(60, s.getX());
    }

    @Test
    public void anObjectThatLetsTheMoverPassDoesNotBlock() throws IOException {
        NamedLayer layer = new NamedLayer("x");
        Widget open = new Widget(sprite(0, 0).getAnimation(), 72, 32) {
            public boolean letsPass(Widget mover) {
                return true;
            }
        };
        layer.add(open);
        Sprite s = sprite(56, 32);
        assertTrue(s.move(layer, 8, 4, 0, 0, false, false, true));
        assertEquals(60, s.getX());
    }

    @Test
    public void triggerAreasRunTheirScriptsThroughCollidesAndMoves() throws IOException {
        GameMapTest.Listener listener = new GameMapTest.Listener();
        GameMap map = GameMapTest.load(listener);
        Widget block = (Widget) map.layers[1].get(0);
        // area 52..59 x 28..35 left of the block's body
        block.getAnimation().getSequence().addAction(new AreaAction(-20, -4, 8, 8, "squirrel.guard()"));
        Sprite s = sprite(50, 40);
        assertFalse(s.collides(block, false, null));
        assertTrue(s.collides(block, true, listener));
        assertEquals(1, listener.runs.size());
        Object[] run = (Object[]) listener.runs.elementAt(0);
        assertEquals("squirrel.guard()", run[0]);
        assertSame(block, run[1]);
        s.setX(30);
        assertFalse(s.collides(block, true, listener));
        // a move into the area runs it through the battle callback, unless it ignores events
        final Vector calls = new Vector();
        s.setBattleCallback(new BattleCallback() {
            public void runScript(Object script, Object host) {
                calls.addElement(script);
            }
        });
        s.setX(38);
        s.move(map.layers[1], 8, 10, 0, 0, false, false, true);
        assertEquals(0, calls.size());
        s.setX(38);
        s.move(map.layers[1], 8, 10, 0, 0, false, false, false);
        assertEquals("[squirrel.guard()]", calls.toString());
    }
}
