// Engine: static helpers for strings, random numbers, byte streams, geometry and images.
package game.engine.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ByteUtil {
    private static final Random random = new Random();

    /**
     * Splits s at every occurrence of delim (which may be several characters long).
     * Every piece is kept, empty ones too: "a,,b," gives {"a", "", "b", ""}; "" gives {""}.
     */
    public static String[] split(String s, String delim) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = s.indexOf(delim, start)) != -1) {
            parts.addElement(s.substring(start, index));
            start = index + delim.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than width pixels, char by char (for CJK text, which has no spaces); each char
     * counts font.charWidth + 1 (the 1-pixel gap DialogScreen draws between chars, as GraphicsUtil.wrapText counts).
     * A '\n' always ends a line. A line holds at least one char even if that char alone is wider than width.
     */
    public static String[] wrapText(String s, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c) + 1;
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** A random int from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** True with a probability of n in outOf. */
    public static boolean chance(int n, int outOf) {
        return randomInt(1, outOf) <= n;
    }

    public static DataInputStream createDataInput(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /** Reads the stream to its end and closes it; a read error is thrown as a RuntimeException. */
    public static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Number of decimal digits of n (without a sign); 0 has one digit. */
    public static int digitCount(long n) {
        int count = 1;
        while (n >= 10 || n <= -10) {
            n /= 10;
            count++;
        }
        return count;
    }

    /** Integer square root (rounded down); 0 for n <= 0. */
    public static int sqrt(int n) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** True when (x1,y1) and (x2,y2) are no more than distance apart. */
    public static boolean isNear(int x1, int y1, int x2, int y2, int distance) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return dx * dx + dy * dy <= (long) distance * distance;
    }

    /** True when the spans [pos1, pos1 + len1) and [pos2, pos2 + len2) share a point. */
    public static boolean overlaps(int pos1, int len1, int pos2, int len2) {
        return pos1 < pos2 + len2 && pos2 < pos1 + len1;
    }

    /** Mixes two ARGB colours channel by channel: alpha 0 gives c1, 255 gives c2. */
    public static int blendColor(int c1, int c2, int alpha) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (c1 >>> shift) & 0xff;
            int b = (c2 >>> shift) & 0xff;
            result |= (a + (b - a) * alpha / 255) << shift;
        }
        return result;
    }

    /**
     * Scales the region (x, y, w, h) of img to newW x newH by nearest-neighbour sampling, keeping transparency.
     * newW or newH -1 keeps the aspect ratio of the region. mode 0 (the only one the game uses) is this sampling.
     */
    public static Image scaleImage(Image img, int x, int y, int w, int h, int newW, int newH, int mode) {
        if (newW == -1) {
            newW = w * newH / h;
        }
        if (newH == -1) {
            newH = h * newW / w;
        }
        int[] source = new int[w * h];
        img.getRGB(source, 0, w, x, y, w, h);
        int[] target = new int[newW * newH];
        for (int row = 0; row < newH; row++) {
            int sourceRow = row * h / newH * w;
            for (int col = 0; col < newW; col++) {
                target[row * newW + col] = source[sourceRow + col * w / newW];
            }
        }
        return Image.createRGBImage(target, newW, newH, true);
    }

    /** Decodes PNG bytes into a grayscale image (alpha kept). */
    public static Image decodePng(byte[] data, int offset, int length) {
        Image img = Image.createImage(data, offset, length);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
            pixels[i] = (p & 0xff000000) | (gray << 16) | (gray << 8) | gray;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
