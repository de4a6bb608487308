/*
 * Holds an inventory as five buckets indexed by Item.getType(), merging entries with the same id
 * by adding their valueA amounts. Items of type 0 or 1 are also listed by slot in four side lists,
 * which addItem fills and removeItem keeps in step with the buckets. Lookups go by id, and
 * pickRandomItem picks among rank-1 items of type 2. The getters return the live vectors, so
 * callers see later changes.
 */
import game.engine.core.util.ByteUtil;
import java.util.Vector;

public final class ItemStore {
    /**
     * One bucket per type; a type outside 0 to 4 throws ArrayIndexOutOfBoundsException in addItem,
     * removeItem and getCount.
     */
    private Vector[] buckets = { 
            new Vector(),
            new Vector(), 
            new Vector(), 
            new Vector(), 
            new Vector()
    };

    private Vector weapons = new Vector();

    private Vector armors = new Vector();

    private Vector shoes = new Vector();

    private Vector helmets = new Vector();

    /**
     * A matching id in the bucket only gains the new amount and the passed object is not stored,
     * so each id appears at most once per bucket.
     */
    public final void addItem(final Item item) {
        int type = item.getType();
        Vector bucket = buckets[type];
        for (int i = 0; i < bucket.size(); i++) {
            Item itm = (Item) bucket.elementAt(i);
            if (itm.id.equals(item.id)) {
                itm.setValueA(itm.getValueA() + item.getValueA());
    
                return;
            }
        }
        indexByType(item, type);
        bucket.addElement(item);
    }

    /**
     * Only types 0 and 1 go into slot lists, and slots outside 1 to 4 go into none.
     */
    private void indexByType(final Item item, int type) {
        if (type == 1
                || type == 0) {
            switch (item.getSlot()) {
                case 1:
                    weapons.addElement(item);
                    break;
                case 2:
                    armors.addElement(item);
                    break;
                case 3:
                    shoes.addElement(item);
                    break;
                case 4:
                    helmets.addElement(item);
                    break;
                default:
                    break;
            }
        }
    }

    public final void addAll(final Vector items) {
        for (int i = 0, size = items.size(); i < size; i++) {
            addItem((Item) items.elementAt(i));
        }
    }

    /**
     * Takes count of the item's id from its bucket, or the whole entry when count is -1. Example:
     * a stack of 5 with count 2 leaves a new stack of 3 in the bucket, and the old object now
     * holds 2. Taking all or more removes the entry, except type 4, which stays at amount 0.
     */
    public final void removeItem(final Item item, int count) {
        Vector bucket = buckets[item.getType()];
        Item taken = findItem(item.id); // the bag's own entry leaves the slot lists (a rest is listed again below)
        switch (item.getSlot()) {
            case 1:
                weapons.removeElement(taken);
                break;
            case 2:
                armors.removeElement(taken);
                break;
            case 3:
                shoes.removeElement(taken);
                break;
            case 4:
                helmets.removeElement(taken);
                break;
            default:
                break;
        }
    
        
        for (int i = 0; i < bucket.size(); i++) {
            Item itm = (Item) bucket.elementAt(i);
            if (itm.id.equals(item.id)) {
                if (count == -1) {
                    bucket.removeElementAt(i);
                    return;
                } else if (itm.getValueA() > count) {
                    // the taken ones leave as this object, the rest stays as a new stack (a worn piece is never the bag's stack)
                    bucket.setElementAt(new Item(itm.id, itm.getValueA() - count), i);
                    // indexByType lists the rest again only for types 0 and 1, restoring the slot
                    // entry dropped above.
                    indexByType((Item) bucket.elementAt(i), itm.getType());
                    itm.setValueA(count);
                } else {
                    if (itm.getType() == 4) {
                        itm.setValueA(0);
                    } else {
                        bucket.removeElementAt(i);
                    }
                }
                return;
            }
        }
    }

    /**
     * Searches buckets in type order and returns the first id match, or null.
     */
    public final Item findItem(final String id) {
        for (int i = 0; i < buckets.length; i++) {
            Vector bucket = buckets[i];
            for (int j = 0; j < bucket.size(); j++) {
                Item itm = (Item) bucket.elementAt(j);
                if (itm.id.equals(id)) {
                    return itm;
                }
            }
        }
        return null;
    }

    public final Vector getBucket(int type) {
        return buckets[type];
    }

    /**
     * Returns the stored amount for the id within the item's type, or 0 if absent.
     */
    public final int getCount(final Item item) {
        Vector bucket = buckets[item.getType()];
        for (int i = 0; i < bucket.size(); i++) {
            Item itm = (Item) bucket.elementAt(i);
            if (itm.id.equals(item.id)) {
                return itm.getValueA();
            }
        }
        return 0;
    }
    
    /**
     * Counts rank-1 items in bucket 2, draws a position with ByteUtil.randomInt(1, count) and
     * returns the rank-1 item at that 1-based position; with none, or no position hit, it returns
     * null.
     */
    public final Item pickRandomItem(int ceil) {
        Vector bucket = buckets[2];
        
        int count = 0;
        for (int i = 0; i < bucket.size(); i++) {
            Item itm = (Item) bucket.elementAt(i);
            if (itm.getRank() == 1 ) {
                count++;
            }
        }
        if (count > 0) {
            int index = 0;
            int random = ByteUtil.randomInt(1, count);
            for (int i = 0; i < bucket.size(); i++) {
                Item itm = (Item) bucket.elementAt(i);
                if (itm.getRank() == 1 ) {
                    index++;
                    if (index == random) {
                        return itm;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Buckets and slot lists are emptied together so no slot list keeps an item the buckets no
     * longer hold.
     */
    public final void clearAll() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i].removeAllElements();
        }
        weapons.removeAllElements();
        armors.removeAllElements();
        shoes.removeAllElements();
        helmets.removeAllElements();
    }

    public final Vector getArmors() {
        return armors;
    }

    public final Vector getHelmets() {
        return helmets;
    }

    public final Vector getShoes() {
        return shoes;
    }

    public final Vector getWeapons() {
        return weapons;
    }
}
