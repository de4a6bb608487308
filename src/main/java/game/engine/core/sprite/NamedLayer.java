// Engine: one layer of a map: its name, its objects and its tile grid (image per cell, blocking cells).
package game.engine.core.sprite;

import java.util.Vector;

public class NamedLayer {
    public String name;
    public Vector objects = new Vector();
    // tiles[row][column]: image index of the cell, -1 = none; blocking[row][column]: the cell blocks movers
    short[][] tiles;
    boolean[][] blocking;
    int tileWidth, tileHeight;
    // the objects of a disabled layer block nothing; its cells still do (see Sprite)
    boolean enabled = true;

    public NamedLayer(String name) {
        this.name = name;
    }

    public int size() {
        return objects.size();
    }

    public MapObject get(int i) {
        return (MapObject) objects.elementAt(i);
    }

    public void add(MapObject object) {
        objects.addElement(object);
    }

    public boolean remove(MapObject object) {
        return objects.removeElement(object);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Updates every object once; an object whose update() returns false leaves the layer.
    public void update() {
        int i = 0;
        while (i < objects.size()) {
            MapObject o = (MapObject) objects.elementAt(i);
            if (!o.update()) {
                objects.removeElement(o);
            } else if (i < objects.size() && objects.elementAt(i) == o) {
                i++;
            }
        }
    }

    public short[][] getTiles() {
        return tiles;
    }

    /*
     * True when a blocking cell, or a cell outside the grid, lies under the rectangle (x, y, w, h), leaving out the
     * cells under the rectangle (bx, by, bw, bh) (none when bw is 0). A layer without grid blocks nothing.
     */
    boolean isBlocked(int x, int y, int w, int h, int bx, int by, int bw, int bh) {
        if (blocking == null || tileWidth <= 0 || tileHeight <= 0 || w <= 0 || h <= 0) {
            return false;
        }
        int rows = blocking.length, columns = rows > 0 ? blocking[0].length : 0;
        int c0 = floorDiv(x, tileWidth), c1 = floorDiv(x + w - 1, tileWidth);
        int r0 = floorDiv(y, tileHeight), r1 = floorDiv(y + h - 1, tileHeight);
        int bc0 = 0, bc1 = -1, br0 = 0, br1 = -1;
        if (bw > 0 && bh > 0) {
            bc0 = floorDiv(bx, tileWidth);
            bc1 = floorDiv(bx + bw - 1, tileWidth);
            br0 = floorDiv(by, tileHeight);
            br1 = floorDiv(by + bh - 1, tileHeight);
        }
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (r >= br0 && r <= br1 && c >= bc0 && c <= bc1) {
                    continue;
                }
                if (r < 0 || c < 0 || r >= rows || c >= columns || blocking[r][c]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }
}
