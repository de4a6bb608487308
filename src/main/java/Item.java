/*
 * Describes one inventory item built from the Share.configItems row whose first column matches its
 * id, plus a set of free integer slots and a countdown timer. Two static weighted tables, read
 * once from Share.lottery and Share.rockDropOre, let randomNamed and randomFallback create items
 * by chance. Scripts stored on the item run through a BattleCallback, and running the primary one
 * starts the timer.
 */
import game.engine.core.sprite.BattleCallback;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;

public final class Item {
  private static final int TYPE_WEAPON = 0;
  private static final int TYPE_ARMOR = 1;
  private static final int TYPE_TOOL = 2;
  private static final int TYPE_MATERIAL = 3;
  private static final int TYPE_WEAPONS = 4;
  private static final int POS_WEAPON = 1;
  private static final int POS_ARMOR = 2;
  private static final int POS_SHOES = 3;
  private static final int POS_HELMET = 4;
  private static final String[] names;
  private static final int[] cumulativeWeights;
  private static final String[] fallbackNames;
  private static final int[] fallbackWeights;
  
  public final String id;

  private int type;
  private int rank;
  private int slot;
  private int price;

  private int attack;
  public int colorTier;

  private int valueA;

  private int valueB;
  private int valueC;
  private int valueD;

  private int valueF;
  private int valueG;
  private int valueH;
  private int valueI;
  private int valueJ;
  private int valueK;

  private String primaryText;
  private String secondaryText;
  private String description;

  private CountdownTimer timer;

  static {
    // Each entry is "name(weight)"; weights are accumulated for weighted random picks
    String[] pack;
    // Example: entries a(3), an empty one, and b(5) give cumulative weights 3, 3, 8 with a null
    // name in the middle slot, so a roll of 1 to 3 picks a and 4 to 8 picks b.
    names = new String[(pack = ByteUtil.split(Share.lottery, ",")).length];
    cumulativeWeights = new int[pack.length];
    for (int i = 0; i < pack.length; ++i) {
      pack [i] = pack [i].trim();
      if (pack [i].length() > 0) {
        names[i] = Share.getCommandName(pack [i]);
        cumulativeWeights[i] = Integer.parseInt(
            Share.getArgs(pack [i])[0]);
        if (i > 0) {
          cumulativeWeights[i] += cumulativeWeights[i - 1];
        }
      } else if (i > 0) {
        cumulativeWeights[i] = cumulativeWeights[i - 1];
      }
    }
    // The fallback table is parsed the same way from Share.rockDropOre.
    fallbackNames = new String[(pack = ByteUtil.split(Share.rockDropOre, ",")).length];
    fallbackWeights = new int[pack.length];
    for (int i = 0; i < pack.length; ++i) {
      pack [i] = pack [i].trim();
      if (pack [i].length() > 0) {
        fallbackNames[i] = Share.getCommandName(pack [i]);
        fallbackWeights[i] = Integer.parseInt(
            Share.getArgs(pack [i])[0]);
        if (i > 0) {
          fallbackWeights[i] += fallbackWeights[i - 1];
        }
      } else if (i > 0) {
        fallbackWeights[i] = fallbackWeights[i - 1];
      }
    }
  }

  public Item(String id) {
    this(id, 1);
  }

  /**
   * Uses the first row whose column 0 equals id: column 1 gives the category, 2 the rank, 3 the
   * slot, 4 the price, 5 and 6 the two scripts, 7 the timer duration, 8 the description and 9 the
   * colour tier. If no row matches, every field except id and valueA keeps its default and timer
   * stays null, so the timer methods need an id present in the table.
   */
  public Item(String id, int expertise) {
    this.id = id;
    for (int i = 0; i < Share.configItems.length; ++i) {
      if (Share.configItems[i][0].equals(id)) {
        this.type =
            Share.configItems[i][1].equals("材料类") ? TYPE_MATERIAL :
            Share.configItems[i][1].equals("装备类") ? TYPE_ARMOR :
            Share.configItems[i][1].equals("道具类") ? TYPE_TOOL :
            Share.configItems[i][1].equals("暗器类") ? TYPE_WEAPONS :
            TYPE_WEAPONS;
        // This second pass overrides the category: the tool category stays TYPE_TOOL, and an
        // equipment row becomes TYPE_WEAPON in the weapon slot or TYPE_ARMOR in the chest, shoes
        // or head slot; any other row keeps the first-pass type, where an unrecognised category
        // falls through to TYPE_WEAPONS.
        this.type =
            Share.configItems[i][1].equals("道具类") ? TYPE_TOOL :
            Share.configItems[i][1].equals("装备类") ?
            (Share.configItems[i][3].equals("武器") ? TYPE_WEAPON :
             (Share.configItems[i][3].equals("胸部") ||
              Share.configItems[i][3].equals("鞋") ||
              Share.configItems[i][3].equals("头部")) ?
             TYPE_ARMOR : this.type) : this.type;
        this.rank =
            Share.configItems[i][2].equals("恢复") ? 1 :
            Share.configItems[i][2].equals("强化") ? 2 :
            0;
        this.slot =
            Share.configItems[i][3].equals("武器") ? POS_WEAPON :
            Share.configItems[i][3].equals("胸部") ? POS_ARMOR :
            Share.configItems[i][3].equals("鞋") ? POS_SHOES :
            Share.configItems[i][3].equals("头部") ? POS_HELMET :
            0;
        this.price = Integer.parseInt(Share.configItems[i][4]);
        this.primaryText = Share.configItems[i][5];
        this.secondaryText = Share.configItems[i][6];
        this.timer = new CountdownTimer(Long.parseLong(Share.configItems[i][7]));
        this.description = Share.configItems[i][8];
        // Unrecognised colour text, like an unrecognised rank or slot, maps to 0.
        this.colorTier =
            Share.configItems[i][9].equals("白色") ? 0 :
            Share.configItems[i][9].equals("绿色") ? 1 :
            Share.configItems[i][9].equals("蓝色") ? 2 :
            Share.configItems[i][9].equals("紫色") ? 3 :
            Share.configItems[i][9].equals("橙色") ? 4 :
            0;
        break;
      }
    }
    // Set whether or not the id was found; the one-argument constructor passes 1.
    this.valueA = expertise;
  }

  public final int getType() {
    return this.type;
  }

  public final int getRank() {
    return this.rank;
  }

  public final int getSlot() {
    return this.slot;
  }

  public final int getPrice() {
    return this.price;
  }

  /**
   * Rounds down for non-negative prices, so 15 becomes 7.
   */
  public final int getHalfPrice() {
    return this.price >> 1;
  }

  public final String getDescription() {
    return this.description;
  }

  public final void setValueA(int valueA) {
    this.valueA = valueA;
  }

  public final int getValueA() {
    return this.valueA;
  }

  public final void setValueB(int valueB) {
    this.valueB = valueB;
  }

  public final int getValueB() {
    return this.valueB;
  }

  public final void setValueC(int valueC) {
    this.valueC = valueC;
  }

  public final int getValueC() {
    return this.valueC;
  }

  public final void setValueD(int valueD) {
    this.valueD = valueD;
  }

  public final int getValueD() {
    return this.valueD;
  }

  public final void addAttack(int valueE) {
    System.out.println("加在攻击力上+atk_ad" + valueE);
    this.attack = valueE;
  }

  public final int getAttack() {
    return this.attack;
  }

  public final void setValueF(int valueF) {
    this.valueF = valueF;
  }

  public final int getValueF() {
    return this.valueF;
  }

  public final void setValueG(int ValueG) {
    this.valueG = ValueG;
  }

  public final int getValueG() {
    return this.valueG;
  }

  public final void setValueH(int valueH) {
    this.valueH = valueH;
  }

  public final int getValueH() {
    return this.valueH;
  }

  public final void setValueI(int valueI) {
    this.valueI = valueI;
  }

  public final int getValueI() {
    return this.valueI;
  }

  public final void setValueJ(int valueJ) {
    this.valueJ = valueJ;
  }

  public final int getValueJ() {
    return this.valueJ;
  }

  public final void setValueK(int valueK) {
    this.valueK = valueK;
  }

  public final int getValueK() {
    return this.valueK;
  }

  /**
   * Replaces the configured duration and starts counting from now.
   */
  public final void setTimeLimit(long expert) {
    this.timer.setDuration(expert);
    this.timer.start();
  }

  public final long getTimeLimit() {
    return this.timer.getRemaining();
  }

  /**
   * Runs the primary script with this item as its subject, then starts the timer; applySecondary
   * leaves the timer alone.
   */
  public final void applyPrimary(BattleCallback buff) {
    buff.runScript(this.primaryText, this);
    this.timer.start();
  }

  public final void applySecondary(BattleCallback buff) {
    buff.runScript(this.secondaryText, this);
  }

  public final void clearTimer() {
    this.timer.stop();
  }

  /**
   * Rolls randomInt(1, total weight) and returns the first named entry whose cumulative weight
   * reaches the roll; with weights 3 and 8, a roll of 5 selects the second entry. If no entry
   * qualifies, null is returned.
   */
  public static Item randomNamed() {
    int leftLimit = ByteUtil.randomInt(1,
        cumulativeWeights[cumulativeWeights.length - 1]);
    for (int i = 0; i < names.length; ++i) {
      if (names[i] != null && leftLimit <= cumulativeWeights[i]) {
        return new Item(
            names[i]);
      }
    }
    return null;
  }

  public static Item randomFallback() {
    int leftLimit = ByteUtil.randomInt(1,
        fallbackWeights[fallbackWeights.length - 1]);
    for (int i = 0; i < fallbackNames.length; ++i) {
      if (fallbackNames[i] != null && leftLimit <= fallbackWeights[i]) {
        return new Item(
            fallbackNames[i]);
      }
    }
    return null;
  }

  public final String getSecondaryText() {
    return this.secondaryText;
  }
}
