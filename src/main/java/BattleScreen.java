/*
 * Draws and drives the battle screen's interface: the sliding command menu, the hero and enemy
 * status bars with skill-slot icons, damage digits, and three list panels for usable items, a
 * recovery shop and skill key binding. Each panel follows one pattern: an enter method calls
 * setItems to reset the shared cursor and paging, a handle method reads InputHandler keys to move
 * that cursor or act on the selection, and a draw method paints the visible page, a scrolling
 * description and a scrollbar. The flags busy, panelOpen and skillMode mark the open panel, and
 * drawScroll paints the command menu only while all three are false. Messages from showMessage
 * stay up until the timer runs out, unless the draw call turns auto-hide off. The rage icon and
 * centred widgets pass this screen to Frame.draw as its Drawable, and its drawImage shifts and
 * shears regions by shakeOffset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Frame;
import game.engine.core.sprite.Placement;
import game.engine.core.sprite.Renderable;
import game.engine.core.app.AppContext;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;

public final class BattleScreen
        implements Renderable, Drawable {
    /**
     * Image pages shared by every Frame.draw call in this class; frames index into them rather
     * than owning pixels.
     */
    private Image[] images;
    private AnimationLoader widgets;
    /**
     * Fixed UI widgets by slot: 0 command menu, 1 and 2 hero and enemy boxes, 3 to 7 bars, 8
     * message box, 9 target marker, 10 rage icon, 11 list panel.
     */
    private Animation[] menuWidgets;
    /**
     * Slots 0 to 9 hold the digit glyphs; slot 10 is the placeholder glyph drawHp repeats when a
     * value has more than five digits.
     */
    private Animation[] numberImages;
    private Animation[] damageImages;
    private Animation[] burstImages;
    /**
     * Set just before a draw that passes this screen as the Drawable, and read by drawImage for
     * that draw.
     */
    private int shakeOffset;
    private int screenWidth;
    private int screenHeight;
    private ItemStore inventory;
    private HeroProfile hero;
    private BattleCanvas session;
    public CountdownTimer timer;
    /**
     * Current x of the command menu; drawScroll moves it from 280 toward scrollLimit, so writing
     * 280 makes the menu slide in again.
     */
    private int scrollX;
    private int scrollLimit;
    /**
     * True while the item list from beginSelection is open.
     */
    private boolean busy;
    private boolean panelOpen;
    private String message;
    private boolean messageShown;
    private String[][] shopItems;
    /**
     * Wrapped lines of the current description; null means the next drawScrollText call must wrap
     * the text again.
     */
    private String[] textLines;
    /**
     * Vertical offset in pixels of the first shown line inside the description box; it falls by 2
     * each frame.
     */
    private int textScroll;
    private int textLine;
    private boolean skillMode;
    /**
     * When false, drawSkillMenu keeps the message up instead of hiding it when the timer expires,
     * so the bind prompt stays visible.
     */
    private boolean keyBound;
    private Action[] skills;
    private Item[] usableItems;
    private int itemCount;
    private int pageSize;
    /**
     * Sub-row inside an entry; every list draw resets it to 0 after one row, so in practice each
     * row is one entry.
     */
    private int pageRow;
    private int firstVisible;
    private int cursor;
    /**
     * Bit 0 set means the skill menu is waiting for a number key; cursor movement and confirm are
     * ignored meanwhile.
     */
    private int keyMode;
    /**
     * Frame of the command menu, kept in 0 to 3 by the rotate methods.
     */
    private int facing;
    private boolean needsRefresh;
    boolean pendingFlag;
    boolean exitRequested;

    public BattleScreen(AnimationLoader widgetLoader, Image[] uiImages, HeroProfile heroData, BattleCanvas battleSession) {
        // 构造函数
        int count = 0;
        this.scrollX = 280;
        this.scrollLimit = 160;
        // Two passes over the config rows: the first counts matches so shopItems can be sized
        // exactly, the second copies the matching row references.
        for (int i = 0; i < Share.configItems.length; i++) {
            // A row qualifies when column 1 is "道具类", column 9 is "白色" and column 2 is "恢复";
            // columns 0, 4 and 8 are read later as name, base price and description.
            if (Share.configItems[i][1].equals("道具类")
                    && Share.configItems[i][9].equals("白色")
                    && Share.configItems[i][2].equals("恢复")) {
                count++;
            }
        }
        this.shopItems = new String[count][];
        int idx = 0;
        for (int i = 0; i < Share.configItems.length; i++) {
            if (Share.configItems[i][1].equals("道具类")
                    && Share.configItems[i][9].equals("白色")
                    && Share.configItems[i][2].equals("恢复")) {
                this.shopItems[idx] = Share.configItems[i];
                idx++;
            }
        }
        this.widgets = widgetLoader;
        this.images = uiImages;
        this.screenWidth = AppContext.getInstance().width;
        this.screenHeight = AppContext.getInstance().height;
        Share.getShareAnimation();
        this.inventory = heroData.getInventory();
        this.hero = heroData;
        this.session = battleSession;
        this.timer = new CountdownTimer(1000L);
        AnimationLoader loader = widgetLoader;
        this.menuWidgets = new Animation[21];
        this.menuWidgets[0] = loader.loadAnimation("菜单");
        this.menuWidgets[1] = loader.loadAnimation("状态框");
        this.menuWidgets[2] = loader.loadAnimation("敌人框");
        this.menuWidgets[3] = loader.loadAnimation("血条");
        this.menuWidgets[4] = loader.loadAnimation("战技条");
        this.menuWidgets[5] = loader.loadAnimation("怒意条");
        this.menuWidgets[6] = loader.loadAnimation("怪血条");
        this.menuWidgets[7] = loader.loadAnimation("怪战技");
        this.menuWidgets[8] = loader.loadAnimation("提示框");
        this.menuWidgets[9] = loader.loadAnimation("目标选择");
        // Only the target marker is started here; update ticks it every frame and hideTarget
        // restarts it.
        this.menuWidgets[9].start();
        this.menuWidgets[10] = loader.loadAnimation("暴怒");
        this.menuWidgets[11] = loader.loadAnimation("物品框");
        this.numberImages = new Animation[12];
        this.damageImages = new Animation[10];
        this.burstImages = new Animation[10];
        int i = 0;
        // Loads the three ten-glyph digit sets by appending 0 to 9 to their prefixes; at i equal
        // to 10 it fills the two extra numberImages slots and returns, which also ends the
        // constructor.
        do {
            if (i >= 10) {
                this.numberImages[10] = loader.loadAnimation("数值?");
                this.numberImages[11] = loader.loadAnimation("数值?");
                return;
            }
            this.numberImages[i] = loader.loadAnimation(new StringBuffer().append("数值").append(i).toString());
            this.damageImages[i] = loader.loadAnimation(new StringBuffer().append("伤害").append(i).toString());
            this.burstImages[i] = loader.loadAnimation(new StringBuffer().append("暴击").append(i).toString());
            i++;
        } while (true);
    }

    public final void resetScroll() {
        // 重置滚动
        this.scrollX = 280;
        this.menuWidgets[0].setFrame(0);
    }

    public final void drawScroll(Graphics g) {
        // 绘制滚动
        if (this.panelOpen) return;
        if (this.busy) return;
        if (this.skillMode) return;
        if (this.scrollX != this.scrollLimit) {
            // Only the first returned offset is kept; repeating this each frame walks scrollX from
            // 280 toward 160, and once they are equal no more offsets are computed.
            int[] offsets = GraphicsUtil.computeOffsets(this.scrollX, 0, this.scrollLimit, 0);
            this.scrollX = offsets[0];
        }
        // The facing value from the rotate methods picks which menu frame is shown.
        this.menuWidgets[0].setFrame(this.facing);
        Frame f = this.menuWidgets[0].getSequence().getCurrentFrame();
        f.draw(g, this.images, this.scrollX, 150, 0, 0, 240, 320, null, null);
    }

    public final void drawRageIcon(Graphics g, int dx) {
        // 绘制愤怒图标
        this.shakeOffset = dx;
        Animation anim = this.menuWidgets[10];
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        // Positioned from the screen's fixed centre (120,160) plus the sequence's own offset
        // rather than from screenWidth and screenHeight.
        int x = 120 + pos.offsetX;
        int y = 160 + pos.offsetY;
        f.draw(g, this.images, x, y, x + f.offsetX, y + f.offsetY, f.width, f.height, null, this);
    }

    public final void drawTargetIcon(Graphics g, int x, int y) {
        // 绘制目标图标
        Animation anim = this.menuWidgets[9];
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        f.draw(g, this.images, x, y, x + f.offsetX, y + f.offsetY, f.width, f.height, null, null);
    }

    public final void drawBattleHud(Graphics g, String heroName, int currentHp, int maxHp,
                                    int xp, int maxXp, int elapsed, int total, int hudLayout) {
        // 绘制战斗界面
        int x, y;
        Frame f;
        hud:
        {
            // Picks the box origin; layouts 0 and 4 are the hero box, 1 to 3 use the enemy frames,
            // and an unknown layout breaks out of the whole block.
            switch (hudLayout) {
                case 0:
                    x = 0;
                    y = 0;
                    break;
                case 1:
                    x = 0;
                    y = 285;
                    break;
                case 2:
                    x = 120;
                    y = 285;
                    break;
                case 3:
                    x = 5;
                    y = 15;
                    break;
                case 4:
                    x = 5;
                    y = 15;
                    break;
                default:
                    // 未知布局时跳过整块绘制
                    break hud;
            }
            if (hudLayout == 0 || hudLayout == 4) {
                f = this.menuWidgets[1].getSequence().getCurrentFrame();
                f.draw(g, this.images, x, y, 0, 0, 240, 320, null, null);
                f = this.menuWidgets[3].getSequence().getCurrentFrame();
                // Bar fill is scaled by integer division, for example a 60-pixel bar with 45 of 90
                // HP draws 30 pixels; maxHp and maxXp must be nonzero or the division throws.
                f.draw(g, this.images, x, y, x + f.offsetX, y + f.offsetY,
                        f.width * currentHp / maxHp, f.height, null, null);
                f = this.menuWidgets[4].getSequence().getCurrentFrame();
                // The second bar sits 13 pixels below the first and scales xp against maxXp the
                // same way.
                f.draw(g, this.images, x, y + 13, x + f.offsetX, y + 13 + f.offsetY,
                        f.width * xp / maxXp, f.height, null, null);
            } else {
                f = this.menuWidgets[2].getSequence().getCurrentFrame();
                f.draw(g, this.images, x, y, 0, 0, 240, 320, null, null);
                f = this.menuWidgets[6].getSequence().getCurrentFrame();
                f.draw(g, this.images, x, y, x + f.offsetX, y + f.offsetY,
                        f.width * currentHp / maxHp, f.height, null, null);
                f = this.menuWidgets[7].getSequence().getCurrentFrame();
                f.draw(g, this.images, x, y + 13, x + f.offsetX, y + 13 + f.offsetY,
                        f.width * xp / maxXp, f.height, null, null);
            }
            // Only enemy boxes get a name line, drawn 25 pixels above the box.
            if (hudLayout != 0 && hudLayout != 4) {
                GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
                AppContext.drawText(g, 0x311900, heroName, x + 8, y - 25, 0);
            }
            GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
            if (hudLayout == 0 || hudLayout == 4) {
                // One icon per slot, 22 pixels apart from x 22; a negative entry means an empty
                // slot and gets the fixed empty icon, otherwise the byte indexes hero.skills.
                byte[] cds = this.hero.getSlotOccupancy();
                Action[] heroSkills = this.hero.skills;
                int ix = 22;
                for (int i = 0; i < cds.length; i++) {
                    byte cd = cds[i];
                    Animation icon;
                    if (cd < 0) {
                        icon = widgets.loadAnimation("\u65e0\u653b\u51fbicon");
                    } else {
                        icon = widgets.loadAnimation(new StringBuffer().append(heroSkills[cd].name).append("icon").toString());
                    }
                    f = icon.getSequence().getCurrentFrame();
                    f.draw(g, this.images, ix, 40, ix + f.offsetX, 40 + f.offsetY, f.width, f.height, null, null);
                    // The slot's key number, i plus 1, is drawn over the icon.
                    DialogScreen.drawNumber(g, this.images, i + 1, ix + 3, 44, 6, 0, this.numberImages, 20);
                    ix += 22;
                }
            }
            int numRight = 135;
            int numTop = 10;
            // The hero's HP number is fixed at (135,10); enemy boxes place it 75 pixels right of
            // and 8 below their origin.
            if (hudLayout != 0 && hudLayout != 4) {
                numRight = x + 60 + 15;
                numTop = y + 8;
            }
            int digitCount = ByteUtil.digitCount(currentHp);
            // Values longer than five digits are replaced by five placeholder glyphs 8 pixels
            // apart, for example 123456 shows five copies of slot 10.
            if (digitCount > 5) {
                f = this.numberImages[10].getSequence().getCurrentFrame();
                for (int i = 0; i < 5; i++) {
                    f.draw(g, this.images, numRight, numTop, numRight + f.offsetX, numTop + f.offsetY,
                            f.width, f.height, null, null);
                    numRight += 8;
                }
            } else {
                DialogScreen.drawNumber(g, this.images, currentHp, numRight, numTop, 6, 6, this.numberImages, 20);
            }
        }
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        // The rage bar draws only when both counts are positive, which also avoids dividing by a
        // zero total; x and y are assigned again because the labeled break can leave them
        // unassigned, and unknown layouts return.
        if (total > 0 && elapsed > 0) {
            switch (hudLayout) {
                default:
                    return;
                case 0:
                    x = 0;
                    y = 0;
                    break;
                case 1:
                    x = 0;
                    y = 285;
                    break;
                case 2:
                    x = 120;
                    y = 285;
                    break;
                case 3:
                    x = 5;
                    y = 15;
                    break;
                case 4:
                    x = 5;
                    y = 15;
                    break;
            }
            f = this.menuWidgets[5].getSequence().getCurrentFrame();
            // The fill is elapsed/total of the frame width, for example 30 of 120 on an 80-pixel
            // bar draws 20 pixels.
            f.draw(g, this.images, x + 98, y + 13, x + 98 + f.offsetX, y + 13 + f.offsetY,
                    f.width * elapsed / total, f.height, null, null);
        }
    }

    public final int getBarWidth() {
        // 获取血条宽度
        Animation anim = this.menuWidgets[3];
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        return f.width;
    }

    public final void drawDigits(Graphics g, int x, int y, int value, int widgetId) {
        // 绘制伤害数字
        switch (widgetId) {
            case 0:
                DialogScreen.drawNumber(g, this.images, value, x, y, 12, 0, this.damageImages, 17);
                return;
            case 1:
                DialogScreen.drawNumber(g, this.images, value, x, y, 13, 0, this.burstImages, 17);
                return;
            case 2:
                DialogScreen.drawNumber(g, this.images, value, x, y, 12, 0, this.burstImages, 17);
                break;
            default:
                break;
        }
    }

    public final void drawTargetIcons(Graphics g, Vector icons) {
        // 绘制目标图标
        int y = 40;
        for (int i = 0; i < icons.size(); i++) {
            Action action = (Action) icons.elementAt(i);
            Animation icon = widgets.loadAnimation(new StringBuffer().append(action.name).append("icon").toString());
            Frame f = icon.getSequence().getCurrentFrame();
            f.draw(g, this.images, 210, y, 210 + f.offsetX, y + f.offsetY, f.width, f.height, null, null);
            y += 24;
        }
    }

    public final void drawCenteredWidget(Graphics g, String widgetName, int dx) {
        // 在屏幕中央绘制小部件
        this.shakeOffset = dx;
        int x = this.screenWidth / 2;
        int y = this.screenHeight / 2;
        // The widget is looked up by name on every call, then drawn centred on the screen size
        // read in the constructor.
        Animation anim = widgets.loadAnimation(widgetName);
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        f.draw(g, this.images, x, y, x + f.offsetX, y + f.offsetY, f.width, f.height, null, this);
    }

    public final void beginSelection() {
        // 开始选择
        this.busy = true;
        // the usable tools are copied: the inventory's own bucket stays whole
        Vector items = new Vector();
        int i = 0;
        // Keeps bucket 2 entries whose rank is nonzero, then only those with colorTier 0, and
        // turns them into the array the list pages through.
        while (i < this.inventory.getBucket(2).size()) {
            Item item = (Item) this.inventory.getBucket(2).elementAt(i);
            if (item.getRank() != 0) items.addElement(item);
            i++;
        }
        Vector bucket3 = new Vector();
        for (int j = 0; j < items.size(); j++) {
            Item itm = (Item) items.elementAt(j);
            if (itm.colorTier == 0) {
                bucket3.addElement(itm);
            }
        }
        Item[] arr = new Item[bucket3.size()];
        for (int j = 0; j < bucket3.size(); j++) {
            arr[j] = (Item) bucket3.elementAt(j);
        }
        // setItems resets cursor and paging to the new count before the array replaces
        // usableItems.
        setItems(arr);
        this.usableItems = arr;
    }

    public final void handleAction(ItemUser user) {
        // 处理操作
        if (InputHandler.isPressed(4100)) {
            // Cursor moves require a nonempty list because moveCursor wraps with a modulo by
            // itemCount; resetState makes the description wrap again for the new entry.
            if (this.itemCount > 0) {
                moveCursor(4100);
                resetState();
            }
        } else if (InputHandler.isPressed(8448)) {
            if (this.itemCount > 0) {
                moveCursor(8448);
                resetState();
            }
        } else if (InputHandler.isPressed(131072)) {
            // Cancel closes the list, restores facing 0 and moves the menu back to 280 so it
            // slides in again.
            this.busy = false;
            resetSelection();
            this.scrollX = 280;
        } else if (InputHandler.isPressed(262176) || InputHandler.isPressed(65536)) {
            if (this.itemCount > 0) {
                // A cursor past the array shows the failure message instead of using an item.
                if (this.cursor < this.usableItems.length) {
                    Item item = this.usableItems[this.cursor];
                    if (this.cursor > this.usableItems.length - 1) {
                        this.cursor = this.usableItems.length - 1;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }
                    }
                    // Only items with a nonzero rank are handed to the user; using one closes the
                    // list.
                    if (item.getRank() != 0) {
                        user.useItem(item);
                        this.busy = false;
                    }
                } else {
                    showMessage("无法使用！");
                }
            }
        }
    }

    public final void drawItemMenu(Graphics g, int x, int y) {
        // 绘制物品菜单
        g.setFont(GraphicsUtil.font);
        StringBuffer sb = new StringBuffer();
        Animation anim = this.menuWidgets[11];
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        // The list panel is drawn at (40,67) from the panel frame, and the header shows the hero's
        // gold beside the title.
        f.draw(g, this.images, 40, 67, 0, 0, 240, 320, null, null);
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        g.setColor(-1);
        sb.append("物品  ");
        sb.append(new StringBuffer().append("金钱:").append(this.hero.getGold()).toString());
        String lbl = sb.toString();
        AppContext.drawText(g, 0, lbl, 55, 57, 0);
        int rowHeight = GraphicsUtil.lineHeight;
        // At most pageSize rows are drawn, fewer when the list is shorter, starting from
        // firstVisible.
        int visibleCount = Math.min(this.pageSize, this.itemCount);
        int startIdx = this.firstVisible;
        int sub = this.pageRow;
        String hintText = null;
        if (this.itemCount > 0) {
            for (int row = 0; row < visibleCount; row++) {
                Item item;
                // Indices past the usable array fall through to bucket 3 of the inventory, offset
                // by itemCount.
                if (startIdx < this.itemCount) {
                    item = this.usableItems[startIdx];
                } else {
                    item = (Item) this.inventory.getBucket(3).elementAt(startIdx - this.itemCount);
                }
                // Rows start 10 pixels below the panel top, one line height apart.
                int drawY = 67 + row * rowHeight + 10;
                // The selected row gets the highlight box and supplies the description text: the
                // item id, a newline and its description.
                if (startIdx == this.cursor && sub == 0) {
                    BattleScreen.fillBox(g, 45, drawY, 142, rowHeight);
                    hintText = new StringBuffer().append(item.id).append("\n").append(item.getDescription()).toString();
                }
                StringBuffer itemLabel = new StringBuffer();
                itemLabel.append(item.id);
                itemLabel.append("      X");
                itemLabel.append(item.getValueA());
                g.setColor(0);
                g.drawString(itemLabel.toString(), 50, drawY, 0);
                // Incrementing sub and resetting it to 0 at once moves startIdx on by one entry
                // every row.
                sub++;
                if (sub > 0) {
                    sub = 0;
                    startIdx++;
                }
            }
            // The description box sits one line below the last list row, 160 minus one line wide
            // and two lines minus 10 tall; the scrollbar at x 194 takes firstVisible, itemCount
            // and pageSize.
            drawScrollText(g, 50, 67 + rowHeight * (this.pageSize + 1), 160 - rowHeight, (rowHeight << 1) - 10, hintText);
            GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
            BattleScreen.drawFrame(g, 194, 77, this.pageSize * rowHeight, this.firstVisible, this.itemCount, this.pageSize);
        }
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        // Passing true lets the message vanish once the timer expires.
        drawMessage(g, true);
    }

    public final void drawMessage(Graphics g, boolean autoHide) {
        if (this.messageShown && this.message != null) {
            // 绘制消息
            Animation anim = this.menuWidgets[8];
            Placement pos = anim.getSequence();
            Frame f = pos.getCurrentFrame();
            // The message box is anchored at (120,100), and the text is centred on x 120 because
            // anchor 17 is HCENTER|TOP.
            f.draw(g, this.images, 120, 100, 120 + f.offsetX, 100 + f.offsetY, f.width, f.height, null, null);
            GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
            g.setColor(-1);
            g.drawString(this.message, 120, 107, 17);
            // With autoHide false the message stays until hideMessage is called elsewhere.
            if (this.timer.getRemaining() == 0L && autoHide) {
                hideMessage();
            }
        }
    }

    public final void openPanel() {
        // 打开面板
        this.panelOpen = true;
        // Clears the wrapped description so the first shop entry's text is wrapped fresh, then
        // points the shared list at the shop rows.
        resetState();
        setItems(this.shopItems);
    }

    public final void handleConfirm() {
        if (InputHandler.isPressed(4100)) {
            // Bit 0 of keyMode is only set by the skill menu; setItems clears it, so shop cursor
            // moves normally go through.
            if ((this.keyMode & 1) != 1) {
                moveCursor(4100);
                resetState();
            }
            return;
        }
        if (InputHandler.isPressed(8448)) {
            if ((this.keyMode & 1) != 1) {
                moveCursor(8448);
                resetState();
            }
            return;
        }
        if (InputHandler.isPressed(262176) || InputHandler.isPressed(65536)) {
            if (this.itemCount > 0) {
                String name = this.shopItems[this.cursor][0];
                // The price is twice column 4, for example "25" costs 50 gold, and drawShopMenu
                // shows the same doubled value.
                int cost = 2 * Integer.parseInt(this.shopItems[this.cursor][4]);
                if (this.hero.getGold() >= cost) {
                    this.hero.setGold(this.hero.getGold() - cost);
                    // A new Item is built from the row's name in column 0 and added to the
                    // inventory.
                    this.inventory.addItem(new Item(name));
                    showMessage("购买成功！！");
                    resetState();
                } else {
                    showMessage("金钱不足！！");
                    // When the session is not standalone, a failed purchase also closes the shop
                    // and raises exitRequested for the caller to read.
                    if (!this.session.standalone) {
                        this.exitRequested = true;
                        resetSelection();
                        this.panelOpen = false;
                        resetState();
                    }
                }
            }
            return;
        }
        if (InputHandler.isPressed(131072)) {
            // Cancel closes the shop and restores the command menu the same way handleAction does.
            this.panelOpen = false;
            this.busy = false;
            resetSelection();
            this.scrollX = 280;
            resetState();
        }
    }

    public final void drawShopMenu(Graphics g, int x, int y) {
        // 绘制商店菜单
        g.setFont(GraphicsUtil.font);
        Animation anim = this.menuWidgets[11];
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        f.draw(g, this.images, 40, 67, 0, 0, 240, 320, null, null);
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        g.setColor(-1);
        StringBuffer sb = new StringBuffer();
        sb.append("商店  ");
        sb.append(new StringBuffer().append("金钱:").append(this.hero.getGold()).toString());
        String lbl = sb.toString();
        AppContext.drawText(g, 0, lbl, 55, 57, 0);
        int rowHeight = GraphicsUtil.lineHeight;
        int visibleCount = Math.min(this.pageSize, this.itemCount);
        int startIdx = this.firstVisible;
        int sub = this.pageRow;
        // The list body is drawn only when the shop has rows; the description is column 0 and
        // column 8 of the row under the cursor.
        if (this.shopItems.length > 0) {
            for (int row = 0; row < visibleCount; row++) {
                int drawY = 67 + row * rowHeight + 10;
                if (startIdx == this.cursor && sub == 0)
                    BattleScreen.fillBox(g, 45, drawY, 142, rowHeight);
                StringBuffer itemLabel = new StringBuffer();
                itemLabel.append(this.shopItems[startIdx][0]);
                itemLabel.append("      $");
                // Shifting left by one doubles the base price, matching the cost charged in
                // handleConfirm.
                itemLabel.append(Integer.parseInt(this.shopItems[startIdx][4]) << 1);
                g.setColor(0);
                g.drawString(itemLabel.toString(), 50, drawY, 0);
                sub++;
                if (sub > 0) {
                    sub = 0;
                    startIdx++;
                }
            }
            StringBuffer infoText = new StringBuffer();
            infoText.append(this.shopItems[this.cursor][0]);
            infoText.append(new StringBuffer().append("\n").append(this.shopItems[this.cursor][8]).toString());
            String info = infoText.toString();
            drawScrollText(g, 50, 67 + rowHeight * (this.pageSize + 1), 160 - rowHeight, (rowHeight << 1) - 10, info);
            GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
            BattleScreen.drawFrame(g, 194, 77, this.pageSize * rowHeight, this.firstVisible, this.itemCount, this.pageSize);
        }
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        drawMessage(g, true);
    }

    private void resetState() {
        // 重置状态
        this.textLines = null;
        this.textLine = 0;
        this.textScroll = 0;
    }

    private void drawScrollText(Graphics g, int x, int y, int w, int h, String text) {
        // 绘制滚动文字
        if (this.textLines == null || this.textLine < 0 || this.textLine >= this.textLines.length) {
            this.textLines = GraphicsUtil.wrapText(text, GraphicsUtil.font, w - 6);
            this.textScroll = h;
        } else {
            // Clip to the description box, widened slightly, so lines scrolling out are cut at its
            // edges.
            GraphicsUtil.setClipRect(g, x - 1, y - (GraphicsUtil.lineHeight >> 1) + 2, w + 2, h + 8);
            // Text moves up 2 pixels per frame; once the top line has gone a full line height
            // above the box, the next line becomes the top and the offset returns to 0.
            this.textScroll -= 2;
            if (this.textScroll < -GraphicsUtil.lineHeight) {
                this.textScroll = 0;
                this.textLine++;
                // After the last line scrolls out, the text restarts from the bottom of the box.
                if (this.textLine >= this.textLines.length) {
                    this.textLine = 0;
                    this.textScroll = h;
                }
            }
            for (int row = this.textLine; row < this.textLines.length; row++) {
                int drawY = y + this.textScroll + (row - this.textLine) * GraphicsUtil.lineHeight;
                // Lines above the box top and lines in the last line height of the box are tinted
                // by fadeColor; the rest are black, since 0xff000000 leaves the low 24 bits zero.
                if (drawY < y) {
                    g.setColor(~fadeColor(drawY, y - GraphicsUtil.lineHeight, GraphicsUtil.lineHeight));
                } else if (drawY > y + h - GraphicsUtil.lineHeight) {
                    g.setColor(~fadeColor(drawY, y + h, GraphicsUtil.lineHeight));
                } else {
                    g.setColor(0xff000000);
                }
                // Rows further down cannot be visible once one is below the box bottom.
                if (drawY > y + h) break;
                // Anchor 20 is TOP|LEFT.
                g.drawString(this.textLines[row], x, drawY, 20);
            }
            GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        }
    }

    private static int fadeColor(int drawY, int y, int lineH) {
        // 计算颜色淡化
        int delta = Math.abs(drawY - y);
        int alpha = 255 / lineH * delta;
        if (alpha > 255) alpha = 255;
        int gray = alpha << 16 | alpha << 8 | alpha;
        return gray;
    }

    public final void enterSkillMode() {
        // 进入技能模式
        this.skillMode = true;
        // The hero builds its sorted skill list first; the menu pages through that array and maps
        // rows to skill indices through skillIndexMap.
        this.hero.buildSkillMenu();
        this.skills = this.hero.sortedSkills;
        resetState();
        setItems(this.skills);
    }

    public final void exitSkillMode() {
        // 退出技能模式
        this.skillMode = false;
    }

    public final boolean isSkillMode() {
        return this.skillMode;
    }

    private void setItems(Object[] items) {
        // 设置物品
        this.itemCount = items.length;
        this.pageSize = 5;
        this.pageRow = 0;
        this.cursor = 0;
        this.firstVisible = 0;
        this.keyMode = 0;
    }

    private void clampCursor() {
        // 光标归位
        boolean outOfFirst = this.cursor < this.firstVisible;
        if (this.cursor == this.firstVisible && this.pageRow != 0) outOfFirst = true;
        if (outOfFirst) {
            this.firstVisible = this.cursor;
            this.pageRow = 0;
            return;
        }
        int c = this.cursor;
        int row = this.pageRow;
        // Out-of-range cursor, page start or sub-row leaves the page as it is.
        if (this.firstVisible < 0 || this.firstVisible >= this.itemCount
                || c < 0 || c >= this.itemCount || row < 0 || row > 0) return;
        int value = this.pageSize;
        // Otherwise the page start steps back pageSize times from cursor+1, so the cursor ends on
        // the last row: cursor 7 gives rows 3 to 7, and cursor 2 stops at 0.
        this.firstVisible = this.cursor + 1;
        while (value > 0) {
            this.firstVisible--;
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
                return;
            }
            if (value <= 0) {
                this.pageRow = 1 - value;
                break;
            }
            value--;
            this.pageRow = 0;
        }
    }

    private void moveCursor(int key) {
        // 移动光标
        if (key != 4100) {
            if (key == 8448) {
                // Both directions wrap, for example up from 0 in a 7-entry list gives (0-1+7)%7 =
                // 6; itemCount must be nonzero.
                this.cursor = (this.cursor + 1) % this.itemCount;
                clampCursor();
            }
        } else {
            this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
            clampCursor();
        }
    }

    private void bindKey(int key) {
        // 绑定按键
        if ((this.keyMode & 1) != 1) return;
        int slot = 0;
        StringBuffer sb_key;
        // Key codes 2, 4, 8, 16, 32 and 64 map to slots 0 to 5; the label shows the slot plus 1.
        if (key == 2) {
            slot = 0;
        } else if (key == 4) {
            slot = 1;
        } else if (key == 8) {
            slot = 2;
        } else if (key == 16) {
            slot = 3;
        } else if (key == 32) {
            slot = 4;
        } else if (key == 64) {
            slot = 5;
        }
        sb_key = new StringBuffer();
        sb_key.append("定义为数字");
        sb_key.append(slot + 1);
        sb_key.append("键");
        String slotLabel = sb_key.toString();
        // Binding stores the skill index of the selected row in the slot; the old message is
        // hidden first, so the confirmation restarts the timer, and keyBound lets it auto-hide.
        if (this.skills[this.cursor].canBind) {
            this.hero.setSlot(slot, this.hero.skillIndexMap[this.cursor]);
            hideMessage();
            showMessage(slotLabel);
            this.keyBound = true;
        }
        // The wait ends after one number key even if the skill cannot be bound.
        this.keyMode = 0;
    }

    public final void handleKeys() {
        // 处理按键
        if (InputHandler.isPressed(2)) {
            bindKey(2);
        } else if (InputHandler.isPressed(4)) {
            bindKey(4);
        } else if (InputHandler.isPressed(8)) {
            bindKey(8);
        } else if (InputHandler.isPressed(16)) {
            bindKey(16);
        } else if (InputHandler.isPressed(32)) {
            bindKey(32);
        } else if (InputHandler.isPressed(64)) {
            bindKey(64);
        } else if (InputHandler.isPressed(4100)) {
            if ((this.keyMode & 1) != 1) {
                moveCursor(4100);
                resetState();
            }
        } else if (InputHandler.isPressed(8448)) {
            if ((this.keyMode & 1) != 1) {
                moveCursor(8448);
                resetState();
            }
        } else if (InputHandler.isPressed(262176) || InputHandler.isPressed(65536)) {
            if ((this.keyMode & 1) != 1) {
                // A bindable skill shows a prompt that stays up, because keyBound false turns off
                // auto-hide, and waits for a number key; otherwise a short refusal is shown.
                if (this.skills[this.cursor].canBind) {
                    showMessage("请按数字键！");
                    this.keyBound = false;
                    this.keyMode = 1;
                    resetState();
                } else {
                    showMessage("技能无法定义!");
                    this.keyBound = true;
                    resetState();
                }
            }
        } else if (InputHandler.isPressed(131072)) {
            // Cancel first aborts a pending bind; with none pending it leaves the skill menu only
            // if the session's tryMarkVictoryEvent returns true.
            if ((this.keyMode & 1) == 1) {
                this.keyMode = 0;
                hideMessage();
                resetState();
            } else if (this.session.tryMarkVictoryEvent()) {
                this.skillMode = false;
                resetSelection();
                this.scrollX = 280;
                resetState();
            }
        }
    }

    public final void drawSkillMenu(Graphics g, int x, int y) {
        // 绘制技能菜单
        g.setFont(GraphicsUtil.font);
        Animation anim = this.menuWidgets[11];
        Placement pos = anim.getSequence();
        Frame f = pos.getCurrentFrame();
        f.draw(g, this.images, 40, 67, 0, 0, 240, 320, null, null);
        g.setColor(-1);
        AppContext.drawText(g, 0, "招式", 45, 57, 0);
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        byte[] cds = this.hero.getSlotOccupancy();
        int rowHeight = GraphicsUtil.lineHeight;
        // The list is drawn only when the hero reports at least one slot, since the bound-key
        // markers search those slots.
        if (cds != null && cds.length > 0) {
            int visibleCount = Math.min(this.pageSize, this.itemCount);
            int startIdx = this.firstVisible;
            int sub = this.pageRow;
            for (int row = 0; row < visibleCount; row++) {
                Action action = this.skills[startIdx];
                int drawY = 67 + row * rowHeight + 10;
                if (startIdx == this.cursor && sub == 0)
                    BattleScreen.fillBox(g, 45, drawY, 142, rowHeight);
                g.setColor(0);
                g.drawString(action.name, 50, drawY, 0);
                if (action.canBind) {
                    int boundSkill = -1;
                    // A bindable skill whose index is in a slot gets ">> n" right-aligned at x 180
                    // with anchor 24 (TOP|RIGHT), n being the slot number plus 1.
                    for (int k = 0; k < cds.length; k++) {
                        if (cds[k] == this.hero.skillIndexMap[startIdx]) {
                            boundSkill = k + 1;
                            break;
                        }
                    }
                    if (boundSkill != -1) {
                        g.setColor(0);
                        g.drawString(new StringBuffer().append(">> ").append(boundSkill).toString(), 180, drawY, 24);
                    }
                }
                sub++;
                if (sub > 0) {
                    sub = 0;
                    startIdx++;
                }
            }
            // The description comes from Share.skillNames at the skill index of the selected row.
            String skillDesc = Share.skillNames[this.hero.skillIndexMap[this.cursor]];
            drawScrollText(g, 50, 67 + rowHeight * (this.pageSize + 1), 160 - rowHeight, (rowHeight << 1) - 10, skillDesc);
            GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
            BattleScreen.drawFrame(g, 194, 77, this.pageSize * rowHeight, this.firstVisible, this.itemCount, this.pageSize);
        }
        GraphicsUtil.setClipRect(g, 0, 0, 240, 320);
        // keyBound decides auto-hide, so the "press a number key" prompt stays until a key is
        // bound or the bind is cancelled.
        drawMessage(g, this.keyBound);
    }

    public final void showMessage(String msg) {
        // 显示消息
        this.message = msg;
        this.messageShown = true;
        // Reset and start begin a new countdown, so a second message gets its full time.
        this.timer.reset();
        this.timer.start();
    }

    private void hideMessage() {
        // 隐藏消息
        this.message = null;
        this.messageShown = false;
        this.timer.stop();
        // The duration is put back to 1000 ms after every hide, so each message starts from the
        // same length.
        this.timer.setDuration(1000L);
        this.timer.reset();
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int cur, int maxVal, int step) {
        // 绘制滚动条
        GraphicsUtil.drawProgressBar(g, maxVal, cur, step, x, y, w);
    }

    public final boolean isPanelOpen() {
        // 面板是否打开
        return this.panelOpen;
    }

    public final void resetSelection() {
        // Puts the command menu back on its first frame and clears needsRefresh.
        this.facing = 0;
        this.needsRefresh = false;
    }

    public final void rotateLeft() {
        // Adding 4 before subtracting keeps the result in 0 to 3, so left from 0 gives 3.
        this.facing = (this.facing + 4 - 1) % 4;
    }

    public final void rotateRight() {
        this.facing = (this.facing + 1) % 4;
    }

    public final int getFacing() {
        return this.facing;
    }

    /**
     * Highlight in three layers: a pale fill, a brown outline inset by one pixel and a yellow
     * outer outline, all 142 pixels wide.
     */
    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFB0);
        g.fillRect(x, y, 142, h);
        g.setColor(0x995F26);
        g.drawRect(x + 1, y + 1, 139, h - 3);
        g.setColor(0xFFEE4F);
        g.drawRect(x, y, 142, h);
    }

    public final void hideTarget() {
        // Restarts the target marker animation from its first frame.
        this.menuWidgets[9].restart();
    }

    /**
     * Lets the caller close the item list without a key press, so drawScroll shows the command
     * menu again.
     */
    public final void clearBusy() {
        this.busy = false;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void drawImage(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        // Called back for frames drawn with this screen as the Drawable: the region moves right by
        // half of shakeOffset and gets a bottom shear of minus shakeOffset, for example an offset
        // of 6 gives +3 and -6, and an offset of -5 gives -3 because the shift rounds down.
        int step = 1;
        int shearTop = 0;
        int shearBottom = -this.shakeOffset;
        int shiftedX = destX + (this.shakeOffset >> 1);
        AppContext.drawRegion(g, img, srcX, srcY, width, height, step, shearTop, shearBottom, shiftedX, destY, anchor);
    }

    // per frame: the target marker, the one animation the HUD plays
    public final void update() {
        this.menuWidgets[9].update();
    }
}
