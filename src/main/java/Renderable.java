/*
 * A rectangular black mask on the map that blocks anything overlapping it and is drawn as a filled
 * rectangle, both only while enabled is set.
 */
import javax.microedition.lcdui.Graphics;
import game.engine.core.sprite.MapObject;
import game.engine.core.util.ByteUtil;

public final class Renderable extends MapObject {
  public final int width;
  public final int height;
  public boolean enabled;

  public Renderable(int x, int y, int width, int height) {
    super(x, y);
    this.width = width;
    this.height = height;
    this.enabled = true;
  }

  /**
   * The rectangle is shifted by the delta and tested for overlap on each axis separately; both
   * axes must overlap for a hit.
   */
  public final boolean collidesWith(int thisDeltaX, int thisDeltaY,
                                    int anotherX, int anotherY,
                                    int anotherWidth, int anotherHeight) {
    if (enabled &&
        ByteUtil.overlaps(thisDeltaX + getX(), this.width,
                          anotherX, anotherWidth) &&
        ByteUtil.overlaps(thisDeltaY + getY(), this.height,
                          anotherY, anotherHeight)) {
      return true;
    }
    return false;
  }

  /**
   * Never changes state and always returns true.
   */
  public final boolean update() {
    return true;
  }

  public final void render(Graphics g, int deltaX, int deltaY,
                           int clipX, int clipY, int clipWidth, int clipHeight) {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.setColor(0);
    if (enabled) g.fillRect(deltaX + getX(), deltaY + getY(), // a removed mask (world.removeAllMask) is not drawn
               width, height);
  }
}
