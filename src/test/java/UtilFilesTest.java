/*
 * Checks the file and byte helpers against the text resource /util_test.str and against byte
 * streams built in memory. ImageDecoder reads lines, StringTable turns lines into key and value
 * pairs, and ByteUtil.split cuts strings apart. ImageDecoder.decode reads a width, a height and
 * pixels, and ResourceReader reads a count followed by entries that each carry a length.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import game.engine.core.util.ByteUtil;
import game.engine.core.util.ImageDecoder;
import game.engine.core.util.ResourceReader;
import game.engine.core.util.StringTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

public class UtilFilesTest {

    @Test
    public void readsLineFileWithBomCrLfAndEmptyLines() throws IOException {
        // The file's BOM and CR characters are stripped, its empty third line is kept, and the
        // text is read as UTF-8.
        String[] expected = {"名字=张三", "help=a=b,c", "", "no equals sign"};
        assertArrayEquals(expected, ImageDecoder.readLines("/util_test.str"));
        assertEquals(4, ImageDecoder.countLines("/util_test.str"));
        assertEquals("help=a=b,c", ImageDecoder.readLine("/util_test.str", 1));
    }

    @Test
    public void missingLineFileOrLine() throws IOException {
        // A missing file counts as 0 lines, but reading its lines throws.
        assertEquals(0, ImageDecoder.countLines("/no_such_file.str"));
        try {
            ImageDecoder.readLines("/no_such_file.str");
            fail();
        } catch (IOException expected) {
        }
        try {
            // Index 4 is one past the last of the four lines.
            ImageDecoder.readLine("/util_test.str", 4);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void stringTableSplitsAtFirstEquals() {
        StringTable table = new StringTable("/util_test.str");
        assertEquals("张三", table.get("名字"));
        assertEquals("a=b,c", table.get("help"));
        // A line without '=' adds no key.
        assertNull(table.get("no equals sign"));
        table.put("help", "12");
        assertEquals("12", table.get("help"));
        // Only the first '=' splits, and an empty line in the array is passed over without error.
        assertEquals("x=1", new StringTable(new String[] {"对话区域=x=1", ""}).get("对话区域"));
    }

    @Test
    public void splitKeepsEmptyPiecesAndTakesLongDelimiters() {
        // A delimiter longer than one character is matched as a whole.
        assertArrayEquals(new String[] {"1,2", "3,4"}, ByteUtil.split("1,2},{3,4", "},{"));
        // Unlike String.split, trailing empty pieces are kept.
        assertArrayEquals(new String[] {"a", "", "b", ""}, ByteUtil.split("a,,b,", ","));
    }

    @Test
    public void decodesPixAndPackedEntries() throws IOException {
        ByteArrayOutputStream pix = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pix);
        // Pixel data is width, height, then width times height ARGB ints; alpha comes back
        // unchanged, including 0x00.
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(0xff112233);
        out.writeInt(0x00445566);
        byte[] bytes = pix.toByteArray();
        ImageDecoder image = ImageDecoder.decode(ByteUtil.createDataInput(bytes, 0, bytes.length));
        assertEquals(2, image.width);
        assertEquals(1, image.height);
        assertArrayEquals(new int[] {0xff112233, 0x00445566}, image.pixels);

        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        out = new DataOutputStream(bin);
        // The packed layout is a count of 2, then each entry as a length and that many bytes;
        // readEntry at index 1 skips entry 0 by its length of 3.
        out.writeInt(2);
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        out.writeInt(2);
        out.write(new byte[] {4, 5});
        bytes = bin.toByteArray();
        assertEquals(2, ResourceReader.readCount(new ByteArrayInputStream(bytes)));
        assertArrayEquals(new byte[] {4, 5}, ResourceReader.readEntry(new ByteArrayInputStream(bytes), 1).data);
    }
}
