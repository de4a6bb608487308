/*
 * A popup that shows wrapped text in a fixed 160 by 210 panel and scrolls one line per frame while
 * key 4096 or 8192 is held. create wraps the text and sizes the visible window; update reads the
 * held keys and calls scroll, which keeps scrollIndex between 0 and lineCount minus visibleCount.
 * paint draws the visible window and the soft keys, and shows the left key only when the last line
 * is in view.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableText extends Popup {
    private String[] lines = null;
    private int panelWidth = 320;
    private int panelHeight = 240;
    private int lineCount = 0;
    private int visibleCount = 0;
    private int scrollIndex = 0;
    private boolean dirty = false;
    public int color = -1;

    private ScrollableText() {
        super((byte) 1);
    }

    /**
     * Only the content string is read; the four int parameters are ignored and the panel size is
     * fixed.
     */
    public static ScrollableText create(String content, int unused1, int unused2, int unused3, int unused4) {
        ScrollableText widget = new ScrollableText();
        widget.panelWidth = 160;
        widget.panelHeight = 210;
        widget.lines = Draw.wrap(content, Draw.font, widget.panelWidth - Draw.margin);
        widget.lineCount = widget.lines.length;
        // Reserves two line heights of the panel; with a line height of 15, (210 - 30) / 15 = 12
        // lines, clamped to lineCount so that short text is not over-indexed.
        widget.visibleCount = (widget.panelHeight - (Draw.lineHeight << 1)) / Draw.lineHeight;
        if (widget.visibleCount >= widget.lineCount) {
            widget.visibleCount = widget.lineCount;
        }
        widget.scrollIndex = 0;
        widget.leftKey = -1;
        widget.rightKey = -1;
        // Anchor 20 is TOP | LEFT in the lcdui Graphics constants.
        widget.anchor = 20;
        widget.textX = Draw.margin >> 1;
        widget.textY = Draw.lineHeight;
        return widget;
    }

    @Override
    public final void update() {
        // Input is ignored when the text is top-centred and both soft keys are -1.
        if (this.anchor == 17 && this.leftKey == -1 && this.rightKey == -1) {
            return;
        }
        if (Input.isHeld(4096)) {
            this.scroll(4096);
            return;
        }
        if (Input.isHeld(8192)) {
            this.scroll(8192);
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        graphics.setColor(this.color);
        if (this.lines != null) {
            for (int i = this.scrollIndex; i < this.visibleCount + this.scrollIndex; i++) {
                graphics.drawString(this.lines[i], this.textX, this.textY + (i - this.scrollIndex) * Draw.lineHeight, this.anchor);
            }
        }
        // The left soft key is passed only when the window shows the last line; otherwise -1 is
        // passed.
        boolean atBottom = this.scrollIndex == this.lineCount - this.visibleCount;
        Draw.drawSoftKeys(graphics, atBottom ? this.leftKey : -1, this.rightKey);
    }

    @Override
    public final void paintScrollBar(Graphics graphics, int x, int y, int width) {
        Draw.drawScrollBar(graphics, this.lineCount, this.scrollIndex, this.visibleCount, x, y, width);
    }

    private void scroll(int direction) {
        switch (direction) {
            case 4096:
                // The post-decrement lowers the index before the ternary reassigns it: 3 becomes
                // 2, and 0 stays at 0.
                this.scrollIndex = this.scrollIndex-- <= 0 ? 0 : this.scrollIndex;
                break;
            case 8192:
                // Likewise, with a maximum of 8, an index of 5 becomes 6 while 8 stays at 8.
                this.scrollIndex = this.scrollIndex++ >= this.lineCount - this.visibleCount ? this.lineCount - this.visibleCount : this.scrollIndex;
                break;
        }
    }
}
