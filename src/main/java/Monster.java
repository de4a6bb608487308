/*
 * Drives a map monster through three states: it wanders inside its home rectangle, chases the
 * player when close, and walks back home when the player gets away or it strays too far. Each
 * update first refreshes the target from the player's position, then acts on the current state,
 * and setState mirrors whether a chase is running into the level's inChase flag. Touching the
 * player reports the encounter to owner and sets dead, which stops it being drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Sprite;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;

public final class Monster extends Sprite {
  private static final int STAND_BY = 5;
  private static final int COME_HOME = 6;
  private static final int CHASE = 8;
  private RolePlayingCanvas level;
  private TransitionSprite player;
  /**
   * Must be set before a chase can reach the player, since update calls it on contact.
   */
  Callback owner;
  private int state;
  private int direction;
  public boolean dead;
  private AnimationLoader host;
  private CountdownTimer timer;
  /**
   * Top-left corner and size of the home rectangle; its centre anchors the 60-pixel leash in the
   * chase state.
   */
  public int originX, originY;
  public int rangeWidth, rangeHeight;
  private int targetX, targetY;

  public Monster(AnimationLoader host, Image[] images, int x, int y, RolePlayingCanvas level, TransitionSprite animator) {
    super(host.loadAnimation("guaiwu"), x, y);
    this.direction = 0;
    this.state = STAND_BY;
    this.dead = false;
    this.rangeWidth = 50;
    this.rangeHeight = 50;
    this.host = host;
    this.originX = x;
    this.originY = y;
    super.setImages(images);
    this.level = level;
    this.player = animator;
    // Times each random wander leg in update; the calls below settle its state before the first
    // leg.
    this.timer = new CountdownTimer(1000);
    this.timer.start();
    this.timer.pause();
    this.timer.stop();
    this.timer.reset();
  }

  /**
   * Does nothing when the state is unchanged; inChase is true only while chasing.
   */
  private void setState(int state) {
    if (this.state != state) {
      switch (state) {
        case STAND_BY:
        case COME_HOME: {
          this.level.inChase = false;
          break;
        }
        case CHASE: {
          this.level.inChase = true;
          break;
        }
      }
      this.state = state;
    }
  }

  public final void render(Graphics g, int startX, int startY,
                           int offsetX, int offsetY, int clipWidth, int clipHeight) {
    if (this.host != null && !this.dead) {
      super.render(g, startX, startY, offsetX, offsetY, clipWidth, clipHeight);
    }
  }

  private boolean isNear(int myX, int myY, int range) {
    if (Math.abs(myX - this.targetX) < range &&
        Math.abs(myY - this.targetY) < range) {
      return true;
    } else {
      return false;
    }
  }

  public final void setRange(int width, int height) {
    this.rangeWidth = width;
    this.rangeHeight = height;
  }

  /**
   * isWithin compares squared distance, so the player must be strictly under 60 pixels away;
   * otherwise the target becomes the off-map point (-30, -30) and a monster that is not standing
   * by turns for home.
   */
  private void chase(int targetX, int targetY) {
    if (this.isWithin(targetX, targetY, 60)) {
      this.targetX = targetX;
      this.targetY = targetY;
    } else {
      this.targetX = -30;
      this.targetY = -30;
      if (this.state != STAND_BY) {
        this.setState(COME_HOME);
      }
    }
  }

  /**
   * Steps on the x axis first, then on y using the position after that step; move codes 8, 4, 2
   * and 1 are passed for larger x, smaller x, larger y and smaller y.
   */
  private void moveToward(int targetX, int targetY) {
    int myX = this.getX();
    int myY = this.getY();
    if (targetX == myX && targetY == myY) {
      return;
    }
    int offsetX = 5;
    int offsetY = 5;
    if (targetX > myX) {
      this.move(level.getMap().layers[1],
             8, 9, offsetX, offsetY, false, false, true);
    } else if (targetX < myX) {
      this.move(level.getMap().layers[1],
             4, 9, offsetX, offsetY, false, false, true);
    }
    if (targetY > this.getY()) {
      this.move(level.getMap().layers[1],
             2, 9, offsetX, offsetY, false, false, true);
    } else if (targetY < this.getY()) {
      this.move(level.getMap().layers[1],
             1, 9, offsetX, offsetY, false, false, true);
    }
  }

  /**
   * Maps 1 to 4 onto move codes 1, 2, 4 and 8; any other value, such as 0, moves nothing but is
   * still stored.
   */
  private void setDirection(int direction) {
    switch (direction) {
      case 1: {
        this.move(
            this.level.getMap().layers[1],
            1, 5, 0, 0, false, false, true);
        break;
      }
      case 2: {
        this.move(
            this.level.getMap().layers[1],
            2, 5, 0, 0, false, false, true);
        break;
      }
      case 3: {
        this.move(
            this.level.getMap().layers[1],
            4, 5, 0, 0, false, false, true);
        break;
      }
      case 4: {
        this.move(
            this.level.getMap().layers[1],
            8, 5, 0, 0, false, false, true);
        break;
      }
    }
    this.direction = direction;
  }
  public final boolean update() {
    if (!this.level.playerCanMove) {
      this.setState(STAND_BY);
    } else {
      if (!this.player.isPaused() && !this.level.isFlying) {
        this.chase(this.player.getX(), this.player.getY());
      } else {
        this.chase(-30, -30);
      }
      int myX = this.getX();
      int myY = this.getY();
      switch (this.state) {
        case CHASE: {
          // Example: with origin (100, 100) and a 50 by 50 range the leash centre is (125, 125),
          // and a monster at (190, 125) is 65 away, so it turns for home.
          if (this.isWithin(
              this.originX + (this.rangeWidth >> 1),
              this.originY + (this.rangeHeight >> 1), 60) &&
              this.isWithin(this.targetX, this.targetY, 60)) {
            this.moveToward(this.targetX, this.targetY);
            // The contact test uses the position from before this frame's step, within 30 pixels
            // on each axis.
            if (this.isNear(myX, myY, 30)) {
              this.owner.onEnemyEncounter(this);
              this.dead = true;
            }
          } else {
            this.setState(COME_HOME);
          }
          break;
        }
        case COME_HOME: {
          // Home counts as reached within 8 pixels per axis of origin plus 5.
          int targetX = this.originX + 5;
          int targetY = this.originY + 5;
          if (Math.abs(targetX - this.getX()) < 8 &&
              Math.abs(targetY - this.getY()) < 8) {
            this.setState(STAND_BY);
          } else {
            this.moveToward(targetX, targetY);
          }
          break;
        }
        case STAND_BY: {
          // Because chase keeps a player target only within 60 pixels, this 80-pixel per-axis test
          // starts a chase as soon as the player comes in range.
          if (this.isNear(myX, myY, 80)) {
            this.setState(CHASE);
          } else if ((myX >= this.originX && myX <= this.originX + this.rangeWidth) &&
                     (myY >= this.originY && myY <= this.originY + this.rangeHeight)) {
            // Wander inside the home area, picking a new direction when the timer runs out
            if (this.timer.isPaused()) {
              this.direction = ByteUtil.randomInt(0, 4);
              this.timer.reset();
              this.timer.start();
            } else if (this.timer.getRemaining() > 0) {
              this.setDirection(this.direction);
            } else {
              this.timer.stop();
              this.timer.reset();
            }
          } else {
            // Outside the home rectangle each axis pushes back toward it, and the timer is stopped
            // and reset as when a leg runs out.
            if (myX < this.originX) {
              this.setDirection(4);
            } else if (myX > this.originX + this.rangeWidth) {
              this.setDirection(3);
            }
            if (myY < this.originY) {
              this.setDirection(2);
            } else if (myY > this.originY + this.rangeHeight) {
              this.setDirection(1);
            }
            this.timer.stop();
            this.timer.reset();
          }
        }
      }
    }
    return super.update();
  }


  /**
   * Euclidean test without a square root: offsets 30 and 40 give 2500, inside a radius of 60
   * (3600).
   */
  private boolean isWithin(int targetX, int targetY, int dist) {
    int distX = Math.abs(this.getX() - targetX);
    int distY = Math.abs(this.getY() - targetY);
    int distLength = distX * distX + distY * distY;
    if (distLength < dist * dist) {
      return true;
    }
    return false;
  }
}
