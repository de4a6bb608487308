/*
 * Moves a decorative bird across the level each frame and ends it once it is 30 pixels beyond
 * either side of the map.
 */
import javax.microedition.lcdui.Image;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.Widget;
import game.engine.core.util.ByteUtil;

public final class Bird extends Widget {
  private RolePlayingCanvas level;
  private int speed;
  private boolean facingRight;
  private int frameCounter;

  public Bird(Animation sequence, Image[] frames,
             RolePlayingCanvas level, int x, int y, int speed) {
    super(sequence, x, y);
    this.level = level;
    this.speed = speed;
    this.facingRight = sequence.name.endsWith("right");
    super.setImages(frames);

    Animation def = this.getAnimation();
    if (def.placements.length > 0) {
      // Starts on a random frame so birds sharing a sequence need not flap in step.
      def.setFrame(ByteUtil.randomInt(1, def.placements.length) - 1);
    }
  }

  public final boolean update() {
    this.setX(this.getX() +
          (this.facingRight ? Share.birdFlySpeed : -Share.birdFlySpeed));
    // frameCounter advances only while speed is at most 1; with speed 1 and fly speed 4 the
    // vertical step is 1 for four frames, 0 for the next four, then -1, so the bird levels off and
    // climbs.
    this.setY(this.getY() + this.speed - (this.speed > 1 ? 0 :
        Math.min(this.frameCounter ++ >> 2, Share.birdFlySpeed >> 1)));
    // Gone once it leaves the map
    if (this.facingRight) {
      if (this.getX() > this.level.getMap().width + 30) {
        return false;
      }
    } else {
      if (this.getX() < -30) {
        return false;
      }
    }
    return super.update();
  }
}
