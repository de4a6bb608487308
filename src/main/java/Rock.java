/*
 * A rock on the map that the player works on by position and mode. checkHit tests the player
 * against size-specific control areas, update slides a breakable rock, and release first plays the
 * break animation and, on a later call, deactivates the rock. While active and unbroken it blocks
 * passing and landing; once inactive it collides with nothing.
 */
import javax.microedition.lcdui.Graphics;
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Sprite;
import game.engine.core.sprite.Widget;

public final class Rock extends Sprite implements ActionListener {
  /**
   * Indexed by sizeIndex: 0 for small rocks, 1 for big ones.
   */
  private static final int[][][] controlAreas =
      new int[][][] {
      Share.smallRockControlArea,
      Share.bigRockControlArea};
  private RolePlayingCanvas world;
  private AnimationLoader loader;
  private int sizeIndex;
  public int offsetX, offsetY;
  public boolean breakable;
  public boolean active;
  public boolean broken;

  public Rock(AnimationLoader loader, Animation sequence,
              RolePlayingCanvas world, int x, int y, boolean small) {
    super(sequence, x, y);
    this.loader = loader;
    this.world = world;
    this.sizeIndex = small ? 0 : 1;
    this.active = true;
  }

  /**
   * The argument is ignored.
   */
  public final void markBroken(boolean stopListenerHandling) {
    this.broken = true;
  }

  public final boolean isSmall() {
    if (this.sizeIndex == 0) {
      return true;
    }
    return false;
  }

  /**
   * Only an inactive rock can be landed on; letsPass also allows a broken one.
   */
  public final boolean letsLand(Widget anotherImage) {
    if (this.active) {
      return false;
    }
    return true;
  }

  public final boolean letsPass(Widget anotherImage) {
    if (this.active && !this.broken) {
      return false;
    }
    return true;
  }

  /**
   * Only a TransitionSprite gets false, and only while the rock is active and unbroken.
   */
  public final boolean isStoppedBy(Widget anotherImage) {
    if (this.active && !this.broken &&
        anotherImage instanceof TransitionSprite) {
      return false;
    }
    return true;
  }

  public final boolean checkHit() {
    if (this.active &&
        !this.broken) {
      int playerMode = this.world.player.getMode();
      int myX = this.getX();
      int myY = this.getY();
      // Each area is {dx, dy, width, height, player mode}
      if (controlAreas[this.sizeIndex] != null) {
        for (int t = 0, n = controlAreas[this.sizeIndex].length; t < n; ++t) {
          int[] region;
          // Example: area {-10, 20, 30, 15, 2} on a rock at (100, 50) asks whether the player is
          // inside a 30 by 15 box at (90, 70), checked only while the player's mode is 2.
          if ((region = controlAreas[this.sizeIndex][t])[4] == playerMode) {
            if (this.world.player.isPointerInside(myX + region[0], myY + region[1],
                                                 region[2], region[3])) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public final boolean update() {
    if (this.active) {
      // Only an active breakable rock moves, passing offsetX and offsetY to move on map layer 1
      // each frame.
      if (this.breakable) {
        this.move(this.world.getMap().layers[1],
                   offsetX, offsetY, 0, 0, false, false, true);
      }
    }
    return super.update();
  }

  public final boolean collidesWith(int thisMoveX, int thisMoveY,
                                  int anotherX, int anotherY,
                                  int anotherMoveX, int anotherMoveY) {
    if (!this.active) {
      return false;
    }
    if (super.collidesWith(thisMoveX, thisMoveY,
                       anotherX, anotherY,
                       anotherMoveX, anotherMoveY)) {
      return true;
    }
    return false;
  }

  public final void render(Graphics g, int startX, int startY,
                           int clipX, int clipY, int clipWidth, int clipHeight) {
    super.render(g, startX, startY, clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Two-step teardown: a breakable rock first loses that flag, tells the world it moved, and
   * switches to its own copy of the break animation with itself as listener; the next call, or the
   * first on a plain rock, detaches the listener and deactivates it.
   */
  public final void release() {
    if (this.breakable) {
      this.breakable = false;
      this.world.onBlockMoved(this);
      this.setAnimation(Animation.copyOf(
          this.loader.loadAnimation("smallstone_break")));
      this.getAnimation().setListener(this);
    } else {
      this.getAnimation().setListener(null);
      this.active = false;
    }
  }

  public final void onEvent(Animation anim) {
  }
}
