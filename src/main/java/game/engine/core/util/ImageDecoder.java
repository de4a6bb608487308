// Engine: reads line files (.str) and decodes .pix pixel images.
package game.engine.core.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Line files (.str): classpath resources in UTF-8 text, one entry per line. A UTF-8 byte order mark is skipped,
 * lines may end in LF or CR LF. Empty lines inside the file are entries (""); a line break at the very end of the
 * file does not start another entry ("a\nb\n" and "a\nb" both hold 2 entries; "a\n\n" holds "a" and "").
 * .pix images: int width, int height, then width * height ARGB ints, row by row (DataOutputStream order).
 */
public class ImageDecoder {
    public int[] pixels;
    public int width, height;

    /** Number of entries in a line file; 0 when there is no such file. */
    public static int countLines(String path) {
        try {
            return readLines(path).length;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Every entry of a line file. IOException when there is no such file. */
    public static String[] readLines(String path) throws IOException {
        InputStream in = ImageDecoder.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        String text;
        try {
            text = new String(ByteUtil.readAll(in), "UTF-8");
        } catch (RuntimeException e) {
            throw new IOException(path + ": " + e.getMessage());
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            int lineEnd = (end > start && text.charAt(end - 1) == '\r') ? end - 1 : end;
            lines.addElement(text.substring(start, lineEnd));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Entry index of a line file. IOException when there is no such file or no such entry. */
    public static String readLine(String path, int index) throws IOException {
        String[] lines = readLines(path);
        if (index < 0 || index >= lines.length) {
            throw new IOException(path + " has no line " + index);
        }
        return lines[index];
    }

    /** Reads a .pix image; a read error is thrown as a RuntimeException. */
    public static ImageDecoder decode(DataInputStream in) {
        try {
            ImageDecoder image = new ImageDecoder();
            image.width = in.readInt();
            image.height = in.readInt();
            image.pixels = new int[image.width * image.height];
            for (int i = 0; i < image.pixels.length; i++) {
                image.pixels[i] = in.readInt();
            }
            return image;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
