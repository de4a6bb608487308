// Engine: image drawer; Frame.draw hands each image piece to it (Graphics.drawRegion argument order).
package game.engine.core.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderable {
    void drawImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX,
            int destY, int anchor);
}
