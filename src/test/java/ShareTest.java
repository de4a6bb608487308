/*
 * Tests Share's parsing of script text and control areas, and the fee flags it keeps in a record
 * store. The emulator and config are loaded once for the class; the fee test sets, reloads and
 * clears flag 13, checking the stored record directly through storedFee.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShareTest {

    @BeforeClass
    public static void loadConfig() {
        Emulator.start();
        Share.loadConfig();
    }

    @Test
    public void splitsScriptStatements() {
        // The split happens at the semicolon outside the brackets; the first part gives command
        // markEvent, round arguments 3 and 4, and bracket arguments that keep their "!".
        String[] s = Share.splitSegments("game.markEvent(3,4)[eventMarked(1),!eventMarked(2)];midi.stop()");
        assertEquals(2, s.length);
        assertEquals("markEvent", Share.getCommandName(s[0]));
        assertArrayEquals(new String[] {"3", "4"}, Share.getArgs(s[0]));
        assertArrayEquals(new String[] {"eventMarked(1)", "!eventMarked(2)"}, Share.getBracketArgs(s[0]));
        assertEquals(0, Share.getArgs(s[1]).length);
        assertEquals(0, Share.getBracketArgs(s[1]).length);
        // Pipe arguments are split on "|".
        assertArrayEquals(new String[] {"1", "left", "fire"}, Share.getPipeArgs("game.waitForKey(1|left|fire)"));
    }

    @Test
    public void parsesControlAreas() {
        // Each area is four numbers and a direction word; up becomes 1 and keep becomes -1.
        int[][] areas = Share.parseControlAreas("{1,2,3,4,up},{5,6,7,8,keep}");
        assertArrayEquals(new int[] {1, 2, 3, 4, 1}, areas[0]);
        assertArrayEquals(new int[] {5, 6, 7, 8, -1}, areas[1]);
        // An unknown direction word, or null input, yields null for the whole list.
        assertNull(Share.parseControlAreas("{1,2,3,4,sideways}"));
        assertNull(Share.parseControlAreas(null));
        assertEquals(4, Share.smallRockControlArea.length); // from /config_game.str
    }

    @Test
    public void feeFlagIsKeptInRecordStore() throws Exception {
        assertFalse(Share.isFeePaid(13));
        // The flag is cleared in finally so a failed check still leaves it unpaid; the stored
        // value then reads 0, not absent.
        try {
            Share.setFeePaid(13);
            assertTrue(Share.isFeePaid(13));
            assertEquals(1L, storedFee("fee13"));
            Share.loadConfig(); // reads the flags back from the record store
            assertTrue(Share.isFeePaid(13));
        } finally {
            Share.clearFeePaid(13);
        }
        assertEquals(0L, storedFee("fee13"));
        Share.loadConfig();
        assertFalse(Share.isFeePaid(13));
    }

    // record 1 of "/dyd_GYKD": int count, then count x (UTF name, long value)
    private static long storedFee(String name) throws Exception {
        // Opened without create, so a missing store throws instead of being made empty.
        RecordStore store = RecordStore.openRecordStore("/dyd_GYKD", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = in.readInt(); i > 0; i--) {
                String n = in.readUTF();
                long value = in.readLong();
                if (n.equals(name)) {
                    return value;
                }
            }
            // -1 marks a name not in the record, distinct from the 0 stored for a cleared flag.
            return -1;
        } finally {
            store.closeRecordStore();
        }
    }
}
