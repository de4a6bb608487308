// Test bootstrap: runs MicroEmulator headless once per JVM (lcdui works) and, when asked, the game's MIDlet Startup.

import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Use from tests (all static):
 * <ul>
 * <li>{@code Emulator.start()} (in @BeforeClass): starts MicroEmulator headless (org.microemu.app.Headless,
 *     --rms memory, 240x320 resizable device, java.awt.headless=true) with an empty MIDlet, so Font, Image,
 *     Canvas and RecordStore work, and creates the engine's AppContext on it (fonts, logError, getInstance())
 *     without a screen and without starting its frame loop. Calling it again does nothing.</li>
 * <li>{@code Emulator.startGame()}: starts the real MIDlet Startup (Headless with "Startup" when nothing
 *     runs yet, else Startup is constructed and started on the running emulator) and returns its AppContext
 *     once Startup has created it; the game then runs on its own frame loop thread.</li>
 * <li>{@code Emulator.frames(n)}: stops the loop thread (if one runs) and runs n frames on the calling thread
 *     (keys queued, one loading step or one update() each; no wait between them). Use it for deterministic
 *     tests; after it the app only moves through frames()/waitForScreen().</li>
 * <li>{@code Emulator.waitForScreen(SomeScreen.class, ms)}: returns the current screen once it is of that class
 *     and loaded (runs frames itself, one per frame period, when the loop was stopped by frames()); fails
 *     after ms.</li>
 * <li>{@code Emulator.press(code)}, {@code release(code)}, {@code key(code)} (press + release): raw key codes
 *     (MicroEmulator: arrows -1 up, -2 down, -3 left, -4 right, -5 fire, soft keys -6/-7, digits '0'..'9',
 *     '*', '#') sent through AppContext's Canvas keyPressed/keyReleased, so the real translation runs; the
 *     screen gets them at the start of the next frame.</li>
 * <li>{@code Emulator.screen()}: the current screen; {@code Emulator.paint()}: paints the app into a new
 *     240x320 image and returns it (headless MicroEmulator never calls Canvas.paint by itself).</li>
 * </ul>
 */
public final class Emulator {
    /** The empty MIDlet the emulator runs when no game is asked for. */
    public static final class Host extends MIDlet {
        static volatile Host instance;

        public Host() {
            instance = this;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static boolean started;
    private static boolean loopStopped;

    private Emulator() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        launch("Emulator$Host");
        waitFor(new Condition() {
            public boolean holds() {
                return Host.instance != null;
            }
        }, 10000L, "the emulator's host MIDlet");
        AppContext.create(Host.instance, 240, 320, -21, -22);
    }

    public static synchronized AppContext startGame() {
        final AppContext before = AppContext.getInstance();
        if (!started) {
            launch("Startup");
        } else {
            try {
                MIDlet game = new Startup();
                Method startApp = MIDlet.class.getDeclaredMethod("startApp");
                startApp.setAccessible(true);
                startApp.invoke(game);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        waitFor(new Condition() {
            public boolean holds() {
                AppContext app = AppContext.getInstance();
                return app != null && app != before && app.midlet instanceof Startup;
            }
        }, 10000L, "Startup's AppContext");
        loopStopped = false;
        return AppContext.getInstance();
    }

    public static void frames(int n) {
        AppContext app = AppContext.getInstance();
        if (!loopStopped) {
            app.destroy();
            loopStopped = true;
        }
        for (int i = 0; i < n; i++) {
            invoke(app, "step");
        }
    }

    public static BaseCanvas waitForScreen(final Class type, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            BaseCanvas current = screen();
            if (type.isInstance(current) && ((Boolean) field(AppContext.getInstance(), "loaded")).booleanValue()) {
                return current;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no loaded " + type.getName() + " within " + timeoutMs
                        + " ms; current screen: " + current);
            }
            if (loopStopped) {
                frames(1);
            }
            sleep(AppContext.getInstance().getHoldDelay());
        }
    }

    public static BaseCanvas screen() {
        return (BaseCanvas) field(AppContext.getInstance(), "screen");
    }

    public static void press(int keyCode) {
        invoke(AppContext.getInstance(), Canvas.class, "keyPressed", keyCode);
    }

    public static void release(int keyCode) {
        invoke(AppContext.getInstance(), Canvas.class, "keyReleased", keyCode);
    }

    public static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public static Image paint() {
        AppContext app = AppContext.getInstance();
        Image image = Image.createImage(app.width, app.height);
        try {
            Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
            paint.setAccessible(true);
            paint.invoke(app, image.getGraphics());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return image;
    }

    private static void launch(final String midletClass) {
        System.setProperty("java.awt.headless", "true");
        started = true;
        // Headless.main starts the MIDlet and returns; run it on its own thread all the same.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "240", "320", midletClass});
            }
        }, "Emulator");
        thread.setDaemon(true);
        thread.start();
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("emulator: no " + what + " within " + timeoutMs + " ms");
            }
            sleep(20L);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object target, String name) {
        try {
            Field f = AppContext.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Object target, String name) {
        try {
            Method m = AppContext.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void invoke(Object target, Class owner, String name, int arg) {
        try {
            Method m = owner.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(target, arg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
