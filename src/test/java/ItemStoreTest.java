/*
 * Checks how ItemStore files items into type buckets, stacks the same id into a single Item whose
 * getValueA is the count, and removes by count. It also checks that the weapon and armour lists
 * track what is in the bag. Items are built from ids in Share's config, which is why it is loaded
 * once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemStoreTest {

    @BeforeClass
    public static void loadConfig() {
        Emulator.start();
        Share.loadConfig();
    }

    @Test
    public void sortsItemsIntoBuckets() {
        ItemStore store = new ItemStore();
        // The order of the ids matches the bucket index, so id i must land first in bucket i.
        String[] ids = {"木剑", "布衣", "金创药", "铁矿", "飞镖"}; // weapon, armour, tool, material, hidden weapon
        for (int i = 0; i < ids.length; i++) {
            store.addItem(new Item(ids[i]));
            assertEquals(ids[i], ((Item) store.getBucket(i).elementAt(0)).id);
        }
        // The slot lists hold the same objects as the buckets, not copies.
        assertSame(store.getBucket(0).elementAt(0), store.getWeapons().elementAt(0));
        assertSame(store.getBucket(1).elementAt(0), store.getArmors().elementAt(0));
    }

    @Test
    public void stacksAndRemovesByCount() {
        ItemStore store = new ItemStore();
        store.addItem(new Item("金创药"));
        store.addItem(new Item("金创药"));
        // Two adds make one stack of 2. Removing both drops the stack, so findItem returns null.
        assertEquals(1, store.getBucket(2).size());
        assertEquals(2, store.findItem("金创药").getValueA());
        store.removeItem(store.findItem("金创药"), 1);
        assertEquals(1, store.findItem("金创药").getValueA());
        store.removeItem(store.findItem("金创药"), 1);
        assertNull(store.findItem("金创药"));
    }

    @Test
    public void slotListsFollowTheBag() {
        ItemStore store = new ItemStore();
        store.addItem(new Item("木剑"));
        store.addItem(new Item("木剑"));
        assertEquals(1, store.getWeapons().size()); // one stack of 2, listed once
        store.removeItem(store.findItem("木剑"), 1);
        // Removing one of two keeps the same stack object, listed once.
        assertSame(store.findItem("木剑"), store.getWeapons().elementAt(0)); // the rest stays listed
        assertEquals(1, store.getWeapons().size());
        store.clearAll();
        assertEquals(0, store.getWeapons().size());
    }

    @Test
    public void hiddenWeaponStaysAtCountZero() {
        ItemStore store = new ItemStore();
        store.addItem(new Item("飞镖"));
        // Unlike 金创药, the hidden weapon is not dropped when its count reaches 0; it stays in
        // bucket 4.
        store.removeItem(store.findItem("飞镖"), 1);
        assertEquals(0, store.findItem("飞镖").getValueA());
        assertEquals(1, store.getBucket(4).size());
    }
}
