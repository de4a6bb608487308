// Engine: key=value table read from a .str line file.
package game.engine.core.util;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Each line "key=value" is split at its FIRST '=' (the value may hold '=' and ','); nothing is trimmed.
 * Lines without '=' (empty lines too) are skipped; a later line with the same key wins.
 */
public class StringTable {
    private Hashtable table = new Hashtable();

    /** Reads the line file at path (see ImageDecoder); a missing file is thrown as a RuntimeException. */
    public StringTable(String path) {
        this(readFile(path));
    }

    public StringTable(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            int index = lines[i].indexOf('=');
            if (index != -1) {
                table.put(lines[i].substring(0, index), lines[i].substring(index + 1));
            }
        }
    }

    private static String[] readFile(String path) {
        try {
            return ImageDecoder.readLines(path);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /** The value of key, or null when the table has no such key. */
    public String get(String key) {
        return (String) table.get(key);
    }

    public void put(String key, String value) {
        table.put(key, value);
    }
}
