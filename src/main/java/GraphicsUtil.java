/*
 * Text and HUD drawing helpers for a 240x320 screen, built around one shared small system font
 * whose metrics are fixed once in the static initializer. wrapText measures characters with a
 * given font, inserts line breaks, then hands the rebuilt string and its counted lines to
 * splitLines, which cuts it into an array. drawColoredText strips inline color codes to measure
 * and center the text, then draws it character by character with colors switched on the fly. The
 * rest draw soft-key hints, clear the screen, draw a vertical progress bar and ease a position
 * toward a target by halving the gap.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil implements Drawable {

    /**
     * Shared small plain system font; lineHeight and wideCharWidth come from it and
     * drawColoredText measures and steps with it.
     */
    public static final Font font;

    /**
     * Width of the sample character in the initializer plus one pixel of spacing.
     */
    public static final int wideCharWidth;

    /**
     * Font height plus one pixel, the vertical step between lines in drawColoredText.
     */
    public static final int lineHeight;
    
    private static int[] colors = {0xff0000, 0x00ff00};

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        wideCharWidth = font.charWidth('\u9760') + 1;
    }

    /**
     * Draws the hint strings at indices left and right; -1 means none, and if either index is past
     * the table both hints are dropped.
     */
    public static void drawHints(Graphics g, int left, int right) {
        g.setColor(0xffffff);
        if (left >= hints.length || right >= hints.length) {
            left = -1;
            right = -1;
        }
        if (left != -1) {
            // Anchor 36 is BOTTOM|LEFT, so the left hint hangs from the bottom-left corner at y
            // 319.
            g.drawString(hints[left], 1, 319, 36);
        }
        if (right != -1) {
            // Anchor 40 is BOTTOM|RIGHT, aligning the right hint's end to x 239.
            g.drawString(hints[right], 239, 319, 40);
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Fills the full 240x320 area; the parameter shadows the colors palette field and is an RGB
     * value.
     */
    public static void clearScreen(Graphics g, int colors) {
        g.setColor(colors);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Counts each character as its font width plus one pixel and breaks before the one that would
     * pass width. Example: width 10 and characters 4 wide give running widths 5, 10, then 15 > 10,
     * so a break goes before the third character and the new line restarts at 5. formatIndex
     * counts inserted breaks, since each insert shifts later positions in format by one. Null text
     * or font yields a single marker line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        if (text == null || font == null) {
            return new String[] {"BUG split: " + text};
        }
        StringBuffer format = new StringBuffer(text);
        int lines = 0;
        int lineWid = 0;
        int formatIndex = 0;
        char[] chs = text.toCharArray();
        for (int i = 0, n = chs.length; i < n; i++) {
            if (chs[i] == '\n') {
                lines++;
                lineWid = 0;
            } else {
                lineWid += font.charWidth(chs[i]) + 1;
                if (lineWid > width) {
                    format.insert(i + formatIndex, '\n');
                    lines++;
                    formatIndex++;
                    lineWid = font.charWidth(chs[i]) + 1;
                }
            }
        }
        // Counts the last line; the appended newline lets splitLines cut every line, the last
        // included, at a newline.
        lines++;
        format.append('\n');

        return splitLines(format.toString(), lines);
    }

    /**
     * Takes text up to each newline into the next entry and drops that part plus the newline from
     * the front; once no newline is left, each remaining entry gets the leftover text.
     */
    private static String[] splitLines(String text, int lines) {
        if (lines <= 0) {
            lines = 1;
            char offset = 0xffff;
            while ((offset = (char) text.indexOf('\n', offset + 1)) >= 0) {
                lines++;
            }
            if (lines < 0) {
                return new String[]{ text };
            }
        }

        String[] arr = new String[lines];
        for (int i = 0; i < lines; i++) {
            int offset;
            offset = text.indexOf('\n');
            if (offset == -1) {
                arr[i] = text;
            } else {
                arr[i] = text.substring(0, offset);
                text = text.substring(offset + 1);
            }
        }
        return arr;
    }

    /**
     * Draws a 6-pixel-wide vertical bar: a two-tone track with a frame, then a thumb whose offset
     * and length are countPos and sepSum scaled from countSum onto the inner height h0 - 2.
     * Example: h0 102, countSum 50, countPos 10, sepSum 5 gives offset 20 and length 10. A zero
     * total, or one smaller than sepSum, draws nothing, which also keeps the divisions below from
     * dividing by zero.
     */
    public static void drawProgressBar(Graphics g, int countSum, int countPos, int sepSum, int x0, int y0, int h0) {
        if (countSum < sepSum || countSum == 0) return;
    
        g.setColor(0x414128);
        g.fillRect(x0 + 1, y0, 2, h0);
        g.setColor(0x92985e);
        g.fillRect(x0 + 3, y0, 2, h0);
        g.setColor(0x54491f);
        g.drawRect(x0, y0, 5, h0);
        
        int countPos_Heigth = (h0 - 2) * countPos / countSum;
        int sepSum_Heigth = (h0 - 2) * sepSum / countSum;
        g.setColor(0x736c53);
        g.fillRect(x0 + 1, y0 + 1 + countPos_Heigth, 2, sepSum_Heigth);
        g.setColor(0xffffff);
        g.fillRect(x0 + 3, y0 + 1 + countPos_Heigth, 2, sepSum_Heigth);
    }
    
    // "@<digit>" switches to a palette color, "#" restores the foreground color.
    public static final int drawColoredText(Graphics g, String text, int width, int x, int y, int fore) {
        // Returns the number of lines drawn, or -1 for null text.
        if (text == null) {
            return -1;
        }
        String rawtext = text;
        if (text == null) {
            rawtext = null;
        } else {
            // Builds a copy without color codes so the centering width covers only visible
            // characters; '#' is always dropped, and '@' without a valid palette digit stays.
            char[] chs = text.toCharArray();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < chs.length; i++) {
                char colorCode = 0;
                if (chs[i] == '@' && i + 1 < chs.length
                        && (colorCode = chs[i + 1]) >= '0'
                        && colorCode <= '9' && colorCode - '0' < colors.length) {
                    i++;
                    continue;
                } else if (chs[i] == '#') {
                    continue;
                }
                sb.append(chs[i]);
            }
            rawtext = sb.toString();
        }
        
        int line = 0;
        // Only text whose total width is under width is centered; wider text starts at x.
        if (font.stringWidth(rawtext) < width) {
            x = x + width / 2 - font.stringWidth(rawtext) / 2;
        } 
        int lineWid = 0;
        g.setColor(fore);
        // Second pass over the original text applies the codes while drawing; each character
        // advances by its own width with no extra spacing.
        for (int i = 0; i < text.length(); i++) { 
            char colorCode;
            char ch;
            if ((ch = text.charAt(i)) == '@' && i + 1 < text.length()
                    && (colorCode = text.charAt(i + 1)) >= '0'
                    && colorCode <= '9' && colorCode - '0' < colors.length) {
                g.setColor(colors[colorCode - '0']);
                i++;
                continue;
            } else if (ch == '#') {
                g.setColor(fore);
                continue;
            }
            if (ch == '\n') {
                lineWid = 0;
                line++;
                continue;
            } else if (lineWid + font.charWidth(ch) > width) {
                lineWid = 0;
                line++;
                g.drawChar(ch, x, y + lineHeight * line , Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawChar(ch, x + lineWid, y + lineHeight * line , Graphics.TOP | Graphics.LEFT);
            }
            lineWid += font.charWidth(ch);
        }
        
        // line counts the breaks taken, so adding one gives the line count.
        return line + 1;
    }

    /**
     * Returns the next x and y for a point easing toward (px, py), each axis handled by
     * smoothStep.
     */
    public static int[] computeOffsets(int x, int y, int px, int py) {
        return new int[]{smoothStep(x, px), smoothStep(y, py)};
    }


    /**
     * Moves half the gap toward to and snaps once the gap is two or less, so it always arrives.
     * Example: 0 toward 10 goes 5, 7, 8, then 10. The shift rounds negative halves down, so a gap
     * of -5 moves by -3.
     */
    private static int smoothStep(final int from, final int to) {
        if (from != to) {
            int gap = to - from;
            return Math.abs(gap) <= 2 ? to : from + (gap >> 1);
        }
        return to;
    }
}
