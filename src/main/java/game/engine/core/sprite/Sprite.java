// Engine: a widget that moves on a map layer, blocked by the layer's tiles and objects.
package game.engine.core.sprite;

/*
 * Blocking:
 * - tiles: a blocking cell of the layer's grid, or a cell outside the grid, under the sprite's body;
 * - objects, only while the layer is enabled: another object of the layer whose collidesWith reports the body;
 *   a Widget obstacle blocks unless it letsPass(this) and this is not isStoppedBy(it); when entering a layer,
 *   letsLand(this) takes letsPass's place.
 * While moving, only what the body enters blocks (cells and objects it already overlaps do not), so a sprite
 * placed on an obstacle can walk off it. A sprite without a frame uses its anchor point as its body.
 */
public class Sprite extends Widget {
    // index of the map layer the sprite is on (1 on the ground, 2 in the air in RolePlayingCanvas)
    private int layer;
    private BattleCallback callback;

    public Sprite(Animation animation, int x, int y) {
        super(animation, x, y);
    }

    /*
     * Moves by step pixels in dir (bits: 1 up, 2 down, 4 left, 8 right) on layer, as far as nothing blocks; returns
     * true when the sprite moved. When a straight move is blocked at once, the sprite detours: if a free lane lies
     * within detour pixels to one side, it slides toward it by at most detourStep pixels (nearest side first, then
     * left/up before right/down). ignoreTiles / ignoreObjects leave the layer's tiles / objects out; unless
     * ignoreEvents, the trigger areas of the layer's widgets that the body enters run their scripts through the
     * battle callback (host: the widget).
     */
    public boolean move(NamedLayer layer, int dir, int step, int detour, int detourStep, boolean ignoreTiles,
            boolean ignoreObjects, boolean ignoreEvents) {
        int sx = ((dir & 8) != 0 ? 1 : 0) - ((dir & 4) != 0 ? 1 : 0);
        int sy = ((dir & 2) != 0 ? 1 : 0) - ((dir & 1) != 0 ? 1 : 0);
        if (step <= 0 || (sx == 0 && sy == 0)) {
            return false;
        }
        int[] box = getBodyBox();
        int n = 0;
        while (n < step && isFree(layer, box, sx * n, sy * n, sx * (n + 1), sy * (n + 1), ignoreTiles,
                ignoreObjects)) {
            n++;
        }
        int dx = sx * n, dy = sy * n;
        if (n == 0 && detour > 0 && (sx == 0 || sy == 0)) {
            // the side axis is across the move
            int ax = sy != 0 ? 1 : 0, ay = sx != 0 ? 1 : 0;
            // open[0] / open[1]: the body can still slide further toward left-or-up / right-or-down
            boolean[] open = new boolean[] {true, true};
            search:
            for (int d = 1; d <= detour; d++) {
                for (int s = 0; s < 2; s++) {
                    int side = s * 2 - 1;
                    int px = ax * side * d, py = ay * side * d;
                    if (open[s] && !isFree(layer, box, px - ax * side, py - ay * side, px, py, ignoreTiles,
                            ignoreObjects)) {
                        open[s] = false;
                    }
                    if (open[s] && isFree(layer, box, px, py, px + sx, py + sy, ignoreTiles, ignoreObjects)) {
                        int slide = detourStep > 0 && detourStep < d ? detourStep : d;
                        dx = ax * side * slide;
                        dy = ay * side * slide;
                        break search;
                    }
                }
            }
        }
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (dx != 0) {
            setX(getX() + dx);
        }
        if (dy != 0) {
            setY(getY() + dy);
        }
        if (!ignoreEvents && callback != null) {
            int[] now = getBodyBox();
            for (int i = 0; i < layer.size(); i++) {
                MapObject o = layer.get(i);
                if (o != this && o instanceof Widget) {
                    ((Widget) o).hitAreas(now, box, null, callback);
                }
            }
        }
        return true;
    }

    /*
     * Landing check: true when the sprite cannot be on layer where it stands (a blocking cell, or an object that
     * does not letsLand(this), under its body). With fire, the trigger areas of the layer's widgets under its body
     * run their scripts through listener (host: the widget).
     */
    public boolean enterLayer(NamedLayer layer, boolean fire, boolean ignoreTiles, boolean ignoreObjects,
            ScriptListener listener) {
        int[] box = getBodyBox();
        boolean blocked = !ignoreTiles && layer.isBlocked(box[0], box[1], box[2], box[3], 0, 0, 0, 0);
        for (int i = 0; !blocked && !ignoreObjects && layer.enabled && i < layer.size(); i++) {
            MapObject o = layer.get(i);
            if (o != this && o.collidesWith(0, 0, box[0], box[1], box[2], box[3])) {
                blocked = !(o instanceof Widget) || !((Widget) o).letsLand(this) || isStoppedBy((Widget) o);
            }
        }
        if (fire && listener != null) {
            for (int i = 0; i < layer.size(); i++) {
                MapObject o = layer.get(i);
                if (o != this && o instanceof Widget) {
                    ((Widget) o).hitAreas(box, null, listener, null);
                }
            }
        }
        return blocked;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    // Stops the sprite's step cycle: its animation shows its first placement again.
    public void stop() {
        Animation animation = getAnimation();
        if (animation != null) {
            animation.setFrame(0);
        }
    }

    // The script runner of the events the sprite's moves trigger.
    public void setBattleCallback(BattleCallback callback) {
        this.callback = callback;
    }

    private int[] getBodyBox() {
        int[] box = getBox();
        return box != null ? box : new int[] {getX(), getY(), 1, 1};
    }

    // True when nothing the body would newly enter, going from offset (fromX, fromY) to (toX, toY), blocks it.
    private boolean isFree(NamedLayer layer, int[] box, int fromX, int fromY, int toX, int toY, boolean ignoreTiles,
            boolean ignoreObjects) {
        int x = box[0] + toX, y = box[1] + toY, w = box[2], h = box[3];
        int bx = box[0] + fromX, by = box[1] + fromY;
        if (!ignoreTiles && layer.isBlocked(x, y, w, h, bx, by, w, h)) {
            return false;
        }
        for (int i = 0; !ignoreObjects && layer.enabled && i < layer.size(); i++) {
            MapObject o = layer.get(i);
            if (o != this && o.collidesWith(0, 0, x, y, w, h)
                    && !o.collidesWith(0, 0, bx, by, w, h)
                    && (!(o instanceof Widget) || !((Widget) o).letsPass(this) || isStoppedBy((Widget) o))) {
                return false;
            }
        }
        return true;
    }
}
