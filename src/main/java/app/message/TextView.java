/*
 * Draws a boxed text field. setText wraps the string into a RichText whose bounds sit inset 2
 * pixels on each side. Both paint methods fill a white box, draw its border and then the wrapped
 * text in black. paint adds a frame image and a double blue border, while paintBorder draws a
 * single gray one. layout and the scroll checks delegate to the wrapped block.
 */
package app.message;

import javax.microedition.lcdui.Graphics;

public final class TextView extends Widget
{

    public TextView(int w, int h)
    {
        width = w;
        height = h;
    }

    public final void setText(String t)
    {
        if(t == null)
        {
            textBlock = null;
            return;
        } else
        {
            text = t;
            // Wraps to width minus 9; for example, width 100 wraps at 91, which is 5 pixels
            // narrower than the 96-pixel inner bounds.
            textBlock = RichText.wrap(t, (width - 5 - 2 - 2) + 0, theme.font);
            RichText textItem = textBlock;
            textItem.setBounds(x + 2 + 0, y + 2 + 0, (width - 2 - 2) + 0, (height - 2 - 2) + 0);
            return;
        }
    }

    public final void paintText(Graphics g)
    {
        if(textBlock != null)
        {
            g.setColor(0);
            textBlock.paint(g);
        }
    }

    public final void paintBorder(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(x + 2, y + 2, width - 2 - 2, height - 2 - 2);
        g.setColor(0xc8c8c8);
        g.drawRect(x + 2, y + 2, width - 2 - 2 - 1, height - 2 - 2 - 1);
        paintText(g);
    }

    public final void paint(Graphics g)
    {
        MessageUtil.drawFrame(g, MessageUtil.frameImages[0], x + 2, y + 2, width - 2 - 2, height - 2 - 2);
        g.setColor(0xffffff);
        g.fillRect(x + 2, y + 2, width - 2 - 2, height - 2 - 2);
        g.setColor(0x59a9de);
        g.drawRect(x + 2, y + 2, width - 2 - 2 - 1, height - 2 - 2 - 1);
        g.drawRect(x + 2 + 1, y + 2 + 1, (width - 2 - 2 - 3) + 0, (height - 2 - 2 - 3) + 0);
        paintText(g);
    }

    public final void layout()
    {
        if(textBlock != null)
            textBlock.update();
    }

    /**
     * Reports true when there is no block or the block is not scrollable.
     */
    public final boolean canScrollUp()
    {
        if(textBlock != null && textBlock.scrollable)
            return textBlock.canScrollUp();
        else
            return true;
    }

    public final boolean canScrollDown()
    {
        if(textBlock != null && textBlock.scrollable)
            return textBlock.canScrollDown();
        else
            return true;
    }

    private RichText textBlock;
}
