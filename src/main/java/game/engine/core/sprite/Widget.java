// Engine: an animated map object (animation + image array), drawn at a screen position.
package game.engine.core.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.util.ByteUtil;

/*
 * The body of a widget is the box of the frame its animation shows now (Frame box moved by the placement offset),
 * at the widget's position. A widget without animation or frame has no body.
 * The trigger areas of a widget are the AreaActions of its current placement, relative to the same anchor.
 * Three hooks let subclasses refine what blocks what (see Sprite.move and Sprite.enterLayer):
 * letsPass(mover), letsLand(sprite) and isStoppedBy(obstacle).
 */
public class Widget extends MapObject {
    private Animation animation;
    private Image[] images;
    private Renderable renderer;

    public Widget(Animation animation, int x, int y) {
        super(x, y);
        this.animation = animation;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public Image[] getImages() {
        return images;
    }

    // The drawer of the frames' image pieces; a widget that is itself a Renderable always draws through itself.
    public void setRenderer(Renderable renderer) {
        this.renderer = renderer;
    }

    // Draws the current frame with its anchor at the screen position (x, y), clipped to the given rectangle.
    public void paint(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        if (animation != null) {
            animation.draw(g, images, x, y, clipX, clipY, clipW, clipH,
                    this instanceof Renderable ? (Renderable) this : renderer);
        }
    }

    public void render(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
        paint(g, offsetX + getX(), offsetY + getY(), clipX, clipY, clipW, clipH);
    }

    // Advances the animation by one tick; a widget stays on its layer.
    public boolean update() {
        if (animation != null) {
            animation.update();
        }
        return true;
    }

    public boolean collidesWith(int dx, int dy, int otherX, int otherY, int otherW, int otherH) {
        Placement p = animation != null ? animation.getSequence() : null;
        Frame f = p != null ? p.getCurrentFrame() : null;
        return f != null && ByteUtil.overlaps(getX() + p.offsetX + f.offsetX + dx, f.width, otherX, otherW)
                && ByteUtil.overlaps(getY() + p.offsetY + f.offsetY + dy, f.height, otherY, otherH);
    }

    /*
     * areas false: true when the bodies of both widgets overlap (each one's collidesWith must agree).
     * areas true: true when this widget's body overlaps trigger areas of other's current placement; each area hit
     * runs its script through listener.runScript(script, other) when a listener is given.
     */
    public boolean collides(Widget other, boolean areas, ScriptListener listener) {
        if (other == null || other == this) {
            return false;
        }
        int[] box = getBox();
        if (box == null) {
            return false;
        }
        if (areas) {
            return other.hitAreas(box, null, listener, null);
        }
        int[] otherBox = other.getBox();
        return otherBox != null && collidesWith(0, 0, otherBox[0], otherBox[1], otherBox[2], otherBox[3])
                && other.collidesWith(0, 0, box[0], box[1], box[2], box[3]);
    }

    // Hook: true when mover may move into this widget's body (default: the body blocks).
    public boolean letsPass(Widget mover) {
        return false;
    }

    // Hook: true when sprite may enter a layer at a place where it overlaps this widget's body (default: no).
    public boolean letsLand(Widget sprite) {
        return false;
    }

    // Hook, asked of the mover: true when obstacle stops this widget even if obstacle lets it pass (default: no).
    public boolean isStoppedBy(Widget obstacle) {
        return false;
    }

    // The body {x, y, width, height} in map coordinates, or null.
    int[] getBox() {
        Placement p = animation != null ? animation.getSequence() : null;
        Frame f = p != null ? p.getCurrentFrame() : null;
        if (f == null) {
            return null;
        }
        return new int[] {getX() + p.offsetX + f.offsetX, getY() + p.offsetY + f.offsetY, f.width, f.height};
    }

    /*
     * True when box overlaps one of this widget's trigger areas but before (if given) did not. Each such area's
     * script goes to listener or callback (whichever is given) with this widget as its host.
     */
    boolean hitAreas(int[] box, int[] before, ScriptListener listener, BattleCallback callback) {
        Placement p = animation != null ? animation.getSequence() : null;
        if (p == null) {
            return false;
        }
        boolean hit = false;
        int x = getX() + p.offsetX;
        int y = getY() + p.offsetY;
        for (int i = 0; i < p.actions.size(); i++) {
            AreaAction a = (AreaAction) p.actions.elementAt(i);
            if (overlaps(box, x + a.x, y + a.y, a.width, a.height)
                    && (before == null || !overlaps(before, x + a.x, y + a.y, a.width, a.height))) {
                hit = true;
                if (listener != null) {
                    listener.runScript(a.script, this);
                } else if (callback != null) {
                    callback.runScript(a.script, this);
                }
            }
        }
        return hit;
    }

    private static boolean overlaps(int[] box, int x, int y, int w, int h) {
        return ByteUtil.overlaps(box[0], box[2], x, w) && ByteUtil.overlaps(box[1], box[3], y, h);
    }
}
