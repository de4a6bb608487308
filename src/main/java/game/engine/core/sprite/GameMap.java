// Engine: a map read from a .map text file: size, tile layers, objects and the map's script.
package game.engine.core.sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import game.engine.core.util.ByteUtil;

/*
 * .map format: UTF-8 text, one statement per line, words separated by spaces or tabs; blank lines and lines
 * starting with # are skipped.
 *
 *   size W H                  the map's size in pixels (width, height)
 *   tile W H                  the size of a tile cell in pixels (default 16 16)
 *   script TEXT               the map's script (rest of the line), run when the map is entered; more script lines
 *                             are joined to it with ";"
 *   layer NAME                starts a layer; layers[] are in file order and drawn in that order
 *   row CELL CELL ...         the next row of the current layer's tile grid, one CELL per column:
 *                             N = tile image N (index into the images given to paint; its top-left
 *                             W x H cell is drawn), . = no tile,
 *                             a ! after N, or ! alone, makes the cell block movers
 *   object ANIM X Y [SCRIPT]  a map object on the current layer: a Widget playing its own copy of animation ANIM of
 *                             the AnimationLoader given to load ("-" = none), anchored at (X, Y); SCRIPT = the rest
 *                             of the line (MapObject.script), null when absent
 *
 * Each object goes through listener.addObject(object); what it returns (null = nothing) is put on the layer.
 * A layer's grid is padded with empty cells to cover the whole map; movers cannot leave the grid.
 * RolePlayingCanvas needs at least 3 layers (0: low objects, 1: the player, NPCs and blocks, 2: masks and the
 * airborne player) and a layer named 元素, whose widgets' trigger areas are tested against the player every tick.
 * Example:
 *   size 64 48
 *   tile 16 16
 *   script world.setMapName(home)
 *   layer ground
 *   row 0 0 0 0
 *   row 0 1! 0 0
 *   layer 元素
 *   object door 40 30 element.remove()
 *   layer sky
 */
public class GameMap {
    public NamedLayer[] layers;
    public int width, height;
    public Object script = "";
    private int tileWidth = 16, tileHeight = 16;

    // The last argument is not used.
    public static GameMap load(InputStream in, AnimationLoader loader, ScriptListener listener, Object unused)
            throws IOException {
        if (in == null) {
            throw new IOException("missing map");
        }
        String text = new String(ByteUtil.readAll(in), "UTF-8");
        // a byte order mark is not part of the first line
        String[] lines = ByteUtil.split(text.startsWith("\uFEFF") ? text.substring(1) : text, "\n");
        GameMap map = new GameMap();
        Vector layers = new Vector();
        Vector rows = null;
        NamedLayer layer = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            try {
                String[] w = words(line, 1);
                if (w[0].equals("size")) {
                    w = words(line, 3);
                    map.width = Integer.parseInt(w[1]);
                    map.height = Integer.parseInt(w[2]);
                } else if (w[0].equals("tile")) {
                    w = words(line, 3);
                    map.tileWidth = Integer.parseInt(w[1]);
                    map.tileHeight = Integer.parseInt(w[2]);
                } else if (w[0].equals("script")) {
                    String s = (String) map.script;
                    map.script = s.length() > 0 ? s + ";" + w[1] : w[1];
                } else if (w[0].equals("layer")) {
                    if (layer != null) {
                        map.setGrid(layer, rows);
                    }
                    layer = new NamedLayer(words(line, 2)[1]);
                    layers.addElement(layer);
                    rows = new Vector();
                } else if (w[0].equals("row")) {
                    rows.addElement(cells(w[1]));
                } else if (w[0].equals("object")) {
                    w = words(line, 4);
                    Animation animation = null;
                    if (!w[1].equals("-")) {
                        animation = loader.loadAnimation(w[1]);
                        if (animation == null) {
                            throw new IOException("unknown animation " + w[1]);
                        }
                    }
                    MapObject object = new Widget(Animation.copyOf(animation), Integer.parseInt(w[2]),
                            Integer.parseInt(w[3]));
                    object.script = w[4].length() > 0 ? w[4] : null;
                    if (listener != null) {
                        object = listener.addObject(object);
                    }
                    if (object != null) {
                        layer.add(object);
                    }
                } else {
                    throw new IOException("unknown statement");
                }
            } catch (IOException e) {
                throw new IOException("map line " + (i + 1) + ": " + e.getMessage());
            } catch (RuntimeException e) {
                throw new IOException("map line " + (i + 1) + ": " + e.toString());
            }
        }
        if (layer != null) {
            map.setGrid(layer, rows);
        }
        map.layers = new NamedLayer[layers.size()];
        layers.copyInto(map.layers);
        return map;
    }

    // The first layer of that name, or null.
    public NamedLayer getLayer(String name) {
        for (int i = 0; i < layers.length; i++) {
            if (name.equals(layers[i].name)) {
                return layers[i];
            }
        }
        return null;
    }

    // The images of the map's widgets: every widget on the map that has no images yet gets these.
    public void setImages(Image[] images) {
        for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < layers[i].size(); j++) {
                MapObject o = layers[i].get(j);
                if (o instanceof Widget && ((Widget) o).getImages() == null) {
                    ((Widget) o).setImages(images);
                }
            }
        }
    }

    /*
     * Draws the map with its origin at screen position (offX, offY), inside the clip rectangle: layer by layer, the
     * tiles (images) and then, unless tilesOnly, the objects from the top of the map down (sorted by y).
     */
    public void paint(Graphics g, Image[] images, int offX, int offY, int clipX, int clipY, int clipW, int clipH,
            boolean tilesOnly) {
        if (clipW <= 0 || clipH <= 0) {
            return;
        }
        int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        for (int i = 0; i < layers.length; i++) {
            NamedLayer layer = layers[i];
            short[][] tiles = layer.tiles;
            g.setClip(clipX, clipY, clipW, clipH);
            if (tiles != null && images != null) {
                int r0 = Math.max(0, (clipY - offY) / tileHeight);
                int r1 = Math.min(tiles.length - 1, (clipY + clipH - 1 - offY) / tileHeight);
                for (int r = r0; r <= r1; r++) {
                    short[] row = tiles[r];
                    int c0 = Math.max(0, (clipX - offX) / tileWidth);
                    int c1 = Math.min(row == null ? -1 : row.length - 1, (clipX + clipW - 1 - offX) / tileWidth);
                    for (int c = c0; c <= c1; c++) {
                        int t = row[c];
                        if (t >= 0 && t < images.length && images[t] != null) {
                            // a tile shows the top-left cell of its image (a larger image does not spill over)
                            g.drawRegion(images[t], 0, 0, Math.min(tileWidth, images[t].getWidth()),
                                    Math.min(tileHeight, images[t].getHeight()), Sprite.TRANS_NONE, offX + c * tileWidth,
                                    offY + r * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            if (!tilesOnly) {
                sortByY(layer.objects);
                for (int j = 0; j < layer.size(); j++) {
                    layer.get(j).render(g, offX, offY, clipX, clipY, clipW, clipH);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    // Gives the layer its grid from the row word lists, padded to cover the map.
    private void setGrid(NamedLayer layer, Vector rows) {
        int rowCount = Math.max(rows.size(), (height + tileHeight - 1) / tileHeight);
        int columns = (width + tileWidth - 1) / tileWidth;
        for (int r = 0; r < rows.size(); r++) {
            columns = Math.max(columns, ((String[]) rows.elementAt(r)).length);
        }
        layer.tileWidth = tileWidth;
        layer.tileHeight = tileHeight;
        layer.tiles = new short[rowCount][columns];
        layer.blocking = new boolean[rowCount][columns];
        for (int r = 0; r < rowCount; r++) {
            String[] cells = r < rows.size() ? (String[]) rows.elementAt(r) : new String[0];
            for (int c = 0; c < columns; c++) {
                String cell = c < cells.length ? cells[c] : ".";
                boolean blocks = cell.endsWith("!");
                if (blocks) {
                    cell = cell.substring(0, cell.length() - 1);
                }
                layer.tiles[r][c] = (short) (cell.length() == 0 || cell.equals(".") ? -1 : Integer.parseInt(cell));
                layer.blocking[r][c] = blocks;
            }
        }
    }

    // Stable insertion sort of map objects by y (nearly sorted from the last frame, so nearly linear).
    private static void sortByY(Vector objects) {
        for (int i = 1; i < objects.size(); i++) {
            MapObject o = (MapObject) objects.elementAt(i);
            int j = i;
            while (j > 0 && ((MapObject) objects.elementAt(j - 1)).getY() > o.getY()) {
                objects.setElementAt(objects.elementAt(j - 1), j);
                j--;
            }
            objects.setElementAt(o, j);
        }
    }

    // The first count words of line, then the rest of the line ("" when none); missing words are "".
    private static String[] words(String line, int count) {
        String[] w = new String[count + 1];
        int p = 0, n = line.length();
        for (int i = 0; i < count; i++) {
            while (p < n && isSpace(line.charAt(p))) {
                p++;
            }
            int start = p;
            while (p < n && !isSpace(line.charAt(p))) {
                p++;
            }
            w[i] = line.substring(start, p);
        }
        w[count] = line.substring(p).trim();
        return w;
    }

    // All the words of s.
    private static String[] cells(String s) {
        Vector v = new Vector();
        String[] w = words(s, 1);
        while (w[0].length() > 0) {
            v.addElement(w[0]);
            w = words(w[1], 1);
        }
        String[] cells = new String[v.size()];
        v.copyInto(cells);
        return cells;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t';
    }
}
