/*
 * Drives a non-player character on the map. Each update picks one of three behaviours: walking a
 * list of waypoints back and forth, taking random legs inside allowed rectangles, or standing
 * until a countdown ends. The per-character data lives in tables indexed by spriteIndex, so
 * setScene, setSprites, setCollisionBoxes and setScripts must all be called before update or
 * checkTriggers. checkTriggers tests the player against hit boxes and runs one matching script.
 * facing and gait together name the animation to play.
 */
import java.util.Vector;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Sprite;
import game.engine.core.app.CountdownTimer;
import game.engine.core.app.AppContext;
import game.engine.core.util.ByteUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WalkerSprite extends Sprite {
    private RolePlayingCanvas scene;
    private AnimationLoader[] sprites;
    /**
     * Per character: a list of boxes {x, y, width, height, mode}, with x and y relative to the
     * sprite.
     */
    private int[][][] collisionBoxes;
    /**
     * Per character: entries of the form "conditions#script", where conditions is a comma list.
     */
    private String[][] scripts;
    public final int spriteIndex;
    public int gait;
    public int facing;
    public boolean active;
    public int stepSize;
    /**
     * Number of steps left in the current random leg; 0 means not walking one.
     */
    public int idleTicks;
    /**
     * Accepted positions. It always keeps the start point, so moveSafely always has somewhere to
     * go.
     */
    public final Vector fixedPath;
    public final Vector collisionRects;
    public final Vector waypoints;
    /**
     * Scratch list, filled and emptied within one checkTriggers call.
     */
    private Vector pendingScripts;
    public int pathIndex;
    /**
     * dx and dy are the offset still to cover to the current waypoint.
     */
    public int dx;
    public int dy;
    public boolean fast;
    public boolean ignoresEvents;
    public boolean mirrored;
    /**
     * Movement only happens when this flag or mirrored is set. When exactly one of the two is set,
     * it also limits random legs to one axis.
     */
    public boolean followsPlayer;
    public boolean reversing;
    /**
     * Set when the target waypoint changes, so the next update recomputes dx and dy.
     */
    public boolean pathDirty;
    private CountdownTimer walkTimer;
    public int randomRoll;
    public int talkCount;

    public WalkerSprite(int x, int y, int spriteIndex, boolean mirrored, boolean followsPlayer) {
        super(null, x, y);
        this.spriteIndex = spriteIndex;
        this.mirrored = mirrored;
        this.followsPlayer = followsPlayer;
        this.fixedPath = new Vector();
        this.collisionRects = new Vector();
        this.waypoints = new Vector();
        this.pendingScripts = new Vector();
        // The first standing time is random, between Share's minimum and maximum.
        this.walkTimer = new CountdownTimer(ByteUtil.randomInt(Share.npcMinStandTime, Share.npcMaxStandTime));
        this.fixedPath.addElement(new int[]{x, y});
        this.ignoresEvents = true;
        // active starts false, so this call takes effect and resets the new timer.
        this.setActive(true);
        this.fast = false;
        this.randomRoll = ByteUtil.randomInt(0, 99);
    }

    public final void setScene(RolePlayingCanvas scene) {
        this.scene = scene;
    }

    public final void setSprites(AnimationLoader[] sprites) {
        this.sprites = sprites;
    }

    public final void setImages(Image[] images) {
        super.setImages(images);
    }

    public final void applyImages(Image[] images) {
    }

    public final void setCollisionBoxes(int[][][] collisionBoxes) {
        this.collisionBoxes = collisionBoxes;
    }

    public final void setScripts(String[][] scripts) {
        this.scripts = scripts;
    }

    public final boolean checkTriggers() {
        boolean collided = false;
        String[][] scripts = this.scripts;
        int index = this.spriteIndex;
        // Boxes are only checked when the character has at least one script. A box counts only
        // when its fifth value equals the player's current mode.
        if (scripts[index] != null && scripts[index].length > 0) {
            RolePlayingCanvas scene = this.scene;
            TransitionSprite player = this.scene.player;
            int mode = player.getMode();
            int spriteX = this.getX();
            int spriteY = this.getY();
            if (this.collisionBoxes[this.spriteIndex] != null) {
                for (int i = 0; i < this.collisionBoxes[this.spriteIndex].length; ++i) {
                    int[] box = this.collisionBoxes[this.spriteIndex][i];
                    if (box[4] == mode && player.isPointerInside(spriteX + box[0], spriteY + box[1], box[2], box[3])) {
                        collided = true;
                        break;
                    }
                }
            }
        }

        if (collided) {
            // talkCount rises on every hit, even if no script condition passes.
            ++this.talkCount;

            for (int i = 0; i < this.scripts[this.spriteIndex].length; ++i) {
                // parts[0] holds the conditions and parts[1] the script. An entry without "#"
                // would fail at parts[1].
                String[] parts = ByteUtil.split(this.scripts[this.spriteIndex][i], "#");
                if (this.scene.checkConditions(ByteUtil.split(parts[0], ","))) {
                    this.pendingScripts.addElement(parts[1].trim());
                }
            }

            if (this.pendingScripts.size() > 0) {
                // One passing script is chosen at random, and the list is emptied for the next
                // call.
                this.scene.runScript((String)this.pendingScripts.elementAt(ByteUtil.randomInt(0, this.pendingScripts.size() - 1)), null);
                this.pendingScripts.removeAllElements();
                return true;
            }
        }

        return false;
    }

    public final void setFacing(int facing) {
        // Only 1, 2, 4 and 8 are accepted. Repeating the current value does nothing, so a running
        // animation is not restarted.
        if (this.facing != facing) {
            switch (facing) {
                case 1:
                case 2:
                case 4:
                case 8:
                    this.facing = facing;
                    this.updateAnimation();
            }
        }

    }

    public final void setGait(int gait) {
        // Only gaits 0 (stand), 1 (walk) and 2 (run) are accepted.
        if (this.gait != gait) {
            switch (gait) {
                case 0:
                case 1:
                case 2:
                    this.gait = gait;
                    this.updateAnimation();
            }
        }

    }

    public final void playAnimation(String name) {
        Animation animation = this.sprites[this.spriteIndex].loadAnimation(name);
        animation.setFrame(0);
        this.setAnimation(animation);
        // an invalid gait makes the next setGait call pick a gait animation again
        this.gait = -1;
    }

    private boolean isInside(int rectX, int rectY, int rectWidth, int rectHeight) {
        // Edges are inclusive: a rectangle (10,10,20,20) accepts x from 10 to 30.
        int spriteX = this.getX();
        int spriteY = this.getY();
        return spriteX >= rectX && spriteX <= rectX + rectWidth && spriteY >= rectY && spriteY <= rectY + rectHeight;
    }

    private void updateAnimation() {
        // Facing 1, 2, 4 and 8 map to up, down, left and right. Gait 0, 1 and 2 map to stand, walk
        // and run. Any other value returns early and leaves the animation and frame untouched.
        animationChosen:
        switch (this.facing) {
            case 1:
                switch (this.gait) {
                    case 0:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("stand_up"));
                        break animationChosen;
                    case 1:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("walk_up"));
                        break animationChosen;
                    case 2:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("run_up"));
                        break animationChosen;
                    default:
                        return;
                }
            case 2:
                switch (this.gait) {
                    case 0:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("stand_down"));
                        break animationChosen;
                    case 1:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("walk_down"));
                        break animationChosen;
                    case 2:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("run_down"));
                        break animationChosen;
                    default:
                        return;
                }
            case 4:
                switch (this.gait) {
                    case 0:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("stand_left"));
                        break animationChosen;
                    case 1:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("walk_left"));
                        break animationChosen;
                    case 2:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("run_left"));
                        break animationChosen;
                    default:
                        return;
                }
            case 8:
                switch (this.gait) {
                    case 0:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("stand_right"));
                        break animationChosen;
                    case 1:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("walk_right"));
                        break animationChosen;
                    case 2:
                        this.setAnimation(this.sprites[this.spriteIndex].loadAnimation("run_right"));
                        break animationChosen;
                    default:
                        return;
                }
            default:
                return;
        }

        // Reached only after a new animation was set; it starts from its first frame.
        this.getAnimation().setFrame(0);
    }

    public final void setPosition(int x, int y) {
        this.setX(x);
        this.setY(y);
    }

    public final void moveSafely(int x, int y) {
        RolePlayingCanvas scene = this.scene;
        TransitionSprite player = this.scene.player;
        Vector blocks = this.scene.getBlocks();
        boolean collision = false;
        // The sprite is moved first, because the collision checks test its current position.
        this.setX(x);
        this.setY(y);
        if (player.collides(this, false, null)) {
            collision = true;
        }

        int count = blocks.size();

        for (int i = 0; i < count; ++i) {
            if (((Rock)blocks.elementAt(i)).collides(this, false, null)) {
                collision = true;
                break;
            }
        }

        if (!collision) {
            // Only collision-free points are added to the accepted list.
            this.fixedPath.addElement(new int[]{x, y});
        }

        // The sprite ends on a random accepted point, which need not be (x, y). For example, with
        // only the start point stored and (x, y) free, each of the two is equally likely.
        int[] point = (int[])this.fixedPath.elementAt(ByteUtil.randomInt(0, this.fixedPath.size() - 1));
        this.setX(point[0]);
        this.setY(point[1]);
    }

    public final void addCollisionRect(int x, int y, int width, int height) {
        this.collisionRects.addElement(new int[]{x, y, width, height});
    }

    public final void addWaypoint(int x, int y) {
        this.waypoints.addElement(new int[]{x, y});
    }

    public final void setReversing(boolean reversing) {
        if (this.reversing != reversing) {
            this.reversing = reversing;
            // Marks the target as changed and steps the waypoint index right away in the new
            // direction.
            this.pathDirty = true;
            this.stepWaypoint();
        }

    }

    public final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            if (active) {
                // Activating starts a fresh standing period. Deactivating only switches to the
                // standing animation.
                this.idleTicks = 0;
                this.walkTimer.reset();
                this.walkTimer.resume();
            } else {
                this.setGait(0);
            }
        }

    }

    private void stepWaypoint() {
        // The index moves back and forth. With waypoints 0, 1, 2 it visits 0, 1, 2, 1, 0, 1, and
        // so on. With one waypoint it stays at 0 and only flips the direction.
        if (this.reversing) {
            if (this.pathIndex > 0) {
                --this.pathIndex;
            } else {
                this.reversing = false;
                this.pathIndex = Math.min(this.pathIndex + 1, this.waypoints.size() - 1);
            }
        } else if (this.pathIndex < this.waypoints.size() - 1) {
            ++this.pathIndex;
        } else {
            this.reversing = true;
            this.pathIndex = Math.max(this.pathIndex - 1, 0);
        }

    }

    public final boolean update() {
        // Nothing moves unless one of the two flags is set, stepSize is positive and the sprite is
        // active.
        if ((this.followsPlayer || this.mirrored) && this.stepSize > 0 && this.active) {
            if (this.waypoints.size() > 0) {
                int oldX = this.getX();
                int oldY = this.getY();
                // The step is only taken when the target is known and not yet reached; otherwise
                // the else branch recomputes dx and dy from the target waypoint.
                if (!this.pathDirty && (this.dx != 0 || this.dy != 0)) {
                    int absDx = Math.abs(this.dx);
                    int absDy = Math.abs(this.dy);
                    int absDx2 = absDx * absDx;
                    int absDy2 = absDy * absDy;
                    int stepSize2 = this.stepSize * this.stepSize;
                    // stepSize is split across the axes in proportion to the remaining offset, and
                    // each share is capped at what is left. For example, stepSize 4, dx 30 and dy
                    // 40 pass 14400 / 2500 = 5 and 25600 / 2500 = 10 to ByteUtil.sqrt.
                    int maxStepX = Math.min(ByteUtil.sqrt(stepSize2 * absDx2 / (absDx2 + absDy2)), absDx);
                    int maxStepY = Math.min(ByteUtil.sqrt(stepSize2 * absDy2 / (absDx2 + absDy2)), absDy);
                    this.setGait(this.fast ? 2 : 1);
                    // The larger axis decides which way the sprite faces.
                    if (absDx >= absDy) {
                        // When both shares round to zero, at least one pixel is forced on the
                        // larger axis, or on both if they are equal, so the sprite still moves.
                        if (maxStepX == 0 && maxStepY == 0) {
                            maxStepX = 1;
                            if (absDx == absDy) {
                                maxStepY = 1;
                            }
                        }

                        if (this.dx > 0) {
                            this.setFacing(8);
                            this.move(this.scene.getMap().layers[1], 8, maxStepX, 0, 0, false, false, this.ignoresEvents);
                        } else if (this.dx < 0) {
                            this.setFacing(4);
                            this.move(this.scene.getMap().layers[1], 4, maxStepX, 0, 0, false, false, this.ignoresEvents);
                        }

                        if (this.dy > 0) {
                            this.move(this.scene.getMap().layers[1], 2, maxStepY, 0, 0, false, false, this.ignoresEvents);
                        } else if (this.dy < 0) {
                            this.move(this.scene.getMap().layers[1], 1, maxStepY, 0, 0, false, false, this.ignoresEvents);
                        }
                    } else {
                        // Here dy is the larger offset, so only the y step is forced to 1.
                        if (maxStepX == 0 && maxStepY == 0) {
                            maxStepY = 1;
                        }

                        if (this.dx > 0) {
                            this.move(this.scene.getMap().layers[1], 8, maxStepX, 0, 0, false, false, this.ignoresEvents);
                        } else if (this.dx < 0) {
                            this.move(this.scene.getMap().layers[1], 4, maxStepX, 0, 0, false, false, this.ignoresEvents);
                        }

                        if (this.dy > 0) {
                            this.setFacing(2);
                            this.move(this.scene.getMap().layers[1], 2, maxStepY, 0, 0, false, false, this.ignoresEvents);
                        } else if (this.dy < 0) {
                            this.setFacing(1);
                            this.move(this.scene.getMap().layers[1], 1, maxStepY, 0, 0, false, false, this.ignoresEvents);
                        }
                    }

                    int newX = this.getX();
                    int newY = this.getY();
                    int moveX = newX - oldX;
                    int moveY = newY - oldY;
                    // No movement at all means the way is blocked, so the walk turns around toward
                    // the other neighbouring waypoint.
                    if (moveX == 0 && moveY == 0) {
                        this.setReversing(!this.reversing);
                    }

                    // The distance actually moved is subtracted, so partial moves leave the rest
                    // for later updates.
                    this.dx -= moveX;
                    this.dy -= moveY;
                } else {
                    int[] targetPoint = (int[])this.waypoints.elementAt(this.pathIndex);
                    this.pathDirty = false;
                    this.dx = targetPoint[0] - oldX;
                    this.dy = targetPoint[1] - oldY;
                }

                // Reaching the waypoint moves on to the next one. dx and dy are both zero, so the
                // next update recomputes them.
                if (this.dx == 0 && this.dy == 0) {
                    this.stepWaypoint();
                }
            } else if (this.idleTicks > 0) {
                boolean hitCollision = false;
                int rectCount = this.collisionRects.size();

                int[] rect;
                for (int i = 0; i < rectCount; ++i) {
                    rect = (int[])this.collisionRects.elementAt(i);
                    // the rectangle is widened by one step in the facing direction
                    if (this.isInside(this.facing == 8 ? rect[0] - this.stepSize : rect[0],
                            this.facing == 2 ? rect[1] - this.stepSize : rect[1],
                            this.facing != 4 && this.facing != 8 ? rect[2] : rect[2] + this.stepSize,
                            this.facing != 1 && this.facing != 2 ? rect[3] : rect[3] + this.stepSize)) {
                        hitCollision = true;
                        break;
                    }
                }

                if (hitCollision) {
                    // The leg continues only while the sprite is inside a rectangle and the map
                    // move succeeds. Either failure ends it at once.
                    if (this.move(this.scene.getMap().layers[1], this.facing, this.stepSize, 0, 0, false, false, this.ignoresEvents)) {
                        --this.idleTicks;
                    } else {
                        this.idleTicks = 0;
                    }
                } else {
                    this.idleTicks = 0;
                }

                // When the leg ends, the sprite stands and the timer runs again.
                if (this.idleTicks == 0) {
                    this.setGait(0);
                    this.walkTimer.resume();
                } else {
                    this.setGait(this.fast ? 2 : 1);
                }
            } else if (this.walkTimer.getRemaining() == 0L) {
                // The random leg length also chooses the direction, through its remainder mod 4.
                this.idleTicks = ByteUtil.randomInt(Share.npcMinMoveDistance, Share.npcMaxMoveDistance);
                int direction = this.idleTicks % 4;
                int checkDistance = this.stepSize * Share.npcMinMoveDistance;
                boolean inside = false;
                // With only one of the two flags set, the choice is folded onto one axis: the
                // first flag keeps 0/1, the other keeps 2/3.
                if (this.followsPlayer != this.mirrored) {
                    if (this.followsPlayer) {
                        switch (direction) {
                            case 2:
                                direction = 0;
                                break;
                            case 3:
                                direction = 1;
                        }
                    } else {
                        switch (direction) {
                            case 0:
                                direction = 2;
                                break;
                            case 1:
                                direction = 3;
                        }
                    }
                }

                int count = this.collisionRects.size();

                for (int i = 0; i < count; ++i) {
                    int[] colRect = (int[])this.collisionRects.elementAt(i);
                    // The rectangle is stretched by checkDistance on one side, chosen by the
                    // direction, so a sprite near an edge can still count as inside.
                    if (this.isInside(direction == 3 ? colRect[0] - checkDistance : colRect[0],
                            direction == 1 ? colRect[1] - checkDistance : colRect[1],
                            direction != 2 && direction != 3 ? colRect[2] : colRect[2] + checkDistance,
                            direction != 0 && direction != 1 ? colRect[3] : colRect[3] + checkDistance)) {
                        inside = true;
                        break;
                    }
                }

                // Directions 0 to 3 map to facings 1, 2, 4, 8. Otherwise the facing and timer stay
                // unchanged, but idleTicks stays set, so the next update runs the walking branch
                // with the current facing.
                if (inside) {
                    switch (direction) {
                        case 0:
                            this.setFacing(1);
                            break;
                        case 1:
                            this.setFacing(2);
                            break;
                        case 2:
                            this.setFacing(4);
                            break;
                        case 3:
                            this.setFacing(8);
                    }

                    this.walkTimer.setDuration(ByteUtil.randomInt(Share.npcMinStandTime, Share.npcMaxStandTime));
                    this.walkTimer.reset();
                }
            }
        }

        return super.update();
    }

    public final void paint(Graphics g, int originX, int originY, int spriteWidth, int spriteHeight, int offsetX, int offsetY) {
        super.paint(g, originX, originY, spriteWidth, spriteHeight, offsetX, offsetY);
        // The height of the current frame raises the name label above the sprite.
        int height = this.getAnimation().getSequence().getCurrentFrame().height;
        // The name is only shown in name mode and when the player is near, with 50 passed to
        // ByteUtil.isNear.
        if (this.scene.isNameMode && ByteUtil.isNear(this.scene.player.getX(), this.scene.player.getY(), this.getX(), this.getY(), 50)) {
            // The clip is reset to a fixed 240x320 area, so the label is not cut by the clip left
            // from drawing the sprite.
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.setFont(AppContext.defaultFont);
            // Map coordinates become screen coordinates by subtracting the scene's view offset.
            AppContext.drawText(g, 0, this.scene.npcNames[this.spriteIndex], this.getX() - this.scene.getViewX(), this.getY() - this.scene.getViewY() - height, 33);
        }

    }
}
