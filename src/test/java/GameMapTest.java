/*
 * Loads a small map and animation set from test resources through GameMap.load and checks the
 * parsed size, layers, tiles, objects and map script. It then paints the map onto an image and
 * reads back single pixels. A Listener stands in for the script listener: it records each object
 * it receives and returns null for one whose script is "drop", which keeps that object off its
 * layer. The emulator is started once for the class because Image and Graphics need lcdui. Map
 * text that names an unknown animation must fail with IOException.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.GameMap;
import game.engine.core.sprite.MapObject;
import game.engine.core.sprite.ScriptListener;
import game.engine.core.sprite.Widget;

public class GameMapTest {

    // Keeps every object but the ones whose script is "drop"; records the scripts it is asked to run.
    static class Listener implements ScriptListener {
        /**
         * Every object passed to addObject, the dropped ones included, in arrival order.
         */
        final Vector added = new Vector();
        final Vector runs = new Vector();

        public MapObject addObject(MapObject object) {
            added.addElement(object);
            // Returning null drops the object; the load test shows 3 objects offered but only 2
            // kept on the layer.
            return "drop".equals(object.script) ? null : object;
        }

        public void runScript(Object script, Object host) {
            runs.addElement(new Object[] {script, host});
        }
    }

    @BeforeClass
    public static void emulator() {
        // Image, Graphics and the loaders' resource reads need the running emulator, so it starts
        // before any test.
        Emulator.start();
    }

    static GameMap load(Listener listener) throws IOException {
        // Each call opens a new stream and loads a new map, so the paint test's added widgets do
        // not reach the load test.
        return GameMap.load(GameMapTest.class.getResourceAsStream("/world_test.map"),
                AnimationLoader.load("/world_test.ant"), listener, null);
    }

    @Test
    public void loadsSizeLayersTilesObjectsAndScript() throws IOException {
        Listener listener = new Listener();
        GameMap map = load(listener);
        assertEquals(96, map.width);
        assertEquals(64, map.height);
        assertEquals("a();b()", map.script);
        assertEquals(3, map.layers.length);
        assertSame(map.layers[1], map.getLayer("元素"));
        assertNull(map.getLayer("none"));
        short[][] tiles = map.layers[0].getTiles();
        assertEquals(4, tiles.length);
        assertEquals(6, tiles[0].length);
        assertEquals(1, tiles[1][3]);
        // -1 marks a cell with no tile; the paint test shows such a cell left unpainted.
        assertEquals(-1, tiles[3][0]);
        // every object went through the listener; the dropped one is not on the layer
        assertEquals(3, listener.added.size());
        assertEquals(2, map.layers[1].size());
        Widget block = (Widget) map.layers[1].get(0);
        assertEquals(72, block.getX());
        assertEquals("block", block.getAnimation().name);
        assertNull(block.script);
        assertEquals("hello()", map.layers[1].get(1).script);
        assertNull(((Widget) map.layers[1].get(1)).getAnimation());
        // each object plays its own copy of the animation
        assertNotSame(AnimationLoader.load("/world_test.ant").loadAnimation("block"), block.getAnimation());
    }

    private static Image[] solid(int color) {
        Image image = Image.createImage(16, 16);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        // Both entries are the same solid 16x16 image, so whichever frame is drawn gives the same
        // colour.
        return new Image[] {image, image};
    }

    @Test
    public void paintsTilesThenObjectsSortedByY() throws IOException {
        GameMap map = load(new Listener());
        Image[] tiles = solid(0xff0000);
        // Tile index 0 is drawn red and index 1 blue.
        tiles[1] = solid(0x0000ff)[0];
        map.setImages(solid(0x00ff00));
        Animation block = AnimationLoader.load("/world_test.ant").loadAnimation("block");
        // added lower one first: it must still be drawn over the upper one
        Widget lower = new Widget(block, 40, 60);
        lower.setImages(solid(0xffff00));
        Widget upper = new Widget(block, 44, 50);
        upper.setImages(solid(0xff00ff));
        map.layers[1].add(lower);
        map.layers[1].add(upper);
        Image screen = Image.createImage(96, 64);
        // Tiles are 16 px, so the 6 by 4 tile grid fills the 96x64 image exactly.
        map.paint(screen.getGraphics(), tiles, 0, 0, 0, 0, 96, 64, false);
        assertEquals(0xff0000, Emulator.pixel(screen, 5, 5));
        // Pixel (50,18) falls in column 50/16 = 3 and row 18/16 = 1, the tile with index 1, hence
        // blue.
        assertEquals(0x0000ff, Emulator.pixel(screen, 50, 18));
        // no tile there: the new image stays white
        assertEquals(0xffffff, Emulator.pixel(screen, 5, 40));
        // the map's block (body 64..79 x 16..31) over the tiles, with the images given by setImages
        assertEquals(0x00ff00, Emulator.pixel(screen, 70, 20));
        // Yellow at (40,46) shows the widget with the larger y is painted last although it was
        // added first; magenta at (40,40) shows the upper widget is still painted.
        assertEquals(0xffff00, Emulator.pixel(screen, 40, 46));
        assertEquals(0xff00ff, Emulator.pixel(screen, 40, 40));
    }

    @Test(expected = IOException.class)
    public void rejectsAnUnknownAnimation() throws IOException {
        // The text declares a layer and then an object whose animation "nothing" is not in the
        // set; loading must throw IOException rather than skip the object.
        GameMap.load(new java.io.ByteArrayInputStream("layer x\nobject nothing 1 2\n".getBytes("UTF-8")),
                AnimationLoader.load("/world_test.ant"), null, null);
    }
}
