/*
 * Runs a three-step opening menu driven by the selected field. Step 0 plays the first animation
 * until its end event moves the menu to step 1. In step 1, one of two keys starts the music or
 * mutes it and moves to step 2. In step 2, the animation's end event or release() opens
 * SwitchCanvas with the chosen mute flag. initialize must run before getResourceCount, and
 * loadResource(0) must run before show, because those calls create the arrays they read.
 */
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import game.engine.core.util.ImageDecoder;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseCanvas implements ActionListener {
    private AppContext display = AppContext.getInstance();
    private int width;
    private int height;
    private Animation[] menuItems;
    private Image[] images;
    /**
     * 0, 1 or 2. It is both the index into menuItems and the menu step.
     */
    private int selected;
    /**
     * Records the step-1 choice so the next screen knows whether music is muted.
     */
    private boolean muted;

    public MenuScreen() {
        width = display.width;
        height = display.height;
        menuItems = new Animation[3];
    }

    public final void initialize() {
        try {
            // One image slot per line of "/xjoy.str". A failure is swallowed and leaves images
            // null.
            images = new Image[ImageDecoder.countLines("/xjoy.str")];
        } catch (Exception e) {
        }

    }

    public final void show() {
        menuItems[0].restart();
        selected = 0;
    }

    public final int getResourceCount() {
        // Slot 0 loads the animations; slots 1..n load the archive entries.
        return images.length + 1;
    }

    public final boolean loadResource(int index) {
        try {
            if (index == 0) {
                AnimationLoader loader = AnimationLoader.load("/xjoy.ant");
                // These ids are looked up in the loaded file as they stand, one per menu step.
                String[] itemIds = new String[]{"星级", "音乐", "老虎机"};

                for(int i = 0; i < itemIds.length; ++i) {
                    menuItems[i] = loader.loadAnimation(itemIds[i]);
                }

                // Only items 0 and 2 report to onEvent. Step 1 ends on a key press instead.
                menuItems[0].setListener(this);
                menuItems[2].setListener(this);
            } else if (index < images.length + 1) {
                int imageIndex = index - 1;
                NamedData res = Share.loadNamedData("", "xjoy.bin", imageIndex);
                // Entries not ending in ".png" are skipped and leave their image slot null.
                if (res.name.endsWith(".png")) {
                    images[imageIndex] = Image.createImage(res.data, 0, res.data.length);
                }
            }

            return true;
        } catch (Throwable e) {
            // Returns false on any failure, after asking for garbage collection.
            System.gc();
            return false;
        }
    }

    public final void paintLoading(Graphics g, int offsetX, int offsetY) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    public final void paint(Graphics g) {
        GraphicsUtil.clearScreen(g, 0);
        // The font is only set when it differs from the shared one.
        if (g.getFont() != GraphicsUtil.font) {
            g.setFont(GraphicsUtil.font);
        }

        menuItems[selected].draw(g, images, 0, 0, 0, 0, width, height, null);
    }

    public final void update() {
        // Polling first makes the isPressed checks below see this update's key state.
        InputHandler.poll();
        menuItems[selected].update();
        if (selected == 1) {
            // The first key plays the tune with loop count 1, unmuted. The second key only mutes.
            // Both then restart the step-2 animation.
            if (InputHandler.isPressed(65536)) {
                MusicPlayer.play("/xjoy.mid");
                MusicPlayer.setLoopCount(1);
                MusicPlayer.setMuted(false);
                muted = false;
                selected = 2;
                menuItems[2].restart();
            } else if (InputHandler.isPressed(131072)) {
                MusicPlayer.setMuted(true);
                muted = true;
                selected = 2;
                menuItems[2].restart();
            }
        }

        display.repaint();
        display.serviceRepaints();
    }

    public final void onKeyPressed(int gameAction, int keyCode) {
        // Key events are only forwarded to InputHandler. They are read on the next update.
        InputHandler.press(keyCode);
    }

    public final void onKeyReleased(int gameAction, int keyCode) {
        InputHandler.release(keyCode);
    }

    public final void resume() {
        display.resume();
    }

    public final void pause() {
        display.pause();
    }

    public final void release() {
        // In step 2, release leaves the menu and drops the images. From step 0 or 1 it jumps to
        // the start of step 1.
        if (selected == 2) {
            display.setScreen(new SwitchCanvas(muted));
            this.images = null;
        } else {
            selected = 1;
            menuItems[selected].restart();
        }
    }

    public final void onEvent(Animation item) {
        // Step 1 has no listener, so only steps 0 and 2 reach here.
        switch (selected) {
            case 0:
                selected = 1;
                break;
            case 2:
                display.setScreen(new SwitchCanvas(muted));
        }

    }
}
