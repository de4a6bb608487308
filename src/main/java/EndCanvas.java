/*
 * Plays an ending sequence: two rows of frames are revealed one after another by a growing
 * horizontal wipe, with a fade-in of a text animation between the two rows. The constructor only
 * counts the images in "/end_words.bin". Each loadResource call then fills one slot: index 0
 * builds the offscreen buffer, the frame table and the text animation, and index i+1 decodes image
 * i. Each update advances the shared state fields tick, frameIndex, sequence and fade, and asks
 * for a synchronous repaint. paint renders that state into the buffer. When the second row
 * finishes, the screen is replaced by SwitchCanvas(2).
 */
import java.io.InputStream;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Frame;
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import game.engine.core.util.ByteUtil;
import game.engine.core.util.ResourceReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EndCanvas extends BaseCanvas {
    private AppContext display;
    /**
     * Row 0 holds loader frames 0 to 5 and row 1 holds frames 6 to 15. sequence picks the row and
     * frameIndex picks the frame within it.
     */
    private Frame[][] animations;
    private int width;
    private int height;
    private Image[] frames;
    private Animation text;
    private Image buffer;
    private Graphics bufferGraphics;
    private int originX;
    private int originY;
    /**
     * Index of the row being played: 0 for the first row, 1 for the second. It becomes 2 only
     * after the screen switch has been requested.
     */
    private int sequence;
    /**
     * Rectangle of the fade region, in screen pixels. It is set from the text animation's params
     * each time a row finishes.
     */
    private int targetX;
    private int targetY;
    private int targetW;
    private int targetH;
    private int frameIndex;
    /**
     * Width in pixels already revealed of the current frame. It grows by 8 per update until it
     * reaches the frame's width.
     */
    private int tick;
    private int[] pixels;
    private boolean fadingIn;
    /**
     * Blend weight for the fade, rising from 0 to 255 in steps of 15.
     */
    private int fade;
    private DialogScreen starField;

    public EndCanvas() {
        try {
            this.display = AppContext.getInstance();
            this.starField = Share.getShareAnimation();
            InputStream data = "/end_words.bin".getClass().getResourceAsStream("/end_words.bin");
            // Only the entry count is read here; the images themselves are decoded one per
            // loadResource call.
            int imageCount = ResourceReader.readCount(data);
            data.close();
            this.frames = new Image[imageCount];
            this.width = this.display.width;
            this.height = this.display.height;
            // All frames are drawn relative to the display centre.
            this.originX = this.display.centerX;
            this.originY = this.display.centerY;
            this.fade = 0;
            this.sequence = 0;
            this.fadingIn = false;
        } catch (Throwable e) {
            display.logError(e, "EndCanvas()", 1);
        }

    }

    public final int getResourceCount() {
        // Slot 0 is the shared setup and slots 1..n decode image n-1. For example, 4 images need 5
        // calls.
        return this.frames.length + 1;
    }

    public final boolean loadResource(int index) {
        try {
            if (index == 0) {
                // The buffer and pixel array are screen-sized so the fade can read back and
                // rewrite the whole frame.
                this.buffer = Image.createImage(this.width, this.height);
                this.pixels = new int[this.width * this.height];
                this.bufferGraphics = this.buffer.getGraphics();
                AnimationLoader loader = AnimationLoader.load("/end_words.ant");
                this.animations = new Frame[][]{{loader.frames[0], loader.frames[1], loader.frames[2], loader.frames[3], loader.frames[4], loader.frames[5]}, {loader.frames[6], loader.frames[7], loader.frames[8], loader.frames[9], loader.frames[10], loader.frames[11], loader.frames[12], loader.frames[13], loader.frames[14], loader.frames[15]}};
                // The animation named "0" supplies both the text drawn during the fade and the
                // "x,y,w,h" params of the fade rectangle.
                this.text = loader.loadAnimation("0");
            } else {
                int imageIndex = index - 1;
                InputStream data = "/end_words.bin".getClass().getResourceAsStream("/end_words.bin");
                byte[] bytes = ResourceReader.readEntry(data, imageIndex).data;
                data.close();
                // frames must hold the right count from the constructor before these calls.
                this.frames[imageIndex] = Image.createImage(bytes, 0, bytes.length);
            }

            return true;
        } catch (Throwable e) {
            this.display.logError(e, "EndCanvas.loadResource(" + index + ")", 1);
            // Returns false after logging, so the loader can see which slot failed.
            System.gc();
            return false;
        }
    }

    public final void update() {
        if (this.fadingIn) {
            // 255 / 15 = 17 updates reach full weight. The next update clears fadingIn, and after
            // that the wipe of row 1 starts.
            if (this.fade < 255) {
                this.fade = Math.min(this.fade + 15, 255);
            } else {
                this.fadingIn = false;
            }
        } else if (this.tick < this.animations[this.sequence][this.frameIndex].width) {
            // With a frame 50 wide, tick goes 8, 16, ..., 48, 50. The following update then moves
            // to the next frame.
            this.tick = Math.min(this.tick + 8, this.animations[this.sequence][this.frameIndex].width);
        } else {
            this.tick = 0;
            ++this.frameIndex;
            if (this.frameIndex == this.animations[this.sequence].length) {
                String[] params = ByteUtil.split((String)this.text.params, ",");
                // x and y are offsets from the display centre. For example, params "-50,10,100,20"
                // with centre (120,160) give a 100x20 rectangle at (70,170).
                this.targetX = this.originX + Integer.parseInt(params[0]);
                this.targetY = this.originY + Integer.parseInt(params[1]);
                this.targetW = Integer.parseInt(params[2]);
                this.targetH = Integer.parseInt(params[3]);
                // Finishing row 0 starts the fade. Finishing row 1 leaves this screen.
                if (this.sequence == 0) {
                    this.fadingIn = true;
                } else {
                    this.display.setScreen(new SwitchCanvas(2));
                }

                // Moving to row 1 with frameIndex 0 means the second wipe starts as soon as the
                // fade ends.
                ++this.sequence;
                this.frameIndex = 0;
            }
        }

        this.display.repaint();
        // serviceRepaints makes paint run before update returns, so each update shows exactly one
        // frame.
        this.display.serviceRepaints();
    }

    public final void paint(Graphics g) {
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
        this.bufferGraphics.setColor(0);
        // The whole buffer is cleared each time, because the wipe redraws every finished frame
        // from scratch.
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        if (this.fadingIn) {
            this.text.draw(this.bufferGraphics, this.frames, this.originX, this.originY, this.targetX, this.targetY, this.targetW, this.targetH, null);
            // The text is drawn into the buffer first, then read back as pixels so they can be
            // blended one by one.
            this.buffer.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
            int rowCount = this.targetH;
            int colCount = this.targetW;
            // i starts at the rectangle's top-left pixel. rowOffset skips the rest of the row; for
            // example, width 240 and targetW 100 skip 140 pixels. The rectangle must lie inside
            // the screen or i runs past the array.
            int i = this.targetY * this.width + this.targetX;
            int rowOffset = this.width - colCount;

            for(int row = 0; row < rowCount; ++row) {
                for(int col = 0; col < colCount; ++col) {
                    // The mask drops the alpha byte, so only pure black pixels are skipped and the
                    // background stays black.
                    if ((this.pixels[i] & 16777215) != 0) {
                        this.pixels[i] = ByteUtil.blendColor(0, this.pixels[i], this.fade);
                    }

                    ++i;
                }

                i += rowOffset;
            }

            // The whole screen is pushed, without alpha processing.
            g.drawRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height, false);
        } else {
            // Frames before frameIndex are drawn in full. The current one is drawn over a region
            // only tick pixels wide, starting at originX plus its offsetX.
            for(int i = 0; i <= this.frameIndex; ++i) {
                Frame f = this.animations[this.sequence][i];
                if (i == this.frameIndex) {
                    f.draw(this.bufferGraphics, this.frames, this.originX, this.originY, this.originX + f.offsetX, 0, this.tick, this.height, null, null);
                } else {
                    f.draw(this.bufferGraphics, this.frames, this.originX, this.originY, 0, 0, this.width, this.height, null, null);
                }
            }

            // 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.buffer, 0, 0, 20);
        }

    }

    public final void paintLoading(Graphics g, int originX, int originY) {
        this.starField.drawProgressBar(g, originX, originY, this.width, this.height);
    }

    public final void resume() {
        this.display.resume();
    }

    public final void pause() {
        this.display.pause();
    }

    public final void interrupt() {
        // Music is stopped when the app is interrupted.
        MusicPlayer.stop();
    }
}
