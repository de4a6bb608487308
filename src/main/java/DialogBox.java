// Project: the dialog box with a portrait, shown over the map and the battle; fire turns its pages.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.sprite.Animation;
import game.engine.core.util.ByteUtil;

/**
 * Keeps a text wrapped to the inner width of the box and shows it one page of lines at a time,
 * with an optional portrait above the box and an arrow while more lines follow. setText, setSize
 * and setPlace all rewrap the text, because the line breaks depend on the width in use, which is
 * the script place's width while one is set and the default width otherwise. next moves firstLine
 * forward by one page and closes the box after the last page. Closing a placed box drops the place
 * and rewraps the text to the default width, so the next opening uses the default layout.
 */
public final class DialogBox {
    private int bgColor;
    private int width;
    private int height;
    private Font font;
    private int lineSpacing;
    private boolean open;
    private boolean right;
    private boolean portraitVisible;
    private Animation portrait;
    private String text;
    private String[] lines;
    private int firstLine;
    // a place set by a script (dialogBox.setPlace) holds until the box closes
    private boolean placed;
    private int placeX;
    private int placeY;
    private int placeWidth;
    private int placeHeight;

    public DialogBox(int bgColor, int width, int height, Font font, int lineSpacing) {
        this.bgColor = bgColor;
        this.font = font;
        this.lineSpacing = lineSpacing;
        // text is still null here, so this wrap leaves lines null until setText is called.
        setSize(width, height);
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        wrap();
    }

    public final void setPlace(int x, int y, int width, int height) {
        this.placed = true;
        this.placeX = x;
        this.placeY = y;
        this.placeWidth = width;
        this.placeHeight = height;
        wrap();
    }

    public final void setText(String text) {
        this.text = text;
        // New text always starts on its first page.
        this.firstLine = 0;
        wrap();
    }

    public final void setRight(boolean right) {
        this.right = right;
    }

    public final void setPortrait(Animation portrait) {
        this.portrait = portrait;
    }

    public final void setPortraitVisible(boolean visible) {
        this.portraitVisible = visible;
    }

    public final void setOpen(boolean open) {
        this.open = open;
        this.firstLine = 0;
        // Only a placed box needs a rewrap on closing, since it was wrapped to placeWidth rather
        // than width.
        if (!open && this.placed) {
            this.placed = false;
            wrap();
        }
    }

    public final boolean isOpen() {
        return this.open;
    }

    // the next page; after the last one the box closes
    public final void next() {
        // With 10 lines and 3 per page, firstLine goes 0, 3, 6, 9, and the next call reaches 12,
        // which is at least 10 and closes the box; with no lines the first call closes it.
        this.firstLine += linesPerPage();
        if (this.lines == null || this.firstLine >= this.lines.length) {
            setOpen(false);
        }
    }

    // (x, y) and anchor place the box unless a script has set its place
    public final void draw(Graphics g, int x, int y, int anchor, Image[] portraits) {
        if (!this.open) {
            return;
        }
        int w = this.placed ? this.placeWidth : this.width;
        int h = this.placed ? this.placeHeight : this.height;
        int boxX = this.placeX;
        int boxY = this.placeY;
        if (!this.placed) {
            // With an HCENTER anchor, x = 120 and w = 200, the box starts at 120 - 100 = 20; with
            // no horizontal flag the box starts at x.
            boxX = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            boxY = (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        }
        // The portrait is drawn only when boxY is positive, so a box at or above the top edge
        // shows none.
        if (this.portraitVisible && this.portrait != null && boxY > 0) {
            // the portrait stands on the top edge of the box, at its left or right quarter
            this.portrait.draw(g, portraits, this.right ? boxX + w - (w >> 2) : boxX + (w >> 2), boxY, boxX, 0, w, boxY, null);
        }
        DialogScreen screen = Share.getShareAnimation();
        screen.drawDialogBox(g, boxX, boxY, w, h, this.bgColor, 0);
        if (this.lines != null) {
            int perPage = linesPerPage();
            // The clip keeps long lines inside the box.
            g.setClip(boxX, boxY, w, h);
            g.setColor(0xFFFFFF);
            DialogScreen.drawPairedLines(g, 0xFFFFFF, this.lines, this.firstLine, perPage, boxX + Share.systemBoxMaxHMargin,
                    boxY + Share.systemBoxMaxVMargin, this.font.getHeight() + this.lineSpacing, this.font);
            // The arrow shows only while lines after this page remain.
            if (this.firstLine + perPage < this.lines.length) {
                screen.drawArrow(g, boxX + w - Share.systemBoxMaxHMargin, boxY + h - Share.systemBoxMaxVMargin);
            }
        }
    }

    private int linesPerPage() {
        int h = this.placed ? this.placeHeight : this.height;
        // With h = 80, a margin of 8, a spacing of 2 and a font 14 high, this gives (80 - 16 + 2)
        // / 16 = 4 lines; the spacing is added once because the last line needs none below it.
        int perPage = (h - (Share.systemBoxMaxVMargin << 1) + this.lineSpacing) / (this.font.getHeight() + this.lineSpacing);
        // At least one line per page, so next always moves forward.
        return perPage < 1 ? 1 : perPage;
    }

    private void wrap() {
        int w = this.placed ? this.placeWidth : this.width;
        // The margin is taken off both sides of the width.
        this.lines = this.text == null ? null : ByteUtil.wrapText(this.text, w - (Share.systemBoxMaxHMargin << 1), this.font);
    }
}
