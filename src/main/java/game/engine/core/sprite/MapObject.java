// Engine: base of everything placed on a map layer (position, script, update/render/collision hooks).
package game.engine.core.sprite;

import javax.microedition.lcdui.Graphics;

public class MapObject {
    // the script given with the object in the .map file (a String), or null
    public Object script;
    private int x, y;

    public MapObject(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    // Called once per tick by the layer; false removes the object from the layer.
    public boolean update() {
        return true;
    }

    // Draws the object at (offsetX + x, offsetY + y) inside the clip rectangle; a bare MapObject draws nothing.
    public void render(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
    }

    // True when the object, moved by (dx, dy), overlaps the rectangle (otherX, otherY, otherW, otherH);
    // a bare MapObject has no body.
    public boolean collidesWith(int dx, int dy, int otherX, int otherY, int otherW, int otherH) {
        return false;
    }
}
