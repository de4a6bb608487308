// Engine: a named sequence of placements played one tick per update(); tells its listener when it finishes.
package game.engine.core.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A loop shows every placement once, counted from the placement where play (re)started, in the direction of the
 * speed (1 forwards, -1 backwards). After loopCount loops (-1 = forever) the animation stops on the placement it
 * shows, isFinished() becomes true and its listener gets onEvent(this), then release().
 * Entering a placement copies its key-frame script into pendingScript.
 */
public class Animation {
    public String name;
    public Placement[] placements;
    public Object params;
    private int fileLoops;
    private int loopCount;
    private int loopsLeft;
    private int index;
    private int ticks;
    private int shown;
    private int speed = 1;
    private boolean playing;
    private boolean finished;
    private ActionListener listener;

    Animation(String name, int loops, Object params, Placement[] placements) {
        this.name = name;
        this.fileLoops = loops;
        this.params = params;
        this.placements = placements;
        this.loopCount = loops;
        restart();
    }

    public static Animation copyOf(Animation animation) {
        if (animation == null) {
            return null;
        }
        Placement[] copies = new Placement[animation.placements.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = animation.placements[i].copy();
        }
        return new Animation(animation.name, animation.fileLoops, animation.params, copies);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setLoopCount(int loops) {
        loopCount = loops;
        loopsLeft = loops;
    }

    public void start() {
        if (finished) {
            finished = false;
            loopsLeft = loopCount;
            shown = 1;
        }
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public void restart() {
        finished = false;
        loopsLeft = loopCount;
        playing = true;
        setFrame(0);
    }

    public void update() {
        Placement p = getSequence();
        if (!playing || p == null || ++ticks < p.duration) {
            return;
        }
        if (shown >= placements.length) {
            if (loopsLeft >= 0 && --loopsLeft <= 0) {
                playing = false;
                finished = true;
                ActionListener l = listener;
                if (l != null) {
                    l.onEvent(this);
                    l.release();
                }
                return;
            }
            shown = 0;
        }
        shown++;
        enter((index + speed + placements.length) % placements.length);
    }

    // Shows placement i from its first tick; a finished animation plays again from there.
    public void setFrame(int i) {
        if (finished) {
            finished = false;
            playing = true;
            loopsLeft = loopCount;
        }
        shown = 1;
        enter(i);
    }

    private void enter(int i) {
        index = i;
        ticks = 0;
        if (i >= 0 && i < placements.length) {
            placements[i].pendingScript = placements[i].script;
        }
    }

    public int getFrameIndex() {
        return index;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public Placement getSequence() {
        return index >= 0 && index < placements.length ? placements[index] : null;
    }

    public void draw(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW, int clipH,
            Renderable drawer) {
        Placement p = getSequence();
        if (p != null && p.frame != null) {
            p.frame.draw(g, images, x + p.offsetX, y + p.offsetY, clipX, clipY, clipW, clipH, null, drawer);
        }
    }
}
