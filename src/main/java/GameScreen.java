/*
 * Draws and runs the in-game menu layer of an RPG on a fixed 240x320 canvas. A main menu slides
 * in, and its entries open sub-screens for attributes, meridians, bag, equipment, skills, forging,
 * quests, system options and a mall; scripts can also open shop and two-choice panels. The owner
 * calls update and paint each frame. handleMenuKey polls InputHandler, while handleShopKey,
 * handleChoiceKey and handleDigKey take a key code, and which one applies follows inGame,
 * shopPanelShown, choicePanelShown and digDialogShown. currentScreen, changed through openScreen or
 * closeSubScreen, picks both the painter and the key branch. Cursors, confirm-dialog state, timers
 * and scroll offsets are shared fields that painters clamp and handlers move, so drawing code also
 * keeps cursor ranges valid.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Frame;
import game.engine.core.app.AppContext;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ImageDecoder;
import game.engine.core.util.ByteUtil;

//游戏屏幕类 - 玩家游戏界面,包含主菜单、背包、装备等系统
//实现了RPG游戏的主要界面UI系统
public final class GameScreen implements Drawable {
    //界面组件
    private Image[] gameImages;//游戏图片数组
    private Animation[] arrowIcons;//箭头图标动画数组
    /**
     * Main-menu buttons in menu order; menuCursor 0 to 7 in handleMenuKey opens the screen with
     * the same number, so this order and that switch must stay aligned.
     */
    private Animation[] menuButtons;

    /**
     * Background frame for screen 0, over which paint draws HP/MP ratios, stats, level and money.
     */
    private Animation attrPanel;
    private Animation[] menuItems;

    private Animation[] subMenuItems;
    private Animation meridianImage;
    private Animation acupointImage;
    private Animation acupointButton;
    private Animation bagTab;
    private Animation equipTab;//装备标签动画


    private Animation spellTab;
    private Animation directionKeyButton;
    private Animation skillTab;
    private Animation[] skillIcons;

    private Animation spiritTab;
    private Animation taskTab;
    private Animation shopTab;
    /**
     * Plain digit glyphs 0 to 9 at their own index, with the percent and slash glyphs at
     * PERCENT_INDEX and SLASH_INDEX.
     */
    private Animation[] digits;
    /**
     * Same layout as digits but the white set; drawStats and drawRatio draw with it and read slots
     * 10 and 11 for the percent sign and slash.
     */
    private Animation[] whiteDigits;
    /**
     * Only ten entries, glyphs 0 to 9, used for counts, prices, money, level and shortcut numbers
     * that need no symbol.
     */
    private Animation[] outlineDigits;
    /**
     * Slot indexes shared by digits and whiteDigits, which is why both arrays get twelve entries.
     */
    private static byte PERCENT_INDEX = 10;
    private static byte SLASH_INDEX = 11;
    private Animation[] yesNoIcons;//是/否图标
    /**
     * Option frames of the open confirm dialog, set by openConfirmDialog and cleared by
     * closeConfirmDialog; drawConfirmDialog lays them out vertically.
     */
    private Frame[] dialogOptions;
    private Frame plusButton;//+按钮帧
    private Frame minusButton;

    //对话框状态变量
    private int dialogSelected;
    /**
     * Upper bound used by drawConfirmDialog to clamp dialogSelected to 0..count-1, so handlers can
     * just add or subtract one; openConfirmDialog sets it to the option count.
     */
    private int dialogOptionCount = 2;
    private DialogScreen uiRenderer;
    /**
     * paint sizes the centered shop and choice panels with panelWidth and panelHeight; openScreen,
     * closeSubScreen, openShop and showChoice reset them per screen, and update uses panelHeight
     * as the easing target on screen 9.
     */
    private int panelWidth = 45;//面板宽度
    private int panelHeight = 180;//面板高度
    /**
     * Selects the active view: 0 to 8 are sub-screens, 9 the main menu, 110 buying and 120 selling
     * in the shop list; 999 from the constructor matches no paint branch.
     */
    private int currentScreen = 9;
    /**
     * Set by openScreen: on screen 9 offsetY starts at the screen height with scrollSpeed 20,
     * otherwise both offsets point at the screen centre with speed 3.
     */
    private int offsetX;
    private int offsetY;
    private int scrollSpeed;
    /**
     * Volume in steps 0 to 4; each step is 25 units of MusicPlayer volume, so step 3 maps to 75
     * and a read volume of 75 maps back to 3.
     */
    private int soundVolume = 4;
    /**
     * Quantity in the trade-count popup: starts at 1, goes up to 99 when buying or to the owned
     * count when selling, and never below 1 by key; reset to 0 when the popup closes.
     */
    private int tradeCount;
    private boolean tradeCountShown;
    /**
     * True while a confirm dialog is open; every key handler checks it first so arrow keys move
     * dialogSelected instead of the list beneath.
     */
    public boolean dialogShown;
    /**
     * Sub-screens and the main menu are painted only while this is true and neither panel flag is
     * set; openShop, showChoice, the menu slide-out and leaving a direct mall visit clear it.
     */
    public boolean inGame;
    public boolean paused;
    /**
     * Shop panel: with dialogFlag it shows the two-button buy/sell chooser, without it the item
     * list of the chosen mode.
     */
    public boolean shopPanelShown;
    /**
     * Two-button choice panel from showChoice; paint checks shopPanelShown before it.
     */
    public boolean choicePanelShown;
    private boolean dialogFlag;//对话框标志
    private boolean choicePending;
    private boolean showConfirm;
    private String[] prayerLines;
    private String confirmText;
    private String toastText;
    /**
     * blinkTimer governs toasts, inputTimer paces auto-scrolling of long descriptions in
     * drawScrollLines and drawBag.
     */
    private CountdownTimer blinkTimer;
    private CountdownTimer inputTimer;
    private AppContext screen;
    private int lineHeight;
    private int charWidth;
    private HeroProfile player;//当前玩家属性
    private ItemStore inventory;//物品仓库
    private ItemStore shopList;//商店物品列表
    private RolePlayingCanvas game;
    public boolean digDialogShown;
    /**
     * Passed to game.onBlockRemoved once the dig dialog opened by requestDig is confirmed.
     */
    private int digTarget;
    /**
     * 500 ms timer gating handleMenuKey; disableInput and enableInput pause and resume it.
     */
    private CountdownTimer actionTimer;//动作计时器
    /**
     * Category tab of the bag or shop list; drawBag and paint's shop branch clamp it to 0..3 before
     * use.
     */
    private int tabIndex;//标签索引
    private int itemIndex;//物品索引
    private boolean itemSelected;//物品选择标志
    private int attackSlot;
    /**
     * Recomputed by updateForgeRate from a base of 5 plus boosts.
     */
    private int attackBase = 5;
    /**
     * Slot row 0 to 3 in the order helmet, armor, boots, weapon, the same order drawEquipment
     * lists and previewEquipment reads.
     */
    private int equipSlot;//装备槽位索引
    /**
     * Set when the equipment screen was opened from the bag after equipping, so back returns to
     * the bag instead of the main menu.
     */
    private boolean equipSwapMode;//装备交换模式标志
    /**
     * True while the candidate list for equipSlot is shown instead of the four slot rows.
     */
    private boolean equipSwapModeFlag;
    private int equipCount;//装备数量
    private String[] equipNames;//装备名称数组
    private int[] equipColors;
    private int equipCursor;
    /**
     * drawStats previews the totals as if this item were worn; null shows the current totals.
     */
    private Item pendingEquip;         // 待装备的物品
    /**
     * statCursor is the highlighted quest row (0 is the main quest), statMax the largest row
     * drawQuests has produced, and statSelected the side-quest index behind the highlighted row.
     */
    private int statCursor;
    private int statMax = 0;
    private int statSelected;
    private int shopCount;             // 商店物品数量
    private Item shopSelected;         // 已选商店物品
    private int screenWidth;
    private int screenHeight;
    /**
     * menuCursor runs 0..menuCount with wrap; menuY is the top of the button stack, moved toward
     * menuLimitY while menuPhase is 1 (slide in) or 3 (slide out) and left still in phase 2, the
     * only phase reading keys.
     */
    private int menuCursor;                // 菜单光标位置
    private int menuCount;                 // 菜单项数量
    private int menuPhase;
    private int menuY;
    private int menuLimitY;
    private int shopIndex;             // 商店索引
    /**
     * When true the mall lists Share.feeMenuExtra instead of Share.feeMenu.
     */
    private boolean shopPurchased;
    /**
     * Forge list state: craftCount recipes, craftVisibleRows rows on screen, craftCursor the
     * recipe on the top row, craftSelected the highlighted recipe; craftMode bit 1 shows the list,
     * bit 2 the ingredient table, bit 4 allows forging.
     */
    private int craftCount;            // 可合成数量
    private int craftVisibleRows;      // 合成列表可见行数
    private int craftOffset;           // 合成偏移量
    private int craftCursor;           // 合成光标
    private int craftSelected;         // 已选合成项
    private int craftMode;             // 合成模式
    /**
     * Cached wrapped lines for drawScrollingText; null makes the next call re-wrap its text, so
     * callers reset it whenever the text changes.
     */
    private String[] scrollLines;
    private int textScrollOffset;
    private int textScrollLine;
    /**
     * Per-ingredient columns parsed from the selected recipe: name, needed count and owned count
     * as strings, plus a row color.
     */
    private String[] craftIngredients;      // 合成材料列表
    private String[] craftRequired;         // 需求列表
    private String[] craftOwned;            // 拥有列表
    private int[] craftColors;         // 颜色数组
    /**
     * Entries of the form "id|name"; the id indexes skillIcons and Share.skillNames.
     */
    private String[] skillList;             // 技能列表
    private int skillIndex;            // 技能索引
    /**
     * Vertical offset of the auto-scrolling description text, shared by drawScrollLines and
     * drawBag; key handlers reset it to restart scrolling.
     */
    private int textOffsetY;
    private int skillCursor;           // 技能光标
    private int keyCursor;             // 按键光标
    /**
     * Bit 1 set while the player picks one of six shortcut keys for the highlighted skill.
     */
    private int keyMode;               // 按键模式
    private int meridianGroup;
    /**
     * Bit 1 set while a single acupoint in meridianGroup is selected; clear while groups are
     * browsed.
     */
    private int meridianMode;          // 经络模式
    private int meridianNode;          // 经络节点
    /**
     * Bit 1 set while the system screen shows the sub panel of subMenuIndex instead of the list of
     * menuItems.
     */
    private int menuMode;
    /**
     * subMenuIndex walks the five menuItems (0 to 4), subMenuCursor the three save slots (0 to
     * subMenuCount-2).
     */
    private int subMenuIndex;
    private int subMenuCursor;
    private byte subMenuCount;         // 子菜单项数量
    private ScrollText popup;          // ScrollText弹出对话框对象
    private String[] systemItems;       // 系统菜单字符串数组
    /**
     * True after the exit entry is confirmed, switching the system screen to the score prompt.
     */
    private boolean scorePromptShown;
    String submitResult;
    private boolean inputEnabled;      // 输入启用标志
    /**
     * Marks a mall visit entered from outside the game UI; backing out of the mall then also
     * clears inGame.
     */
    public boolean directShop;
    private String[] buttonLabels;     // 按钮标签数组
    private int buttonIndex;           // 按钮索引
    /**
     * First non-empty shop category, picked by openShop and restored when the list is left.
     */
    private int defaultTab;            // 默认标签索引
    /**
     * Script texts run by handleChoiceKey for the left and right buttons.
     */
    private String leftAction;         // 左侧动作
    private String rightAction;        // 右侧动作
    private boolean pauseFlag;

    /**
     * Loads every frame and animation by resource name through loader, takes screen size and font
     * metrics from AppContext and GraphicsUtil, and stops blinkTimer. Any exception inside the
     * block is logged through screen.logError and construction continues with the assets loaded so
     * far.
     */
    public GameScreen(AnimationLoader loader, Image[] images,
                      RolePlayingCanvas game, HeroProfile player) {
        String[] tabTitles = {"\u5c5e\u6027", "\u4fee\u4e3a", "\u9053\u5177", "\u88c5\u5907", "\u62db\u6570", "\u953b\u9020", "\u4efb\u52a1", "\u7cfb\u7edf"};
        textOffsetY = 0;
        subMenuCount = 4;
        systemItems = new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        String[] systemTitles = new String[]{this.systemItems[0], this.systemItems[1], this.systemItems[2]};
        try {
            this.game = game;
            this.gameImages = images;
            this.player = player;
            this.screen = AppContext.getInstance();
            this.uiRenderer = Share.getShareAnimation();
            // Screen size and font metrics are read before initMenuLayout, which depends on
            // screenHeight.
            this.screenWidth = this.screen.width;
            this.screenHeight = this.screen.height;
            this.charWidth = GraphicsUtil.wideCharWidth;
            this.lineHeight = GraphicsUtil.lineHeight;

            // blinkTimer (1000 ms) and inputTimer (10000 ms) are created here; blinkTimer waits
            // stopped for showToast, and inputTimer is driven by the text scrollers.
            this.blinkTimer = new CountdownTimer(1000L);
            this.inputTimer = new CountdownTimer(10000L);
            this.blinkTimer.stop();
            this.actionTimer = new CountdownTimer(0x1F4L);
            yesNoIcons = new Animation[2];
            this.yesNoIcons[0] = loader.loadAnimation("\u662f");
            this.yesNoIcons[1] = loader.loadAnimation("\u5426");
            // Only the current frame of the plus and minus animations is kept; paint draws them
            // beside the trade count.
            this.plusButton = loader.loadAnimation("+").getSequence().getCurrentFrame();
            this.minusButton = loader.loadAnimation("-").getSequence().getCurrentFrame();
            this.digits = new Animation[12];
            this.whiteDigits = new Animation[12];
            this.outlineDigits = new Animation[10];
            int index;
            for (index = 0; index < 10; ++index) {
                this.digits[index] = loader.loadAnimation("" + index);
                this.whiteDigits[index] = loader.loadAnimation("\u767d_" + index);
                this.outlineDigits[index] = loader.loadAnimation("\u767d\u8fb9_" + index);
            }
            this.whiteDigits[PERCENT_INDEX] = loader.loadAnimation("\u767d_%");
            this.whiteDigits[SLASH_INDEX] = loader.loadAnimation("\u767d_/");
            this.digits[PERCENT_INDEX] = loader.loadAnimation("%");
            this.digits[SLASH_INDEX] = loader.loadAnimation("/");
            AnimationLoader menuLoader = loader;
            GameScreen menuScreen = this;
            menuScreen.menuButtons = new Animation[8];
            menuScreen.menuButtons[0] = menuLoader.loadAnimation("\u5c5e\u6027");
            menuScreen.menuButtons[1] = menuLoader.loadAnimation("\u7ecf\u8109");
            menuScreen.menuButtons[2] = menuLoader.loadAnimation("\u80cc\u5305");
            menuScreen.menuButtons[3] = menuLoader.loadAnimation("\u88c5\u5907");
            menuScreen.menuButtons[4] = menuLoader.loadAnimation("\u62db\u5f0f");
            menuScreen.menuButtons[5] = menuLoader.loadAnimation("\u5408\u6210");
            menuScreen.menuButtons[6] = menuLoader.loadAnimation("\u4efb\u52a1");
            menuScreen.menuButtons[7] = menuLoader.loadAnimation("\u7cfb\u7edf");
            // Highest cursor value: 8 buttons give 7, and case 9 of handleMenuKey wraps the cursor
            // between 0 and this value.
            menuScreen.menuCount = menuScreen.menuButtons.length - 1;
            // Must follow loading of menuButtons, because the layout measures the first button's
            // frame height.
            menuScreen.initMenuLayout();
            this.attrPanel = loader.loadAnimation("\u5c5e\u6027\u754c\u9762");
            AnimationLoader meridianLoader = loader;
            GameScreen meridianScreen = this;
            meridianScreen.meridianImage = meridianLoader.loadAnimation("\u7ecf\u8109\u56fe");
            meridianScreen.acupointImage = meridianLoader.loadAnimation("\u7a74\u9053");
            meridianScreen.acupointButton = meridianLoader.loadAnimation("\u7a74\u9053\u6309\u94ae");
            meridianScreen.meridianGroup = 0;
            // Starts the meridian screen in group mode on node 0.
            meridianScreen.resetSelection();
            this.equipTab = loader.loadAnimation("\u88c5\u5907\u6807\u7b7e");
            this.bagTab = loader.loadAnimation("\u80cc\u5305\u6807\u7b7e");
            AnimationLoader skillLoader = loader;
            GameScreen skillScreen = this;
            skillScreen.spellTab = skillLoader.loadAnimation("\u62db\u5f0f\u6807\u7b7e");
            skillScreen.directionKeyButton = skillLoader.loadAnimation("\u65b9\u5411\u952e\u9009\u62e9\u6309\u952e");
            skillScreen.skillTab = skillLoader.loadAnimation("\u6280\u80fd\u6309\u94ae\u6807\u7b7e");
            skillScreen.skillIcons = new Animation[10];
            skillScreen.skillIcons[0] = skillLoader.loadAnimation("\u666e\u901a\u653b\u51fb");
            skillScreen.skillIcons[1] = skillLoader.loadAnimation("\u592a\u865a\u5251\u6cd5");
            skillScreen.skillIcons[2] = skillLoader.loadAnimation("\u75be\u98ce\u63a0\u5f71");
            skillScreen.skillIcons[3] = skillLoader.loadAnimation("\u88c2\u7a7a\u65a9\u661f");
            skillScreen.skillIcons[4] = skillLoader.loadAnimation("\u9668\u661f\u4e03\u5251");
            skillScreen.skillIcons[5] = skillLoader.loadAnimation("\u5929\u6d77\u4e00\u7ebf");
            skillScreen.skillIcons[6] = skillLoader.loadAnimation("\u6012\u96f7\u72c2\u6d9b");
            skillScreen.skillIcons[7] = skillLoader.loadAnimation("\u9b54\u5f71\u8ffd\u9b42");
            skillScreen.skillIcons[8] = skillLoader.loadAnimation("\u60ac\u5251\u7edd\u6740");
            skillScreen.skillIcons[9] = skillLoader.loadAnimation("\u5251\u50b2\u4e5d\u9704");
            skillScreen.skillCursor = 0;
            this.spiritTab = loader.loadAnimation("\u7075\u5668\u6807\u7b7e");
            this.taskTab = loader.loadAnimation("\u4efb\u52a1\u6807\u7b7e");
            AnimationLoader systemLoader = loader;
            GameScreen systemScreen = this;
            systemScreen.menuItems = new Animation[5];
            systemScreen.menuItems[0] = systemLoader.loadAnimation("\u4fdd\u5b58\u6e38\u620f");
            systemScreen.menuItems[1] = systemLoader.loadAnimation("\u8bfb\u53d6\u6e38\u620f");
            systemScreen.menuItems[2] = systemLoader.loadAnimation("\u6e38\u620f\u8bbe\u7f6e");
            systemScreen.menuItems[3] = systemLoader.loadAnimation("\u6e38\u620f\u5e2e\u52a9");
            systemScreen.menuItems[4] = systemLoader.loadAnimation("\u9000\u51fa\u6e38\u620f");
            systemScreen.subMenuItems = new Animation[4];
            systemScreen.subMenuItems[0] = systemLoader.loadAnimation("\u4fdd\u5b58\u754c\u9762");
            systemScreen.subMenuItems[1] = systemLoader.loadAnimation("\u8f7d\u5165\u754c\u9762");
            systemScreen.subMenuItems[2] = systemLoader.loadAnimation("\u8bbe\u7f6e\u754c\u9762");
            systemScreen.subMenuItems[3] = systemLoader.loadAnimation("\u5e2e\u52a9\u754c\u9762");
            systemScreen.resetDialogState();
            this.shopTab = loader.loadAnimation("\u5546\u57ce\u6807\u7b7e");
            this.arrowIcons = new Animation[8];
            this.arrowIcons[0] = loader.loadAnimation("\u7bad\u5934\u4e0a");
            this.arrowIcons[1] = loader.loadAnimation("\u7bad\u5934\u4e0b");
            this.arrowIcons[2] = loader.loadAnimation("\u7bad\u5934\u5de6");
            this.arrowIcons[3] = loader.loadAnimation("\u7bad\u5934\u53f3");
            this.arrowIcons[4] = loader.loadAnimation("\u7bad\u5934\u5de6\u4e0a");
            this.arrowIcons[5] = loader.loadAnimation("\u7bad\u5934\u53f3\u4e0a");
            this.arrowIcons[6] = loader.loadAnimation("\u7bad\u5934\u5de6\u4e0b");
            this.arrowIcons[7] = loader.loadAnimation("\u7bad\u5934\u53f3\u4e0b");
            // All eight arrow animations are prepared here so drawArrow can draw any direction
            // without further setup.
            this.arrowIcons[0].restart();
            this.arrowIcons[1].restart();
            this.arrowIcons[2].restart();
            this.arrowIcons[3].restart();
            this.arrowIcons[4].restart();
            this.arrowIcons[5].restart();
            this.arrowIcons[6].restart();
            this.arrowIcons[7].restart();


            // Reads the resource line by line into prayerLines; drawMeridians indexes it from 0 up
            // to 23, so the resource needs at least 24 lines.
            this.prayerLines = new String[ImageDecoder.countLines("/prayer.str")];
            int line;
            for (line = 0; line < this.prayerLines.length; ++line) {
                this.prayerLines[line] = ImageDecoder.readLine("/prayer.str", line);
            }
        } catch (Exception e) {
            screen.logError(e, "GameUI()", 1);
        }
        // Runs after the try block, so the inventory reference is taken even when loading failed.
        this.inventory = player.getInventory();
        // No paint branch handles this value, so nothing of the sub-screens is drawn until
        // openScreen sets a real screen.
        this.currentScreen = 999;
    }

    /**
     * Places the button stack just below the bottom edge and sets its slide target so the whole
     * stack plus an 8 px margin ends flush with the bottom. With 8 buttons of 30 px on a 320 px
     * screen, menuY starts at 320 and menuLimitY is 320 - 240 - 8 = 72; menuPhase 1 makes update
     * slide it in.
     */
    private void initMenuLayout() {
        int totalHeight = menuButtons.length * menuButtons[0].getSequence().getCurrentFrame().height;
        menuY = screenHeight;
        menuLimitY = screenHeight - totalHeight - 8;
        menuCursor = 0;
        menuPhase = 1;
    }

    /**
     * Returns from a sub-screen to the main menu without calling initMenuLayout, so menuPhase and
     * menuY stay as they were and the menu reappears in place instead of sliding in again. Both
     * panels are hidden and the panel size restored before the per-screen cleanup.
     */
    private void closeSubScreen(int screenId) {
        shopPanelShown = false;
        choicePanelShown = false;
        panelWidth = 45;
        panelHeight = 240;
        switch (screenId) {
            case 1:
                {
                    meridianGroup = 0;
                    resetSelection();
                    // While event11000 is still 0, event11110 is set to 1 only for the duration of
                    // the script run and cleared right after, so the script can tell this exit
                    // apart from other runs.
                    if (game.gameVars.eval("event11000") == 0L) {
                        game.gameVars.eval("event11110=1");
                    }
                    game.runScript(Share.tips[0], null);
                    game.gameVars.eval("event11110=0");
                    break;
                }
            case 4:
                // Leaving the skill screen stops description scrolling and clears the shortcut
                // state and cursors before the skill event script runs.
                inputTimer.reset();
                inputTimer.pause();
                resetSkillState(true);
                game.runScript(Share.tips[1], null);
                break;
            default:
                break;
        }
        currentScreen = 9;
    }

    /**
     * Centers the mall frame on screen, lists up to four entries with the highlighted one filled,
     * and shows the wrapped description of the highlighted entry below in three auto-scrolling
     * rows.
     */
    private void drawShop(Graphics graphics) {
        Frame frame = shopTab.getSequence().getCurrentFrame();
        int panelX = (screen.width - frame.width) / 2;
        int panelY = (screen.height - frame.height) / 2;
        int width = frame.width;
        int height = frame.height;
        frame.draw(graphics, gameImages, panelX, panelY, panelX + frame.offsetX, panelY + frame.offsetY, width, height, null, null);
        int textX = panelX + 31;
        int textY = panelY + 30;
        // Each entry is "name$description"; the first part is listed and the second shown as the
        // description.
        String[] items = shopPurchased ? Share.feeMenuExtra : Share.feeMenu;
        graphics.setClip(panelX, panelY, width, height);
        // Clamps shopIndex into the list because handleMenuKey only adds or subtracts one; an
        // index of 12 in an 11-entry list becomes 10.
        shopIndex = shopIndex <= 0 ? 0 : shopIndex >= items.length - 1 ? items.length - 1 : shopIndex;
        // Window of four rows that keeps the highlighted entry on the last row once it passes
        // index 3: index 6 shows entries 3 to 6.
        int index = shopIndex > 3 ? shopIndex - 3 : 0;
        int row = 0;
        for (; index < items.length && row < 4; index++, row++) {
            String[] parts = ByteUtil.split(items[index], "$");
            if (index == shopIndex) {
                graphics.setColor(12490862);
                graphics.fillRect(textX - 5, textY - 2 + row * 20, width - 50, 20);
            }
            graphics.setColor(0);
            DialogScreen.drawColoredString(graphics, 10072237, parts[0], textX, textY + row * 20, 20);
        }
        // Scrollbar to the right of the list; drawScrollBar skips it when the last index is below
        // 2.
        drawScrollBar(graphics, panelX + width - 15, textY, 5, 75, shopIndex, items.length - 1, 2, 5186051);
        int descX = panelX + 22;
        int descY = panelY + 130;
        graphics.setClip(panelX, panelY, width, height);
        String[] parts = ByteUtil.split(items[shopIndex], "$");
        String[] lines = ByteUtil.wrapText(parts[1], width - 35, Share.defaultFont);
        drawScrollLines(graphics, descX + 3, descY, width, lineHeight, lines, 3);
    }

    /**
     * In slot mode lists the four worn items with their quality color and wraps the slot cursor;
     * in candidate mode lists the fitting bag items in a four-row window. The stat block always
     * shows, previewing pendingEquip when set.
     */
    private void drawEquipment(Graphics graphics) {
        Frame frame = equipTab.getSequence().getCurrentFrame();
        int width = frame.width;
        int height = frame.height;
        frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        drawStats(graphics, 0, 0, pendingEquip);
        graphics.setClip(0, 0, width, height);
        if (!equipSwapModeFlag) {
            // Slot cursor wraps instead of clamping: -1 becomes 3 and 4 becomes 0.
            equipSlot = equipSlot < 0 ? 3 : equipSlot > 3 ? 0 : equipSlot;
            graphics.setColor(12490862);
            graphics.fillRect(45, 73 + equipSlot * 20 + 5, width - 35, 20);
            graphics.setClip(0, 0, width, height);
            // Each row reads its worn item; an empty slot shows the fallback text with color 0.
            String helmet = player.getHelmet() != null ? player.getHelmet().id : "\u6ca1\u6709\u88c5\u5907";
            DialogScreen.drawColoredString(graphics, player.getHelmet() != null ? Share.colorTable[player.getHelmet().colorTier] : 0,
                    "\u5934\u90e8\uff1a" + helmet, 55, 80, 20);
            String armor = player.getArmor() != null ? player.getArmor().id : "\u6ca1\u6709\u88c5\u5907";
            DialogScreen.drawColoredString(graphics, player.getArmor() != null ? Share.colorTable[player.getArmor().colorTier] : 0,
                    "\u8eab\u4f53\uff1a" + armor, 55, 100, 20);
            String boots = player.getShoes() != null ? player.getShoes().id : "\u6ca1\u6709\u88c5\u5907";
            DialogScreen.drawColoredString(graphics, player.getShoes() != null ? Share.colorTable[player.getShoes().colorTier] : 0,
                    "\u8db3\u90e8\uff1a" + boots, 55, 120, 20);
            String weapon = player.getWeapon() != null ? player.getWeapon().id : "\u6ca1\u6709\u88c5\u5907";
            DialogScreen.drawColoredString(graphics, player.getWeapon() != null ? Share.colorTable[player.getWeapon().colorTier] : 0,
                    "\u6b66\u5668\uff1a" + weapon, 55, 140, 20);
            // The slot prefixes are drawn again with color 0 over the colored lines, so only the
            // item names keep their quality color.
            graphics.setColor(0);
            DialogScreen.drawColoredString(graphics, 0, "\u5934\u90e8\uff1a", 55, 80, 20);
            DialogScreen.drawColoredString(graphics, 0, "\u8eab\u4f53\uff1a", 55, 100, 20);
            DialogScreen.drawColoredString(graphics, 0, "\u8db3\u90e8\uff1a", 55, 120, 20);
            DialogScreen.drawColoredString(graphics, 0, "\u6b66\u5668\uff1a", 55, 140, 20);
            return;
        }
        // The candidate list comes from previewEquipment; the cursor is clamped to 0..equipCount-1
        // and the window keeps it on the fourth row when past index 3.
        equipCursor = equipCursor <= 0 ? 0 : equipCursor >= equipCount - 1 ? equipCount - 1 : equipCursor;
        int index = equipCursor > 3 ? equipCursor - 3 : 0;
        int row = 0;
        for (; index < equipCount && row < 4; index++, row++) {
            if (index == equipCursor) {
                graphics.setColor(12490862);
                graphics.fillRect(50, 73 + row * 20 + 5, width - 50, 20);
            }
            graphics.setColor(Share.colorTable[equipColors[index]]);
            DialogScreen.drawColoredString(graphics, Share.colorTable[equipColors[index]], equipNames[index], 55, 75 + row * 20 + 5, 20);
        }
        drawScrollBar(graphics, width - 10, 75, 5, 80, equipCursor, equipCount - 1, 4, 5186051);
    }

    /**
     * Lists the current main quest on row 0 and each active side quest after it, with a highlight
     * bar and a scrolled window, then shows the wrapped text of the highlighted quest below.
     */
    private void drawQuests(Graphics graphics) {
        Frame frame = taskTab.getSequence().getCurrentFrame();
        int width = frame.width;
        int height = frame.height;
        GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
        frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        graphics.setClip(0, 0, width, height);
        // Clamps statCursor to 0..statMax; statMax is only raised inside the loop below, so a
        // cursor past the last active side quest is pulled back on the next frame.
        statCursor = statCursor >= statMax ? statMax : statCursor < 0 ? 0 : statCursor;
        int scroll = 0;
        // Shifts every row up 20 px per step past row 2, keeping the highlight in the third
        // visible row: cursor 4 gives -40.
        if (statCursor > 2) {
            scroll = -(statCursor - 2) * 20;
        }
        graphics.setColor(12490862);
        graphics.fillRect(55, scroll + 83 + statCursor * 20 + 5, width - 30, 20);
        graphics.setColor(0);
        String mainTitle = Share.mainTaskTable[player.getCurrentTask()][0];
        graphics.setClip(68, 85, width, 60);
        int row = 0;
        // Index -1 stands for the main quest; side quests take rows only when their flag in
        // player.itemFlags is 1.
        for (int index = -1; index < Share.subTaskTable.length; index++) {
            if (index == -1) {
                graphics.setColor(0);
                graphics.drawString(mainTitle, 68, scroll + 85 + row * 20 + 3, 20);
            } else if (player.itemFlags[index] == 1) {
                row++;
                // Grows statMax to the highest row drawn so far; handleMenuKey resets it to 0 when
                // the screen closes.
                if (row >= statMax) {
                    statMax = row;
                }
                // Remembers which side quest sits under the cursor so the description below can
                // find it.
                if (row == statCursor) {
                    statSelected = index;
                }
                graphics.setColor(10072237);
                graphics.drawString(Share.subTaskTable[index][0] + "(\u652f\u7ebf)", 68,
                        scroll + 85 + row * 20 + 5, 20);
            }
        }
        graphics.setClip(0, 0, width, height);
        drawScrollBar(graphics, width - 10, 85, 5, 60, statCursor, statMax, 3, 5186051);
        String[] lines;
        // Row 0 shows the main quest text for the player's quest stage; any other row the side
        // quest mapped into statSelected.
        if (statCursor == 0) {
            lines = ByteUtil.wrapText(Share.mainTaskTable[player.getCurrentTask()][1], width - 35, Share.defaultFont);
        } else {
            lines = ByteUtil.wrapText(Share.subTaskTable[statSelected][1], width - 35, Share.defaultFont);
        }
        drawScrollLines(graphics, 51, 175, width, lineHeight, lines, 3);
    }

    // Keeps the selected recipe inside the visible rows of the forge list
    private void adjustCraftScroll() {
        // Moving forward (selected at or below the cursor row) places the selection on the last
        // visible row; moving back above the cursor puts it on the top row.
        if (craftSelected >= craftCursor && (craftSelected != craftCursor || craftOffset == 0)) {
            int selected = craftSelected;
            int offset = craftOffset;
            int top = craftCursor;
            // Runs only with valid indices and craftOffset 0.
            if (top >= 0 && top < craftCount && selected >= 0 && selected < craftCount && offset >= 0 && offset <= 0) {
                int remaining = craftVisibleRows;
                craftCursor = craftSelected + 1;
                // Steps the cursor back from selected+1 once per visible row, giving selected -
                // craftVisibleRows + 1, clamped at 0: with 4 rows, selecting 5 puts recipes 2 to 5
                // on screen, selecting 2 gives 0.
                while (remaining > 0) {
                    craftCursor--;
                    if (craftCursor < 0) {
                        craftCursor = 0;
                        return;
                    }
                    if (remaining <= 0) {
                        craftOffset = 1 - remaining;
                        break;
                    }
                    remaining--;
                    craftOffset = 0;
                }
                return;
            }
            return;
        }
        // The selection moved above the top row, so it becomes the new top row.
        craftCursor = craftSelected;
        craftOffset = 0;
    }

    /**
     * Up and down steps of the recipe selection, wrapping at both ends, followed by a scroll fix
     * so the selection stays visible.
     */
    private void moveCraftCursor(int key) {
        switch (key) {
            case 4100:
                // Adding craftCount before the modulo keeps the result non-negative: with 10
                // recipes, 0 goes to 9.
                craftSelected = (craftSelected - 1 + craftCount) % craftCount;
                adjustCraftScroll();
                return;
            case 8448:
                craftSelected = (craftSelected + 1) % craftCount;
                adjustCraftScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Forces drawScrollingText to wrap its text again on the next call and restart from below the
     * box.
     */
    private void resetScrollText() {
        scrollLines = null;
        textScrollLine = 0;
        textScrollOffset = 0;
    }

    /**
     * Marquee for multi-line text: the first call after resetScrollText only wraps text and places
     * the block one box height down; later calls move it up 2 px per frame, drop the top line each
     * time it has moved more than a line height, and restart from the bottom after the last line.
     * The text argument is read only while scrollLines is null.
     */
    private void drawScrollingText(Graphics graphics, int x, int y, int width, int height, String text) {
        if (scrollLines != null && this.textScrollLine >= 0 && this.textScrollLine < scrollLines.length) {
            GraphicsUtil.setClipRect(graphics, x - 1, y - (GraphicsUtil.lineHeight >> 1) + 2, width + 2, height + 8);
            // Once the offset passes -lineHeight the top line has scrolled out, so the next line
            // becomes the first and the offset restarts at 0.
            this.textScrollOffset -= 2;
            if (this.textScrollOffset < -GraphicsUtil.lineHeight) {
                this.textScrollOffset = 0;
                this.textScrollLine++;
                if (this.textScrollLine >= scrollLines.length) {
                    this.textScrollLine = 0;
                    this.textScrollOffset = height;
                }
            }
            // Lines above the box or in its last line band get a grey from fadeColor, inverted
            // with ~ so they are lighter near the outer edge and darker near the inside; setColor
            // uses only the low 24 bits, so the flipped high byte has no effect.
            for (int line = this.textScrollLine; line < scrollLines.length; line++) {
                int lineY = y + this.textScrollOffset + (line - this.textScrollLine) * GraphicsUtil.lineHeight;
                if (lineY < y) {
                    graphics.setColor(~fadeColor(lineY, y - GraphicsUtil.lineHeight, GraphicsUtil.lineHeight));
                } else if (lineY > y + height - GraphicsUtil.lineHeight) {
                    graphics.setColor(~fadeColor(lineY, y + height, GraphicsUtil.lineHeight));
                } else {
                    // Fully inside the box: low 24 bits are zero.
                    graphics.setColor(-16777216);
                }
                if (lineY > y + height) {
                    break;
                }
                graphics.drawString(scrollLines[line], x, lineY, 20);
            }
            GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
            return;
        }
        // Wrapping leaves 6 px of the width free; the block starts one box height below the top so
        // it scrolls in from the bottom.
        scrollLines = GraphicsUtil.wrapText(text, GraphicsUtil.font, width - 6);
        this.textScrollOffset = height;
    }

    // Grey level that grows with the distance from the edge, used to fade lines in and out
    private static int fadeColor(int position, int edge, int range) {
        int abs = Math.abs(position - edge);
        int level = 255 / range * abs;
        if (level > 255) {
            level = 255;
        }
        return level << 16 | level << 8 | level;
    }

    /**
     * Recomputes attackBase from 5, adding 40% (2) and 80% (4) of the base for each boost flag of
     * the chosen slot, so the result is 5, 7, 9 or 11. Slot 0 reads chongMai0/1, slots 1
     * and 2 chongMai2/3.
     */
    private void updateForgeRate() {
        this.attackBase = 5;
        // attackSlot is clamped to 0..2 before choosing which boost flags apply.
        attackSlot = attackSlot < 0 ? 0 : attackSlot > 2 ? 2 : attackSlot;
        int base = this.attackBase;
        if (attackSlot == 0) {
            if (player.chongMai0) {
                this.attackBase += (base << 2) / 10;
            }
            if (player.chongMai1) {
                this.attackBase += (base << 3) / 10;
                return;
            }
        } else {
            if (player.chongMai2) {
                this.attackBase += (base << 2) / 10;
            }
            if (player.chongMai3) {
                this.attackBase += (base << 3) / 10;
            }
        }
    }

    /**
     * Returns the forge screen to list mode (craftMode 9 sets bits 1 and 8) and drops the parsed
     * ingredient arrays before requesting a garbage collection.
     */
    private void clearCraftState() {
        craftMode = 9;
        craftIngredients = null;
        craftRequired = null;
        craftOwned = null;
        craftColors = null;
        System.gc();
    }

    /**
     * Removes the needed count of each parsed ingredient, adds one item named after the selected
     * recipe, shows a toast and returns to list mode; the boolean result is always false. It
     * relies on craftIngredients and craftRequired filled by handleMenuKey, which only reaches
     * this when every count was met.
     */
    private boolean forgeItem() {
        Item forged = new Item(Drawable.FORGE_NAMES[craftSelected]);
        for (int index = 0; index < craftIngredients.length; index++) {
            Item ingredient = inventory.findItem(craftIngredients[index]);
            inventory.removeItem(ingredient, Integer.parseInt(craftRequired[index]));
        }
        inventory.addItem(forged);
        showToast("\u953b\u9020\u6210\u529f");
        craftMode = 9;
        clearCraftState();
        return false;
    }

    /**
     * Paints the forge screen: the recipe list or the ingredient table depending on craftMode, a
     * marquee of the selected recipe's materials, a scrollbar for the list and any toast.
     */
    private void drawForge(Graphics graphics) {
        Frame frame = spiritTab.getSequence().getCurrentFrame();
        frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
        int rowHeight = GraphicsUtil.lineHeight;
        // The list never shows more rows than there are recipes.
        int rows = Math.min(this.craftVisibleRows, this.craftCount);
        int recipe = this.craftCursor;
        int offset = this.craftOffset;
        // Bit 2 shows the parsed ingredient rows of the selected recipe: name, an "x", and the
        // owned count in the row color computed when the table was built.
        if ((craftMode & 2) != 0) {
            for (int index = 0; index < craftIngredients.length; index++) {
                int rowY = 67 + index * rowHeight + 10;
                graphics.setColor(craftColors[index]);
                graphics.drawString(craftIngredients[index], 50, rowY, 0);
                graphics.drawString("x", 100, rowY, 0);
                graphics.drawString(craftOwned[index], 140, rowY, 0);
            }
        } else if ((craftMode & 1) != 0) {
            // Rows run from craftCursor onwards; with craftOffset 0 each row advances recipe by
            // one, and only the row whose recipe equals craftSelected gets the highlight.
            for (int index = 0; index < rows; index++) {
                int rowY = 67 + index * rowHeight + 10;
                if (recipe == craftSelected && offset == 0) {
                    drawHighlight(graphics, 45, rowY, 142, rowHeight, 0);
                }
                graphics.setColor(0);
                graphics.drawString(Drawable.FORGE_NAMES[recipe], 50, rowY, 0);
                if (++offset > 0) {
                    offset = 0;
                    recipe++;
                }
                GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
            }
        }
        // Builds a text block from a heading and one line per material of the selected recipe;
        // drawScrollingText only reads it after resetScrollText, which the key handler calls on
        // every cursor move.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u953b\u9020\u6750\u6599\n");
        for (int index = 0; index < Drawable.FORGE_MATERIALS[craftSelected].length; index++) {
            buffer.append(Drawable.FORGE_MATERIALS[craftSelected][index] + "\n");
        }
        // The marquee box sits one row below the list area; its height is twice a line height less
        // 16 px.
        drawScrollingText(graphics, 50, 67 + rowHeight * (this.craftVisibleRows + 1) + 12 + 15, 160 - rowHeight,
                (rowHeight << 1) - 16, buffer.toString());
        int barHeight = this.craftVisibleRows * rowHeight;
        GraphicsUtil.drawProgressBar(graphics, this.craftCount, this.craftCursor, this.craftVisibleRows, 192, 77, barHeight);
        GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
        drawToast(graphics);
    }

    /**
     * Leaves shortcut-key mode; with true it also returns the skill list, key cursor and
     * description scroll to the start.
     */
    private void resetSkillState(boolean resetCursors) {
        keyMode = 0;
        if (resetCursors) {
            skillCursor = 0;
            keyCursor = 0;
            textOffsetY = 0;
        }
    }

    /**
     * Draws up to three skill rows (icon, name, and the shortcut number bound to that skill), a
     * scrollbar, and either the wrapped description of the highlighted skill or, in key mode, six
     * numbered shortcut buttons in two rows of three.
     */
    private void drawSkills(Graphics graphics) {
        Frame frame = spellTab.getSequence().getCurrentFrame();
        int width = frame.width;
        int height = frame.height;
        frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        Frame keyFrame = directionKeyButton.getSequence().getCurrentFrame();
        keyFrame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        int length = skillList.length;
        int visible = length < 3 ? length : 3;
        // Clamped to the list, and the window keeps the highlight on the third row once past index
        // 2: cursor 4 shows entries 2 to 4.
        skillCursor = skillCursor <= 0 ? 0 : skillCursor >= length - 1 ? length - 1 : skillCursor;
        byte[] shortcuts = player.getSlotOccupancy();
        int index = skillCursor > 2 ? skillCursor - 2 : 0;
        int row = 0;
        for (; index < length && row < visible; index++, row++) {
            graphics.setClip(46, 94, width, 60);
            int rowY = row * 20;
            // The id before the bar picks the icon from skillIcons, so ids must stay within 0..9.
            String[] parts = ByteUtil.split(skillList[index], "|");
            int skillId = Integer.parseInt(parts[0]);
            Frame icon = skillIcons[skillId].getSequence().getCurrentFrame();
            icon.draw(graphics, gameImages, 43, rowY + 94, 0, 0, 240, 320, null, null);
            graphics.setClip(0, 0, width, height);
            if (index == skillCursor) {
                // skillTab is switched to sequence 1 on the highlighted row and 0 elsewhere before
                // its frame is read below; the name text color changes with it.
                skillTab.setFrame(1);
                DialogScreen.drawColoredString(graphics, 0, parts[1], 46 + icon.width, rowY + 94, 20);
            } else {
                skillTab.setFrame(0);
                DialogScreen.drawColoredString(graphics, 14534569, parts[1], 46 + icon.width, rowY + 94, 20);
            }
            Frame button = skillTab.getSequence().getCurrentFrame();
            button.draw(graphics, gameImages, 162, rowY + 94 + 3, 0, 0, 240, 320, null, null);
            // -100 means unbound; otherwise the last shortcut slot holding this skill id wins and
            // shows as slot+1, so slot 0 shows as 1.
            int shortcutKey = -100;
            for (int slot = 0; slot < shortcuts.length; slot++) {
                if (shortcuts[slot] == skillId) {
                    shortcutKey = slot + 1;
                }
            }
            if (shortcutKey != -100) {
                DialogScreen.drawNumber(graphics, gameImages, shortcutKey, 164, rowY + 98, 6, 0, outlineDigits, 20);
            }
        }
        drawScrollBar(graphics, width - 15, 94, 5, 60, skillCursor, length - 1, 2, 5186051);
        graphics.setClip(0, 0, width, height);
        // Outside key mode skillIndex is refreshed from the highlighted entry; handleMenuKey binds
        // shortcuts with this value.
        if ((keyMode & 1) != 1) {
            skillIndex = Integer.parseInt(ByteUtil.split(skillList[skillCursor], "|")[0]);
            String[] lines = ByteUtil.wrapText(Share.skillNames[skillIndex], width - 35, Share.defaultFont);
            drawScrollLines(graphics, 51, 185, width, lineHeight, lines, 1);
            return;
        }
        // Key cursor clamped to the six buttons; keys 0 to 2 go on the top row at y 185, 3 to 5 on
        // the row at y 215, each 40 px apart.
        keyCursor = keyCursor < 0 ? 0 : keyCursor > 5 ? 5 : keyCursor;
        for (int key = 0; key < 6; key++) {
            if (key == keyCursor) {
                skillTab.setFrame(1);
            } else {
                skillTab.setFrame(0);
            }
            Frame button = skillTab.getSequence().getCurrentFrame();
            if (key < 3) {
                button.draw(graphics, gameImages, 68 + key * 40, 185, 0, 0, 240, 320, null, null);
                DialogScreen.drawNumber(graphics, gameImages, key + 1, 70 + key * 40, 186, 6, 0, outlineDigits, 20);
            } else {
                button.draw(graphics, gameImages, 68 + (key - 3) * 40, 215, 0, 0, 240, 320, null, null);
                DialogScreen.drawNumber(graphics, gameImages, key + 1, 70 + (key - 3) * 40, 216, 6, 0, outlineDigits, 20);
            }
        }
    }

    /**
     * Draws wrapped lines clipped to visibleRows rows and scrolls them upward while inputTimer
     * runs. Under three lines nothing scrolls; a paused timer is resumed; a remaining time of 0
     * restarts at offset 0. Otherwise each frame moves up visibleRows pixels until the last line
     * sits in the bottom row: 6 lines, 3 rows of 16 px stop at -48.
     */
    private void drawScrollLines(Graphics graphics, int x, int y, int width, int rowHeight, String[] lines, int visibleRows) {
        if (lines.length < 3) {
            textOffsetY = 0;
        } else if (inputTimer.isPaused()) {
            inputTimer.resume();
        } else if (inputTimer.getRemaining() == 0L) {
            inputTimer.reset();
            inputTimer.resume();
            textOffsetY = 0;
        } else if (inputTimer.getRemaining() <= inputTimer.getDuration() * 6L / 5L) {
            textOffsetY = textOffsetY <= -(lines.length - visibleRows) * rowHeight
                    ? -(lines.length - visibleRows) * rowHeight : textOffsetY - visibleRows;
        }
        // The clip is one pixel short of the rows so the next line does not peek in.
        graphics.setClip(x, y, width, visibleRows * rowHeight - 1);
        graphics.setColor(0);
        for (int index = 0; index < lines.length; index++) {
            graphics.drawString(lines[index], x, textOffsetY + y + index * rowHeight, 20);
        }
    }

    /**
     * Draws the bag or shop list frame with the money total, column headers, a three-row window
     * over the category at tabIndex with counts and prices, and, once an item is selected, its
     * description scrolling in two rows.
     */
    private void drawBag(Graphics graphics, ItemStore store) {
        Frame frame = bagTab.getSequence().getCurrentFrame();
        int width = frame.width;
        int height = frame.height;
        // Clamped to 0..3 before the category is read, which also bounds the tab moves done by the
        // key handlers.
        tabIndex = tabIndex >= 3 ? 3 : tabIndex <= 0 ? 0 : tabIndex;
        bagTab.setFrame(tabIndex);
        frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        DialogScreen.drawNumber(graphics, gameImages, player.getGold(), 115, 232, 6, 0, outlineDigits, 20);
        graphics.setClip(40, 67, width, height);
        graphics.setColor(0);
        graphics.drawString("\u540d\u79f0", 48, 102, 0);
        graphics.drawString("\u91cf", 128, 102, 24);
        graphics.drawString("\u4ef7", 178, 102, 24);
        Vector vector = store.getBucket(tabIndex);
        // Clamped to the category; an empty category clears the selection and ends drawing after
        // the headers.
        itemIndex = itemIndex <= 0 ? 0 : itemIndex >= vector.size() - 1 ? vector.size() - 1 : itemIndex;
        if (vector.size() == 0) {
            itemSelected = false;
            return;
        }
        // Window keeps the selection on the third row once past index 2: index 5 shows items 3 to
        // 5.
        int index = itemIndex > 2 ? itemIndex - 2 : 0;
        for (int row = 0; index < vector.size() && row < 3; row++, index++) {
            graphics.setClip(40, 67, width, height);
            int rowY = 122 + row * 20;
            if (itemSelected && index == itemIndex) {
                graphics.setColor(12490862);
                graphics.fillRect(46, rowY - 2, width - 30, 20);
            }
            Item item = (Item) vector.elementAt(index);
            DialogScreen.drawColoredString(graphics, Share.colorTable[item.colorTier], item.id, 48, rowY, 20);
            DialogScreen.drawNumber(graphics, gameImages, item.getValueA(), 128, rowY + 3, 6, 0, outlineDigits, 24);
            // Screen 110 (buying) shows the buy price, every other case the sell price.
            DialogScreen.drawNumber(graphics, gameImages, currentScreen == 110 ? item.getPrice() : item.getHalfPrice(),
                    178, rowY + 3, 6, 0, outlineDigits, 24);
        }
        drawScrollBar(graphics, width + 40 - 10, 122, 5, 60, itemIndex, vector.size() - 1, 2, 5186051);
        if (itemSelected) {
            Item item = (Item) vector.elementAt(itemIndex);
            graphics.setColor(Share.colorTable[item.colorTier]);
            String[] lines = ByteUtil.wrapText(item.getDescription(), width - 40, Share.defaultFont);
            // Same scroll rule as drawScrollLines but with two visible rows, 2 px per frame, a
            // limit of -(lines-2) rows, and scrolling only while getRemaining() is at most four
            // fifths of getDuration().
            int rowHeight = this.lineHeight;
            if (lines.length < 3) {
                textOffsetY = 0;
            } else if (inputTimer.isPaused()) {
                inputTimer.resume();
            } else if (inputTimer.getRemaining() == 0L) {
                inputTimer.reset();
                inputTimer.resume();
                textOffsetY = 0;
            } else if (inputTimer.getRemaining() <= (inputTimer.getDuration() << 2) / 5L) {
                textOffsetY = textOffsetY <= -(lines.length - 2) * rowHeight
                        ? -(lines.length - 2) * rowHeight : textOffsetY - 2;
            }
            graphics.setClip(63, 190, width, 2 * rowHeight);
            for (int line = 0; line < lines.length; line++) {
                DialogScreen.drawColoredString(graphics, 0, lines[line], 63, textOffsetY + 190 + line * rowHeight, 20);
            }
        }
    }

    /**
     * Back to group browsing with node 0.
     */
    private void resetSelection() {
        meridianMode = 0;
        meridianNode = 0;
    }

    /**
     * Shows the figure for meridianGroup with the player's cultivation points, an icon on each
     * opened acupoint, the selection button on the chosen node in node mode, and a marquee with
     * the group text or the node text from prayerLines.
     */
    private void drawMeridians(Graphics graphics) {
        Frame frame = meridianImage.getSequence().getCurrentFrame();
        int width = frame.width;
        int height = frame.height;
        meridianImage.setFrame(meridianGroup);
        frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        DialogScreen.drawNumber(graphics, gameImages, player.getStartingCultivation(), 60, 80, 6, 0, outlineDigits, 20);
        int nodeCount;
        // Groups 0 and 2 have six acupoints, groups 1 and 3 four.
        if (meridianGroup != 0 && meridianGroup != 2) {
            nodeCount = 4;
        } else {
            nodeCount = 6;
        }
        if ((meridianMode & 1) == 1) {
            // In node mode the node wraps inside the group: -1 becomes the last node and nodeCount
            // becomes 0.
            meridianNode = meridianNode < 0 ? nodeCount - 1 : meridianNode > nodeCount - 1 ? 0 : meridianNode;
        } else {
            meridianNode = 0;
        }
        // Screen coordinates of each acupoint, indexed by group then node; only the first
        // nodeCount entries of a group are read.
        int[][][] points = {{{120, 97}, {156, 120}, {155, 164}, {120, 185}, {85, 164}, {84, 120}},
                {{94, 110}, {146, 110}, {146, 178}, {94, 178}},
                {{100, 111}, {138, 110}, {152, 142}, {138, 171}, {100, 171}, {86, 142}, {84, 120}},
                {{117, 104}, {151, 142}, {117, 180}, {83, 142}}};
        Frame acupoint = acupointImage.getSequence().getCurrentFrame();
        for (int node = 0; node < nodeCount; node++) {
            if (player.isMeridianOpen(meridianGroup, node)) {
                acupointImage.setFrame(0);
                acupoint.draw(graphics, gameImages, points[meridianGroup][node][0], points[meridianGroup][node][1],
                        0, 0, 240, 320, null, null);
            }
        }
        if ((meridianMode & 1) == 1) {
            acupointButton.draw(graphics, gameImages, points[meridianGroup][meridianNode][0],
                    points[meridianGroup][meridianNode][1], 0, 0, 240, 320, null);
        }
        graphics.setColor(10714955);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(55, 214, 130, 50);
        graphics.setColor(0);
        int lineBase = 0;
        String[] lines;
        if ((meridianMode & 1) != 1) {
            lines = ByteUtil.wrapText(prayerLines[meridianGroup], 130, Share.defaultFont);
        } else {
            if (meridianGroup == 0) {
                lineBase = 4;
            } else if (meridianGroup == 1) {
                lineBase = 10;
            } else if (meridianGroup == 2) {
                lineBase = 14;
            } else if (meridianGroup == 3) {
                lineBase = 20;
            }
            lines = ByteUtil.wrapText(prayerLines[meridianNode + lineBase], 130, Share.defaultFont);
        }
        int rowHeight = GraphicsUtil.lineHeight;
        // Wrapped lines are joined with newlines so drawScrollingText can wrap them again for its
        // own width.
        StringBuffer buffer = new StringBuffer();
        for (int line = 0; line < lines.length; line++) {
            buffer.append(lines[line] + "\n");
        }
        drawScrollingText(graphics, 59, 224, 130, rowHeight - 10, buffer.toString());
        GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
    }

    /**
     * Returns the system screen to its top list and drops the help popup, the score prompt and any
     * submit result.
     */
    private void resetDialogState() {
        menuMode = 0;
        subMenuCursor = 0;
        subMenuIndex = 0;
        popup = null;
        scorePromptShown = false;
        submitResult = null;
    }

    /**
     * Draws attack and defense as plain numbers and critical, accuracy, dodge and block followed
     * by a percent glyph. Each stat adds base, bonus and either the equipped totals (item null) or
     * the player's figure with item worn, so a non-null item previews a swap.
     */
    private void drawStats(Graphics graphics, int x, int y, Item item) {
        int attackWith = item != null ? player.totalAttackWith(item) : 0;
        int attack = player.getAttackTotal() + (item == null ? player.getTotalAttackBonus() : attackWith);
        int defenseWith = item != null ? player.totalDefenseWith(item) : 0;
        int defense = player.getDefenseTotal() + (item == null ? player.getTotalDefenseBonus() : defenseWith);
        DialogScreen.drawNumber(graphics, gameImages, attack, 79, 181, 6, 0, whiteDigits, 20);
        DialogScreen.drawNumber(graphics, gameImages, defense, 79, 199, 6, 0, whiteDigits, 20);
        int criticalWith = item != null ? player.totalCritWith(item) : 0;
        int critical = player.getCritTotal() + (item == null ? player.getTotalCritBonus() : criticalWith);
        // The four-digit split rebuilds critical/10 for values under 10000, so the last digit is
        // dropped: 157 becomes 15.
        int[] criticalDigits = new int[4];
        criticalDigits[0] = critical / 1000;
        criticalDigits[1] = critical / 100 % 10;
        criticalDigits[2] = critical / 10 % 10;
        criticalDigits[3] = critical % 10;
        int criticalValue = criticalDigits[0] * 100 + criticalDigits[1] * 10 + criticalDigits[2];
        // Width of the shown number at 6 px per digit (one, two or three digits), used to place
        // the percent glyph right after it.
        int criticalWidth = 0;
        if (criticalValue < 10) {
            criticalWidth += 6;
        } else if (criticalValue >= 10 && criticalValue < 100) {
            criticalWidth += 12;
        } else {
            criticalWidth += 18;
        }
        DialogScreen.drawNumber(graphics, gameImages, criticalValue, 149, 199, 6, 0, whiteDigits, 20);
        Frame criticalPercent = whiteDigits[PERCENT_INDEX].getSequence().getCurrentFrame();
        // The percent glyph sits at x 149 + 12 + width; the other three percentage stats use 18
        // instead of 12.
        criticalPercent.draw(graphics, gameImages, criticalWidth + 149 + 12, 199, 0, 0, 240, 320, null, null);
        int accuracyWith = item != null ? player.totalHitWith(item) : 0;
        int accuracy = player.getHitBonus() + (item == null ? player.getTotalHitBonus() : accuracyWith);
        int[] accuracyDigits = new int[4];
        accuracyDigits[0] = accuracy / 1000;
        accuracyDigits[1] = accuracy / 100 % 10;
        accuracyDigits[2] = accuracy / 10 % 10;
        accuracyDigits[3] = accuracy % 10;
        int accuracyValue = accuracyDigits[0] * 100 + accuracyDigits[1] * 10 + accuracyDigits[2];
        int accuracyWidth = 0;
        if (accuracyValue < 10) {
            accuracyWidth += 6;
        } else if (accuracyValue >= 10 && accuracyValue < 100) {
            accuracyWidth += 12;
        } else {
            accuracyWidth += 18;
        }
        DialogScreen.drawNumber(graphics, gameImages, accuracyValue, 149, 181, 6, 0, whiteDigits, 20);
        Frame accuracyPercent = whiteDigits[PERCENT_INDEX].getSequence().getCurrentFrame();
        accuracyPercent.draw(graphics, gameImages, accuracyWidth + 149 + 18, 181, 0, 0, 240, 320, null, null);
        int dodgeWith = item != null ? player.totalCounterWith(item) : 0;
        int dodge = player.getCounterBonus() + (item == null ? player.getTotalCounterBonus() : dodgeWith);
        int[] dodgeDigits = new int[4];
        dodgeDigits[0] = dodge / 1000;
        dodgeDigits[1] = dodge / 100 % 10;
        dodgeDigits[2] = dodge / 10 % 10;
        dodgeDigits[3] = dodge % 10;
        int dodgeValue = dodgeDigits[0] * 100 + dodgeDigits[1] * 10 + dodgeDigits[2];
        int dodgeWidth = 0;
        if (dodgeValue < 10) {
            dodgeWidth += 6;
        } else if (dodgeValue >= 10 && dodgeValue < 100) {
            dodgeWidth += 12;
        } else {
            dodgeWidth += 18;
        }
        DialogScreen.drawNumber(graphics, gameImages, dodgeValue, 149, 217, 6, 0, whiteDigits, 20);
        Frame dodgePercent = whiteDigits[PERCENT_INDEX].getSequence().getCurrentFrame();
        dodgePercent.draw(graphics, gameImages, dodgeWidth + 149 + 18, 217, 0, 0, 240, 320, null, null);
        int blockWith = item != null ? player.totalMoraleWith(item) : 0;
        int block = player.getMorale() + player.moraleBonusExtra + (item == null ? player.getTotalMoraleBonus() : blockWith);
        int[] blockDigits = new int[4];
        blockDigits[0] = block / 1000;
        blockDigits[1] = block / 100 % 10;
        blockDigits[2] = block / 10 % 10;
        blockDigits[3] = block % 10;
        int blockValue = blockDigits[0] * 100 + blockDigits[1] * 10 + blockDigits[2];
        int blockWidth = 0;
        if (blockValue < 10) {
            blockWidth += 6;
        } else if (blockValue >= 10 && blockValue < 100) {
            blockWidth += 12;
        } else {
            blockWidth += 18;
        }
        DialogScreen.drawNumber(graphics, gameImages, blockValue, 79, 217, 6, 0, whiteDigits, 20);
        Frame blockPercent = whiteDigits[PERCENT_INDEX].getSequence().getCurrentFrame();
        blockPercent.draw(graphics, gameImages, blockWidth + 79 + 18, 217, 0, 0, 240, 320, null, null);
    }

    // Draws "current/max" with the white digit set
    private void drawRatio(Graphics graphics, int x, int y, int width, int height, int column, int row, int max, int current) {
        // Both values are capped at 99999 so at most five digits are drawn.
        if (current > 99999) {
            current = 99999;
        }
        if (max > 99999) {
            max = 99999;
        }
        Frame slash = whiteDigits[SLASH_INDEX].getSequence().getCurrentFrame();
        // The slash sits at x 154; current is drawn right-anchored (24) ending at 154 and max
        // left-anchored (20) from 160, so the pair centers on the slash.
        slash.draw(graphics, gameImages, 154, row, slash.offsetX, slash.offsetY, width, height, null, null);
        if (current > 99999) {
            current = 99999;
        }
        if (max > 99999) {
            max = 99999;
        }
        DialogScreen.drawNumber(graphics, gameImages, max, 160, row, 6, 0, whiteDigits, 20);
        DialogScreen.drawNumber(graphics, gameImages, current, 154, row, 6, 0, whiteDigits, 24);
    }

    /**
     * Draws, in order, one of the shop panel, choice panel or current in-game screen, then the
     * toast, the trade-count popup and the confirm dialog on top. The panel flags take precedence
     * over inGame, so a script-opened panel hides the screen underneath.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Share.defaultFont);
        if (shopPanelShown) {
            if (dialogFlag) {
                // Subtraction binds before the shift, so this is (width-100)/2: 70 on a 240 px
                // screen, and (320-80)/2 = 120 vertically.
                int panelX = screen.width - 100 >> 1;
                int panelY = screen.height - 80 >> 1;
                uiRenderer.drawDialogBox(graphics, panelX, panelY, panelWidth, panelHeight, Share.systemBoxBgColor, 0);
                // Panel height is split into three rows after padding on both sides; the two
                // buttons sit on the first two row steps, highlighted when equal to buttonIndex.
                int rowHeight = (panelHeight - (Share.systemBoxMinVMargin << 1)) / 3;
                int rowY = panelY + Share.systemBoxMinVMargin - (rowHeight >> 1);
                graphics.setFont(Share.defaultFont);
                for (int index = 0; index < 2; index++) {
                    rowY += rowHeight;
                    if (index == buttonIndex) {
                        drawHighlight(graphics, panelX + (panelWidth >> 1), rowY, panelWidth - 20, rowHeight + 1, 17);
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, 240, 320);
                    DialogScreen.drawColoredString(graphics, 0, buttonLabels[index], panelX + (panelWidth >> 1), rowY + 1, 17);
                }
            } else {
                // Recomputes shopCount and shopSelected every frame from the store of the current
                // mode; handleShopKey trades with shopSelected, so the list must have been painted
                // once before a trade.
                tabIndex = tabIndex < 0 ? 0 : tabIndex > 3 ? 3 : tabIndex;
                ItemStore store = currentScreen == 110 ? shopList : inventory;
                shopCount = store.getBucket(tabIndex).size();
                if (shopCount > 0) {
                    itemIndex = itemIndex > shopCount - 1 ? shopCount - 1 : itemIndex < 0 ? 0 : itemIndex;
                    shopSelected = (Item) store.getBucket(tabIndex).elementAt(itemIndex);
                } else {
                    itemSelected = false;
                    itemIndex = 0;
                    shopSelected = null;
                }
                drawBag(graphics, store);
            }
        } else if (choicePanelShown) {
            int panelX = screen.width - 100 >> 1;
            int panelY = screen.height - 80 >> 1;
            uiRenderer.drawDialogBox(graphics, panelX, panelY, panelWidth, panelHeight, Share.systemBoxBgColor, 0);
            int rowHeight = (panelHeight - (Share.systemBoxMinVMargin << 1)) / 3;
            int rowY = panelY + Share.systemBoxMinVMargin - (rowHeight >> 1);
            graphics.setFont(Share.defaultFont);
            for (int index = 0; index < 2; index++) {
                rowY += rowHeight;
                if (index == buttonIndex) {
                    drawHighlight(graphics, panelX + (panelWidth >> 1), rowY, panelWidth - 20, rowHeight + 1, 17);
                }
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 240, 320);
                DialogScreen.drawColoredString(graphics, 0, buttonLabels[index], panelX + (panelWidth >> 1), rowY + 1, 17);
            }
        } else if (inGame) {
            if (currentScreen == 9) {
                for (int index = 0; index < menuButtons.length; index++) {
                    int buttonX;
                    // The highlighted button is drawn 5 px further right than the others; buttons
                    // stack down from menuY.
                    if (index == menuCursor && menuPhase == 2) {
                        buttonX = 6;
                    } else {
                        buttonX = 1;
                    }
                    Frame button = menuButtons[index].getSequence().getCurrentFrame();
                    button.draw(graphics, gameImages, buttonX, menuY + index * button.height, 0, 0, screenWidth, screenHeight, null, null);
                }
            } else if (currentScreen == 0) {
                Frame frame = attrPanel.getSequence().getCurrentFrame();
                int width = frame.width;
                int height = frame.height;
                frame.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
                GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
                // HP and MP ratios on rows 106 and 148, then the stat block with no preview item.
                // MP is 技力: only a battle holds a current value, so both show the maximum (as ItemUser.maxJiLi: base + gear).
                drawRatio(graphics, 0, 0, width, height, 124, 106, player.getMaxHp(), player.getCurrentHp());
                drawRatio(graphics, 0, 0, width, height, 124, 148, player.getMaxJiLi() + player.getTotalJiLiBonus(), player.getMaxJiLi() + player.getTotalJiLiBonus());
                drawStats(graphics, 0, 0, null);
                int level = player.getLevel();
                // Level right-anchored with outline digits, money left-anchored with the plain
                // set.
                DialogScreen.drawNumber(graphics, gameImages, level, 146, 128, 6, 0, outlineDigits, 24);
                DialogScreen.drawNumber(graphics, gameImages, player.getGold(), 94, 232, 6, 0, digits, 20);
            } else if (currentScreen == 7) {
                // Screen 7 has three states: a submit result page, the score prompt after exit was
                // chosen, and the option list or its sub panel.
                if (submitResult != null) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    GraphicsUtil.drawColoredText(graphics, submitResult, screenWidth - 20, 10, 30, -1);
                    GraphicsUtil.drawHints(graphics, -1, 1);
                } else if (scorePromptShown) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    StringBuffer buffer = new StringBuffer();
                    // The score shown is money/10, the same figure handleMenuKey submits: 1234
                    // money gives 123.
                    buffer.append("\u60a8\u5f53\u524d\u79ef\u5206\u4e3a\uff1a" + player.getGold() / 10 + "\n");
                    buffer.append("\u662f\u5426\u63d0\u4ea4\u6210\u7ee9\uff1f\n");
                    buffer.append("\u9009\u62e9 \u662f \u63d0\u4ea4\u6210\u7ee9\uff01\n");
                    buffer.append("\u9009\u62e9 \u5426 \u8fd4\u56de\u83dc\u5355\uff01\n");
                    GraphicsUtil.drawColoredText(graphics, buffer.toString(), screenWidth - 20, 10, 30, -1);
                    GraphicsUtil.drawHints(graphics, 3, 4);
                } else {
                    // subMenuIndex runs 0 to 4 over menuItems; outside the sub panel only the
                    // frame of that entry is drawn.
                    Frame itemFrame = menuItems[subMenuIndex].getSequence().getCurrentFrame();
                    int width = itemFrame.width;
                    int height = itemFrame.height;
                    if ((menuMode & 1) == 1) {
                        // Index 4 has no sub-panel frame (subMenuItems has four), so the exit
                        // prompt is drawn on a cleared screen instead.
                        if (subMenuIndex >= subMenuItems.length) {
                            GraphicsUtil.clearScreen(graphics, 0);
                            GraphicsUtil.drawHints(graphics, 0, 1);
                            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, 17);
                        } else {
                            Frame panel = subMenuItems[subMenuIndex].getSequence().getCurrentFrame();
                            panel.draw(graphics, gameImages, 0, 0, 0, 0, 240, 320, null, null);
                            GraphicsUtil.setClipRect(graphics, 0, 0, 240, 320);
                            switch (subMenuIndex) {
                                case 0:
                                case 1:
                                    // Three save slots 54 px apart; a filled slot shows its label
                                    // and a 40x40 thumbnail read from its pixel array with scan
                                    // length 40.
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (slot == subMenuCursor) {
                                            graphics.setColor(12490862);
                                            graphics.fillRect(38, 80 + slot * 54, width - 15, 50);
                                        }
                                        graphics.setColor(16777215);
                                        if (Share.titles[slot] != null) {
                                            AppContext.drawText(graphics, 0, Share.titles[slot].getDateText(), screen.centerX + 20, 95 + slot * 54, 17);
                                            graphics.drawRGB(Share.titles[slot].thumbnail, 0, 40, 45, 85 + slot * 54, 40, 40, false);
                                        } else {
                                            AppContext.drawText(graphics, 0, "--/-- --:--", screen.centerX + 20, 95 + slot * 54, 17);
                                        }
                                    }
                                    break;
                                case 2:
                                    {
                                        GraphicsUtil.drawColoredText(graphics, "\u5de6\u53f3\u8bbe\u7f6e\u58f0\u97f3\u5927\u5c0f", 160, 26, 160, 0);
                                        // Four bars growing 6 px per step at x 95 + 8·bar; bars up
                                        // to soundVolume are filled and all get an outline.
                                        for (int bar = 1; bar < 5; bar++) {
                                            if (soundVolume >= bar) {
                                                graphics.setColor(0, 255, 0);
                                                graphics.fillRect(95 + (bar << 3), 124 - bar * 6, 4, bar * 6);
                                            }
                                            graphics.setColor(0);
                                            graphics.drawRect(95 + (bar << 3), 124 - bar * 6, 4, bar * 6);
                                        }
                                        break;
                                    }
                                case 3:
                                    if (popup != null) {
                                        popup.drawText(graphics);
                                        popup.drawScrollBar(graphics, width + panel.offsetX - 11, panel.offsetY + 20, height - 34);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        itemFrame.draw(graphics, gameImages, 0, 0, itemFrame.offsetX, itemFrame.offsetY, width, height, null, null);
                    }
                }
            } else if (currentScreen == 1) {
                drawMeridians(graphics);
            } else if (currentScreen == 2) {
                drawBag(graphics, inventory);
            } else if (currentScreen == 3) {
                drawEquipment(graphics);
            } else if (currentScreen == 4) {
                drawSkills(graphics);
            } else if (currentScreen == 5) {
                drawForge(graphics);
            } else if (currentScreen == 6) {
                drawQuests(graphics);
            } else if (currentScreen == 8) {
                drawShop(graphics);
            }
        }
        // Overlays are drawn after any screen so they stay on top.
        drawToast(graphics);
        // Quantity popup: plus and minus icons beside a white box holding tradeCount
        // right-anchored.
        if (tradeCountShown) {
            uiRenderer.drawDialogBox(graphics, screen.centerX - 50, screen.centerY - 40, 100, 80, Share.dialogBgColor, 0);
            plusButton.draw(graphics, gameImages, screen.centerX - 20, screen.centerY, 0, 0, screen.width, screen.height, null, null);
            minusButton.draw(graphics, gameImages, screen.centerX + 20, screen.centerY, 0, 0, screen.width, screen.height, null, null);
            graphics.setClip(0, 0, screen.width, screen.height);
            graphics.setColor(16777215);
            graphics.fillRect(screen.centerX - 20, screen.centerY - 15, 40, 30);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(tradeCount), screen.centerX + 18, screen.centerY, 24);
        }
        // Both branches draw the same dialog; returning in the first skips the second so it is not
        // drawn twice.
        if (showConfirm && !digDialogShown) {
            drawConfirmDialog(graphics, confirmText, dialogOptions, dialogSelected, screen.centerX, screen.centerY, 3);
            return;
        }
        if (digDialogShown) {
            drawConfirmDialog(graphics, confirmText, dialogOptions, dialogSelected, screen.centerX, screen.centerY, 3);
        }
    }

    /**
     * Opens a yes/no dialog owned by handleDigKey; digDialogShown routes keys there and digTarget is
     * used on yes.
     */
    public final void requestDig(int target) {
        digDialogShown = true;
        digTarget = target;
        openConfirmDialog("\u662f\u5426\u6316\u6398\uff1f", new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                yesNoIcons[1].getSequence().getCurrentFrame()});
    }

    /**
     * Restarting blinkTimer makes drawToast show the text while the timer's remaining time is
     * positive.
     */
    private void showToast(String text) {
        this.toastText = text;
        blinkTimer.reset();
        blinkTimer.resume();
    }

    /**
     * Opens a dialog with the first option selected; dialogOptionCount bounds the selection in
     * drawConfirmDialog.
     */
    private void openConfirmDialog(String text, Frame[] options) {
        this.confirmText = text;
        showConfirm = true;
        dialogSelected = 0;
        dialogOptionCount = options.length;
        dialogOptions = options;
        dialogShown = true;
    }

    /**
     * Clears the dialog text, options and selection; handlers call it on both answers.
     */
    private void closeConfirmDialog() {
        showConfirm = false;
        confirmText = null;
        dialogSelected = 0;
        dialogOptions = null;
        dialogShown = false;
    }

    /**
     * The single entry point for switching screens: it clears the marquee, stores screenId, runs
     * that screen's event script or setup, and sets the panel size and offsets. Exceptions are
     * printed and leave currentScreen already changed.
     */
    public final void openScreen(int screenId) {
        try {
            resetScrollText();
            currentScreen = screenId;
            switch (currentScreen) {
                case 1:
                    game.runScript(Share.tips[0], null);
                    break;
                case 3:
                    game.runScript(Share.tips[3], null);
                    break;
                case 4:
                    game.runScript(Share.tips[1], null);
                    break;
                // Forge setup: all recipes listed, four visible rows, first recipe selected on
                // top, list mode.
                case 5:
                    {
                        String[] forgeNames = Drawable.FORGE_NAMES;
                        craftCount = forgeNames.length;
                        craftVisibleRows = 4;
                        craftOffset = 0;
                        craftSelected = 0;
                        craftCursor = 0;
                        craftMode = 9;
                        resetScrollText();
                        break;
                    }
                // Unlike closeSubScreen, this also restarts the menu slide-in through
                // initMenuLayout.
                case 9:
                    shopPanelShown = false;
                    choicePanelShown = false;
                    initMenuLayout();
                    panelWidth = 45;
                    panelHeight = 240;
                    break;
                case 70:
                    panelWidth = 176;
                    panelHeight = 204;
                    break;
                case 90:
                    panelWidth = 70;
                    panelHeight = 95;
                    // The volume step is read from MusicPlayer, with 75 giving 3; a muted or zero
                    // volume gives 0.
                    if (!MusicPlayer.isMuted() && MusicPlayer.getVolume() != 0) {
                        soundVolume = MusicPlayer.getVolume() / 25;
                        break;
                    }
                    soundVolume = 0;
                    break;
                case 110:
                    panelWidth = 176;
                    panelHeight = 204;
                    break;
                case 120:
                    panelWidth = 176;
                    panelHeight = 204;
                    break;
                default:
                    break;
            }
            // Screen 9 starts offsetY at the bottom for update to ease in; other screens center
            // both offsets.
            if (currentScreen == 9) {
                offsetX = 0;
                offsetY = screen.height;
                scrollSpeed = 20;
                return;
            }
            offsetX = screen.width >> 1;
            offsetY = screen.height >> 1;
            scrollSpeed = 3;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Keys for the two-choice panel: codes 1 and 131072 run the left or right script and close the
     * panel, 2 and 4 move the highlight with wrap, 262144 closes without running anything.
     */
    public final void handleChoiceKey(int key) {
        switch (key) {
            case 1:
            case 131072:
                switch (buttonIndex) {
                    case 0:
                        game.runScript(leftAction, null);
                        choicePanelShown = false;
                        return;
                    case 1:
                        game.runScript(rightAction, null);
                        choicePanelShown = false;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Adding the length before the modulo keeps the index non-negative: with two
                // labels, 0 goes to 1.
                buttonIndex = (buttonIndex + buttonLabels.length - 1) % buttonLabels.length;
                return;
            case 4:
                buttonIndex = (buttonIndex + 1) % buttonLabels.length;
                return;
            case 262144:
                choicePanelShown = false;
                break;
            default:
                break;
        }
    }

    /**
     * Keys for the shop panel. With dialogFlag set the buy/sell chooser is active; otherwise the
     * list runs in steps: pick an item, set a quantity, answer a yes/no dialog, and each cancel
     * steps back one level until it returns to the chooser.
     */
    public final void handleShopKey(int key) {
        if (dialogFlag) {
            switch (key) {
                case 1:
                case 131072:
                    switch (buttonIndex) {
                        case 0:
                            dialogFlag = false;
                            // Buying starts on the first non-empty shop category found by
                            // openShop.
                            tabIndex = defaultTab;
                            openScreen(110);
                            return;
                        case 1:
                            dialogFlag = false;
                            openScreen(120);
                            return;
                        default:
                            return;
                    }
                case 2:
                    buttonIndex = (buttonIndex + buttonLabels.length - 1) % buttonLabels.length;
                    return;
                case 4:
                    buttonIndex = (buttonIndex + 1) % buttonLabels.length;
                    return;
                case 262144:
                    shopPanelShown = false;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 1:
            case 131072:
                if (itemSelected) {
                    // Third confirm: option 0 completes the trade, then the dialog and quantity
                    // popup close whatever the answer.
                    if (dialogShown) {
                        if (dialogSelected == 0) {
                            if (currentScreen == 110) {
                                // Buying needs price × quantity in cash: 3 items at 30 need 90;
                                // the bought stack is added as one new item with that count.
                                if (player.getGold() >= shopSelected.getPrice() * tradeCount) {
                                    player.setGold(player.getGold() - shopSelected.getPrice() * tradeCount);
                                    inventory.addItem(new Item(shopSelected.id, tradeCount));
                                    showToast("\u5df2\u653e\u5165\u80cc\u5305");
                                } else {
                                    showToast("\u91d1\u94b1\u4e0d\u8db3");
                                }
                            } else if (currentScreen == 120) {
                                // Selling pays sell price × quantity and removes that many; with
                                // no item under the cursor the selection is cleared instead.
                                if (shopSelected != null) {
                                    player.addGold(shopSelected.getHalfPrice() * tradeCount);
                                    inventory.removeItem(shopSelected, tradeCount);
                                    showToast("\u5df2\u5356\u51fa");
                                } else {
                                    itemSelected = false;
                                    itemIndex = 0;
                                }
                            }
                        }
                        closeConfirmDialog();
                        tradeCount = 0;
                        tradeCountShown = false;
                        return;
                    }
                    // Second confirm asks the buy or sell question depending on the current mode.
                    if (tradeCountShown) {
                        String question = null;
                        if (currentScreen == 110) {
                            question = "\u662f\u5426\u8d2d\u4e70\uff1f";
                        } else if (currentScreen == 120) {
                            question = "\u662f\u5426\u5356\u51fa\uff1f";
                        }
                        openConfirmDialog(question, new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                                yesNoIcons[1].getSequence().getCurrentFrame()});
                        return;
                    }
                    // First confirm on a selected item opens the quantity popup at 1.
                    tradeCount = 1;
                    tradeCountShown = true;
                    return;
                }
                // Confirm with nothing selected selects the first item if the category has any,
                // otherwise shows a toast.
                if (shopCount > 0) {
                    itemSelected = true;
                    itemIndex = 0;
                    return;
                }
                showToast("\u6ca1\u6709\u7269\u54c1");
                return;
            case 2:
                if (dialogShown) {
                    dialogSelected--;
                    return;
                }
                if (itemSelected && !tradeCountShown) {
                    itemIndex--;
                    return;
                }
                break;
            case 4:
                if (dialogShown) {
                    dialogSelected++;
                    return;
                }
                if (itemSelected && !tradeCountShown) {
                    itemIndex++;
                    return;
                }
                break;
            case 8:
                // Without a selection key 8 moves the tab back; paint clamps the result into 0..3.
                if (!itemSelected) {
                    tabIndex = tabIndex < 0 ? 0 : tabIndex - 1;
                }
                // With the quantity popup open and no dialog, key 8 raises the count up to 99 when
                // buying or up to the owned count when selling.
                if (tradeCountShown && !dialogShown) {
                    switch (currentScreen) {
                        case 110:
                            if (tradeCount < 99) {
                                tradeCount++;
                                return;
                            }
                            break;
                        case 120:
                            if (tradeCount < player.getInventory().getCount(shopSelected)) {
                                tradeCount++;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 16:
                if (!itemSelected) {
                    tabIndex = tabIndex > 3 ? 3 : tabIndex + 1;
                }
                // Key 16 lowers the count but never below 1.
                if (tradeCountShown && !dialogShown && tradeCount > 1) {
                    tradeCount--;
                    return;
                }
                break;
            // Cancel closes the innermost open level: dialog, quantity popup, selection, and
            // finally the list itself, going back to the chooser with its panel size.
            case 262144:
                if (itemSelected) {
                    if (dialogShown) {
                        closeConfirmDialog();
                        tradeCount = 0;
                        tradeCountShown = false;
                        return;
                    }
                    if (tradeCountShown) {
                        tradeCount = 0;
                        tradeCountShown = false;
                        return;
                    }
                    itemIndex = 0;
                    itemSelected = false;
                    return;
                }
                tabIndex = defaultTab;
                itemIndex = 0;
                dialogFlag = true;
                panelWidth = 100;
                panelHeight = 70;
                break;
            default:
                break;
        }
    }

    /**
     * Key logic of the main menu and each sub-screen, reading InputHandler for current screens and the
     * key argument for the mall. Runs only while inputEnabled and inGame are set, and only when
     * actionTimer shows 0 or is within 100 ms of its duration, so 500 ms gives a dead window until
     * 400 ms.
     */
    public final void handleMenuKey(int key) {
        if (inputEnabled && inGame && (actionTimer.getRemaining() == 0L || actionTimer.getRemaining() >= actionTimer.getDuration() - 100L)) {
            screens: switch (currentScreen) {
                case 0:
                    {
                        if (InputHandler.isPressed(131072)) {
                            closeSubScreen(0);
                        }
                        return;
                    }
                case 1:
                    {
                        // Any key here restarts description scrolling.
                        textOffsetY = 0;
                        inputTimer.reset();
                        // With the dialog open, 4100 and 8448 move the selection (clamped when
                        // drawn), 131072 closes it, and 262176 or 65536 answers; only option 0
                        // tries to open the acupoint.
                        if (dialogShown) {
                            if (InputHandler.isPressed(4100)) {
                                dialogSelected--;
                            } else {
                                if (!InputHandler.isPressed(8448)) {
                                    if (InputHandler.isPressed(131072)) {
                                        closeConfirmDialog();
                                        break;
                                    }
                                    if (!InputHandler.isPressed(262176) && !InputHandler.isPressed(65536)) {
                                        break;
                                    }
                                    if (dialogSelected == 0) {
                                        int group = meridianGroup;
                                        int node = meridianNode;
                                        // Cultivation cost of the acupoint, or -1 when it cannot be afforded
                                        int cost;
                                        // For example, group 1 node 1 with 35 points gives -1 and
                                        // a failure toast, while 45 points cost 40 and leave 5.
                                        if (group == 0 && node == 0 || group == 0 && node == 1 || group == 1 && node == 0
                                                || group == 2 && node == 0 || group == 2 && node == 3 || group == 3 && node == 0
                                                || group == 3 && node == 1) {
                                            cost = player.getStartingCultivation() >= 30 ? 30 : -1;
                                        } else if (group == 1 && node == 1) {
                                            cost = player.getStartingCultivation() >= 40 ? 40 : -1;
                                        } else if (group == 0 && node == 3 || group == 0 && node == 4 || group == 2 && node == 1
                                                || group == 2 && node == 4) {
                                            cost = player.getStartingCultivation() >= 50 ? 50 : -1;
                                        } else if (group == 1 && node == 2) {
                                            cost = player.getStartingCultivation() >= 60 ? 60 : -1;
                                        } else if (group == 0 && node == 2 || group == 0 && node == 5 || group == 1 && node == 3
                                                || group == 2 && node == 2 || group == 3 && node == 2 || group == 3 && node == 3) {
                                            cost = player.getStartingCultivation() >= 70 ? 70 : -1;
                                        } else if (group == 2 && node == 5) {
                                            cost = player.getStartingCultivation() >= 200 ? 200 : -1;
                                        } else {
                                            cost = -1;
                                        }
                                        // An already open acupoint also falls to the failure
                                        // toast; the first successful opening runs the meridian
                                        // event script and, in group 0, sets event11100.
                                        if (cost > 0 && !player.isMeridianOpen(meridianGroup, meridianNode)) {
                                            if (game.gameVars.eval("event11100") == 0L) {
                                                if (meridianGroup == 0) {
                                                    game.gameVars.eval("event11100=1");
                                                }
                                                game.runScript(Share.tips[0], null);
                                            }
                                            // Opening order: mark the acupoint, recompute stats,
                                            // refill HP to the new maximum, then deduct the cost.
                                            player.setMeridian(meridianGroup, meridianNode, true);
                                            player.refreshStats();
                                            player.setCurrentHp(player.getMaxHp());
                                            player.setStartingCultivation(player.getStartingCultivation() - cost);
                                            showToast("\u5f00\u901a\u6210\u529f\uff01\u6d88\u8017" + cost + "\u70b9");
                                        } else {
                                            showToast("\u4fee\u4e3a\u4e0d\u591f!");
                                        }
                                    }
                                    closeConfirmDialog();
                                    break;
                                }
                                dialogSelected++;
                            }
                        } else {
                            if (InputHandler.isPressed(4100) || InputHandler.isPressed(16400)) {
                                if ((meridianMode & 1) == 1) {
                                    meridianNode--;
                                } else {
                                    // Post-decrement wrap: the test sees the old value, so 0
                                    // becomes 3 while 2 becomes the already decremented 1.
                                    meridianGroup = meridianGroup-- <= 0 ? 3 : meridianGroup;
                                }
                                resetScrollText();
                                break;
                            }
                            if (InputHandler.isPressed(8448) || InputHandler.isPressed(32832)) {
                                if ((meridianMode & 1) == 1) {
                                    meridianNode++;
                                } else {
                                    // Same trick upward: 3 becomes 0, any smaller group the
                                    // incremented value.
                                    meridianGroup = meridianGroup++ >= 3 ? 0 : meridianGroup;
                                }
                                resetScrollText();
                                break;
                            }
                            if (InputHandler.isPressed(131072)) {
                                if ((meridianMode & 1) == 1) {
                                    // While event11000 is 1, event11100 is 0 and
                                    // Share.isFeePaid(8) is false, leaving node mode only replays
                                    // the event script.
                                    if (game.gameVars.eval("event11100") == 0L && game.gameVars.eval("event11000") == 1L
                                            && !Share.isFeePaid(8)) {
                                        game.runScript(Share.tips[0], null);
                                        break;
                                    }
                                    meridianMode = 0;
                                    resetScrollText();
                                    break;
                                }
                                resetScrollText();
                                closeSubScreen(1);
                                break;
                            }
                            // In node mode this opens the confirm dialog, unless the node is open;
                            // in group mode it enters node mode.
                            if (InputHandler.isPressed(262176) || InputHandler.isPressed(65536)) {
                                if ((meridianMode & 1) == 1) {
                                    if (player.isMeridianOpen(meridianGroup, meridianNode)) {
                                        showToast("\u5df2\u5f00\u901a");
                                        break;
                                    }
                                    // The last node of groups 0 and 2 also needs three acupoints
                                    // of its group (nodes 0, 1 and 3) open before the question is asked.
                                    if (meridianGroup == 0 && meridianNode == 5) {
                                        if (player.renMai0 && player.renMai1 && player.renMai3) {
                                            openConfirmDialog("\u662f\u5426\u53c2\u609f\uff1f",
                                                    new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                                                            yesNoIcons[1].getSequence().getCurrentFrame()});
                                        } else {
                                            showToast("\u5148\u53c2\u609f\u542c\u606f\u3001\u89c2\u5149\u3001\u6c42\u5fb7");
                                        }
                                    } else if (meridianGroup == 2 && meridianNode == 5) {
                                        if (player.duMai0 && player.duMai1 && player.duMai3) {
                                            openConfirmDialog("\u662f\u5426\u53c2\u609f\uff1f",
                                                    new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                                                            yesNoIcons[1].getSequence().getCurrentFrame()});
                                        } else {
                                            showToast("\u5148\u53c2\u609f\u6c14\u548c\u3001\u65e0\u6b32\u3001\u6c14\u7075");
                                        }
                                    } else {
                                        openConfirmDialog("\u662f\u5426\u53c2\u609f\uff1f",
                                                new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                                                        yesNoIcons[1].getSequence().getCurrentFrame()});
                                    }
                                } else {
                                    // The first entry in group 0 sets event11000 and runs the
                                    // script, then enters node mode; other groups while event11000
                                    // is still 0 only run the script and stay in group mode.
                                    if (meridianGroup == 0 && game.gameVars.eval("event11000") == 0L) {
                                        game.gameVars.eval("event11000=1");
                                        game.runScript(Share.tips[0], null);
                                    } else if (game.gameVars.eval("event11000") == 0L) {
                                        game.runScript(Share.tips[0], null);
                                        return;
                                    }
                                    meridianMode = 1;
                                }
                            }
                        }
                        return;
                    }
                case 2:
                    {
                        if (InputHandler.isPressed(4100)) {
                            if (dialogShown) {
                                dialogSelected--;
                                break;
                            }
                            if (itemSelected) {
                                itemIndex--;
                                break;
                            }
                        } else if (InputHandler.isPressed(8448)) {
                            if (dialogShown) {
                                dialogSelected++;
                                break;
                            }
                            if (itemSelected) {
                                itemIndex++;
                                break;
                            }
                        } else {
                            if (InputHandler.isPressed(262176) || InputHandler.isPressed(65536)) {
                                if (itemSelected) {
                                    if (dialogShown) {
                                        if (dialogSelected == 0) {
                                            // Yes in the bag: tab 2 items are used, tab 0 and 1
                                            // items are equipped; other tabs only close the
                                            // dialog.
                                            if (tabIndex == 2) {
                                                Item item = (Item) inventory.getBucket(tabIndex).elementAt(itemIndex);
                                                item.applyPrimary(game);
                                            } else if (tabIndex == 1 || tabIndex == 0) {
                                                Item item = (Item) inventory.getBucket(tabIndex).elementAt(itemIndex);
                                                // The equip type picks the slot (1 weapon row 3, 2
                                                // armor row 1, 3 boots row 2, 4 helmet row 0),
                                                // returns the worn item to the bag and equips the
                                                // new one.
                                                switch (item.getSlot()) {
                                                    case 1:
                                                        equipSlot = 3;
                                                        inventory.addItem(player.getWeapon());
                                                        player.equipWeapon(item, game);
                                                        break;
                                                    case 2:
                                                        equipSlot = 1;
                                                        inventory.addItem(player.getArmor());
                                                        player.equipArmor(item, game);
                                                        break;
                                                    case 3:
                                                        equipSlot = 2;
                                                        inventory.addItem(player.getShoes());
                                                        player.equipShoes(item, game);
                                                        break;
                                                    case 4:
                                                        equipSlot = 0;
                                                        inventory.addItem(player.getHelmet());
                                                        player.equipHelmet(item, game);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // The equipped item leaves the bag and the equipment
                                                // screen opens on its slot; equipSwapMode makes back
                                                // there return to the bag.
                                                inventory.removeItem(item, 1);
                                                equipSwapMode = true;
                                                openScreen(3);
                                            }
                                        }
                                        System.out.println(dialogShown);
                                        closeConfirmDialog();
                                        break;
                                    }
                                    Item item = (Item) inventory.getBucket(tabIndex).elementAt(itemIndex);
                                    // Tab 3 and tab-2 items whose use type is 0 cannot be used and
                                    // only get a toast; the others get a question matching their
                                    // tab.
                                    if (tabIndex != 3 && (tabIndex != 2 || item.getRank() != 0)) {
                                        String question;
                                        if (tabIndex == 2) {
                                            question = "\u662f\u5426\u4f7f\u7528\u7269\u54c1\uff1f";
                                        } else if (tabIndex == 1) {
                                            question = "\u662f\u5426\u88c5\u5907\uff1f";
                                        } else {
                                            question = "\u662f\u5426\u4f7f\u7528\uff1f";
                                        }
                                        openConfirmDialog(question, new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                                                yesNoIcons[1].getSequence().getCurrentFrame()});
                                        break;
                                    }
                                    showToast("\u65e0\u6cd5\u4f7f\u7528");
                                    break;
                                }
                                // First confirm selects the list only when the current tab has
                                // items.
                                if (inventory.getBucket(tabIndex).size() != 0) {
                                    itemSelected = true;
                                    break;
                                }
                                showToast("\u65e0\u7269\u54c1");
                                break;
                            }
                            if (InputHandler.isPressed(131072)) {
                                if (dialogShown) {
                                    closeConfirmDialog();
                                    break;
                                }
                                if (itemSelected) {
                                    itemIndex = 0;
                                    itemSelected = false;
                                    break;
                                }
                                // Back from the bag top level resets tab and index and returns to
                                // the main menu with a fresh slide-in.
                                equipSwapMode = false;
                                tabIndex = 0;
                                itemIndex = 0;
                                openScreen(9);
                                break;
                            }
                            if (InputHandler.isPressed(32832)) {
                                if (!dialogShown && !itemSelected) {
                                    // Tabs change only with nothing selected and no dialog open;
                                    // drawBag clamps the result to 0..3.
                                    tabIndex = tabIndex > 3 ? 3 : tabIndex + 1;
                                    break;
                                }
                            } else if (InputHandler.isPressed(16400) && !dialogShown && !itemSelected) {
                                tabIndex = tabIndex < 0 ? 0 : tabIndex - 1;
                            }
                        }
                        return;
                    }
                case 3:
                    {
                        // Two levels: up and down move the slot row, or in candidate mode the item
                        // cursor or dialog selection.
                        if (InputHandler.isPressed(4100)) {
                            if (equipSwapModeFlag) {
                                if (dialogShown) {
                                    dialogSelected--;
                                } else {
                                    equipCursor--;
                                }
                            } else {
                                equipSlot--;
                            }
                        } else if (InputHandler.isPressed(8448)) {
                            if (equipSwapModeFlag) {
                                if (dialogShown) {
                                    dialogSelected++;
                                } else {
                                    equipCursor++;
                                }
                            } else {
                                equipSlot++;
                            }
                        } else if (!InputHandler.isPressed(65536) && !InputHandler.isPressed(262176)) {
                            if (InputHandler.isPressed(131072)) {
                                if (!dialogShown) {
                                    if (equipSwapModeFlag) {
                                        equipSwapModeFlag = false;
                                        pendingEquip = null;
                                    } else if (equipSwapMode) {
                                        equipSwapMode = false;
                                        openScreen(2);
                                    } else {
                                        equipSlot = 0;
                                        openScreen(9);
                                    }
                                } else {
                                    closeConfirmDialog();
                                }
                            }
                        } else if (!equipSwapModeFlag) {
                            // Confirm on a slot row builds the candidate list; previewEquipment
                            // returns null and shows a toast when no item fits, so the screen
                            // stays on the slots.
                            equipCursor = 0;
                            pendingEquip = previewEquipment();
                            if (pendingEquip == null) {
                                return;
                            }
                            equipSwapModeFlag = true;
                        } else if (!dialogShown) {
                            openConfirmDialog("\u662f\u5426\u88c5\u5907", new Frame[]{yesNoIcons[0].getSequence().getCurrentFrame(),
                                    yesNoIcons[1].getSequence().getCurrentFrame()});
                        } else {
                            // Yes re-reads the highlighted candidate, returns the worn piece of
                            // its type to the bag, equips the new one, recomputes stats and
                            // removes it from the bag.
                            if (dialogSelected == 0) {
                                pendingEquip = previewEquipment();
                                switch (pendingEquip.getSlot()) {
                                    case 1:
                                        inventory.addItem(player.getWeapon());
                                        player.equipWeapon(pendingEquip, game);
                                        break;
                                    case 2:
                                        inventory.addItem(player.getArmor());
                                        player.equipArmor(pendingEquip, game);
                                        break;
                                    case 3:
                                        inventory.addItem(player.getShoes());
                                        player.equipShoes(pendingEquip, game);
                                        break;
                                    case 4:
                                        inventory.addItem(player.getHelmet());
                                        player.equipHelmet(pendingEquip, game);
                                        break;
                                    default:
                                        break;
                                }
                                player.refreshStats();
                                inventory.removeItem(pendingEquip, 1);
                            }
                            equipSwapModeFlag = false;
                            pendingEquip = null; // on yes and on no: the slot screen stops previewing the item
                            closeConfirmDialog();
                        }
                        // After any key in candidate mode without a dialog, the preview follows
                        // the moved cursor so drawStats shows totals with the highlighted item.
                        if (equipSwapModeFlag && !dialogShown) {
                            pendingEquip = previewEquipment();
                        }
                        return;
                    }
                case 4:
                    {
                        if (InputHandler.isPressed(4100)) {
                            if ((keyMode & 1) == 1) {
                                // In key mode up and down jump between the two rows of three: up
                                // from 4 gives 1, down from 1 gives 4; the top row ignores up.
                                keyCursor = keyCursor >= 3 ? keyCursor - 3 : keyCursor;
                                break;
                            }
                            skillCursor--;
                            textOffsetY = 0;
                            inputTimer.reset();
                            break;
                        }
                        if (InputHandler.isPressed(8448)) {
                            if ((keyMode & 1) == 1) {
                                keyCursor = keyCursor < 3 ? keyCursor + 3 : keyCursor;
                                break;
                            }
                            skillCursor++;
                            textOffsetY = 0;
                            inputTimer.reset();
                            break;
                        }
                        if (InputHandler.isPressed(16400)) {
                            if ((keyMode & 1) == 1) {
                                keyCursor--;
                                break;
                            }
                        } else if (InputHandler.isPressed(32832)) {
                            if ((keyMode & 1) == 1) {
                                keyCursor++;
                                break;
                            }
                        } else {
                            if (InputHandler.isPressed(131072)) {
                                // Back is allowed only when event21000 is set and the tutorial is
                                // not between its two steps (event21000 at 1 with event21100 at
                                // 0); otherwise the skill event script runs.
                                if (game.gameVars.eval("event21000") != 0L
                                        && (game.gameVars.eval("event21100") != 0L || game.gameVars.eval("event21000") != 1L)) {
                                    if ((keyMode & 1) == 1) {
                                        resetSkillState(false);
                                        break;
                                    }
                                    closeSubScreen(4);
                                    break;
                                }
                                game.runScript(Share.tips[1], null);
                                break;
                            }
                            if (InputHandler.isPressed(262176) || InputHandler.isPressed(65536)) {
                                if ((keyMode & 1) == 1) {
                                    keyCursor = keyCursor < 0 ? 0 : keyCursor > 5 ? 5 : keyCursor;
                                    // The first binding while event21000 is 1 and event21100 is 0
                                    // sets event21100 and runs the tutorial script.
                                    if (game.gameVars.eval("event21000") == 1L && game.gameVars.eval("event21100") == 0L) {
                                        game.gameVars.eval("event21100=1");
                                        game.runScript(Share.tips[1], null);
                                    }
                                    // Only skills flagged bindable are stored in the chosen
                                    // shortcut slot; either way key mode ends with the cursors
                                    // kept.
                                    if (player.skills[skillIndex].canBind) {
                                        player.setSlot(keyCursor, (byte) skillIndex);
                                        showToast("\u5feb\u6377\u952e\u8bbe\u7f6e\u4e3a " + (keyCursor + 1) + " \u952e");
                                    } else {
                                        showToast("\u65e0\u6cd5\u5b9a\u4e49");
                                    }
                                    resetSkillState(false);
                                    break;
                                }
                                // The first confirm with both tutorial flags at 0 sets event21000
                                // and runs the script before the bindable check.
                                if (game.gameVars.eval("event21000") == 0L && game.gameVars.eval("event21100") == 0L) {
                                    game.gameVars.eval("event21000=1");
                                    game.runScript(Share.tips[1], null);
                                }
                                // Entering key mode stops and resets the description scroll.
                                if (player.skills[skillIndex].canBind) {
                                    textOffsetY = 0;
                                    inputTimer.reset();
                                    inputTimer.pause();
                                    keyMode = 1;
                                    break;
                                }
                                showToast("\u65e0\u6cd5\u5b9a\u4e49");
                            }
                        }
                        return;
                    }
                case 5:
                    {
                        // Every key stops the description timer; the forge screen uses its marquee
                        // instead.
                        inputTimer.reset();
                        inputTimer.pause();
                        textOffsetY = 0;
                        if (InputHandler.isPressed(4100)) {
                            if ((craftMode & 1) != 0) {
                                moveCraftCursor(4100);
                                resetScrollText();
                            }
                        } else if (InputHandler.isPressed(8448)) {
                            if ((craftMode & 1) != 0) {
                                moveCraftCursor(8448);
                                resetScrollText();
                            }
                        } else if (!InputHandler.isPressed(262176) && !InputHandler.isPressed(65536)) {
                            if (InputHandler.isPressed(131072)) {
                                if ((craftMode & 1) != 0) {
                                    resetScrollText();
                                    openScreen(9);
                                } else if ((craftMode & 2) != 0) {
                                    resetScrollText();
                                    clearCraftState();
                                }
                            }
                        } else if ((craftMode & 1) != 0) {
                            // Each material string is split at its first "x" into name and needed
                            // count, so "AAx3" needs 3 of AA.
                            craftIngredients = new String[Drawable.FORGE_MATERIALS[craftSelected].length];
                            craftRequired = new String[craftIngredients.length];
                            craftOwned = new String[craftIngredients.length];
                            craftColors = new int[craftIngredients.length];
                            int recipe = craftSelected;
                            for (int index = 0; index < craftIngredients.length; index++) {
                                craftIngredients[index] = Drawable.FORGE_MATERIALS[recipe][index].substring(0,
                                        Drawable.FORGE_MATERIALS[recipe][index].indexOf("x"));
                                craftRequired[index] = Drawable.FORGE_MATERIALS[recipe][index].substring(
                                        Drawable.FORGE_MATERIALS[recipe][index].indexOf("x") + "x".length());
                            }
                            int missing = 0;
                            for (int index = 0; index < craftIngredients.length; index++) {
                                // A missing item counts as 0 owned; any shortfall gives that row
                                // the shortage color and marks the recipe as blocked.
                                Item owned = inventory.findItem(craftIngredients[index]);
                                if (owned == null) {
                                    craftOwned[index] = "0";
                                } else {
                                    craftOwned[index] = "" + owned.getValueA();
                                }
                                if (Integer.parseInt(craftOwned[index]) < Integer.parseInt(craftRequired[index])) {
                                    missing = 1;
                                    craftColors[index] = 16711680;
                                }
                            }
                            // A blocked recipe shows the table in mode 2, where confirm does
                            // nothing; a complete one shows it in mode 6, whose bit 4 lets the
                            // next confirm forge.
                            if (missing != 0) {
                                System.out.println("\u65e0\u6cd5\u953b\u9020");
                                craftMode = 2;
                            } else {
                                System.out.println("\u6761\u4ef6\u6ee1\u8db3");
                                craftMode = 6;
                            }
                        } else if ((craftMode & 4) != 0) {
                            forgeItem();
                        }
                        // Runs after every key on this screen.
                        updateForgeRate();
                        return;
                    }
                case 6:
                    {
                        inputTimer.reset();
                        inputTimer.pause();
                        textOffsetY = 0;
                        if (InputHandler.isPressed(4100)) {
                            statCursor--;
                            break;
                        }
                        if (InputHandler.isPressed(8448)) {
                            statCursor++;
                            break;
                        }
                        // Back leaves the quest screen and resets the cursor and statMax so the
                        // list is rebuilt next time.
                        if (!InputHandler.isPressed(262176) && !InputHandler.isPressed(65536) && InputHandler.isPressed(131072)) {
                            statMax = 0;
                            statCursor = 0;
                            closeSubScreen(6);
                        }
                        return;
                    }
                case 7:
                    {
                        // On the result page only back does anything: it switches to a new
                        // SwitchCanvas.
                        if (submitResult != null) {
                            if (InputHandler.isPressed(131072)) {
                                submitResult = null;
                                screen.setScreen(new SwitchCanvas(MusicPlayer.isMuted()));
                            }
                            break;
                        }
                        // On the score prompt 65536 submits on a new thread and 131072 stops sound
                        // and returns to the start screen.
                        if (scorePromptShown) {
                            if (!InputHandler.isPressed(65536)) {
                                if (InputHandler.isPressed(131072)) {
                                    MusicPlayer.stop();
                                    screen.setScreen(new SwitchCanvas(MusicPlayer.isMuted()));
                                }
                                break;
                            }
                            // Submitted score is money/10, as shown on the prompt.
                            int score = player.getGold() / 10;
                            TextLoadTask submitter = new TextLoadTask(this, score);
                            new Thread(submitter).start();
                        } else {
                            // While the help popup exists it is updated each key, and 131072 or
                            // 65536 closes it with the rest of the dialog state.
                            if (popup != null) {
                                popup.handleInput();
                                if (!InputHandler.isPressed(131072) && !InputHandler.isPressed(65536)) {
                                    break;
                                }
                                resetDialogState();
                                break;
                            }
                            if (InputHandler.isPressed(4100)) {
                                if ((menuMode & 1) != 1) {
                                    // Post-decrement wrap over menuItems: 0 becomes subMenuCount
                                    // (4), the exit entry.
                                    subMenuIndex = subMenuIndex-- <= 0 ? subMenuCount : subMenuIndex;
                                    break;
                                }
                                // In a sub panel the slot cursor wraps over 0..2: 0 becomes
                                // subMenuCount-2.
                                subMenuCursor = subMenuCursor-- <= 0 ? subMenuCount - 2 : subMenuCursor;
                            } else {
                                if (InputHandler.isPressed(8448)) {
                                    if ((menuMode & 1) == 1) {
                                        subMenuCursor = subMenuCursor++ >= subMenuCount - 2 ? 0 : subMenuCursor;
                                        break;
                                    }
                                    // Upward wrap: 4 becomes 0.
                                    subMenuIndex = subMenuIndex++ >= subMenuCount ? 0 : subMenuIndex;
                                    break;
                                }
                                if (InputHandler.isPressed(16400)) {
                                    // Left on the volume panel lowers one step; reaching 0 mutes
                                    // instead of setting a volume.
                                    if (subMenuIndex == 2) {
                                        soundVolume--;
                                        if (soundVolume <= 0) {
                                            soundVolume = 0;
                                            MusicPlayer.setMuted(true);
                                            break;
                                        }
                                        MusicPlayer.setVolume(soundVolume * 25);
                                        break;
                                    }
                                } else if (InputHandler.isPressed(32832)) {
                                    if (subMenuIndex == 2) {
                                        soundVolume++;
                                        if (soundVolume > 4) {
                                            soundVolume = 4;
                                            break;
                                        }
                                        // Rising from 0 to 1 unmutes before the volume is set;
                                        // step 4 is the ceiling.
                                        if (soundVolume == 1) {
                                            MusicPlayer.setMuted(false);
                                        }
                                        MusicPlayer.setVolume(soundVolume * 25);
                                        break;
                                    }
                                } else if (!InputHandler.isPressed(262176) && !InputHandler.isPressed(65536)) {
                                    if (InputHandler.isPressed(131072)) {
                                        if ((menuMode & 1) == 1) {
                                            resetDialogState();
                                            break;
                                        }
                                        closeSubScreen(7);
                                    }
                                } else if ((menuMode & 1) == 1) {
                                    // Confirm in a sub panel: save writes the highlighted slot,
                                    // load restarts from a filled slot only, and the exit prompt
                                    // switches to the score prompt.
                                    switch (subMenuIndex) {
                                        case 0:
                                            game.requestSave(subMenuCursor);
                                            break;
                                        case 1:
                                            if (Share.titles[subMenuCursor] != null) {
                                                MusicPlayer.stop();
                                                screen.setScreen(new SwitchCanvas(Share.titles[subMenuCursor], false));
                                                break;
                                            }
                                            break screens;
                                        case 4:
                                            scorePromptShown = true;
                                            MusicPlayer.stop();
                                            break screens;
                                        default:
                                            break screens;
                                    }
                                } else {
                                    // Confirm on the list opens the sub panel with the first slot;
                                    // the volume panel reads the current step and help builds a
                                    // scroll text popup at a fixed position.
                                    int selectedMenu = subMenuIndex;
                                    menuMode = 1;
                                    subMenuCursor = 0;
                                    switch (selectedMenu) {
                                        case 2:
                                            if (!MusicPlayer.isMuted() && MusicPlayer.getVolume() != 0) {
                                                soundVolume = MusicPlayer.getVolume() / 25;
                                                break;
                                            }
                                            soundVolume = 0;
                                            break;
                                        case 3:
                                            popup = ScrollText.create(Share.helpText, -1, -1, 160, 210);
                                            popup.color = 0;
                                            popup.x = 45;
                                            popup.y = 55 + GraphicsUtil.lineHeight;
                                            break screens;
                                        default:
                                            break screens;
                                    }
                                }
                            }
                        }
                        return;
                    }
                case 8:
                    {
                        textOffsetY = 0;
                        inputTimer.reset();
                        // The mall reads the key argument: 1 or 131072 to buy, 2 and 4 to move,
                        // 262144 to go back.
                        switch (key) {
                            case 1:
                            case 131072:
                                // Each entry checks its Share.isFeePaid ids; a locked entry calls
                                // chargePoint and returns, an unlocked one falls through to the
                                // toast below.
                                if (!shopPurchased) {
                                    switch (shopIndex) {
                                        case 0:
                                            if (!Share.isFeePaid(7)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 1:
                                            if (!Share.isFeePaid(0)) {
                                                chargePoint();
                                                return;
                                            }
                                            if (!Share.isFeePaid(1)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 2:
                                            chargePoint();
                                            return;
                                        case 3:
                                            if (!Share.isFeePaid(4)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 4:
                                            if (!Share.isFeePaid(8)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 5:
                                            if (!Share.isFeePaid(5)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 6:
                                            if (!Share.isFeePaid(12)) {
                                                if (Share.isFeePaid(101) && Share.isFeePaid(102)) {
                                                    Share.isFeePaid(103);
                                                }
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 7:
                                            if (!Share.isFeePaid(13)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 8:
                                            if (!Share.isFeePaid(14)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        case 9:
                                            if (!Share.isFeePaid(15)) {
                                                chargePoint();
                                                return;
                                            }
                                            break;
                                        // Entry 10 switches to the extra list starting at its
                                        // first entry.
                                        case 10:
                                            shopPurchased = true;
                                            shopIndex = 0;
                                            return;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Entries 0 to 3 of the extra list always call chargePoint.
                                    switch (shopIndex) {
                                        case 0:
                                            chargePoint();
                                            return;
                                        case 1:
                                            chargePoint();
                                            return;
                                        case 2:
                                            chargePoint();
                                            return;
                                        case 3:
                                            chargePoint();
                                            return;
                                        default:
                                            break;
                                    }
                                }
                                showToast("\u5df2\u8d2d\u4e70");
                                return;
                            case 2:
                                shopIndex--;
                                return;
                            case 4:
                                shopIndex++;
                                return;
                            // Back from the extra list returns to the main list; from the main
                            // list it leaves to the main menu, and a direct visit also leaves the
                            // game UI with the menu parked off screen.
                            case 262144:
                                shopIndex = 0;
                                if (shopPurchased) {
                                    shopPurchased = false;
                                    return;
                                }
                                openScreen(9);
                                if (directShop) {
                                    inGame = false;
                                    menuCursor = 0;
                                    menuY = screen.height;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 9:
                    {
                        // Only phase 2 reads keys, so input is ignored while the menu slides.
                        if (menuPhase == 2) {
                            if (InputHandler.isPressed(4100)) {
                                // Cursor wraps over 0..menuCount: 0 goes to 7 and 7 to 0.
                                menuCursor = menuCursor <= 0 ? menuCount : menuCursor - 1;
                                break;
                            }
                            if (InputHandler.isPressed(8448)) {
                                menuCursor = menuCursor >= menuCount ? 0 : menuCursor + 1;
                                break;
                            }
                            if (InputHandler.isPressed(65536)) {
                                // Cursor values map to screens with the same number.
                                switch (menuCursor) {
                                    case 0:
                                        openScreen(0);
                                        break;
                                    case 1:
                                        openScreen(1);
                                        break;
                                    case 2:
                                        openScreen(2);
                                        break;
                                    case 3:
                                        openScreen(3);
                                        break;
                                    case 4:
                                        // The skill screen stays locked, replaying its event
                                        // script, until event11100 is set or Share.isFeePaid(8)
                                        // holds; the skill list is read fresh each time it opens.
                                        if (game.gameVars.eval("event11100") == 0L && !Share.isFeePaid(8)) {
                                            game.runScript(Share.tips[1], null);
                                            break screens;
                                        }
                                        skillList = player.buildSkillMenu();
                                        openScreen(4);
                                        break;
                                    case 5:
                                        updateForgeRate();
                                        openScreen(5);
                                        break;
                                    case 6:
                                        openScreen(6);
                                        break;
                                    case 7:
                                        openScreen(7);
                                        break;
                                    case 8:
                                        directShop = false;
                                        openScreen(8);
                                        break screens;
                                    default:
                                        break screens;
                                }
                            } else if (InputHandler.isPressed(131072)) {
                                menuLimitY = screenHeight;
                                menuPhase = 3;
                            }
                        }
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Pairs with disableInput, which resets and pauses actionTimer and clears inputEnabled; this
     * resumes it and sets the flag only when the timer is paused with getRemaining() equal to
     * getDuration().
     */
    public final void enableInput() {
        if (actionTimer.isPaused() && actionTimer.getRemaining() == actionTimer.getDuration()) {
            actionTimer.resume();
            inputEnabled = true;
        }
    }

    /**
     * Keys for the dig dialog, active only while digDialogShown is set; both answers release
     * the player's touched rock and close the dialog, and option 0 digs at digTarget and draws the
     * dig's items first.
     */
    public final void handleDigKey(int key) {
        if (digDialogShown) {
            switch (key) {
                case 1:
                case 131072:
                    {
                        if (dialogSelected == 0) {
                            this.game.onBlockRemoved(digTarget);
                            this.game.luckyDraw();
                        }
                        this.game.player.clearTarget();
                        closeConfirmDialog();
                        digDialogShown = false;
                        return;
                    }
                case 2:
                    // Here the selection is clamped directly to 0 and 1.
                    dialogSelected = dialogSelected <= 0 ? 0 : dialogSelected - 1;
                    return;
                case 4:
                    dialogSelected = dialogSelected > 0 ? 1 : dialogSelected + 1;
                    return;
                case 262144:
                    {
                        this.game.player.clearTarget();
                        closeConfirmDialog();
                        digDialogShown = false;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    // Lists the items that fit the selected slot and previews the highlighted one
    private Item previewEquipment() {
        // The candidate list comes from the bag category of equipSlot; equipNames and equipColors
        // are rebuilt for drawEquipment and equipCursor is clamped into them.
        Vector vector = null;
        if (equipSlot == 0) {
            vector = inventory.getHelmets();
        } else if (equipSlot == 1) {
            vector = inventory.getArmors();
        } else if (equipSlot == 2) {
            vector = inventory.getShoes();
        } else if (equipSlot == 3) {
            vector = inventory.getWeapons();
        }
        // No fitting item gives a toast and null, which callers take as leaving candidate mode
        // off.
        if (vector.size() <= 0) {
            showToast("\u65e0\u53ef\u66f4\u6362\u88c5\u5907");
            return null;
        }
        equipCount = vector.size();
        equipNames = new String[vector.size()];
        equipColors = new int[vector.size()];
        for (int index = 0; index < equipCount; index++) {
            equipNames[index] = ((Item) vector.elementAt(index)).id;
            equipColors[index] = ((Item) vector.elementAt(index)).colorTier;
        }
        equipCursor = equipCursor <= 0 ? 0 : equipCursor >= equipCount - 1 ? equipCount - 1 : equipCursor;
        Item item = (Item) vector.elementAt(equipCursor);
        // The highlighted item's equip script runs with the item and stats are recomputed before
        // it is returned as the preview.
        if (item != null) {
            game.runScript(item.getSecondaryText(), item);
            player.refreshStats();
            return item;
        }
        return null;
    }

    /**
     * Does nothing while the timer is already paused, so repeated calls keep the first pause.
     */
    public final void disableInput() {
        if (!actionTimer.isPaused()) {
            actionTimer.reset();
            actionTimer.pause();
            inputEnabled = false;
        }
    }

    /**
     * Per-frame animation of the main menu: slides the button stack in (phase 1) or out (phase 3)
     * and eases offsetY toward screen height minus panel height. On a 320 px screen with
     * panelHeight 240, offsetY goes 320, 240, 180, 135, 102, then snaps to 80.
     */
    public final void update() {
        if (currentScreen == 9) {
            switch (menuPhase) {
                case 1:
                    // menuY takes the first element returned by GraphicsUtil.computeOffsets; phase 2
                    // starts once it equals menuLimitY.
                    menuY = GraphicsUtil.computeOffsets(menuY, 0, menuLimitY, 0)[0];
                    if (menuY == menuLimitY) {
                        menuPhase = 2;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    menuY = GraphicsUtil.computeOffsets(menuY, 0, menuLimitY, 0)[0];
                    // When the slide-out ends, the game UI is left and the menu parked below the
                    // screen with the cursor at 0.
                    if (menuY == menuLimitY) {
                        inGame = false;
                        menuCursor = 0;
                        menuY = screenHeight;
                    }
                    break;
                default:
                    break;
            }
            if (offsetY > screen.height - panelHeight) {
                offsetY -= offsetY / 4;
                if (offsetY <= screen.height - panelHeight) {
                    offsetY = screen.height - panelHeight;
                }
            }
        }
    }

    /**
     * direction indexes arrowIcons 0 to 7 in the order they were loaded.
     */
    public final void drawArrow(Graphics graphics, int x, int y, int direction) {
        arrowIcons[direction].draw(graphics, gameImages, x, y, 0, 0, screen.width, screen.height, null);
    }

    private void drawToast(Graphics graphics) {
        if (blinkTimer.getRemaining() > 0L) {
            uiRenderer.drawLabel(graphics, toastText);
        }
    }

    /**
     * Draws a filled box with two outlines, placed by the MIDP anchor bits: 8 (RIGHT) or 1
     * (HCENTER) shift x, 32 (BOTTOM) or 2 (VCENTER) shift y. With 17 the box is centered on x with
     * its top at y.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height, int anchor) {
        int left = x - ((anchor & 8) != 0 ? width : (anchor & 1) != 0 ? width >> 1 : 0);
        int top = y - ((anchor & 0x20) != 0 ? height : (anchor & 2) != 0 ? height >> 1 : 0);
        graphics.setClip(left, top, width, height);
        graphics.setColor(16777136);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(10051366);
        graphics.drawRect(left + 1, top + 1, width - 3, height - 3);
        graphics.setColor(16772687);
        graphics.drawRect(left, top, width, height);
    }

    /**
     * Draws a 1 px track and a 10 px thumb only when total reaches visible; the thumb sits at y +
     * position·(height-10)/total, so position 3 of 6 in a 60 px bar lands 25 px down.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int position, int total, int visible, int color) {
        if (total >= visible) {
            graphics.setClip(x - 2, y, 5, height);
            graphics.setColor(5186051);
            graphics.fillRect(x, y, 1, height);
            graphics.fillRect(x - 2, y + position * (height - 10) / total, 5, 10);
        }
    }

    /**
     * Sizes a panel from the option frames and the question text, centers it near centerX and
     * centerY, and stacks the options vertically with a highlight on the selected one. Nothing is
     * drawn unless dialogShown.
     */
    private void drawConfirmDialog(Graphics graphics, String text, Frame[] options, int selected, int centerX, int centerY, int style) {
        if (dialogShown) {
            dialogSelected = dialogSelected >= dialogOptionCount - 1 ? dialogOptionCount - 1 : dialogSelected <= 0 ? 0 : dialogSelected;
            // The shift binds after the addition, so this is twice the sum: a 20 px frame with a 4
            // px margin gives 48; a wider next option replaces it.
            int optionsWidth = options[0].width + Share.systemBoxMaxHMargin << 1;
            for (int index = 0; index < options.length - 1; index++) {
                if (options[index].width < options[index + 1].width) {
                    optionsWidth = options[index + 1].width + Share.systemBoxMaxHMargin << 1;
                }
            }
            // One row more than the options, each frame height plus 2, plus padding on both sides:
            // two 16 px options with padding 4 give 62.
            int optionsHeight = (options.length + 1) * (options[0].height + 2) + (Share.systemBoxMaxVMargin << 1);
            // Text width is estimated as one wide character width per char plus the margin; the
            // panel takes whichever of text or options is wider.
            int textWidth = text.length() * charWidth + Share.systemBoxMaxHMargin;
            int textHeight = lineHeight + Share.systemBoxMinVMargin;
            int boxWidth = optionsWidth > textWidth ? optionsWidth : textWidth;
            int left = centerX + 5 - (boxWidth + 10 >> 1);
            int top = centerY - (optionsHeight >> 1);
            uiRenderer.drawDialogBox(graphics, left - 2, top, optionsWidth > textWidth ? optionsWidth : textWidth,
                    optionsHeight + textHeight, Share.systemBoxBgColor, 0);
            graphics.setClip(left, top, optionsWidth > textWidth ? optionsWidth : textWidth, optionsHeight + textHeight);
            graphics.setColor(0);
            graphics.drawString(text, left + 2 + Share.systemBoxMinVMargin, top + Share.systemBoxMinVMargin, 20);
            int optionX = left + (boxWidth >> 1) - 5;
            int optionY = top + Share.systemBoxMinVMargin + textHeight;
            // Options are spread evenly over the height minus padding, starting below the text
            // line.
            int step = (optionsHeight - (Share.systemBoxMinVMargin << 1)) / (options.length + 1);
            for (int index = 0; index < options.length; index++) {
                optionY += step;
                if (index == selected) {
                    drawHighlight(graphics, optionX - options[index].width / 2 - 10, optionY - options[index].height / 2 - 2,
                            options[index].width + 20, options[index].height + 5, 20);
                }
                // Frames without an offset are centered on optionX and optionY; frames with one
                // are drawn from that point with their offset.
                if (options[index].offsetX == 0 && options[index].offsetY == 0) {
                    options[index].draw(graphics, gameImages, optionX - options[index].width / 2, optionY - options[index].height / 2,
                            optionX - options[index].width / 2 + options[index].offsetX,
                            optionY - options[index].height / 2 + options[index].offsetY,
                            options[index].width, options[index].height, null, null);
                } else {
                    options[index].draw(graphics, gameImages, optionX, optionY, optionX + options[index].offsetX,
                            optionY + options[index].offsetY, options[index].width, options[index].height, null, null);
                }
            }
        }
    }

    /**
     * Opens the shop on its buy/sell chooser, hiding the game UI, and finds the first category
     * with items for the buy list.
     */
    public final void openShop(ItemStore shopList, boolean direct) {
        this.shopList = shopList;
        buttonLabels = new String[]{"\u8d2d\u4e70", "\u5356\u51fa"};
        dialogShown = false;
        inGame = false;
        choicePanelShown = false;
        shopPanelShown = true;
        dialogFlag = true;
        buttonIndex = 0;
        panelWidth = 100;
        panelHeight = 70;
        int tab = 0;
        int size;
        // Stops at the first non-empty category, or at 3 when none has items: sizes 0, 0, 5 give
        // tab 2.
        do {
            size = shopList.getBucket(tab).size();
            defaultTab = tab;
            tab++;
        } while (size <= 0 && tab < 4);
    }

    /**
     * Opens the two-button choice panel; handleChoiceKey runs leftAction or rightAction by the
     * highlighted button.
     */
    public final void showChoice(String leftLabel, String leftAction, String rightLabel, String rightAction) {
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        buttonLabels = new String[]{leftLabel, rightLabel};
        dialogShown = false;
        inGame = false;
        shopPanelShown = false;
        choicePanelShown = true;
        choicePending = false;
        buttonIndex = 0;
        panelWidth = 100;
        panelHeight = 70;
    }

    /**
     * Only prints a marker line; the mall calls it for every locked or always-charged entry.
     */
    public static void chargePoint() {
        System.out.println("===================\u6e38\u620f\u8ba1\u8d39\u70b9");
    }

    public final void clearPause() {
        paused = false;
        pauseFlag = false;
    }
}
