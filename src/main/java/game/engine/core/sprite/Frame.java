// Engine: a drawable made of image pieces; offsetX/offsetY/width/height is its box relative to the anchor.
package game.engine.core.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames hold no playback state, so AnimationLoader.copy shares one frames array between copies
 * and copies only the animations.
 */
public class Frame {
    public int offsetX, offsetY, width, height;
    // one row per piece: image index, srcX, srcY, w, h, destX, destY, transform
    int[][] pieces;

    Frame(int[][] pieces) {
        this.pieces = pieces;
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int i = 0; i < pieces.length; i++) {
            int[] p = pieces[i];
            // Sprite transforms 4 to 7 turn the region a quarter turn, so its width and height
            // swap on screen; a 16x8 piece at (-8,-16) with TRANS_ROT90 covers x -8..0 and y
            // -16..0.
            boolean turned = p[7] >= 4;
            int x0 = p[5], y0 = p[6], x1 = x0 + (turned ? p[4] : p[3]), y1 = y0 + (turned ? p[3] : p[4]);
            // The first piece seeds the box; a frame with no pieces keeps a 0x0 box at the anchor.
            if (i == 0) {
                left = x0; top = y0; right = x1; bottom = y1;
            } else {
                left = Math.min(left, x0); top = Math.min(top, y0);
                right = Math.max(right, x1); bottom = Math.max(bottom, y1);
            }
        }
        offsetX = left;
        offsetY = top;
        width = right - left;
        height = bottom - top;
    }

    boolean usesImage(int imageIndex) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i][0] == imageIndex) {
                return true;
            }
        }
        return false;
    }

    public void draw(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW, int clipH,
            Object unused, Renderable drawer) {
        if (clipW <= 0 || clipH <= 0) {
            return;
        }
        int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        // setClip replaces the caller's clip rather than narrowing it, which is why the old clip
        // is saved above and put back at the end.
        g.setClip(clipX, clipY, clipW, clipH);
        for (int i = 0; i < pieces.length; i++) {
            int[] p = pieces[i];
            Image image = images != null && p[0] >= 0 && p[0] < images.length ? images[p[0]] : null;
            if (image == null) {
                continue;
            }
            // keep only the part of the region that lies inside the image
            int u0 = Math.max(0, -p[1]), v0 = Math.max(0, -p[2]);
            // Example: SX=-4, W=16 on a 10-pixel-wide image gives u0=4 and u1=min(16,14)=10, so
            // only region columns 4..10 are drawn.
            int u1 = Math.min(p[3], image.getWidth() - p[1]), v1 = Math.min(p[4], image.getHeight() - p[2]);
            // A region wholly outside its image draws nothing.
            if (u0 >= u1 || v0 >= v1) {
                continue;
            }
            int w = p[3], h = p[4], dx, dy;
            // where that part lands inside the piece's transformed destination box
            switch (p[7]) {
                // Each case moves the kept part to where it lands after the transform; with
                // TRANS_MIRROR, w=16 and columns 4..10 kept, dx=16-10=6, so they land at 6..12.
                case Sprite.TRANS_MIRROR_ROT180: dx = u0; dy = h - v1; break;
                case Sprite.TRANS_MIRROR: dx = w - u1; dy = v0; break;
                case Sprite.TRANS_ROT180: dx = w - u1; dy = h - v1; break;
                case Sprite.TRANS_MIRROR_ROT270: dx = v0; dy = u0; break;
                case Sprite.TRANS_ROT90: dx = h - v1; dy = u0; break;
                case Sprite.TRANS_ROT270: dx = v0; dy = w - u1; break;
                case Sprite.TRANS_MIRROR_ROT90: dx = h - v1; dy = w - u1; break;
                default: dx = u0; dy = v0; break;
            }
            int destX = x + p[5] + dx, destY = y + p[6] + dy;
            // A drawer receives exactly the arguments drawRegion would.
            if (drawer != null) {
                drawer.drawImage(g, image, p[1] + u0, p[2] + v0, u1 - u0, v1 - v0, p[7], destX, destY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, p[1] + u0, p[2] + v0, u1 - u0, v1 - v0, p[7], destX, destY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }
}
