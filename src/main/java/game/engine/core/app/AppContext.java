// Engine: the game's one Canvas - screen switching, step-wise loading, the frame loop, key translation and drawing helpers.
package game.engine.core.app;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The frame loop runs on its own thread, one frame every getHoldDelay() ms. A frame first hands the
 * queued key events to the current screen (only once it is loaded), then either does one loading
 * step of the current screen (initialize + getResourceCount, or one loadResource(i)) and paints
 * paintLoading(g, i, total), or calls the loaded screen's update(). Loading steps follow each other
 * without the frame wait. setScreen takes effect at once: the replaced screen gets onHide() and is
 * never updated or painted again.
 *
 * Engine key bits (1st argument of the key hooks): fire 1, up 2, down 4, left 8, right 16,
 * '0'..'9' 32..16384 (32 << digit), '*' 32768, '#' 65536, left soft 131072, right soft 262144.
 * Soft keys are the codes given to create() and MicroEmulator's -6/-7.
 */
public class AppContext extends Canvas implements Runnable {
    private static final int BIT_FIRE = 1;
    private static final int BIT_UP = 2;
    private static final int BIT_DOWN = 4;
    private static final int BIT_LEFT = 8;
    private static final int BIT_RIGHT = 16;
    private static final int BIT_DIGIT0 = 32;
    private static final int BIT_STAR = 32768;
    private static final int BIT_POUND = 65536;
    private static final int BIT_LEFT_SOFT = 131072;
    private static final int BIT_RIGHT_SOFT = 262144;

    private static AppContext instance;

    public static Font defaultFont;
    public static Font smallFont;

    public MIDlet midlet;
    public int width;
    public int height;
    public int centerX;
    public int centerY;

    private int leftSoftKey;
    private int rightSoftKey;
    private int holdDelay = 60;

    private final Object stateLock = new Object();
    private final Object frameLock = new Object();
    private final Vector keyEvents = new Vector();
    private BaseCanvas screen;
    private boolean loaded;
    private int loadIndex;
    private int loadTotal;

    private Thread thread;
    private boolean paused;
    private boolean hidden;

    private AppContext(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        this.centerX = width / 2;
        this.centerY = height / 2;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static AppContext create(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
        instance = new AppContext(midlet, width, height, leftSoftKey, rightSoftKey);
        return instance;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public void setFullScreen(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    /** Frame period of the loop in ms: how long each frame is held on screen. */
    public int getHoldDelay() {
        return holdDelay;
    }

    public void setScreen(BaseCanvas next) {
        BaseCanvas old;
        synchronized (stateLock) {
            old = screen;
            screen = next;
            loaded = false;
            loadIndex = -1;
            loadTotal = 0;
        }
        if (old != null && old != next) {
            old.onHide();
        }
    }

    public void start() {
        Display.getDisplay(midlet).setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        paused = true;
        if (!hidden) {
            hideNotify(); // the MIDlet paused by a host that does not hide its canvas first: the screen's interruption
        }
    }

    public void resume() {
        paused = false;
        if (hidden && isShown()) {
            showNotify(); // the MIDlet resumed while shown: the screen's resume hooks
        }
        repaint(); // shown again: a paused screen (按*键继续) does not repaint itself in update()
    }

    public void destroy() {
        thread = null;
        paused = true;
    }

    public void exit() {
        destroy();
        midlet.notifyDestroyed();
    }

    public void logError(Throwable t, String where, int level) {
        System.out.println("[" + level + "] " + where + ": " + t);
        t.printStackTrace();
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            long begin = System.currentTimeMillis();
            boolean loading = false;
            if (!paused) {
                try {
                    loading = step();
                } catch (Throwable t) {
                    logError(t, "AppContext.run()", 1);
                }
            }
            long wait = loading ? 1L : holdDelay - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait < 1L ? 1L : wait);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: hands queued keys to the loaded screen, then loads one step or updates. Returns true when
     * a loading step got done (the next one follows without the frame wait; a failed step waits a frame).
     */
    private boolean step() {
        synchronized (frameLock) {
            dispatchKeys();
            BaseCanvas current;
            boolean ready;
            synchronized (stateLock) {
                current = screen;
                ready = loaded;
            }
            if (current == null) {
                return false;
            }
            if (ready) {
                current.update();
                return false;
            }
            if (loadIndex < 0) {
                current.initialize();
                int total = current.getResourceCount();
                synchronized (stateLock) {
                    if (screen != current) {
                        return true;
                    }
                    loadTotal = total;
                    loadIndex = 0;
                }
            } else if (loadIndex < loadTotal) {
                if (!current.loadResource(loadIndex)) {
                    return false;
                }
                synchronized (stateLock) {
                    if (screen == current) {
                        loadIndex++;
                    }
                }
            }
            if (screen != current) {
                return true;
            }
            if (loadIndex >= loadTotal) {
                current.show();
                synchronized (stateLock) {
                    if (screen == current) {
                        loaded = true;
                    }
                }
            }
            repaint();
            serviceRepaints();
            return true;
        }
    }

    private void dispatchKeys() {
        // A key released in the same frame it was pressed keeps its release for the next frame, so that
        // every press is seen by at least one update.
        Vector pressed = new Vector();
        while (true) {
            int[] event;
            synchronized (keyEvents) {
                if (keyEvents.isEmpty()) {
                    return;
                }
                event = (int[]) keyEvents.elementAt(0);
                Integer code = new Integer(event[2]);
                if (event[0] != 0 && pressed.contains(code)) {
                    return;
                }
                if (event[0] == 0) {
                    pressed.addElement(code);
                }
                keyEvents.removeElementAt(0);
            }
            BaseCanvas current;
            synchronized (stateLock) {
                current = loaded ? screen : null;
            }
            if (current != null) {
                if (event[0] == 0) {
                    current.onKeyPressed(event[1], event[2]);
                } else {
                    current.onKeyReleased(event[1], event[2]);
                }
            }
        }
    }

    protected void paint(Graphics g) {
        BaseCanvas current;
        boolean ready;
        int index;
        int total;
        synchronized (stateLock) {
            current = screen;
            ready = loaded;
            index = loadIndex;
            total = loadTotal;
        }
        if (current == null) {
            return;
        }
        try {
            if (ready) {
                current.paint(g);
            } else if (index >= 0 && total > 0) {
                current.paintLoading(g, index, total);
            }
        } catch (Throwable t) {
            logError(t, "AppContext.paint(g)", 1);
        }
    }

    protected void keyPressed(int keyCode) {
        queueKey(0, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queueKey(1, keyCode);
    }

    private void queueKey(int type, int keyCode) {
        synchronized (keyEvents) {
            keyEvents.addElement(new int[] { type, toKeyBits(keyCode), keyCode });
        }
    }

    /** Raw key code to engine key bits; 0 for a key the game does not use. */
    private int toKeyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return BIT_DIGIT0 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return BIT_STAR;
        }
        if (keyCode == KEY_POUND) {
            return BIT_POUND;
        }
        if (keyCode == leftSoftKey || keyCode == -6) {
            return BIT_LEFT_SOFT;
        }
        if (keyCode == rightSoftKey || keyCode == -7) {
            return BIT_RIGHT_SOFT;
        }
        int action;
        try {
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return BIT_UP;
            case DOWN:
                return BIT_DOWN;
            case LEFT:
                return BIT_LEFT;
            case RIGHT:
                return BIT_RIGHT;
            case FIRE:
                return BIT_FIRE;
            default:
                return 0;
        }
    }

    /** Engine key bits to action bits: '2' up, '8' down, '4' left, '6' right, '5' fire; other bits unchanged. */
    public int getGameAction(int keyBits) {
        switch (keyBits) {
            case BIT_DIGIT0 << 2:
                return BIT_UP;
            case BIT_DIGIT0 << 8:
                return BIT_DOWN;
            case BIT_DIGIT0 << 4:
                return BIT_LEFT;
            case BIT_DIGIT0 << 6:
                return BIT_RIGHT;
            case BIT_DIGIT0 << 5:
                return BIT_FIRE;
            default:
                return keyBits;
        }
    }

    protected void hideNotify() {
        hidden = true;
        BaseCanvas current;
        synchronized (stateLock) {
            current = loaded ? screen : null;
        }
        if (current == null) {
            pause();
            return;
        }
        current.interrupt();
        current.pause();
    }

    protected void showNotify() {
        hidden = false;
        BaseCanvas current;
        synchronized (stateLock) {
            current = loaded ? screen : null;
        }
        if (current == null) {
            resume();
            return;
        }
        current.resume();
        current.resumeMusic();
    }

    /** Draws s in g's current colour over an outline of outlineColor (one pixel in the four directions). */
    public static void drawText(Graphics g, int outlineColor, String s, int x, int y, int anchor) {
        int color = g.getColor();
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Graphics.drawRegion with the source rectangle cut to the image, so a region reaching past the
     * image edge draws its visible part instead of throwing.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform,
                                  int destX, int destY, int anchor) {
        boolean swapped = transform >= 4;
        int drawnW = swapped ? h : w;
        int drawnH = swapped ? w : h;
        if ((anchor & Graphics.HCENTER) != 0) {
            destX -= drawnW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            destX -= drawnW;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            destY -= drawnH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            destY -= drawnH;
        }
        if (srcX < 0) {
            w += srcX;
            if (transform == Sprite.TRANS_NONE) {
                destX -= srcX;
            }
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            if (transform == Sprite.TRANS_NONE) {
                destY -= srcY;
            }
            srcY = 0;
        }
        if (srcX + w > img.getWidth()) {
            w = img.getWidth() - srcX;
        }
        if (srcY + h > img.getHeight()) {
            h = img.getHeight() - srcY;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Strip/shear drawing: the region (srcX, srcY, w, h) is cut into horizontal strips of step rows
     * (step <= 0: one strip) and drawn untransformed at (destX, destY, anchor); the strip whose top is
     * row r of the region is moved right by shearTop + (shearBottom - shearTop) * r / h pixels.
     * Equal shears give a plain shifted draw; BattleScreen's shake passes (1, 0, -shake) and moves
     * destX by shake/2, leaning the picture around its middle row.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int step,
                                  int shearTop, int shearBottom, int destX, int destY, int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int x = anchorLeft(destX, w, anchor);
        int y = anchorTop(destY, h, anchor);
        if (shearTop == shearBottom || step <= 0 || step >= h) {
            int shift = shearTop;
            if (shearTop != shearBottom) {
                shift = (shearTop + shearBottom) / 2;
            }
            drawRegion(g, img, srcX, srcY, w, h, Sprite.TRANS_NONE, x + shift, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int r = 0; r < h; r += step) {
            int rows = r + step > h ? h - r : step;
            int shift = shearTop + (shearBottom - shearTop) * r / h;
            drawRegion(g, img, srcX, srcY + r, w, rows, Sprite.TRANS_NONE, x + shift, y + r, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Wave drawing (the map's warp transition): the region (srcX, srcY, w, h) is cut into strips of
     * step rows drawn at (destX, destY, anchor); the strip at row r is moved right by
     * amplitude * sin(2 * PI * (r + phase) / 40), so the wave is 40 rows long and moves up one row per
     * unit of phase. RolePlayingCanvas draws its buffer (20 px wider than the screen) at x = -10 with
     * amplitude 0..10, so the edges never show.
     */
    public static void drawDistorted(Graphics g, Image img, int srcX, int srcY, int w, int h, int step,
                                     int amplitude, long phase, int destX, int destY, int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (step <= 0) {
            step = 1;
        }
        int x = anchorLeft(destX, w, anchor);
        int y = anchorTop(destY, h, anchor);
        for (int r = 0; r < h; r += step) {
            int rows = r + step > h ? h - r : step;
            int shift = (int) (amplitude * Math.sin(2.0 * Math.PI * ((r + phase) % 40L) / 40.0));
            drawRegion(g, img, srcX, srcY + r, w, rows, Sprite.TRANS_NONE, x + shift, y + r, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int anchorLeft(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private static int anchorTop(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        return y;
    }
}
