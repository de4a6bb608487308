/*
 * A player-style sprite that chooses its animation from a private AnimationLoader using a facing
 * direction (mode) and a movement phase. Both setMode and changePhase finish in applyState, which
 * maps the pair to a fixed animation index. While PUSHING, the attached Rock is moved with the
 * sprite, and the sprite's own axis changes are limited. The hold timer raises the sprite by 3
 * pixels during the first half of its countdown. Release calls drive a cycle: the second release
 * in STANDING after the delay timer runs out enters TRANSITION, and the next release goes back to
 * STANDING.
 */
import javax.microedition.lcdui.Graphics;
import game.engine.core.sprite.Sprite;
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.NamedLayer;
import game.engine.core.sprite.Widget;
import game.engine.core.app.AppContext;
import game.engine.core.app.CountdownTimer;

public final class TransitionSprite
    extends Sprite
    implements ActionListener
{
    // Режимы спрайта.
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;

    // Фазы спрайта.
    private static final int UNSET = -1, STANDING = 0, WALKING = 1, RUNNING = 2,
                             PUSHING = 3, LOCKED = 4, RACING = 5, TRANSITION = 6;

    private int level = 1;

    // Включает альтернативные анимации фазы STANDING.
    private boolean paused = false;

    public boolean enabled = true;

    // Карты анимации.

    private AnimationLoader scene;
    /**
     * Owning canvas: asked whether it is busy, which NPC to ignore for collisions, and told when a
     * pushed block moves.
     */
    private RolePlayingCanvas controller;
    // Текущие фазы, указатели.

    private int phase, mode;

    /**
     * Rock being pushed; it is set only through attachTarget and must be non-null whenever the
     * phase is PUSHING.
     */
    private Rock target;

    // Интервалы таймера между двойными нажатиями.
    private CountdownTimer timer;

    // Таймер задержки удержанных нажатий.
    private CountdownTimer holdTimer;

    private AppContext clock;

    /**
     * Set by loadEffect, so that the next release restores the directional standing animation.
     */
    private boolean pending;

    /**
     * Delay between the release that arms it and the release that can enter TRANSITION.
     */
    private CountdownTimer delayTimer;

    private boolean transitioning;
    public TransitionSprite(AnimationLoader map, RolePlayingCanvas controller, int x, int y) {
        // The super constructor gets the first animation of the given map; applyState replaces it
        // from the copy.
        super(map.animations[0], x, y);

        this.controller = controller;
        scene = AnimationLoader.copy(map);

        // Indices 0 to 3 are the standing animations (right, left, up, down) that applyState uses
        // for STANDING and TRANSITION.
        scene.animations[2].setListener(this);
        scene.animations[3].setListener(this);
        scene.animations[1].setListener(this);
        scene.animations[0].setListener(this);
        scene.animations[2].setListener(this);
        scene.animations[3].setListener(this);
        scene.animations[1].setListener(this);
        scene.animations[0].setListener(this);

        clock = AppContext.getInstance();

        delayTimer = new CountdownTimer(10000L);

        timer = new CountdownTimer(Share.doubleKeyInterval);
        timer.start();

        // The duration is twice the hold delay, so paint's half-way test falls at one hold delay.
        holdTimer = new CountdownTimer(clock.getHoldDelay() << 1);
        holdTimer.resume();
        holdTimer.start();

        // The phase field starts at 0, which is STANDING, so this call already selects the
        // down-facing standing animation.
        setMode(DOWN);
        changePhase(STANDING, false, true);
    }

    // Меняет режим, если фаза это позволяет.

    public final void setMode(int mode) {
        // Mode changes are refused while LOCKED, RACING or PUSHING. Any value other than the four
        // single flags is ignored, so UP|LEFT (5) leaves the mode unchanged.
        if (this.mode != mode && phase != LOCKED && phase != RACING && phase != PUSHING)
        {
            switch (mode)
            {
                case UP:
                case DOWN:
                case LEFT:
                case RIGHT:
                    this.mode = mode;
                    applyState();
                    break;

                default:
                    break;
            }
        }
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Returns false if nothing changed. After loadEffectAt sets UNSET, only calls with
     * ignoreUnsetCheck true can leave it. For example, changePhase(WALKING, false, false) in UNSET
     * returns false.
     */
    public final synchronized boolean changePhase(int phase, boolean ignoreSameCheck,
                                                  boolean ignoreUnsetCheck)
    {
        if (this.phase == UNSET && ignoreUnsetCheck == false)
            return false;

        if (!ignoreSameCheck && this.phase == phase)
            return false;

        // Leaving RUNNING restarts the double-press interval timer.
        switch (this.phase)
        {
            case RUNNING:
            {
                timer.reset();
                timer.resume();
            }
            break;
        }

        if (phase == TRANSITION)
        {
            transitioning = true;
        } else
        {
            transitioning = false;
        }

        this.phase = phase;

        applyState();

        return true;
    }
    public final boolean attachTarget(Rock target) {
        // A target is taken only if none is held, checkHit succeeds and the rock reports isSmall.
        if (this.target == null && target != null && target.checkHit())
        {
            if (target.isSmall())
            {
                this.target = target;
                return true;
            }
        }

        return false;
    }

    // Очищает текущий объект.

    public final void clearTarget() {
        this.target = null;
    }

    // Возвращает активную фазу.

    public final int getPhase() {
        return phase;
    }

    // Выбирает анимацию по текущему режиму и фазе.

    public final void applyState() {
        // Index table: walking uses 4 to 7 (right, left, up, down), running uses 21 to 24 (up,
        // down, left, right), and paused standing uses 17 to 20. Phases with no entry (PUSHING,
        // LOCKED, RACING, UNSET) return early and keep the current animation and frame.
        switch (this.mode)
        {
            case UP:
            {
                switch (this.phase)
                {
                    case STANDING:
                        setAnimation(paused ? scene.animations[17] : scene.animations[2]);
                        break;

                    case WALKING:
                        setAnimation(scene.animations[6]);
                        break;

                    case RUNNING:
                    {
                        setAnimation(scene.animations[21]);
                    }
                    break;

                    case TRANSITION:
                        setAnimation(scene.animations[2]);
                        break;

                    default:
                        return;
                }
            }
            break;

            case DOWN:
            {
                switch (this.phase)
                {
                    case STANDING:
                        setAnimation(paused ? scene.animations[18] : scene.animations[3]);
                        break;

                    case WALKING:
                        setAnimation(scene.animations[7]);
                        break;

                    case RUNNING:
                    {
                        setAnimation(scene.animations[22]);
                    }
                    break;

                    case TRANSITION:
                        setAnimation(scene.animations[3]);
                        break;

                    default:
                        return;
                }
            }
            break;

            case LEFT:
            {
                switch (this.phase)
                {
                    case STANDING:
                        setAnimation(paused ? scene.animations[19] : scene.animations[1]);
                        break;

                    case WALKING:
                        setAnimation(scene.animations[5]);
                        break;

                    case RUNNING:
                    {
                        setAnimation(scene.animations[23]);
                    }
                    break;

                    case TRANSITION:
                        setAnimation(scene.animations[1]);
                        break;

                    default:
                        return;
                }
            }
            break;

            case RIGHT:
            {
                switch (this.phase)
                {
                    case STANDING:
                        setAnimation(paused ? scene.animations[20] : scene.animations[0]);
                        break;

                    case WALKING:
                        setAnimation(scene.animations[4]);
                        break;

                    case RUNNING:
                    {
                        setAnimation(scene.animations[24]);
                    }
                    break;

                    case TRANSITION:
                        setAnimation(scene.animations[0]);
                        break;

                    default:
                        return;
                }
            }
            break;

            default:
                return;
        }

        // This is reached only when a new animation was set, and it restarts that animation from
        // its first frame.
        this.getAnimation().setFrame(0);
    }

    // Перезапускает таймер удержания, если он истёк.

    public final void resetHoldTimer()
    {
        // The timer restarts only after it has run out, so repeated calls during a countdown do
        // not lengthen it.
        if (holdTimer.getRemaining() == 0)
        {
            holdTimer.reset();
            holdTimer.resume();
        }
    }

    // Загружает и отображает эффект.

    public final void loadEffect(String id)
    {
        // The phase is left as it was. Because pending is set, the next release forces STANDING
        // again with ignoreSameCheck, which replaces the effect.
        if (phase != LOCKED && phase != RACING)
        {
            pending = true;
            Animation anim = scene.loadAnimation(id);

            anim.setFrame(0);
            anim.setListener(this);

            setAnimation(anim);
        }
    }

    // Загружает и отображает эффект прямо с указанной скоростью.

    public final void loadEffectAt(String id, int speed)
    {
        // There is no phase guard here. Setting UNSET makes applyState a no-op and blocks ordinary
        // changePhase calls until one passes ignoreUnsetCheck.
        Animation anim = scene.loadAnimation(id);

        anim.setFrame(0);
        anim.setSpeed(speed);

        setAnimation(anim);

        phase = UNSET;
    }

    public final boolean hasTarget() {
        // A held target counts only while it still reports isSmall.
        if (target != null && target.isSmall())
            return true;

        return false;
    }
    public final boolean isPending() {
        return pending;
    }
    public final boolean isPointerInside(int mx, int my, int width, int height) {
        int ax = getX(), ay = getY();

        // Only the sprite's top-left point is tested, with inclusive edges. With mx 10 and width
        // 20, x from 10 to 30 is inside.
        if (ax >= mx && ax <= (mx + width) && ay >= my && ay <= (my + height))
            return true;

        return false;
    }
    public final void setPosition(int x, int y) {
        // Calls the superclass directly, so the pushing-axis limits in setX and setY do not apply
        // here.
        super.setX(x);
        super.setY(y);
    }

    public final void setX(int x) {
        // While pushing, horizontal moves are accepted only when facing LEFT or RIGHT.
        if (phase != PUSHING || mode == LEFT || mode == RIGHT)
            super.setX(x);
    }

    public final void setY(int y) {
        // While pushing, vertical moves are accepted only when facing UP or DOWN.
        if (phase != PUSHING || mode == UP || mode == DOWN)
            super.setY(y);
    }

    public final boolean letsPass(Widget obj) {
        if (obj instanceof Rock)
            return true;

        // Lets the sprite pass through the walker the canvas has marked as ignored.
        if (obj instanceof WalkerSprite &&
                obj == controller.ignoredNpc)
            return true;

        return false;
    }

    public final boolean isStoppedBy(Widget obj) {
        if (obj instanceof Rock)
            return true;

        return false;
    }
    public final boolean move(NamedLayer event, int eventType, int keyCode,
                                     int keyChar, int keyType, boolean pressed,
                                     boolean repeated, boolean longPress)
    {
        // The pushed rock is moved first, with longPress forced true, and the canvas is notified
        // before the sprite itself moves.
        if (phase == PUSHING)
        {
            target.move(event, eventType, keyCode, keyChar, keyType,
                               pressed, repeated, true);

            controller.onBlockMoved(target);
        }

        return super.move(event, eventType, keyCode, keyChar, keyType,
                                 pressed, repeated, longPress);
    }

    // Пока таймер удержания не прошёл половину, спрайт рисуется на 3 пикселя выше.

    public final void paint(Graphics g, int x, int y, int width,
                                   int height, int parentX, int parentY)
    {
        // For example, with a hold delay of 300 the duration is 600. For remaining values from 600
        // down to 300 the sprite is drawn 3 pixels higher, and below 300 it is drawn normally.
        super.paint(g, x,
                           (holdTimer.getRemaining() >=
                            (holdTimer.getDuration() >> 1)) ? y - 3 : y, width, height,
                           parentX, parentY);
    }
    public final boolean isTransitioning() {
        return transitioning;
    }
    public final void release()
    {
        if (phase == STANDING)
        {
            boolean killNpc;

            // When the canvas is busy, the delay timer is left untouched.
            if (!controller.isBusy())
            {
                // A paused timer means no countdown is armed, so this release only starts one.
                if (delayTimer.isPaused())
                {
                    delayTimer.reset();
                    delayTimer.resume();
                    killNpc = false;
                } else
                if (delayTimer.getRemaining() == 0)
                {
                    delayTimer.reset();
                    killNpc = true;
                } else
                {
                    killNpc = false;
                }
            } else
            {
                killNpc = false;
            }

            if (killNpc)
            {
                transitioning = true;

                changePhase(TRANSITION, false, true);
                return;
            }
        }

        // Leaving TRANSITION pauses the delay timer, so the next standing release must arm it
        // again.
        if (phase == TRANSITION)
        {
            delayTimer.reset();
            delayTimer.pause();

            transitioning = false;

            changePhase(STANDING, false, true);
            return;
        }

        // When STANDING did not switch to TRANSITION, control falls through to this check.
        if (pending)
        {
            transitioning = false;
            pending = false;
            changePhase(STANDING, true, true);
            return;
        }

        transitioning = false;
    }

    public final void onEvent(Animation sprite) {}

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * The alternative standing animations appear only on the next applyState call, not at once.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }
}
