/*
 * Draws and drives the battle screen's overlay: the command menu, the hero and enemy status cards
 * with their bars and numbers, damage numbers, and three list panels for usable items, a shop of
 * restorative consumables, and learned skills with number-key binding. The three panels share one
 * list state (listSize, cursor, topIndex, rowSubIndex, visibleRows), which resetList sets when a
 * panel opens and moveCursor and clampScroll change. Each panel pairs an input method
 * (handleAction, buySelected, handleKeyCode) with a draw method (drawInventory, drawShop,
 * drawSkills) that reads that state. They also share one timed message box and one scrolling
 * description area, and clearText must run whenever the described entry changes so that the next
 * draw rewraps the text. Shake amounts are stored in a field before a draw because
 * drawShakenImage, the ImageDrawer callback, reads them from there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.sprite.Anchor;
import game.engine.core.sprite.Frame;
import game.engine.core.sprite.ImageDrawer;
import game.engine.core.sprite.SpriteFactory;
import game.engine.core.sprite.Widget;
import game.engine.core.system.Display;
import game.engine.core.system.Timer;
import game.engine.core.util.StringUtil;

public final class BattleView implements ImageDrawer, BattleUi {
    private Image[] images;
    private SpriteFactory loader;
    private Widget[] widgets;
    private Widget[] numberWidgets;
    private Widget[] damageWidgets;
    private Widget[] critWidgets;
    /**
     * Set by drawRage and drawCenteredIcon just before they draw, and read by drawShakenImage to
     * offset the image.
     */
    private int shakeOffset;
    private int screenWidth;
    private int screenHeight;
    private Inventory inventory;
    private Hero hero;
    private GameSession session;
    public Timer timer;
    /**
     * Used as the menu frame's x position in drawMenu; resetAngle and every panel close put it
     * back to 360, and drawMenu changes it with Draw.approach until it equals maxAngle.
     */
    private int angle = 360;
    private int maxAngle = 240;
    private boolean panelOpen;
    private boolean itemListOpen;
    private String message;
    private boolean messageVisible;
    /**
     * Rows of GameData.items picked out by the constructor; the shop reads column 0 as the name,
     * column 4 as the base price and column 8 as the description.
     */
    private String[][] consumables;
    /**
     * Description text split into lines by drawScrollingText; null means the next draw call must
     * wrap the text again.
     */
    private String[] wrappedLines;
    /**
     * Vertical pixel offset of the line at lineIndex within the description area; it shrinks by 2
     * on each draw.
     */
    private int scrollOffset;
    private int lineIndex;
    private boolean skillPanelOpen;
    /**
     * Passed to drawMessage by drawSkills, so a message shown while this is false stays up after
     * its timer runs out.
     */
    private boolean lastAssignOk;
    private Skill[] skills;
    private Item[] usableItems;
    /**
     * Entry count of the open list, taken from the array given to resetList; cursor and topIndex
     * are indexes into that list.
     */
    private int listSize;
    private int visibleRows;
    /**
     * Always 0 after resetList and clampScroll, so every draw loop gives each entry exactly one
     * row.
     */
    private int rowSubIndex;
    private int topIndex;
    private int cursor;
    /**
     * Bit 1 set means the skill panel is waiting for a number key to bind the skill under the
     * cursor; while it is set, cursor movement is ignored.
     */
    private int bindState;
    /**
     * Menu highlight in the range 0 to 3, passed to the menu widget as its state.
     */
    private int   rotation;
    private boolean dirty;
    boolean closing;
    boolean buyFailed;

    /**
     * Counts the matching rows first and then copies them, so the consumables array has exactly
     * the right length with no empty slots.
     */
    public BattleView(SpriteFactory factory, Image[] images, Hero hero, GameSession session) {
        String[] tabs = {"招式", "商城", "物品", "逃跑"};
        int count = 0;
        for(int i = 0; i < GameData.items.length; ++i) {
            // A row qualifies only if columns 1, 9 and 2 all equal the fixed strings below; the
            // same test is repeated in the copy pass so the count and the copies agree.
            if (GameData.items[i][1].equals("道具类") && GameData.items[i][9].equals("白色") && GameData.items[i][2].equals("恢复")) {
                ++count;
            }
        }
        this.consumables = new String[count][];
        int idx = 0;
        for(int i = 0; i < GameData.items.length; ++i) {
            if (GameData.items[i][1].equals("道具类") && GameData.items[i][9].equals("白色") && GameData.items[i][2].equals("恢复")) {
                this.consumables[idx++] = GameData.items[i];
            }
        }
        this.loader = factory;
        this.images = images;
        this.screenWidth = Display.getInstance().width;
        this.screenHeight = Display.getInstance().height;
        GameData.load();
        this.inventory = hero.getInventory();
        this.hero = hero;
        this.session = session;
        this.timer = new Timer(1000L);
        SpriteFactory f = factory;
        // The widgets are looked up by key in the sprite factory, and the other methods refer to
        // them by these fixed indexes.
        this.widgets = new Widget[21];
        this.widgets[0] = f.getWidget("菜单");
        this.widgets[1] = f.getWidget("状态框");
        this.widgets[2] = f.getWidget("敌人框");
        this.widgets[3] = f.getWidget("血条");
        this.widgets[4] = f.getWidget("战技条");
        this.widgets[5] = f.getWidget("怒意条");
        this.widgets[6] = f.getWidget("怪血条");
        this.widgets[7] = f.getWidget("怪战技");
        this.widgets[8] = f.getWidget("提示框");
        this.widgets[9] = f.getWidget("目标选择");
        // The target-select widget starts stopped, and refreshTargets restarts it.
        this.widgets[9].stop();
        this.widgets[10] = f.getWidget("暴怒");
        this.widgets[11] = f.getWidget("物品框");
        this.numberWidgets = new Widget[12];
        this.damageWidgets = new Widget[10];
        this.critWidgets = new Widget[10];
        // Digit widgets are stored at the index equal to their digit, so numberWidgets[7] is the
        // widget for 7; indexes 10 and 11 hold an extra widget.
        for(int i = 0; i < 10; ++i) {
            this.numberWidgets[i] = factory.getWidget("数值" + i);
            this.damageWidgets[i] = factory.getWidget("伤害" + i);
            this.critWidgets[i] = factory.getWidget("暴击" + i);
        }
        this.numberWidgets[10] = factory.getWidget("数值?");
        this.numberWidgets[11] = factory.getWidget("数值?");
    }

    /**
     * Puts the menu back at x 360 and its widget state at 0.
     */
    public final void resetAngle() {
        this.angle = 360;
        this.widgets[0].setState(0);
    }

    public final void drawMenu(Graphics g) {
        // The menu is hidden while any of the three panels is open.
        if (!this.itemListOpen && !this.panelOpen && !this.skillPanelOpen) {
            if (this.angle != this.maxAngle) {
                // Only the first element of the array returned by Draw.approach is kept as the new
                // angle.
                this.angle = Draw.approach(this.angle, 0, this.maxAngle, 0)[0];
            }

            this.widgets[0].setState(this.rotation);
            Frame f = this.widgets[0].getAnchor().getFrame();
            f.draw(g, this.images, this.angle, 150, 0, 0, 320, 240, null, null);
        }
    }

    /**
     * The rage widget is drawn at its anchor offset from the screen centre (160, 120), and this
     * view is passed as the drawer argument.
     */
    public final void drawRage(Graphics g, int amount) {
        this.shakeOffset = amount;
        Anchor anchor = this.widgets[10].getAnchor();
        Frame f = anchor.getFrame();
        f.draw(g, this.images, 160 + anchor.offsetX, 120 + anchor.offsetY, 160 + anchor.offsetX + f.clipX, 120 + anchor.offsetY + f.clipY, f.width, f.height, null, this);
    }

    public final void drawTargetSelect(Graphics g, int x, int y) {
        Frame f = this.widgets[9].getAnchor().getFrame();
        f.draw(g, this.images, x, y, x + f.clipX, y + f.clipY, f.width, f.height, null, null);
    }

    /**
     * Types 0 and 4 draw the hero card with skill-slot icons; types 1 to 3 draw an enemy card with
     * the name; any other type only resets the clip. maxHp and maxMp must be nonzero, because the
     * bar widths divide by them.
     */
    public final void drawUnitCard(Graphics g, String name, int hp, int maxHp, int mp, int maxMp, int skillPoints, int maxSkillPoints, int type) {
        int x;
        int y;
        switch (type) {
            case 0:
                x = 0;
                y = 0;
                break;
            case 1:
                x = 0;
                y = 205;
                break;
            case 2:
                x = 120;
                y = 205;
                break;
            case 3:
            case 4:
                x = 5;
                y = 15;
                break;
            default:
                Draw.setClip(g, 0, 0, 320, 240);
                return;
        }

        if (type != 0 && type != 4) {
            Frame f = this.widgets[2].getAnchor().getFrame();
            f.draw(g, this.images, x, y, 0, 0, 320, 240, null, null);
            f = this.widgets[6].getAnchor().getFrame();
            // Each bar is clipped to a width in proportion to its value, for example hp 50 of
            // maxHp 200 on an 80-pixel frame gives 50 * 80 / 200 = 20 pixels.
            f.draw(g, this.images, x, y, x + f.clipX, y + f.clipY, hp * f.width / maxHp, f.height, null, null);
            f = this.widgets[7].getAnchor().getFrame();
            f.draw(g, this.images, x, y + 13, x + f.clipX, y + 13 + f.clipY, mp * f.width / maxMp, f.height, null, null);
        } else {
            Frame f = this.widgets[1].getAnchor().getFrame();
            f.draw(g, this.images, x, y, 0, 0, 320, 240, null, null);
            f = this.widgets[3].getAnchor().getFrame();
            f.draw(g, this.images, x, y, x + f.clipX, y + f.clipY, hp * f.width / maxHp, f.height, null, null);
            f = this.widgets[4].getAnchor().getFrame();
            f.draw(g, this.images, x, y + 13, x + f.clipX, y + 13 + f.clipY, mp * f.width / maxMp, f.height, null, null);
        }

        if (type != 0 && type != 4) {
            Draw.setClip(g, 0, 0, 320, 240);
            // The name is drawn 25 pixels above the card's origin.
            Display.drawString(g, 3217664, name, x + 8, y - 25, 0);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        byte index;
        if (type == 0 || type == 4) {
            byte[] skills = this.hero.getSkillSlots();
            Skill[] allSkills = this.hero.allSkills;
            int px = 22;

            // One icon per slot in a row 22 pixels apart from x 22; a slot holding a negative
            // index gets the fallback icon, and each icon is labelled with its 1-based slot
            // number.
            for(int i = 0; i < skills.length; ++i) {
                Frame iconFrame;
                if ((index = skills[i]) >= 0) {
                    iconFrame = this.loader.getWidget(allSkills[index].name + "icon").getAnchor().getFrame();
                } else {
                    iconFrame = this.loader.getWidget("无攻击icon").getAnchor().getFrame();
                }

                iconFrame.draw(g, this.images, px, 40, px + iconFrame.clipX, 40 + iconFrame.clipY, iconFrame.width, iconFrame.height, null, null);
                Renderer.drawNumber(g, this.images, i + 1, px + 3, 44, 6, 0, this.numberWidgets, 20);
                px += 22;
            }
        }

        // Position of the HP number; enemy cards place it next to their frame
        int nx = 130;
        int ny = 10;
        if (type != 0 && type != 4) {
            nx = x + 80 + 15;
            ny = y + 8;
        }

        // HP of six or more digits, for example 123456, does not fit, so five copies of
        // numberWidgets[10] are drawn 8 pixels apart in its place.
        if (StringUtil.digitCount((long)hp) > 5) {
            Frame f = this.numberWidgets[10].getAnchor().getFrame();

            for(int i = 0; i < 5; ++i) {
                f.draw(g, this.images, nx, ny, nx + f.clipX, ny + f.clipY, f.width, f.height, null, null);
                nx += 8;
            }
        } else {
            Renderer.drawNumber(g, this.images, hp, nx, ny, 6, 6, this.numberWidgets, 20);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        // The third bar is drawn only when both values are positive, which also keeps the division
        // below from dividing by zero.
        if (skillPoints > 0 && maxSkillPoints > 0) {
            // The card origin is worked out again because x and y keep the values from the first
            // switch, 98 pixels to the right of the other bars.
            switch (type) {
                case 0:
                    x = 0;
                    y = 0;
                    break;
                case 1:
                    x = 0;
                    y = 205;
                    break;
                case 2:
                    x = 120;
                    y = 205;
                    break;
                case 3:
                case 4:
                    x = 5;
                    y = 15;
                    break;
                default:
                    return;
            }

            Frame f = this.widgets[5].getAnchor().getFrame();
            f.draw(g, this.images, x + 98, y + 13, x + 98 + f.clipX, y + 13 + f.clipY, skillPoints * f.width / maxSkillPoints, f.height, null, null);
        }
    }

    /**
     * Full width of the hero HP bar frame, the width that drawUnitCard scales by hp / maxHp.
     */
    public final int getBloodBarWidth() {
        return this.widgets[3].getAnchor().getFrame().width;
    }

    /**
     * Type 0 uses the damage digits and types 1 and 2 use the crit digits, with 13 instead of 12
     * as the fifth numeric argument for type 1; any other type draws nothing.
     */
    public final void drawDamageNumber(Graphics g, int x, int y, int damage, int type) {
        switch (type) {
            case 0:
                Renderer.drawNumber(g, this.images, damage, x, y, 12, 0, this.damageWidgets, 17);
                break;
            case 1:
                Renderer.drawNumber(g, this.images, damage, x, y, 13, 0, this.critWidgets, 17);
                break;
            case 2:
                Renderer.drawNumber(g, this.images, damage, x, y, 12, 0, this.critWidgets, 17);
        }

    }

    /**
     * Icons are stacked down the right edge at x 290, 24 pixels apart from y 20, and each icon's
     * widget key is the skill name followed by "icon".
     */
    public final void drawEnemyIcons(Graphics g, Vector skills) {
        int py = 20;

        for(int i = 0; i < skills.size(); ++i) {
            Skill s = (Skill)skills.elementAt(i);
            Frame f = this.loader.getWidget(s.name + "icon").getAnchor().getFrame();
            f.draw(g, this.images, 290, py, 290 + f.clipX, py + f.clipY, f.width, f.height, null, null);
            py += 24;
        }

    }

    /**
     * Draws the widget named by key at the screen centre and stores amount as the shake offset
     * first, since this view is passed as the drawer argument.
     */
    public final void drawCenteredIcon(Graphics g, String key, int amount) {
        this.shakeOffset = amount;
        int x = this.screenWidth / 2;
        int y = this.screenHeight / 2;
        Frame f = this.loader.getWidget(key).getAnchor().getFrame();
        f.draw(g, this.images, x, y, x + f.clipX, y + f.clipY, f.width, f.height, null, this);
    }

    /**
     * The list holds the type 0 items whose use count is nonzero, copied: the inventory's own list
     * stays whole.
     */
    public final void openItemMenu() {
        // The list is filtered in two passes, first by use count over getItems(2) and then by
        // type, before it is copied into an array.
        this.panelOpen = true;
        Vector list = new Vector();

        int i;
        Item item;
        for(i = 0; i < this.inventory.getItems(2).size(); ++i) {
            item = (Item)this.inventory.getItems(2).elementAt(i);
            if (item.getUseCount() != 0) {
                list.addElement(item);
            }
        }

        Vector filtered = new Vector();

        for(i = 0; i < list.size(); ++i) {
            item = (Item)list.elementAt(i);
            if (item.type == 0) {
                filtered.addElement(item);
            }
        }

        Item[] result = new Item[filtered.size()];

        for(i = 0; i < filtered.size(); ++i) {
            result[i] = (Item)filtered.elementAt(i);
        }

        // resetList only takes the length, so usableItems must be set as well, because
        // handleAction and drawInventory index into it with the cursor.
        this.resetList(result);
        this.usableItems = result;
    }

    /**
     * Handles one key per call, tested in this order: back through the list, forward through the
     * list, close, then confirm.
     */
    public final void handleAction(ActionListener listener) {
        if (Input.isPressed(4096)) {
            if (this.listSize > 0) {
                this.moveCursor(4096);
                this.clearText();
            }
        } else if (Input.isPressed(8192)) {
            if (this.listSize > 0) {
                this.moveCursor(8192);
                this.clearText();
            }
        } else if (Input.isPressed(131072)) {
            // Closing also clears the menu highlight and puts the menu back at x 360.
            this.panelOpen = false;
            this.resetState();
            this.angle = 360;
        } else if ((Input.isPressed(262176) || Input.isPressed(65536)) && this.listSize > 0) {
            if (this.cursor < this.usableItems.length) {
                Item selected = this.usableItems[this.cursor];
                if (this.cursor > this.usableItems.length - 1) {
                    this.cursor = this.usableItems.length - 1;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                }

                // An item is used only while its use count is nonzero, and the panel closes after
                // the listener gets it.
                if (selected.getUseCount() != 0) {
                    listener.useItem(selected);
                    this.panelOpen = false;
                }
            } else {
                this.showMessage("无法使用！");
            }
        }

    }

    /**
     * Draws the list box, a header with the hero's money, up to visibleRows item rows starting at
     * topIndex, the scrolling description of the entry under the cursor, a scroll bar and any
     * pending message.
     */
    public final void drawInventory(Graphics g, int centerX, int bottomY) {
        g.setFont(Draw.font);
        StringBuffer strBuf = new StringBuffer();
        Frame bg = this.widgets[11].getAnchor().getFrame();
        bg.draw(g, this.images, 80, 27, 0, 0, 320, 240, null, null);
        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(-1);
        strBuf.append("物品  ");
        strBuf.append("金钱:" + this.hero.getMoney());
        Display.drawString(g, 0, strBuf.toString(), 95, 17, 0);
        int lineHeight = Draw.lineHeight;
        int visible = Math.min(this.visibleRows, this.listSize);
        int idx = this.topIndex;
        int sub = this.rowSubIndex;
        String desc = null;
        if (this.listSize > 0) {
            for(int i = 0; i < visible; ++i) {
                // A row index at or past listSize is read from getItems(3), offset by listSize.
                Item item = idx < this.listSize ? this.usableItems[idx] : (Item)this.inventory.getItems(3).elementAt(idx - this.listSize);
                // Rows start 10 pixels below the box top at y 27, one lineHeight apart.
                int lineY = 27 + i * lineHeight + 10;
                if (idx == this.cursor && sub == 0) {
                    drawSelectionBox(g, 85, lineY, 142, lineHeight);
                    // desc stays null unless the cursor row is among the visible rows.
                    desc = item.name + "\n" + item.getDescription();
                }

                strBuf = new StringBuffer();
                strBuf.append(item.name);
                strBuf.append("      X");
                strBuf.append(item.getQuantity());
                g.setColor(0);
                g.drawString(strBuf.toString(), 90, lineY, 0);
                // Since sub always goes back to 0 here, each pass moves idx to the next entry.
                ++sub;
                if (sub > 0) {
                    sub = 0;
                    ++idx;
                }
            }

            // The description area sits one row below the list: with lineHeight 16 and 5 rows it
            // starts at y 27 + 16 * 6 = 123 and is 144 pixels wide and 22 high.
            this.drawScrollingText(g, 90, 27 + lineHeight * (this.visibleRows + 1), 160 - lineHeight, (lineHeight << 1) - 10, desc);
            Draw.setClip(g, 0, 0, 320, 240);
            drawScrollBar(g, 234, 37, this.visibleRows * lineHeight, this.topIndex, this.listSize, this.visibleRows);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        this.drawMessage(g, true);
    }

    /**
     * Despite its name, shouldDraw only decides whether a message whose timer has reached zero is
     * hidden; a visible message is drawn either way.
     */
    public final void drawMessage(Graphics g, boolean shouldDraw) {
        if (this.messageVisible && this.message != null) {
            Frame f = this.widgets[8].getAnchor().getFrame();
            f.draw(g, this.images, 160, 60, 160 + f.clipX, 60 + f.clipY, f.width, f.height, null, null);
            Draw.setClip(g, 0, 0, 320, 240);
            g.setColor(-1);
            // Anchor 17 is HCENTER | TOP, so the text is centred on x 160.
            g.drawString(this.message, 160, 67, 17);
            if (this.timer.remaining() == 0L && shouldDraw) {
                this.hideMessage();
            }

        }
    }

    /**
     * Opens the shop list over the consumables selected in the constructor, with the cursor on the
     * first entry.
     */
    public final void openConsumables() {
        this.itemListOpen = true;
        this.clearText();
        this.resetList(this.consumables);
    }

    /**
     * Shop input: handles one key per call, tested in this order: back through the list, forward
     * through the list, confirm to buy, then close.
     */
    public final void buySelected() {
        if (Input.isPressed(4096)) {
            if ((this.bindState & 1) != 1) {
                this.moveCursor(4096);
                this.clearText();
            }
        } else if (Input.isPressed(8192)) {
            if ((this.bindState & 1) != 1) {
                this.moveCursor(8192);
                this.clearText();
            }
        } else if (!Input.isPressed(262176) && !Input.isPressed(65536)) {
            if (Input.isPressed(131072)) {
                this.itemListOpen = false;
                this.panelOpen = false;
                this.resetState();
                this.angle = 360;
                this.clearText();
            }
        } else if (this.listSize > 0) {
            String name = this.consumables[this.cursor][0];
            // The price is twice column 4, for example "30" gives 60, the same doubling drawShop
            // shows with << 1.
            int price = 2 * Integer.parseInt(this.consumables[this.cursor][4]);
            if (this.hero.getMoney() >= price) {
                // The money is taken off before the new item is added to the inventory.
                this.hero.setMoney(this.hero.getMoney() - price);
                this.inventory.addItem(new Item(name));
                this.showMessage("购买成功！！");
                this.clearText();
            } else {
                this.showMessage("金钱不足！！");
                // Unless the session asks to keep the shop open, a failed purchase sets buyFailed
                // and closes the list.
                if (!this.session.keepShopOpen) {
                    this.buyFailed = true;
                    this.resetState();
                    this.itemListOpen = false;
                    this.clearText();
                }
            }
        }

    }

    public final void drawShop(Graphics g, int centerX, int bottomY) {
        g.setFont(Draw.font);
        Frame bg = this.widgets[11].getAnchor().getFrame();
        bg.draw(g, this.images, 80, 27, 0, 0, 320, 240, null, null);
        Draw.setClip(g, 0, 0, 320, 240);
        g.setColor(-1);
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("商店  ");
        strBuf.append("金钱:" + this.hero.getMoney());
        Display.drawString(g, 0, strBuf.toString(), 95, 17, 0);
        int lineHeight = Draw.lineHeight;
        int visible = Math.min(this.visibleRows, this.listSize);
        int idx = this.topIndex;
        int sub = this.rowSubIndex;
        // Shows the consumables list in the same layout as drawInventory, with prices in place of
        // quantities.
        if (this.consumables.length > 0) {
            for(int i = 0; i < visible; ++i) {
                int lineY = 27 + i * lineHeight + 10;
                if (idx == this.cursor && sub == 0) {
                    drawSelectionBox(g, 85, lineY, 142, lineHeight);
                }

                strBuf = new StringBuffer();
                strBuf.append(this.consumables[idx][0]);
                strBuf.append("      $");
                strBuf.append(Integer.parseInt(this.consumables[idx][4]) << 1);
                g.setColor(0);
                g.drawString(strBuf.toString(), 90, lineY, 0);
                ++sub;
                if (sub > 0) {
                    sub = 0;
                    ++idx;
                }
            }

            strBuf = new StringBuffer();
            strBuf.append(this.consumables[this.cursor][0]);
            // The description is the name and column 8 on separate lines, and it is built for the
            // cursor entry even when that row is scrolled out of view.
            strBuf.append("\n" + this.consumables[this.cursor][8]);
            String desc = strBuf.toString();
            this.drawScrollingText(g, 90, 27 + lineHeight * (this.visibleRows + 1), 160 - lineHeight, (lineHeight << 1) - 10, desc);
            Draw.setClip(g, 0, 0, 320, 240);
            drawScrollBar(g, 234, 37, this.visibleRows * lineHeight, this.topIndex, this.listSize, this.visibleRows);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        this.drawMessage(g, true);
    }

    /**
     * Makes the next drawScrollingText call wrap its text again and start scrolling from the
     * bottom of the area; callers run it whenever the cursor or the panel changes.
     */
    private void clearText() {
        this.wrappedLines = null;
        this.lineIndex = 0;
        this.scrollOffset = 0;
    }

    private void drawScrollingText(Graphics g, int x, int y, int width, int height, String text) {
        // Wrap the text first; scrolling starts on the next frame
        if (this.wrappedLines == null || this.lineIndex < 0 || this.lineIndex >= this.wrappedLines.length) {
            this.wrappedLines = Draw.wrapText(text, Draw.font, width - 6);
            this.scrollOffset = height;
            return;
        }

        Draw.setClip(g, x - 1, y - (Draw.lineHeight >> 1) + 2, width + 2, height + 8);
        // Every call moves the text up 2 pixels; once the top line has moved a full lineHeight
        // above its slot, the offset goes back to 0 and the next line becomes the top, and after
        // the last line scrolling starts over from the bottom edge.
        this.scrollOffset -= 2;
        if (this.scrollOffset < -Draw.lineHeight) {
            this.scrollOffset = 0;
            ++this.lineIndex;
            if (this.lineIndex >= this.wrappedLines.length) {
                this.lineIndex = 0;
                this.scrollOffset = height;
            }
        }

        for(int i = this.lineIndex; i < this.wrappedLines.length; ++i) {
            int lineY = y + this.scrollOffset + (i - this.lineIndex) * Draw.lineHeight;
            int alpha;
            // Lines above the top edge or in the last row are shaded by their distance from a
            // point one lineHeight above the top, or from the bottom edge; lines in between are
            // drawn in black.
            if (lineY < y) {
                alpha = y - Draw.lineHeight;
                g.setColor(~fadeColor(lineY, alpha, Draw.lineHeight));
            } else if (lineY > y + height - Draw.lineHeight) {
                alpha = y + height;
                g.setColor(~fadeColor(lineY, alpha, Draw.lineHeight));
            } else {
                g.setColor(-16777216);
            }

            // Lines below the area are not drawn, and the loop stops at the first one.
            if (lineY > y + height) {
                break;
            }

            // Anchor 20 is TOP | LEFT.
            g.drawString(this.wrappedLines[i], x, lineY, 20);
        }

        Draw.setClip(g, 0, 0, 320, 240);
    }

    /**
     * Turns the distance between value and base into an equal grey level in each channel, capped
     * at 255, for example range 16 and distance 11 give 255 / 16 * 11 = 15 * 11 = 165, or
     * 0xA5A5A5. The caller inverts the result, which gives 0x5A in each channel, so lines closer
     * to base come out lighter.
     */
    private static int fadeColor(int value, int base, int range) {
        int diff = Math.abs(value - base);
        // Integer division comes first, so a range above 255 gives 0 for every distance.
        int alpha = 255 / range * diff;
        if (alpha > 255) {
            alpha = 255;
        }

        return alpha << 16 | alpha << 8 | alpha;
    }

    /**
     * skills and hero.skillIds are both read at the cursor index, in assignSkillKey, handleKeyCode
     * and drawSkills, so the two arrays must line up entry for entry.
     */
    public final void openSkills() {
        this.skillPanelOpen = true;
        this.hero.refreshSkills();
        this.skills = this.hero.learnedSkills;
        this.clearText();
        this.resetList(this.skills);
    }

    public final void closeSkills() {
        this.skillPanelOpen = false;
    }

    public final boolean isSkillOpen() {
        return this.skillPanelOpen;
    }

    /**
     * Shared by all three panels: sets the length, shows 5 rows, puts the cursor and the view at
     * the top and cancels any pending key binding.
     */
    private void resetList(Object[] data) {
        this.listSize = data.length;
        this.visibleRows = 5;
        this.rowSubIndex = 0;
        this.cursor = 0;
        this.topIndex = 0;
        this.bindState = 0;
    }

    /**
     * If the cursor is above the first visible row, that row becomes the cursor's row; otherwise
     * topIndex is set so that the cursor is on the bottom visible row, or is set to 0 when fewer
     * rows come before the cursor.
     */
    private void clampScroll() {
        if (this.cursor < this.topIndex || this.cursor == this.topIndex && this.rowSubIndex != 0) {
            this.topIndex = this.cursor;
            this.rowSubIndex = 0;
        } else {
            int itemIdx = this.cursor;
            int sub = this.rowSubIndex;
            if (this.topIndex >= 0 && this.topIndex < this.listSize && itemIdx >= 0 && itemIdx < this.listSize && sub >= 0 && sub <= 0) {
                int remaining = this.visibleRows;

                // Traced example: cursor 7 and 5 visible rows start topIndex at 8 and step it down
                // five times to 3, so rows 3 to 7 are shown; with cursor 2 it falls below 0 and is
                // set to 0.
                for(this.topIndex = this.cursor + 1; remaining > 0; ) {
                    --this.topIndex;
                    if (this.topIndex < 0) {
                        this.topIndex = 0;
                        break;
                    }

                    if (remaining > 0) {
                        --remaining;
                        this.rowSubIndex = 0;
                    } else {
                        this.rowSubIndex = 1 - remaining;
                    }
                }

            }
        }
    }

    private void moveCursor(int key) {
        switch (key) {
            case 4096:
                // Wraps around in both directions, for example listSize 5 and cursor 0 give (0 - 1
                // + 5) % 5 = 4; listSize must be positive or the modulo throws.
                this.cursor = (this.cursor - 1 + this.listSize) % this.listSize;
                this.clampScroll();
                break;
            case 8192:
                this.cursor = (this.cursor + 1) % this.listSize;
                this.clampScroll();
        }

    }

    /**
     * Does nothing unless a binding is pending; key masks 2, 4, 8, 16, 32 and 64 map to slots 0 to
     * 5, so mask 8 binds slot 2 and the message shows key number 3.
     */
    private void assignSkillKey(int key) {
        if ((this.bindState & 1) == 1) {
            int slot = 0;
            StringBuffer text = new StringBuffer();
            text.append("定义为数字");
            switch (key) {
                case 2:
                    slot = 0;
                    break;
                case 4:
                    slot = 1;
                    break;
                case 8:
                    slot = 2;
                    break;
                case 16:
                    slot = 3;
                    break;
                case 32:
                    slot = 4;
                    break;
                case 64:
                    slot = 5;
            }

            text.append(slot + 1);
            text.append("键");
            Skill s = this.skills[this.cursor];
            // Only an assignable skill is bound, but the pending state is cleared either way.
            if (s.assignable) {
                this.hero.bindSkill(slot, this.hero.skillIds[this.cursor]);
                this.hideMessage();
                this.showMessage(text.toString());
                this.lastAssignOk = true;
            }

            this.bindState = 0;
        }
    }

    /**
     * Raw key codes 116 and 121 bind slots 1 and 2 directly; any other code falls through to the
     * polled key masks, tested in a fixed order so that only one action happens per call.
     */
    public final void handleKeyCode(int code) {
        switch (code) {
            case 116:
                this.assignSkillKey(4);
                return;
            case 121:
                this.assignSkillKey(8);
                return;
            default:
                if (Input.isPressed(2)) {
                    this.assignSkillKey(2);
                } else if (Input.isPressed(4)) {
                    this.assignSkillKey(4);
                } else if (Input.isPressed(8)) {
                    this.assignSkillKey(8);
                } else if (Input.isPressed(16)) {
                    this.assignSkillKey(16);
                } else if (Input.isPressed(32)) {
                    this.assignSkillKey(32);
                } else if (Input.isPressed(64)) {
                    this.assignSkillKey(64);
                } else if (Input.isPressed(4096)) {
                    if ((this.bindState & 1) != 1) {
                        this.moveCursor(4096);
                        this.clearText();
                    }
                } else if (Input.isPressed(8192)) {
                    if ((this.bindState & 1) != 1) {
                        this.moveCursor(8192);
                        this.clearText();
                    }
                } else if (!Input.isPressed(262176) && !Input.isPressed(65536)) {
                    if (Input.isPressed(131072)) {
                        // While a binding is pending, the close key only cancels it; otherwise the
                        // panel closes only if the session allows it.
                        if ((this.bindState & 1) == 1) {
                            this.bindState = 0;
                            this.hideMessage();
                            this.clearText();
                            return;
                        }

                        if (!this.session.canCloseSkills()) {
                            return;
                        }

                        this.skillPanelOpen = false;
                        this.resetState();
                        this.angle = 360;
                        this.clearText();
                    }
                } else if ((this.bindState & 1) != 1) {
                    // Confirm starts a binding for an assignable skill, and lastAssignOk false
                    // keeps the prompt up until a number key is pressed; for any other skill the
                    // message can expire on its timer.
                    if (this.skills[this.cursor].assignable) {
                        this.showMessage("请按数字键！");
                        this.lastAssignOk = false;
                        this.bindState = 1;
                        this.clearText();
                    } else {
                        this.showMessage("技能无法定义!");
                        this.lastAssignOk = true;
                        this.clearText();
                    }
                }
        }

    }

    /**
     * Draws the learned-skill list, but only when the hero has at least one skill slot.
     */
    public final void drawSkills(Graphics g, int centerX, int bottomY) {
        g.setFont(Draw.font);
        Frame bg = this.widgets[11].getAnchor().getFrame();
        bg.draw(g, this.images, 80, 27, 0, 0, 320, 240, null, null);
        g.setColor(-1);
        Display.drawString(g, 0, "招式", 85, 17, 0);
        Draw.setClip(g, 0, 0, 320, 240);
        byte[] skillIndices = this.hero.getSkillSlots();
        int lineHeight = Draw.lineHeight;
        if (skillIndices != null && skillIndices.length > 0) {
            int visible = Math.min(this.visibleRows, this.listSize);
            int idx = this.topIndex;
            int sub = this.rowSubIndex;

            for(int i = 0; i < visible; ++i) {
                Skill s = this.skills[idx];
                int lineY = 27 + i * lineHeight + 10;
                if (idx == this.cursor && sub == 0) {
                    drawSelectionBox(g, 85, lineY, 142, lineHeight);
                }

                g.setColor(0);
                g.drawString(s.name, 90, lineY, 0);
                if (s.assignable) {
                    int keyIndex = -1;

                    // Looks for the slot that holds this skill's id, for example slots {3, -1, 7}
                    // and id 7 give ">> 3", and skills in no slot get no label.
                    for(int index = 0; index < skillIndices.length; ++index) {
                        if (skillIndices[index] == this.hero.skillIds[idx]) {
                            keyIndex = index + 1;
                            break;
                        }
                    }

                    if (keyIndex != -1) {
                        g.setColor(0);
                        // Anchor 24 is RIGHT | TOP, so the label ends at x 220.
                        g.drawString(">> " + keyIndex, 220, lineY, 24);
                    }
                }

                ++sub;
                if (sub > 0) {
                    sub = 0;
                    ++idx;
                }
            }

            this.drawScrollingText(g, 90, 27 + lineHeight * (this.visibleRows + 1), 160 - lineHeight, (lineHeight << 1) - 10, GameData.skillDescriptions[this.hero.skillIds[this.cursor]]);
            Draw.setClip(g, 0, 0, 320, 240);
            drawScrollBar(g, 234, 37, this.visibleRows * lineHeight, this.topIndex, this.listSize, this.visibleRows);
        }

        Draw.setClip(g, 0, 0, 320, 240);
        this.drawMessage(g, this.lastAssignOk);
    }

    /**
     * Each call restarts the timer, so a new message gets its full time even if one was already
     * showing.
     */
    public final void showMessage(String msg) {
        this.message = msg;
        this.messageVisible = true;
        this.timer.reset();
        this.timer.start();
    }

    /**
     * Puts the timer back to 1000 ms, stopped, ready for the next showMessage.
     */
    private void hideMessage() {
        this.message = null;
        this.messageVisible = false;
        this.timer.stop();
        this.timer.setDuration(1000L);
        this.timer.reset();
    }

    private static void drawScrollBar(Graphics g, int x, int y, int height, int value, int max, int rows) {
        Draw.drawScrollBar(g, max, value, rows, x, y, height);
    }

    public final boolean isItemListOpen() {
        return this.itemListOpen;
    }

    /**
     * Clears the menu highlight back to entry 0; all three panel close paths call this.
     */
    public final void resetState() {
        this.rotation = 0;
        this.dirty = false;
    }

    public final void previousRotation() {
        // Adding 4 before the modulo keeps the result from going negative, so 0 goes to 3.
        this.rotation = (this.rotation + 4 - 1) % 4;
    }

    public final void nextRotation() {
        this.rotation = (this.rotation + 1) % 4;
    }

    public final int getRotation() {
        return this.rotation;
    }

    /**
     * Fills a 142-pixel-wide row and then draws an inner outline and an outer outline over it.
     */
    private static void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(16777136);
        g.fillRect(x, y, 142, height);
        g.setColor(10051366);
        g.drawRect(x + 1, y + 1, 139, height - 3);
        g.setColor(16772687);
        g.drawRect(x, y, 142, height);
    }

    /**
     * Restarts the target-select widget stopped in the constructor.
     */
    public final void refreshTargets() {
        this.widgets[9].restart();
    }

    public final void closePanel() {
        this.panelOpen = false;
    }

    public final boolean isPanelOpen() {
        return this.panelOpen;
    }

    /**
     * The shake offset stored by the last drawRage or drawCenteredIcon call is negated for one
     * argument and half of it is added to offsetX, for example offset 6 passes -6 and offsetX + 3.
     */
    public final void drawShakenImage(Graphics g, Image img, int x, int y, int width, int height, int anchor, int offsetX, int offsetY, int clipY) {
        Display.drawRegion(g, img, x, y, width, height, 1, 0, -this.shakeOffset, offsetX + (this.shakeOffset >> 1), offsetY, clipY);
    }
}
