/*
 * Splash screen that loads logo images, shrinks each to fit the screen, and shows them one at a
 * time centered on white. initialize sets up the path list, image array and a two-second
 * CountdownTimer; loadResource fills each index up to getResourceCount and needs the paths, which
 * show clears before restarting the timer. update moves to the next image whenever the timer
 * reaches zero and, after the last, switches once to a new MenuScreen, requesting a repaint on
 * every call. interrupt pauses and resumeMusic resumes the timer.
 */
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends BaseCanvas {
    private AppContext context;
    private String[] resourcePaths;
    private Image[] images;
    private int frameIndex;
    private boolean running;
    private CountdownTimer timer;

    public LogoCanvas() {
        context = AppContext.getInstance();
        running = true;
    }

    public final void initialize() {
        resourcePaths = new String[] { "/logo/et.png" };
        images = new Image[resourcePaths.length];
        timer = new CountdownTimer(2 * 1000);
    }

    public final void show() {
        resourcePaths = null;

        timer.reset();
        timer.resume();
    }
    
    public final int getResourceCount() {
        return images.length;
    }
    
    /**
     * Shrinks to the screen width first, then to the height if still too tall, passing -1 for the
     * other dimension to ByteUtil.scaleImage. Any failure is logged and returned as false.
     */
    public final boolean loadResource(int index) {
        boolean success = false;
        try {
            images[index] = Image.createImage(resourcePaths[index]);
            if (images[index].getWidth() > context.width) {
                images[index] = ByteUtil.scaleImage(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), context.width, -1, 0);
            }
            if (images[index].getHeight() > context.height) {
                images[index] = ByteUtil.scaleImage(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), -1, context.height, 0);
            }
            success = true;
        } catch (Throwable e) {
            context.logError(e, "LogoCanvas.loadResource(" + index + ")", 1);
            success = false;
        }
        return success;
    }
    
    public final void paint(Graphics g) {
        int count = frameIndex;
        
        g.setColor(0xffffff);
        g.fillRect(0, 0, context.width, context.height);
        
        // Center anchor places the image's middle at the screen's middle.
        g.drawImage(images[frameIndex], context.width >> 1, context.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }
    
    public final void paintLoading(Graphics g, int x, int y) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, context.width, context.height);
    }

    public final void update() {
        // running stops a second switch once the menu screen has been set, since update can keep
        // being called.
        if (timer.getRemaining() == 0 && running) {
            timer.reset();
            timer.resume();
            if (frameIndex < images.length - 1) {
                frameIndex++;
            } else {
                running = false;
                context.setScreen(new MenuScreen());
            }
        }
        context.repaint();
        context.serviceRepaints();
    }
    
    public final void resume() {
        context.resume();
    }
    
    public final void pause() {
        context.pause();
    }
    
    public final void resumeMusic() {
        timer.resume();
    }
    
    public final void interrupt() {
        timer.pause();
    }
}
