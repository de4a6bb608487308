/*
 * Keeps a list of timed items and nine running totals of their values, so the getters answer
 * without walking the list. Each add, removal or clear updates the list and every total together,
 * which keeps each total equal to the sum over the items held. Items whose time limit has dropped
 * to zero are dropped by removeFinishedItems.
 */
import java.util.Vector;

public final class ItemCollection
{
  /**
   * Callers that change this public vector directly bypass the totals.
   */
  public final Vector items = new Vector();
  private int totalFirst;
  private int totalSecond;
  private int totalThird;
  private int totalFourth;
  private int totalFifth;
  private int totalSixth;
  private int totalSeventh;
  private int totalEighth;
  private int totalNinth;

  /**
   * Only items with a positive time limit are stored; any other item is ignored and no total
   * changes.
   */
  public final void addItem(Item paramItem)
  {
    if (paramItem.getTimeLimit() > 0L) {
      // an item with the same id replaces the older one
      for (int i = 0; i < items.size(); i++) {
        Item localObject;
        if ((localObject = (Item)items.elementAt(i)).id.equals(paramItem.id)) {
          // Each subtraction takes back exactly what was added when the older item came in, so
          // totals stay in step after the swap.
          totalFirst -= localObject.getValueB();
          totalSecond -= localObject.getValueC();
          totalThird -= localObject.getValueD();
          totalFourth -= localObject.getAttack();
          totalFifth -= localObject.getValueF();
          totalSixth -= localObject.getValueG();
          totalSeventh -= localObject.getValueH();
          totalEighth -= localObject.getValueI();
          totalNinth -= localObject.getValueJ();
          items.removeElementAt(i);

          // Stops after the first match, since adds keep at most one item per id.
          break;
        }
      }

      totalFirst += paramItem.getValueB();
      totalSecond += paramItem.getValueC();
      totalThird += paramItem.getValueD();
      totalFourth += paramItem.getAttack();
      totalFifth += paramItem.getValueF();
      totalSixth += paramItem.getValueG();
      totalSeventh += paramItem.getValueH();
      totalEighth += paramItem.getValueI();
      totalNinth += paramItem.getValueJ();
      items.addElement(paramItem);
    }
  }

  /**
   * Walks the list and drops every item whose time limit is zero or less, subtracting its values
   * from the totals.
   */
  public final void removeFinishedItems()
  {
    for (int i = 0; i < items.size(); ) {
      Item localItem;
      if ((localItem = (Item)items.elementAt(i)).getTimeLimit() > 0L) {
        // The index moves on only for a kept item, because a removal shifts the next item into
        // slot i; for example, with items A and B both expired, A is removed at index 0, B moves
        // to index 0 and is checked there.
        i++;
      }
      else {
        totalFirst -= localItem.getValueB();
        totalSecond -= localItem.getValueC();
        totalThird -= localItem.getValueD();
        totalFourth -= localItem.getAttack();
        totalFifth -= localItem.getValueF();
        totalSixth -= localItem.getValueG();
        totalSeventh -= localItem.getValueH();
        totalEighth -= localItem.getValueI();
        totalNinth -= localItem.getValueJ();
        items.removeElementAt(i);
      }
    }
  }

  public final void clear() {
    totalFirst = 0;
    totalSecond = 0;
    totalThird = 0;
    totalFourth = 0;
    totalFifth = 0;
    totalSixth = 0;
    totalSeventh = 0;
    totalEighth = 0;
    totalNinth = 0;
    items.removeAllElements();
  }
  public final int getFirstTotal() { return totalFirst; } 
  public final int getSecondTotal() { return totalSecond; } 
  public final int getThirdTotal() { return totalThird; } 
  public final int getFourthTotal() { return totalFourth; } 
  public final int getFifthTotal() { return totalFifth; } 
  public final int getSixthTotal() { return totalSixth; } 
  public final int getSeventhTotal() { return totalSeventh; } 
  public final int getEighthTotal() { return totalEighth; } 
  public final int getNinthTotal() { return totalNinth; } 

  /**
   * Calls clearTimer on each held item; the totals and the list are left unchanged.
   */
  public final void tickAll() {
    for (int i = 0; i < items.size(); i++)
      ((Item)items.elementAt(i)).clearTimer();
  }
}
