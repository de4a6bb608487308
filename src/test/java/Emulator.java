// Test bootstrap: runs MicroEmulator headless once per JVM (lcdui works) and, when asked, the game's MIDlet Startup.

import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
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
 *     without a screen and without starting its frame loop. Calling it again does nothing, unless startGame()
 *     ran in between: then the game's loop is stopped and a new AppContext of the host MIDlet is made (the
 *     game's canvas is the one shown, which the emulator paints by itself).</li>
 * <li>{@code Emulator.startGame()}: starts the real MIDlet Startup (Headless with "Startup" when nothing
 *     runs yet, else the running emulator starts a new Startup in a MIDlet context of its own, as it starts
 *     any MIDlet, so it also works after the game ended itself) and returns its AppContext
 *     once Startup has created it; the game then runs on its own frame loop thread.</li>
 * <li>{@code Emulator.frames(n)}: stops the loop thread (if one runs) and runs n frames on the calling thread
 *     (keys queued, one loading step or one update() each; no wait between them). Use it for deterministic
 *     tests; after it the app only moves through frames()/waitForScreen().</li>
 * <li>{@code Emulator.waitForScreen(SomeScreen.class, ms)}: returns the current screen once it is of that class
 *     and loaded (runs frames itself, one per frame period, when the loop was stopped by frames()); fails
 *     after ms.</li>
 * <li>{@code Emulator.framesUntil(SomeScreen.class, n)}: like waitForScreen but runs up to n frames at once, with no
 *     wait between them (the loop is stopped as by frames()); fails after n frames.</li>
 * <li>{@code Emulator.press(code)}, {@code release(code)}, {@code key(code)} (press + release): raw key codes
 *     (MicroEmulator: arrows -1 up, -2 down, -3 left, -4 right, -5 fire, soft keys -6/-7, digits '0'..'9',
 *     '*', '#') sent through AppContext's Canvas keyPressed/keyReleased, so the real translation runs; the
 *     screen gets them at the start of the next frame.</li>
 * <li>{@code Emulator.screen()}: the current screen; {@code Emulator.paint()}: paints the app into a new
 *     240x320 image and returns it (headless MicroEmulator never calls Canvas.paint by itself).</li>
 * </ul>
 * Resources: MIDP code reads jar resources as {@code "/x".getClass().getResourceAsStream("/x")} (Share.loadNamedData,
 * EndCanvas, RolePlayingCanvas). On Java 9+ String lives in java.base, which finds nothing on the class path, and the
 * emulator runs the game with the system class loader (so tests share its classes). So when this class is first
 * used, every default-package class of the game that calls Class.getResourceAsStream is defined from its class file
 * with those calls sent to {@link #resource}, which falls back to the class path. Touch Emulator before the game
 * classes (start()/startGame() in @BeforeClass); a class loaded earlier stays as it is (a line says so).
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

    static {
        redirectResourceReads();
    }

    private Emulator() {
    }

    public static synchronized void start() {
        AppContext app = AppContext.getInstance();
        if (!started) {
            launch("Emulator$Host");
        } else if (app != null && app.midlet instanceof Host) {
            return;
        } else {
            // after startGame(): the game's canvas is shown (the emulator paints it by itself) and may run its loop;
            // stop the loop and give the tests an AppContext of the host MIDlet again
            if (app != null) {
                app.destroy();
            }
            if (Host.instance == null) {
                startMidlet(Host.class);
            }
        }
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
            startMidlet(Startup.class);
        }
        waitFor(new Condition() {
            public boolean holds() {
                AppContext app = AppContext.getInstance();
                return app != null && app != before && app.midlet instanceof Startup && get(app, "thread") != null;
            }
        }, 10000L, "Startup's AppContext and its frame loop");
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
            if (type.isInstance(current) && ((Boolean) get(AppContext.getInstance(), "loaded")).booleanValue()) {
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

    public static BaseCanvas framesUntil(Class type, int maxFrames) {
        for (int i = 0; i <= maxFrames; i++) {
            BaseCanvas current = screen();
            if (type.isInstance(current) && ((Boolean) get(AppContext.getInstance(), "loaded")).booleanValue()) {
                return current;
            }
            if (i < maxFrames) {
                frames(1);
            }
        }
        throw new AssertionError("no loaded " + type.getName() + " within " + maxFrames + " frames; current screen: "
                + screen());
    }

    public static BaseCanvas screen() {
        return (BaseCanvas) get(AppContext.getInstance(), "screen");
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

    /** Starts the MIDlet as the running emulator starts one: in a MIDlet context of its own (own Display), then startApp. */
    private static void startMidlet(Class midletClass) {
        try {
            Field common = org.microemu.app.Common.class.getDeclaredField("instance");
            common.setAccessible(true);
            Method startMidlet = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class,
                    org.microemu.MIDletAccess.class);
            startMidlet.setAccessible(true);
            startMidlet.invoke(common.get(null), midletClass, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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

    /** A field of o (a static one when o is a Class), declared in its class or a superclass. */
    public static Object get(Object o, String name) {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                // the field lies in a superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    public static int getInt(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                // the field lies in a superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** Frames painted as on the phone. */
    public static void step(int n) {
        for (int i = 0; i < n; i++) {
            frames(1);
            paint();
        }
    }

    /** Presses the key for a painted frame, then lets it go for another. */
    public static void tap(int key) {
        press(key);
        step(1);
        release(key);
        step(1);
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The host shows (showNotify) or hides (hideNotify) the game's canvas. */
    public static void shown(boolean shown) {
        invoke(AppContext.getInstance(), shown ? "showNotify" : "hideNotify");
    }

    /** Is any pixel of that rectangle white (text, in the placeholder art)? */
    public static boolean whiteIn(Image image, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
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

    /** Class.getResourceAsStream as on a phone: what the class's own module cannot give comes from the class path. */
    public static InputStream resource(Class owner, String name) {
        InputStream in = owner.getResourceAsStream(name);
        return in != null ? in : Emulator.class.getResourceAsStream(name);
    }

    private static void redirectResourceReads() {
        try {
            File dir = new File(Emulator.class.getResource("/Startup.class").toURI()).getParentFile();
            String[] names = dir.list();
            Method define = MethodHandles.Lookup.class.getMethod("defineClass", byte[].class);
            for (int i = 0; i < names.length; i++) {
                if (!names[i].endsWith(".class") || names[i].startsWith("Emulator") || names[i].endsWith("Test.class")) {
                    continue;
                }
                byte[] patched = redirect(readAll(new FileInputStream(new File(dir, names[i]))));
                try {
                    if (patched != null) {
                        define.invoke(MethodHandles.lookup(), patched);
                    }
                } catch (java.lang.reflect.InvocationTargetException e) {
                    System.out.println("Emulator: " + names[i] + " was loaded before Emulator; its resource reads stay: "
                            + e.getCause());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The class file with its calls of Class.getResourceAsStream(String) made calls of resource(Class, String); null if none. */
    private static byte[] redirect(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        in.skipBytes(8);
        int count = in.readUnsignedShort();
        int[] tag = new int[count];
        int[] ref1 = new int[count];
        int[] ref2 = new int[count];
        String[] utf = new String[count];
        for (int i = 1; i < count; i++) {
            tag[i] = in.readUnsignedByte();
            if (tag[i] == 1) {
                utf[i] = in.readUTF();
            } else if (tag[i] == 5 || tag[i] == 6) {
                in.skipBytes(8);
                i++;
            } else if (tag[i] == 3 || tag[i] == 4) {
                in.skipBytes(4);
            } else if (tag[i] == 15) {
                in.skipBytes(3);
            } else if (tag[i] == 7 || tag[i] == 8 || tag[i] == 16 || tag[i] >= 19) {
                ref1[i] = in.readUnsignedShort();
            } else {
                ref1[i] = in.readUnsignedShort();
                ref2[i] = in.readUnsignedShort();
            }
        }
        boolean[] target = new boolean[count];
        boolean any = false;
        int codeName = -1;
        for (int i = 1; i < count; i++) {
            if (tag[i] == 10 && "java/lang/Class".equals(utf[ref1[ref1[i]]]) && "getResourceAsStream".equals(utf[ref1[ref2[i]]])
                    && "(Ljava/lang/String;)Ljava/io/InputStream;".equals(utf[ref2[ref2[i]]])) {
                target[i] = any = true;
            } else if (tag[i] == 1 && "Code".equals(utf[i])) {
                codeName = i;
            }
        }
        if (!any) {
            return null;
        }
        int poolEnd = b.length - in.available();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(b, 0, 8);
        out.writeShort(count + 6);
        out.write(b, 10, poolEnd - 10);
        out.writeByte(1);
        out.writeUTF("Emulator");
        out.writeByte(7);
        out.writeShort(count);
        out.writeByte(1);
        out.writeUTF("resource");
        out.writeByte(1);
        out.writeUTF("(Ljava/lang/Class;Ljava/lang/String;)Ljava/io/InputStream;");
        out.writeByte(12);
        out.writeShort(count + 2);
        out.writeShort(count + 3);
        out.writeByte(10);
        out.writeShort(count + 1);
        out.writeShort(count + 4);
        int shift = out.size() - poolEnd;
        out.write(b, poolEnd, b.length - poolEnd);
        byte[] r = bytes.toByteArray();
        in.skipBytes(6);
        in.skipBytes(2 * in.readUnsignedShort());
        for (int part = 0; part < 2; part++) {
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                in.skipBytes(6);
                for (int k = in.readUnsignedShort(); k > 0; k--) {
                    int name = in.readUnsignedShort();
                    int length = in.readInt();
                    int start = b.length - in.available();
                    if (name == codeName) {
                        int end = start + 8 + s4(b, start + 4);
                        for (int pc = start + 8; pc < end; pc += opLength(b, pc, start + 8)) {
                            if ((b[pc] & 0xff) == 0xb6 && target[((b[pc + 1] & 0xff) << 8) | (b[pc + 2] & 0xff)]) {
                                r[pc + shift] = (byte) 0xb8;
                                r[pc + shift + 1] = (byte) ((count + 5) >> 8);
                                r[pc + shift + 2] = (byte) (count + 5);
                            }
                        }
                    }
                    in.skipBytes(length);
                }
            }
        }
        return r;
    }

    private static int s4(byte[] b, int i) {
        return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    /** Length of the JVM instruction at pc. */
    private static int opLength(byte[] b, int pc, int codeStart) {
        int op = b[pc] & 0xff;
        if (op == 0xaa || op == 0xab) {
            int p = codeStart + ((pc - codeStart + 4) & ~3);
            return op == 0xaa ? p + 12 + 4 * (s4(b, p + 8) - s4(b, p + 4) + 1) - pc : p + 8 + 8 * s4(b, p + 4) - pc;
        }
        if (op == 0xc4) {
            return (b[pc + 1] & 0xff) == 0x84 ? 6 : 4;
        }
        if (op == 0x10 || op == 0x12 || (op >= 0x15 && op <= 0x19) || (op >= 0x36 && op <= 0x3a) || op == 0xa9 || op == 0xbc) {
            return 2;
        }
        if (op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 || (op >= 0x99 && op <= 0xa8) || (op >= 0xb2 && op <= 0xb8)
                || op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6 || op == 0xc7) {
            return 3;
        }
        if (op == 0xc5) {
            return 4;
        }
        return op == 0xb9 || op == 0xba || op == 0xc8 || op == 0xc9 ? 5 : 1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
