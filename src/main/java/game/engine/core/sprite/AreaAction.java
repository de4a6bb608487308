// Engine: a trigger rectangle (relative to the placement's anchor) with the script it runs.
package game.engine.core.sprite;

public class AreaAction {
    public int x, y, width, height;
    public String script;

    public AreaAction(int x, int y, int w, int h, String script) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.script = script;
    }
}
