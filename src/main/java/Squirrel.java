/*
 * Runs a squirrel on the map through three values of state: 0 idle, 1 fleeing along queued
 * waypoints, 2 finished. startFear plays a scared animation chosen by which side of the player it
 * is on, and release or resumeRun start the run. update then takes waypoints one by one from the
 * east or west queue chosen by facing and steps toward each; when that queue is empty it finishes,
 * skipping the base update and no longer colliding.
 */
import java.util.Vector;
import game.engine.core.sprite.Widget;
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.AreaAction;
import game.engine.core.sprite.Placement;
import game.engine.core.util.ByteUtil;

public final class Squirrel extends Widget implements ActionListener {
  private RolePlayingCanvas level ;
  private AnimationLoader host;
  private int state;
  /**
   * Free positions found by moveTo, seeded with the starting point so a random pick always has
   * one.
   */
  private Vector waypoints;
  private Vector eastNodes;
  private Vector westNodes;

  /**
   * 0 when the squirrel is right of the player at the moment of fear or release, selecting
   * eastNodes, else 1 selecting westNodes.
   */
  private int facing;
  /**
   * Distance still to cover to the current waypoint; both zero means the next one must be taken.
   */
  private int moveX;
  private int moveY;

  public Squirrel(AnimationLoader host,
                RolePlayingCanvas level,
                int  posX, int  posY) {
    super(host.loadAnimation(
        ByteUtil.chance(1,2) ? "squirrelstand_left" : "squirrelstand_right"), posX, posY);
    this.host = host;
    this.level = level;
    this.waypoints = new Vector();
	this.eastNodes = new Vector();
	this.westNodes = new Vector();
    this.waypoints.addElement(new int[] {posX, posY});
    this.state = 0;

    Animation def = this.getAnimation();
    if (def.placements.length > 0) {
      def.setFrame(ByteUtil.randomInt(1, def.placements.length) - 1);
    }

  }

  public final void onEvent(Animation anim) {
  }

  /**
   * Tries the spot, records it only if it overlaps neither the player (in either collides mode)
   * nor any rock, then jumps to a random recorded spot, which may be an earlier one.
   */
  public final void moveTo(int x, int y) {
    Widget playerImage = this.level.player;
    Vector rocks = this.level.getBlocks();
    boolean canMove = false;
    this.setX(x);
    this.setY(y);
    if (playerImage.collides(this, false, null) ||
        playerImage.collides(this, true, null)) {
      canMove = true;
    }
    for (int j = 0, m = rocks.size(); j < m; ++j) {
      if (((Rock)rocks.elementAt(j)).collides(this, false, null)) {
        canMove = true;
        break;
      }
    }
    if (!canMove) {
      this.waypoints.addElement(new int[] {x, y});
    }
    // Settle on a random position known to be free
    int[] target = (int[])this.waypoints.elementAt(
        ByteUtil.randomInt(0, this.waypoints.size() - 1));
    this.setX(target[0]);
    this.setY(target[1]);
  }

  /**
   * Attaches an area action running squirrel.guard() to every placement of the current animation.
   */
  public final void notifyGuards(int x, int y, int w, int h) {
    Placement[] guards = this.getAnimation().placements;
    for (int i = 0; i < guards.length; ++i) {
      guards[i].addAction(
          new AreaAction(x, y, w, h, "squirrel.guard()"));
    }
  }

  /**
   * Direction 0 queues into eastNodes and 1 into westNodes; other values are ignored, and nodes
   * are visited in the order added.
   */
  public final void addTarget(int x, int y, int direction) {
    switch (direction) {
      default: break;
      case 0: this.eastNodes.addElement(new int[]{x, y}); break;
      case 1: this.westNodes.addElement(new int[]{x, y}); break;
    }
  }

  public final void startFear() {
    if (this.state == 0) {
      this.facing = this.getX() >
          this.level.player.getX() ? 0 : 1;
      this.setAnimation(Animation.copyOf(this.host.loadAnimation(
        this.facing == 0 ? "squirrelfear_left" : "squirrelfear_right")));
    this.getAnimation().setListener(this);
    }
  }

  /**
   * Only from state 0, so repeated calls do not restart the run.
   */
  public final void release() {
    if (this.state == 0) {
      this.facing = this.getX() >
          this.level.player.getX() ? 0 : 1;
      this.setAnimation(Animation.copyOf(this.host.loadAnimation(
        this.facing == 0 ? "squirrelrun_right" : "squirrelrun_left")));
      this.state = 1;
    }
  }

  public final boolean update() {
    if (this.state == 2) {
      return true;
    }
    if (this.state == 1) {
      int myX = this.getX();
      int myY = this.getY();
      if (this.moveX == 0 && this.moveY == 0) {
        int[] target = null;
        switch (this.facing) {
          default: target = null; break;
          case 0:
            if (this.eastNodes.size() > 0) {
			  target = (int[])this.eastNodes.firstElement();
              this.eastNodes.removeElementAt(0);
            }
            break;
          case 1:
            if (this.westNodes.size() > 0) {
			  target = (int[])this.westNodes.firstElement();
              this.westNodes.removeElementAt(0);
            }
        }
        if (target != null) {
          this.moveX = target[0] - myX;
          this.moveY = target[1] - myY;
        } else {
          // With no waypoint left in its queue the squirrel stops for good.
          this.state = 2;
		  return true;
        }

      } else {
        // Step along the longer axis at full speed, the shorter one proportionally (10-bit fixed point)
        int almostX = Math.abs(this.moveX);
        int almostY = Math.abs(this.moveY);
        // Example: moveX 30, moveY -10 and flee speed 6 give a y step of ((10 << 10) * 6 / 30) >>
        // 10 = 2, so it moves 6 toward larger x and 2 toward smaller y, leaving 24 and -8. This
        // branch runs only with a non-zero move, so the divisor is never zero, and each step is
        // capped by what remains, so a waypoint is never overshot.
        if (almostX > almostY) {
          almostY = ((almostY << 10) * Math.min(
              Share.squirrelFleeSpeed, almostX) / almostX) >> 10;
          almostX = Math.min(Share.squirrelFleeSpeed, almostX);
          if (this.moveX > 0) {
            this.setX(myX += almostX);
            this.moveX -= almostX;
          } else if (this.moveX < 0) {
            this.setX(myX -= almostX);
            this.moveX += almostX;
          }
          if (this.moveY > 0) {
            this.setY(myY += almostY);
            this.moveY -= almostY;
          } else if (this.moveY < 0) {
            this.setY(myY -= almostY);
            this.moveY += almostY;
          }
        } else {
          // Ties land here, with y treated as the longer axis.
          int stepY = Math.min(Share.squirrelFleeSpeed, almostY);
          almostX = ((almostX << 10) * stepY / almostY) >> 10;
          almostY = stepY;
          if (this.moveX > 0) {
            this.setX(myX += almostX);
            this.moveX -= almostX;
          } else if (this.moveX < 0) {
            this.setX(myX -= almostX);
            this.moveX += almostX;
          }
          if (this.moveY > 0) {
            this.setY(myY += almostY);
            this.moveY -= almostY;
          } else if (this.moveY < 0) {
            this.setY(myY -= almostY);
            this.moveY += almostY;
          }
        }
      }
    }
    return super.update();
  }

  public final boolean collidesWith(int thisMoveX, int thisMoveY,
                                  int anotherX, int anotherY,
                                  int anotherMoveX, int anotherMoveY) {
    if (this.state != 2) {
      if (super.collidesWith(thisMoveX, thisMoveY,
                        anotherX, anotherY,
                        anotherMoveX, anotherMoveY)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike release, keeps the current facing and works from any state.
   */
  public final void resumeRun() {
    this.setAnimation(Animation.copyOf(this.host.loadAnimation(
        this.facing == 0 ? "squirrelrun_right" : "squirrelrun_left")));
    this.state = 1;
  }
}
