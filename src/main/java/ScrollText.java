/*
 * Shows wrapped text a page at a time, keeping a scroll position bounded by the line count and
 * visible page size. The factory wraps the string, sizes the page and places the text. Held input
 * moves the position, and drawing renders the visible lines plus soft-key hints.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Panel
{
  private String[] lines;
  private int textWidth;
  private int textHeight;
  private int lineCount;
  private int visibleLineCount;
  private int scrollPosition;
  private boolean scrolling;
  public int color;

  private ScrollText()
  {
    super((byte)1);
    lines = null;
    textWidth = 240;
    textHeight = 320;
    lineCount = 0;
    visibleLineCount = 0;
    scrollPosition = 0;
    scrolling = false;

    color = -1;
  }

  /**
   * All four int arguments are unused; width 160 and height 210 are fixed here.
   */
  public static ScrollText create(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    ScrollText localScrollText;
    (localScrollText = new ScrollText()).textWidth = 160;
    localScrollText.textHeight = 210;
    localScrollText.lines = GraphicsUtil.wrapText(paramString, GraphicsUtil.font, localScrollText.textWidth - GraphicsUtil.wideCharWidth);

    localScrollText.lineCount = localScrollText.lines.length;
    // Leaves two lines of height free, for example with lineHeight 15: (210 - 30) / 15 = 12 lines,
    // clamped below to the wrapped count.
    localScrollText.visibleLineCount = ((localScrollText.textHeight - (GraphicsUtil.lineHeight << 1)) / GraphicsUtil.lineHeight);
    if (localScrollText.visibleLineCount >= localScrollText.lineCount)
      localScrollText.visibleLineCount = localScrollText.lineCount;
    localScrollText.scrollPosition = 0;
    localScrollText.leftSoftKey = -1;
    localScrollText.rightSoftKey = -1;
    // 20 is Graphics.TOP | Graphics.LEFT.
    localScrollText.anchor = 20;
    localScrollText.x = (GraphicsUtil.wideCharWidth >> 1);
    localScrollText.y = GraphicsUtil.lineHeight;

    return localScrollText;
  }

  public final void handleInput()
  {
    // 17 is Graphics.TOP | Graphics.HCENTER; with that anchor and no soft keys, input is ignored.
    if ((this.anchor == 17) && (this.leftSoftKey == -1) && (this.rightSoftKey == -1)) {
      return;
    }

    if (InputHandler.isHeld(4100)) { scroll(4100); return;
    }if (InputHandler.isHeld(8448)) scroll(8448);
  }

  public final void drawText(Graphics paramGraphics)
  {
    paramGraphics.setColor(color);
    if (lines != null) {
      // Draws visibleLineCount lines starting at scrollPosition, which scroll keeps within the
      // array.
      for (int i = scrollPosition; i < visibleLineCount + scrollPosition; i++) {
        paramGraphics.drawString(lines[i], this.x, this.y + (i - scrollPosition) * GraphicsUtil.lineHeight, this.anchor);
      }

    }

    int i = -1;

    // the left soft key is only offered once the last page is shown
    if ((scrollPosition == lineCount - visibleLineCount ? 1 : 0) != 0) i = this.leftSoftKey;

    GraphicsUtil.drawHints(paramGraphics, i, this.rightSoftKey);
  }

  public final void drawScrollBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    // Passes total, first shown and page size so the bar reflects the visible share.
    GraphicsUtil.drawProgressBar(paramGraphics, lineCount, scrollPosition, visibleLineCount, paramInt1, paramInt2, paramInt3);
  }

  private void scroll(int paramInt)
  {
    switch (paramInt) {
    case 4100:
      // The post-decrement compares the old value: from 3 it becomes 2, while from 0 the -1 is
      // overwritten by 0.
      scrollPosition = (scrollPosition-- <= 0 ? 0 : scrollPosition);

      break;
    case 8448:
      // Capped at lineCount - visibleLineCount; for 20 lines and 12 visible, at position 8 the
      // increment is undone and it stays 8.
      scrollPosition = (scrollPosition++ >= lineCount - visibleLineCount ? lineCount - visibleLineCount : scrollPosition);
    }
  }
}
