// Engine: reads entries of a packed resource file (/end_words.bin).
package game.engine.core.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Packed file format (DataOutputStream order): int count, then for each entry int length followed by length bytes.
 * Every call reads from the start of the stream it is given; read errors are thrown as RuntimeExceptions.
 */
public class ResourceReader {
    public byte[] data;

    public static int readCount(InputStream in) {
        try {
            return new DataInputStream(in).readInt();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Entry index of the packed stream (positioned at its start). */
    public static ResourceReader readEntry(InputStream in, int index) {
        try {
            DataInputStream stream = new DataInputStream(in);
            int count = stream.readInt();
            if (index < 0 || index >= count) {
                throw new RuntimeException("no entry " + index + " of " + count);
            }
            for (int i = 0; i < index; i++) {
                int length = stream.readInt();
                while (length > 0) {
                    int skipped = stream.skipBytes(length);
                    if (skipped <= 0) {
                        throw new IOException("end of data in entry " + i);
                    }
                    length -= skipped;
                }
            }
            ResourceReader entry = new ResourceReader();
            entry.data = new byte[stream.readInt()];
            stream.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
