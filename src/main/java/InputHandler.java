// Missing project class: the game's key state, fed with raw key codes by the screens' key hooks and read as key masks.

/**
 * Key masks: digit n = 1 << n, '#' 1024, '*' 2048, UP 4096, DOWN 8192, LEFT 16384, RIGHT 32768,
 * left soft 65536, right soft 131072, FIRE 262144 (raw codes of MicroEmulator: arrows -1..-4,
 * select -5, soft keys -6/-7 and the game's own -21/-22). poll() is called once at the start of
 * each frame: the presses since the last poll become visible to isPressed for that frame, so a
 * press is seen once (in one frame) even when the key is released before the frame runs.
 * isHeld tells the keys that are down now.
 */
public final class InputHandler {
    private static int held;
    private static int pending;
    private static int pressed;

    private InputHandler() {
    }

    private static int maskOf(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        switch (keyCode) {
            case 35:
                return 1024;
            case 42:
                return 2048;
            case -1:
                return 4096;
            case -2:
                return 8192;
            case -3:
                return 16384;
            case -4:
                return 32768;
            case -6:
            case -21:
                return 65536;
            case -7:
            case -22:
                return 131072;
            case -5:
                return 262144;
            default:
                return 0;
        }
    }

    public static synchronized void press(int keyCode) {
        int mask = maskOf(keyCode);
        held |= mask;
        pending |= mask;
    }

    public static synchronized void release(int keyCode) {
        held &= ~maskOf(keyCode);
    }

    public static synchronized void poll() {
        pressed = pending;
        pending = 0;
    }

    public static synchronized boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static synchronized boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Forgets the presses not yet read. */
    public static synchronized void clear() {
        pressed = 0;
        pending = 0;
    }

    /** Lets go of every key held down. */
    public static synchronized void reset() {
        held = 0;
    }
}
