/*
 * Runs the in-game menu layer: a main menu that slides up from the bottom, the sub-screens it
 * opens (stats, point charts, bag, equipment, skill key binding, crafting, branch list, system
 * pages, shop), and separate buy/sell, two-option, quantity and dig-confirmation overlays. The
 * field screen picks the sub-screen; openScreen sets it and its layout, update animates the menu
 * slide, and paint draws whatever the mode flags select. handleInput, handleKey, handleCommand and
 * handleDigKey turn keys into state changes for the menu, the item-list shop flow, the option
 * prompt and the dig dialog. Key handlers mostly just move cursors, and the draw methods later
 * clamp or wrap them, so a cursor can be out of range until the next paint. Draw methods also
 * compute state the handlers read next, such as selectedItem, itemCount, caveSelected and
 * subCursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.game.engine.sprite.Frame;
import lib.game.engine.sprite.SpriteFactory;
import lib.game.engine.sprite.Widget;
import lib.game.engine.system.Display;
import lib.game.engine.system.Timer;
import lib.game.engine.util.ResourceLoader;
import lib.game.engine.util.StringUtil;

public final class GameUI implements GameData {
    /**
     * Image atlas passed to every Frame.draw and Renderer.drawNumber call made here.
     */
    private Image[] images;
    /**
     * Eight widgets indexed by the direction argument of drawArrow, so valid directions run from 0
     * to 7; each is reset right after creation.
     */
    private Widget[] arrowButtons;
    /**
     * Main-menu buttons drawn stacked on screen 9; the menu cursor indexes this array, and
     * menuCount is set to its last index.
     */
    private Widget[] attrButtons;
    private Widget statsPanel;
    /**
     * Five page frames for screen 7, indexed by pageIndex, which cycles from 0 to pageCount (4)
     * and so covers every entry.
     */
    private Widget[] gameMenuButtons;
    /**
     * Content frames for an opened screen-7 page; when pageIndex is 4, past the end of this array,
     * paint shows the return prompt instead.
     */
    private Widget[] panelButtons;
    private Widget bloodPanel;
    /**
     * Used by drawBloodPanel as the marker frame drawn over each unlocked point of the current
     * chart.
     */
    private Widget caveTab;
    /**
     * Drawn by drawBloodPanel at the currently selected point while bloodMode has bit 1 set.
     */
    private Widget caveButton;
    private Widget bagTab;
    private Widget equipTab;
    private Widget skillTab;
    private Widget dirKeyButton;
    /**
     * One widget reused for every key-binding badge; its state is switched to 1 for the
     * highlighted entry and to 0 otherwise just before each draw, so the frame fetched after
     * setState reflects that choice.
     */
    private Widget skillButtonTab;
    /**
     * Icons indexed by the skill number parsed from the first "|" field of a caveEntries line, so
     * those numbers must stay between 0 and 9.
     */
    private Widget[] skillButtons;
    private Widget spiritTab;
    private Widget taskTab;
    private Widget shopTab;
    /**
     * Twelve glyphs: digits 0 to 9 at their own index, then the percent sign at PERCENT_INDEX and
     * the slash at SLASH_INDEX.
     */
    private Widget[] digitGlyphs;
    private Widget[] whiteDigitGlyphs;
    /**
     * Only ten digit glyphs, so numbers drawn with this set cannot use the percent or slash slots.
     */
    private Widget[] whiteEdgeDigitGlyphs;
    /**
     * Slot indices placed right after the ten digits in digitGlyphs and whiteDigitGlyphs; they are
     * out of range for whiteEdgeDigitGlyphs.
     */
    private static byte PERCENT_INDEX = 10;
    private static byte SLASH_INDEX = 11;
    /**
     * The two frames every yes/no dialog in this class is built from; each confirm handler acts
     * only when dialogIndex is 0, the first of the pair.
     */
    private Widget[] yesNoButtons;
    private Frame[] dialogOptions;
    private Frame plusButton;
    private Frame minusButton;
    /**
     * Highlighted dialog option. Key handlers step it without bounds and drawDialog clamps it to
     * 0..dialogOptionCount-1 on the next paint; handleDigKey clamps it itself.
     */
    private int dialogIndex;
    private int dialogOptionCount = 2;
    private Renderer renderer;
    /**
     * Size of the option panels. openScreen, onMenuChange, openShop, openOptionMenu and handleKey
     * set it, and update uses panelHeight to compute the resting value of offsetY.
     */
    private int panelWidth = 45;
    private int panelHeight = 180;
    /**
     * Current sub-screen code. paint and handleInput switch on it; 110 and 120 are the buy and
     * sell item lists, and the constructor leaves it at 999, which matches no branch, so nothing
     * menu-related is drawn until openScreen runs.
     */
    private int screen = 9;
    /**
     * Set by openScreen; update eases offsetY while screen is 9.
     */
    private int offsetX;
    private int offsetY;
    private int scrollSpeed;
    /**
     * Volume step from 0 to 4; the sound volume is always set to soundLevel * 25, so step 4 gives
     * 100 and 0 mutes.
     */
    private int soundLevel = 4;
    /**
     * Units to buy or sell. It becomes 1 when the picker opens, stays within 1..99 for buying or
     * 1..getSellCount for selling, and returns to 0 whenever the picker closes.
     */
    private int quantity;
    private boolean quantityOpen;
    /**
     * Set together with messageOpen by showDialog and cleared by closeDialog; drawDialog draws
     * only while it is true.
     */
    public boolean dialogOpen;
    /**
     * paint draws the menu screens and handleInput acts only while this is true; update clears it
     * when the slide-out ends, and openShop and openOptionMenu clear it too.
     */
    public boolean menuActive;
    private boolean busy;
    /**
     * paint tests showingList first, then showingInfo, then menuActive, so only one of these
     * layers is drawn per frame.
     */
    public boolean showingList;
    public boolean showingInfo;
    /**
     * Within showingList, true shows the two-option buy/sell panel and false shows the item list;
     * handleKey branches on it the same way.
     */
    private boolean shopMode;
    private boolean infoMode;
    private boolean messageOpen;
    /**
     * One string per line of /prayer.str, indexed by bloodIndex in drawBloodPanel, so the file
     * needs at least four lines.
     */
    private String[] prayerTexts;
    private String dialogTitle;
    /**
     * Text drawn by drawMessage while shortTimer reports a positive elapsed time; showMessage sets
     * it and restarts the timer.
     */
    private String statusMessage;
    /**
     * Created with 1000 and 10000 ms. shortTimer times status messages; longTimer paces
     * description auto-scroll in drawTextBlock and drawItemList.
     */
    private Timer shortTimer;
    private Timer longTimer;
    private Display display;
    private int lineHeight;
    private int charWidth;
    private Hero player;
    private Inventory bagItems;
    private Inventory shopItems;
    /**
     * Supplies scripts, session flags, dig actions and the key buffer cleared after the dig
     * dialog.
     */
    private GameCore gameCore;
    /**
     * True while the dig confirmation dialog is up; paint then draws the dialog and handleDigKey
     * only acts while it is set.
     */
    public boolean digConfirm;
    private int digTarget;
    /**
     * 500 ms timer gating handleInput through tickCommand and releaseInput.
     */
    private Timer inputTimer;
    /**
     * Inventory tab 0..3. Handlers may push it to -1 or past 3; paint and drawItemList clamp it
     * before use.
     */
    private int tabIndex;
    private int itemCursor;
    /**
     * False means left/right keys switch tabs; true means the cursor and the use, equip, buy or
     * sell steps are active.
     */
    private boolean itemSelected;
    /**
     * Clamped to 0..2 in tickInput; 0 selects the boostOne/boostThree pair and any other value the
     * boostTwo/boostFour pair.
     */
    private int statMode;
    private int speed = 5;
    /**
     * Equipment slot row on screen 3: 0 head, 1 body, 2 foot, 3 weapon, matching both the row
     * order in drawEquipPanel and the lists chosen in chooseEquip.
     */
    private int equipSlot;
    /**
     * Set when equipping from the bag so that backing out of screen 3 returns to the bag (screen
     * 2) instead of the main menu.
     */
    private boolean equipFlag;
    /**
     * When true, screen 3 lists candidate items for equipSlot instead of the four slots.
     */
    private boolean editingEquip;
    /**
     * equipCount, equipNames and equipColors are a snapshot of the candidate list rebuilt by each
     * chooseEquip call.
     */
    private int equipCount;
    private String[] equipNames;
    private int[] equipColors;
    private int equipCursor;
    /**
     * Candidate under the cursor; drawEquipStats previews stats with it, and a null value shows
     * the current stats.
     */
    private Item equipChoice;
    /**
     * Screen-6 list cursor. Row 0 is the class entry and rows 1..caveCount are branches, so the
     * cursor is clamped to 0..caveCount.
     */
    private int caveCursor;
    /**
     * Number of branch rows; drawCavePanel raises it while counting, and only the back key on
     * screen 6 resets it to 0.
     */
    private int caveCount = 0;
    /**
     * Branch index of the row under caveCursor, found during drawing and used for that row's
     * description.
     */
    private int subCursor;
    /**
     * Size of the current tab's list, refreshed by paint in the item-list mode; handleKey reads it
     * to decide whether selection can start.
     */
    private int itemCount;
    /**
     * Item under the cursor as of the last paint, or null when the tab is empty; the buy and sell
     * steps of handleKey act on it.
     */
    private Item selectedItem;
    private int screenWidth;
    private int screenHeight;
    private int menuCursor;
    private int menuCount;
    /**
     * Menu slide phase: 1 sliding in, 2 resting and accepting keys, 3 sliding out.
     */
    private int menuState;
    /**
     * menuY is the current top of the button stack and menuTargetY the position update moves it
     * toward.
     */
    private int menuY;
    private int menuTargetY;
    private int shopCursor;
    /**
     * Switches drawShopList between its two name tables and changes which row rules handleInput
     * applies.
     */
    private boolean shopSecondPage;
    /**
     * Crafting list: craftCount names, craftRows visible rows, craftScroll the first visible row
     * and craftIndex the selection.
     */
    private int craftCount;
    private int craftRows;
    private int craftSubOffset;
    private int craftScroll;
    private int craftIndex;
    /**
     * Bit flags: 1 list view, 2 ingredient table, 4 crafting allowed. The values used are 9
     * (list), 2 (table, short of materials) and 6 (table, ready to craft).
     */
    private int craftState;
    /**
     * Wrapped text, current top line and pixel offset for drawScrollText; a null wrappedLines
     * makes the next call re-wrap and restart.
     */
    private String[] wrappedLines;
    private int scrollPixel;
    private int scrollLine;
    /**
     * Parallel arrays for the selected recipe: ingredient name, required count, count in the bag
     * and text color; built on confirm and dropped by resetFlags.
     */
    private String[] craftIngredients;
    private String[] craftRequired;
    private String[] craftHave;
    private int[] craftColors;
    /**
     * Lines of the form "skillNumber|name" from player.getSkillList, loaded right before screen 4
     * is opened.
     */
    private String[] caveEntries;
    /**
     * Skill number of the row under caveRow, parsed during drawSpiritPanel and read by the
     * screen-4 confirm handler.
     */
    private int caveSelected;
    /**
     * Pixel offset (zero or negative) of auto-scrolling description text, shared by drawTextBlock
     * and drawItemList and zeroed by many handlers.
     */
    private int textScroll;
    private int caveRow;
    private int caveSlot;
    /**
     * Bit 1 set means screen 4 is choosing one of six binding slots for the selected skill.
     */
    private int caveMode;
    /**
     * Chart 0..3 on screen 1; charts 0 and 2 have six points and charts 1 and 3 have four.
     */
    private int bloodIndex;
    /**
     * Bit 1 set means the cursor moves between points of the chart rather than between charts.
     */
    private int bloodMode;
    private int bloodPoint;
    /**
     * Bit 1 set means the screen-7 page at pageIndex is open; pageCursor moves within it.
     */
    private int spiritMode;
    private int pageIndex;
    private int pageCursor;
    private byte pageCount;
    /**
     * Help text viewer created when page 3 opens; while non-null, screen-7 input goes to it.
     */
    private ScrollableText spiritPopup;
    private String[] menuLabels;
    /**
     * endingShown shows the score prompt; a non-null endingText takes priority and is shown
     * instead.
     */
    private boolean endingShown;
    String endingText;
    /**
     * Set by tickCommand and cleared by releaseInput; handleInput ignores keys while it is false.
     */
    private boolean inputActive;
    /**
     * When true, leaving the shop ends the menu at once instead of returning to the main menu;
     * choosing the shop from the menu sets it false.
     */
    public boolean closeAfterShop;
    /**
     * Two labels for the buy/sell panel or the option prompt; handleKey and handleCommand wrap
     * optionIndex by its length.
     */
    private String[] optionLabels;
    private int optionIndex;
    /**
     * First non-empty tab of the shop stock, found by openShop and used as the starting tab of the
     * buy list.
     */
    private int shopTabIndex;
    /**
     * Scripts run by handleCommand for the first and second option of openOptionMenu.
     */
    private String option1;
    private String option2;
    private boolean pendingFlag;

    public GameUI(SpriteFactory spriteFactory, Image[] images, GameCore gameCore, Hero hero) {
        String[] tabNames = {"\u5c5e\u6027", "\u4fee\u4e3a", "\u9053\u5177", "\u88c5\u5907", "\u62db\u6570", "\u953b\u9020",
                "\u4efb\u52a1", "\u7cfb\u7edf"};
        this.textScroll = 0;
        this.pageCount = 4;
        this.menuLabels = new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        String[] saveMenuLabels = {this.menuLabels[0], this.menuLabels[1], this.menuLabels[2]};

        // Errors while building widgets or reading /prayer.str are passed to display.reportError
        // instead of ending construction.
        try {
            this.gameCore = gameCore;
            this.images = images;
            this.player = hero;
            this.display = Display.getInstance();
            this.renderer = GameData2.getRenderer();
            this.screenWidth = this.display.width;
            this.screenHeight = this.display.height;
            this.charWidth = Draw.charWidth;
            this.lineHeight = Draw.lineHeight;
            this.shortTimer = new Timer(1000L);
            this.longTimer = new Timer(10000L);
            this.shortTimer.enable();
            this.inputTimer = new Timer(500L);
            this.yesNoButtons = new Widget[2];
            this.yesNoButtons[0] = spriteFactory.createWidget("\u662f");
            this.yesNoButtons[1] = spriteFactory.createWidget("\u5426");
            this.plusButton = spriteFactory.createWidget("+").getSprite().getFrame();
            this.minusButton = spriteFactory.createWidget("-").getSprite().getFrame();
            this.digitGlyphs = new Widget[12];
            this.whiteDigitGlyphs = new Widget[12];
            this.whiteEdgeDigitGlyphs = new Widget[10];

            // Only digits 0 to 9 are filled here; slots 10 and 11 of the first two arrays are
            // filled just after the loop.
            for (int i = 0; i < 10; i++) {
                this.digitGlyphs[i] = spriteFactory.createWidget("" + i);
                this.whiteDigitGlyphs[i] = spriteFactory.createWidget("\u767d_" + i);
                this.whiteEdgeDigitGlyphs[i] = spriteFactory.createWidget("\u767d\u8fb9_" + i);
            }

            this.whiteDigitGlyphs[PERCENT_INDEX] = spriteFactory.createWidget("\u767d_%");
            this.whiteDigitGlyphs[SLASH_INDEX] = spriteFactory.createWidget("\u767d_/");
            this.digitGlyphs[PERCENT_INDEX] = spriteFactory.createWidget("%");
            this.digitGlyphs[SLASH_INDEX] = spriteFactory.createWidget("/");
            this.attrButtons = new Widget[8]; //主菜单
            this.attrButtons[0] = spriteFactory.createWidget("\u5c5e\u6027");
            this.attrButtons[1] = spriteFactory.createWidget("\u7ecf\u8109");
            this.attrButtons[2] = spriteFactory.createWidget("\u80cc\u5305");
            this.attrButtons[3] = spriteFactory.createWidget("\u88c5\u5907");
            this.attrButtons[4] = spriteFactory.createWidget("\u62db\u5f0f");
            this.attrButtons[5] = spriteFactory.createWidget("\u5408\u6210");
            this.attrButtons[6] = spriteFactory.createWidget("\u4efb\u52a1");
            this.attrButtons[7] = spriteFactory.createWidget("\u7cfb\u7edf");
            // menuCount is the last valid menuCursor; the main-menu keys wrap between 0 and this
            // value.
            menuCount = attrButtons.length - 1;
            // Must run after attrButtons is filled and screenHeight is set, since it measures the
            // buttons and places the stack against the screen bottom.
            initMenuLayout();
            this.statsPanel = spriteFactory.createWidget("\u5c5e\u6027\u754c\u9762");
            this.bloodPanel = spriteFactory.createWidget("\u7ecf\u8109\u56fe"); //修为
            this.caveTab = spriteFactory.createWidget("\u7a74\u9053");
            this.caveButton = spriteFactory.createWidget("\u7a74\u9053\u6309\u94ae");
            this.bloodIndex = 0;
            this.resetBloodState();
            this.equipTab = spriteFactory.createWidget("\u88c5\u5907\u6807\u7b7e"); //装备
            this.bagTab = spriteFactory.createWidget("\u80cc\u5305\u6807\u7b7e"); //背包
            this.skillTab = spriteFactory.createWidget("\u62db\u5f0f\u6807\u7b7e");
            this.dirKeyButton = spriteFactory.createWidget("\u65b9\u5411\u952e\u9009\u62e9\u6309\u952e");
            this.skillButtonTab = spriteFactory.createWidget("\u6280\u80fd\u6309\u94ae\u6807\u7b7e");
            this.skillButtons = new Widget[10];
            this.skillButtons[0] = spriteFactory.createWidget("\u666e\u901a\u653b\u51fb");
            this.skillButtons[1] = spriteFactory.createWidget("\u592a\u865a\u5251\u6cd5");
            this.skillButtons[2] = spriteFactory.createWidget("\u75be\u98ce\u63a0\u5f71");
            this.skillButtons[3] = spriteFactory.createWidget("\u88c2\u7a7a\u65a9\u661f");
            this.skillButtons[4] = spriteFactory.createWidget("\u9668\u661f\u4e03\u5251");
            this.skillButtons[5] = spriteFactory.createWidget("\u5929\u6d77\u4e00\u7ebf");
            this.skillButtons[6] = spriteFactory.createWidget("\u6012\u96f7\u72c2\u6d9b");
            this.skillButtons[7] = spriteFactory.createWidget("\u9b54\u5f71\u8ffd\u9b42");
            this.skillButtons[8] = spriteFactory.createWidget("\u60ac\u5251\u7edd\u6740");
            this.skillButtons[9] = spriteFactory.createWidget("\u5251\u50b2\u4e5d\u9704");
            this.caveRow = 0;
            this.spiritTab = spriteFactory.createWidget("\u7075\u5668\u6807\u7b7e"); //灵器
            this.taskTab = spriteFactory.createWidget("\u4efb\u52a1\u6807\u7b7e"); //任务
            this.gameMenuButtons = new Widget[5]; //系统（游戏管理界面）
            this.gameMenuButtons[0] = spriteFactory.createWidget("\u4fdd\u5b58\u6e38\u620f");
            this.gameMenuButtons[1] = spriteFactory.createWidget("\u8bfb\u53d6\u6e38\u620f");
            this.gameMenuButtons[2] = spriteFactory.createWidget("\u6e38\u620f\u8bbe\u7f6e");
            this.gameMenuButtons[3] = spriteFactory.createWidget("\u6e38\u620f\u5e2e\u52a9");
            this.gameMenuButtons[4] = spriteFactory.createWidget("\u9000\u51fa\u6e38\u620f");
            this.panelButtons = new Widget[4];
            this.panelButtons[0] = spriteFactory.createWidget("\u4fdd\u5b58\u754c\u9762");
            this.panelButtons[1] = spriteFactory.createWidget("\u8f7d\u5165\u754c\u9762");
            this.panelButtons[2] = spriteFactory.createWidget("\u8bbe\u7f6e\u754c\u9762");
            this.panelButtons[3] = spriteFactory.createWidget("\u5e2e\u52a9\u754c\u9762");
            this.resetSpiritState();
            this.shopTab = spriteFactory.createWidget("\u5546\u57ce\u6807\u7b7e"); //商城
            this.arrowButtons = new Widget[8]; //箭头按钮
            this.arrowButtons[0] = spriteFactory.createWidget("\u7bad\u5934\u4e0a");
            this.arrowButtons[1] = spriteFactory.createWidget("\u7bad\u5934\u4e0b");
            this.arrowButtons[2] = spriteFactory.createWidget("\u7bad\u5934\u5de6");
            this.arrowButtons[3] = spriteFactory.createWidget("\u7bad\u5934\u53f3");
            this.arrowButtons[4] = spriteFactory.createWidget("\u7bad\u5934\u5de6\u4e0a");
            this.arrowButtons[5] = spriteFactory.createWidget("\u7bad\u5934\u53f3\u4e0a");
            this.arrowButtons[6] = spriteFactory.createWidget("\u7bad\u5934\u5de6\u4e0b");
            this.arrowButtons[7] = spriteFactory.createWidget("\u7bad\u5934\u53f3\u4e0b");
            this.arrowButtons[0].reset();
            this.arrowButtons[1].reset();
            this.arrowButtons[2].reset();
            this.arrowButtons[3].reset();
            this.arrowButtons[4].reset();
            this.arrowButtons[5].reset();
            this.arrowButtons[6].reset();
            this.arrowButtons[7].reset();
            // Array sized from the resource's line count, then filled line by line by index.
            this.prayerTexts = new String[ResourceLoader.getLineCount("/prayer.str")];

            for (int i = 0; i < this.prayerTexts.length; i++) {
                this.prayerTexts[i] = ResourceLoader.readLine("/prayer.str", i);
            }
        } catch (Exception ex) {
            this.display.reportError(ex, "GameUI()", 1);
        }
        // Done outside the try, so the bag is wired even when widget loading failed.
        this.bagItems = this.player.getBagItems();
        this.screen = 999;
    }

    /**
     * Starts the slide-in: the stack begins just below the screen and targets a position leaving 8
     * px below it. Example: eight 25-px buttons on a 240-px screen give 240 - 200 - 8 = 32. State
     * 1 tells update to animate.
     */
    private void initMenuLayout() {
        int totalHeight = attrButtons.length * attrButtons[0].getSprite().getFrame().height;
        menuY = screenHeight;
        menuTargetY = screenHeight - totalHeight - 8;
        menuCursor = 0;
        menuState = 1;
    }

    /**
     * Returns from a sub-screen to the main menu, closing the option panels and running follow-up
     * scripts for options 1 and 4. Unlike openScreen(9), it sets screen directly and does not
     * restart the slide-in, so the menu reappears where it is.
     */
    private void onMenuChange(int option) {
        showingList = false;
        showingInfo = false;
        panelWidth = 45;
        panelHeight = 240;

        switch (option) {
            case 1:
                bloodIndex = 0;
                resetBloodState();
                // The "=1" form is issued before the script only when event11000 reads 0, and the
                // "=0" form right after, so the script runs with that setting in place only in
                // that case.
                if (gameCore.session.flag("event11000") == 0) gameCore.session.flag("event11110=1");
                gameCore.runScript(GameData2.scripts[0], null);
                gameCore.session.flag("event11110=0");
                break;
            case 4:
                longTimer.reset();
                longTimer.stop();
                resetCaveState(true);
                gameCore.runScript(GameData2.scripts[1], null);
                break;
            default:
                break;
        }
        screen = 9;
    }

    /**
     * Draws the shop catalog centered on screen: four 20-px rows of names, a scroll bar, then the
     * wrapped description of the selected entry. Each entry is "name$description" split on "$".
     */
    private void drawShopList(Graphics g) {
        Frame frame = shopTab.getSprite().getFrame();
        int centerX = (display.width - frame.width) / 2;
        int centerY = (display.height - frame.height) / 2;
        int width = frame.width;
        int height = frame.height;

        frame.draw(g, images,
                centerX, centerY,
                centerX + frame.offsetX,
                centerY + frame.offsetY,
                width, height,
                null, null);

        int listX = centerX + 31;
        int listY = centerY + 30;
        String[] items = shopSecondPage ? GameData2.shopNamesA : GameData2.shopNamesB;

        g.setClip(centerX, centerY, width, height);
        // Clamps the cursor to the list, then picks the first visible row so the cursor stays in
        // the bottom row of four. Example: cursor 6 gives start 3 and rows 3 to 6.
        shopCursor = (shopCursor <= 0) ? 0
                : (shopCursor >= items.length - 1)
                        ? items.length - 1
                        : shopCursor;
        int start = (shopCursor > 3)
                ? shopCursor - 3
                : 0;

        for (int count = 0; start < items.length && count < 4; start++, count++) {
            String[] parts = StringUtil.split(items[start], "$");

            if (start == shopCursor) {
                g.setColor(12490862);
                g.fillRect(listX - 5, listY - 2 + count * 20, width - 50, 20);
            }

            g.setColor(0);
            Renderer.drawText(g, 10072237, parts[0], listX, listY + count * 20, 20);
        }

        // minMax 2 shows the bar only when the list has three or more entries.
        drawScrollBar(g, centerX + width - 15, listY, 5, 75, shopCursor, items.length - 1, 2, 5186051);

        int descX = centerX + 22;
        int descY = centerY + 130;

        g.setClip(centerX, centerY, width, height);

        String[] parts = StringUtil.split(items[shopCursor], "$");
        String[] descLines = StringUtil.wrap(
                parts[1],
                width - 35,
                GameData2.font
        );

        // Three description lines are visible; longer text is auto-scrolled by drawTextBlock.
        drawTextBlock(g, descX + 3, descY, width, lineHeight, descLines, 3);
    }

    /**
     * Draws screen 3 at panel origin (40, -40): stats previewed with equipChoice, then either the
     * four slot rows or the candidate list for the slot.
     */
    private void drawEquipPanel(Graphics g) {
        Frame panel = this.equipTab.getSprite().getFrame();
        int width = panel.width;
        int height = panel.height;

        panel.draw(g, images, 40, -40, 0, 0, 320, 240, null, null);
        drawEquipStats(g, 40, -40, this.equipChoice);

        g.setClip(40, -40, width, height);

        if (!this.editingEquip) {
            // The slot cursor wraps: -1 becomes 3 and 4 becomes 0.
            this.equipSlot = this.equipSlot < 0 ? 3
                    : this.equipSlot > 3 ? 0 : this.equipSlot;
            g.setColor(12490862);
            g.fillRect(85, 33 + this.equipSlot * 20 + 5, width - 35, 20);
            g.setClip(40, -40, width, height);

            String headName = player.getHead() != null ? player.getHead().name : "没有装备";
            // Empty slots use color 0 and the fixed placeholder text; filled slots use the item's
            // colorIndex into GameData2.colors.
            Renderer.drawText(g, player.getHead() != null ? GameData2.colors[player.getHead().colorIndex] : 0,
                    "头部：" + headName, 95, 40, 20);

            String bodyName = player.getBody() != null ? player.getBody().name : "没有装备";
            Renderer.drawText(g, player.getBody() != null ? GameData2.colors[player.getBody().colorIndex] : 0,
                    "身体：" + bodyName, 95, 60, 20);

            String footName = player.getFoot() != null ? player.getFoot().name : "没有装备";
            Renderer.drawText(g, player.getFoot() != null ? GameData2.colors[player.getFoot().colorIndex] : 0,
                    "足部：" + footName, 95, 80, 20);

            String weaponName = player.getWeapon() != null ? player.getWeapon().name : "没有装备";
            Renderer.drawText(g, player.getWeapon() != null ? GameData2.colors[player.getWeapon().colorIndex] : 0,
                    "武器：" + weaponName, 95, 100, 20);

            g.setColor(0);
            // The label prefixes are drawn a second time at the same positions, with 0 as the
            // color argument, over the full lines drawn above.
            Renderer.drawText(g, 0, "头部：", 95, 40, 20);
            Renderer.drawText(g, 0, "身体：", 95, 60, 20);
            Renderer.drawText(g, 0, "足部：", 95, 80, 20);
            Renderer.drawText(g, 0, "武器：", 95, 100, 20);

        } else {
            // Unlike the slot rows, the candidate cursor clamps at both ends; the window of four
            // keeps it in the bottom row.
            this.equipCursor = this.equipCursor <= 0 ? 0
                    : this.equipCursor >= this.equipCount - 1 ? this.equipCount - 1 : this.equipCursor;
            int start = this.equipCursor > 3 ? this.equipCursor - 3 : 0;

            for (int end = 0; start < this.equipCount && end < 4; end++) {
                if (start == this.equipCursor) {
                    g.setColor(12490862);
                    g.fillRect(90, 33 + end * 20 + 5, width - 50, 20);
                }

                g.setColor(GameData2.colors[this.equipColors[start]]);
                Renderer.drawText(g, 0, this.equipNames[start], 95, 35 + end * 20 + 5, 20);
                ++start;
            }

            // minMax 4 shows the bar only when there are five or more candidates.
            drawScrollBar(g, width + 40 - 10, 35, 5, 80, this.equipCursor, this.equipCount - 1, 4, 5186051);
        }

    }

    /**
     * Draws screen 6: the class entry as row 0, then one row per branch whose branchLevels value
     * is 1, with the description of the highlighted row below.
     */
    private void drawCavePanel(Graphics g) {
        Frame panel = taskTab.getSprite().getFrame();
        int width = panel.width;
        int height = panel.height;

        Draw.fillArea(g, 0, 0, 320, 240);
        panel.draw(g, images, 40, -40, 0, 0, 320, 240, null, null);

        g.setClip(40, -40, width, height);

        // Clamped before the rows are counted, so on the first frame caveCount is still 0 and the
        // cursor is forced to 0.
        caveCursor = (caveCursor >= caveCount) ? caveCount
                : (caveCursor < 0) ? 0 : caveCursor;
        // Shifts all rows up 20 px for each step past row 2, keeping the cursor within a three-row
        // window.
        int offsetY = (caveCursor > 2) ? -(caveCursor - 2) * 20 : 0;
        g.setColor(12490862);
        g.fillRect(95, offsetY + 43 + caveCursor * 20 + 5, width - 30, 20);
        g.setColor(0);
        String className = GameData2.classNames[this.player.getClassIndex()][0];

        g.setClip(108, 45, width, 60);
        int line = 0;

        for (int i = -1; i < GameData2.branchNames.length; i++) {
            if (i == -1) {
                g.setColor(0);
                g.drawString(className, 108, offsetY + 45 + line * 20 + 3, 20);
            } else if (player.branchLevels[i] == 1) {
                line++;

                // caveCount only grows here; with branches 1 and 4 active, rows become class,
                // branch 1, branch 4, caveCount reaches 2 and cursor 2 sets subCursor to 4.
                if (line >= caveCount) {
                    caveCount = line;
                }

                if (line == caveCursor) {
                    subCursor = i;
                }

                g.setColor(10072237);
                g.drawString(GameData2.branchNames[i][0] + "(\u652f\u7ebf)", 108, offsetY + 45 + line * 20 + 5, 20);
            }
        }

        g.setClip(40, -40, width, height);
        drawScrollBar(g, width + 40 - 10, 40 + 5, 5, 60, caveCursor, caveCount, 3, 5186051);

        String[] description;
        if (caveCursor == 0) {
            description = StringUtil.wrap(GameData2.classNames[this.player.getClassIndex()][1], width - 35, GameData2.font);
        } else {
            description = StringUtil.wrap(GameData2.branchNames[subCursor][1], width - 35, GameData2.font);
        }

        drawTextBlock(g, 91, 135, width, this.lineHeight, description, 3);
    }

    /**
     * Recomputes craftScroll after craftIndex moves. Moving above the window makes the selection
     * the top row. Otherwise, with scroll and index in range and craftSubOffset 0, the loop steps
     * craftScroll down craftRows times from craftIndex + 1, stopping at 0, giving max(0,
     * craftIndex - craftRows + 1). Example: rows 4, index 5 gives scroll 2; moving up to 4 then
     * gives 1, so the selection sits in the bottom row whenever it can.
     */
    private void updateCraftScroll() {
        if (this.craftIndex >= this.craftScroll && (this.craftIndex != this.craftScroll || this.craftSubOffset == 0)) {
            int index = this.craftIndex;
            int offset = this.craftSubOffset;
            int scroll = this.craftScroll;

            if (scroll >= 0 && scroll < this.craftCount && index >= 0 && index < this.craftCount && offset >= 0
                    && offset <= 0) {
                int remaining = this.craftRows;

                for (this.craftScroll = this.craftIndex + 1; remaining > 0; remaining--) {
                    --this.craftScroll;
                    if (this.craftScroll < 0) {
                        this.craftScroll = 0;
                        break;
                    }

                    if (remaining <= 0) {
                        this.craftSubOffset = 1 - remaining;
                        break;
                    }

                    this.craftSubOffset = 0;
                }

            }
        } else {
            this.craftScroll = this.craftIndex;
            this.craftSubOffset = 0;
        }
    }

    /**
     * Wraps the selection modulo craftCount. Example: count 6, index 0 and key 4096 give (0 - 1 +
     * 6) % 6 = 5.
     */
    private void moveCraftSelection(int key) {
        switch (key) {
            case 4096:
                this.craftIndex = (this.craftIndex - 1 + this.craftCount) % this.craftCount;
                this.updateCraftScroll();
                break;
            case 8192:
                this.craftIndex = (this.craftIndex + 1) % this.craftCount;
                this.updateCraftScroll();
                break;
            default:
                break;
        }

    }

    /**
     * Forces the next drawScrollText call to re-wrap its text and restart scrolling from the
     * bottom; used by the crafting and point-chart screens alike.
     */
    private void resetCraftList() {
        this.wrappedLines = null;
        this.scrollLine = 0;
        this.scrollPixel = 0;
    }

    /**
     * Credits-style vertical scroller. A call with no wrapped text only wraps it to w - 6 and
     * places it h pixels down, drawing nothing that frame. Later calls move it up 2 px per call,
     * drop the top line once it passes one lineHeight above the box, and restart from the bottom
     * after the last line.
     */
    private void drawScrollText(Graphics g, int startX, int startY, int w, int h, String text) {
        if (this.wrappedLines == null || this.scrollLine < 0 || this.scrollLine >= this.wrappedLines.length) {
            this.wrappedLines = Draw.wrapText(text, Draw.font, w - 6);
            this.scrollPixel = h;
        } else {
            Draw.fillArea(g, startX - 1, startY - (Draw.lineHeight >> 1) + 2, w + 2, h + 8);
            this.scrollPixel -= 2;
            if (this.scrollPixel < -Draw.lineHeight) {
                this.scrollPixel = 0;
                ++this.scrollLine;
                if (this.scrollLine >= this.wrappedLines.length) {
                    this.scrollLine = 0;
                    this.scrollPixel = h;
                }
            }

            for (int i = this.scrollLine; i < this.wrappedLines.length; ++i) {
                int y = startY + this.scrollPixel + (i - this.scrollLine) * Draw.lineHeight;
                // Lines in the band above the box or in the bottom lineHeight of it get a faded
                // color; inverting fadeColor's gray makes a line white at the edge and darker the
                // farther it is from that edge.
                if (y < startY) {
                    g.setColor(~fadeColor(y, startY - Draw.lineHeight, Draw.lineHeight));
                } else if (y > startY + h - Draw.lineHeight) {
                    g.setColor(~fadeColor(y, startY + h, Draw.lineHeight));
                } else {
                    // Same low 24 bits as the fully faded color, so text in the middle band
                    // matches the darkest fade.
                    g.setColor(-16777216);
                }

                if (y > startY + h) {
                    break;
                }

                g.drawString(this.wrappedLines[i], startX, y, 20);
            }

            Draw.fillArea(g, 0, 0, 320, 240);
        }
    }

    /**
     * Returns a gray with equal red, green and blue, brightening with distance from edge. The step
     * is computed as 255 / range first, so with range 16 each pixel adds 15, distance 16 gives
     * 240, and 255 is reached only from distance 17.
     */
    private static int fadeColor(int value, int edge, int range) {
        int distance = Math.abs(value - edge);
        int level = 255 / range * distance;
        if (level > 255) {
            level = 255;
        }

        return level << 16 | level << 8 | level;
    }

    /**
     * Recomputes speed from base 5. Each active boost of the pair chosen by statMode adds 20% or
     * 40% of the base: (5 << 2) / 10 = 2 and (5 << 3) / 10 = 4, so the result is 5, 7, 9 or 11.
     */
    private void tickInput() {
        this.speed = 5;
        this.statMode = this.statMode < 0 ? 0 : (this.statMode > 2 ? 2 : this.statMode);
        int base = this.speed;
        if (this.statMode == 0) {
            if (this.player.boostOne) {
                this.speed += (base << 2) / 10;
            }

            if (this.player.boostThree) {
                this.speed += (base << 3) / 10;
            }
        } else {
            if (this.player.boostTwo) {
                this.speed += (base << 2) / 10;
            }

            if (this.player.boostFour) {
                this.speed += (base << 3) / 10;
            }
        }

    }

    /**
     * Returns crafting to the list state (9) and releases the recipe arrays.
     */
    private void resetFlags() {
        this.craftState = 9;
        this.craftIngredients = null;
        this.craftRequired = null;
        this.craftHave = null;
        this.craftColors = null;
        System.gc();
    }

    /**
     * Only reached when the material check set craftState bit 4, so every ingredient was found in
     * sufficient count. changeCount takes the required amount for each, the same call the sell and
     * equip paths use to take items out of the bag, then the product named craftNames[craftIndex]
     * (from the GameData interface) is added.
     */
    private boolean craftItem() {
        Item item = new Item(craftNames[this.craftIndex]);

        for (int i = 0; i < this.craftIngredients.length; ++i) {
            Item found = this.bagItems.findItem(this.craftIngredients[i]);
            this.bagItems.changeCount(found, Integer.parseInt(this.craftRequired[i]));
        }

        this.bagItems.addItem(item);
        this.showMessage("\u953b\u9020\u6210\u529f");
        this.craftState = 9;
        this.resetFlags();
        return false;
    }

    /**
     * Draws screen 5: either the ingredient table (bit 2) or the recipe name list (bit 1), then
     * the scrolling recipe text and the list bar below.
     */
    private void drawCraftPanel(Graphics g) {
        Frame byCount = this.spiritTab.getSprite().getFrame();
        byCount.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
        Draw.fillArea(g, 0, 0, 320, 240);
        int lineHeight = Draw.lineHeight;
        int available = Math.min(this.craftRows, this.craftCount);
        int index = this.craftScroll;
        int offset = this.craftSubOffset;
        int i;
        int y;
        if ((this.craftState & 2) != 0) {
            for (i = 0; i < this.craftIngredients.length; i++) {
                y = 27 + i * lineHeight + 10;
                // craftColors entries default to 0; handleInput sets a different color only for
                // ingredients that are short.
                g.setColor(this.craftColors[i]);
                g.drawString(this.craftIngredients[i], 90, y, 0);
                g.drawString("x", 140, y, 0);
                g.drawString(this.craftHave[i], 180, y, 0);
            }
        } else if ((this.craftState & 1) != 0) {
            for (i = 0; i < available; ++i) {
                y = 27 + i * lineHeight + 10;
                // Each row shows the next name in turn; the offset bookkeeping moves index forward
                // one row at a time, and the select frame marks the row equal to craftIndex.
                if (index == this.craftIndex && offset == 0) {
                    drawSelectFrame(g, 85, y, 142, lineHeight, 0);
                }

                g.setColor(0);
                g.drawString(craftNames[index], 90, y, 0);
                ++offset;
                if (offset > 0) {
                    offset = 0;
                    ++index;
                }
                Draw.fillArea(g, 0, 0, 320, 240);
            }
        }

        // The scrolled text is a heading line followed by one line per raw recipe entry of the
        // current selection.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u953b\u9020\u6750\u6599\n");

        for (i = 0; i < craftRecipes[this.craftIndex].length; i++) {
            buffer.append(craftRecipes[this.craftIndex][i] + "\n");
        }

        drawScrollText(g, 90, 27 + lineHeight * (this.craftRows + 1) + 12 + 25, 160 - lineHeight, (lineHeight << 1) - 16,
                buffer.toString());
        y = this.craftRows * lineHeight;
        int top = this.craftScroll;
        int total = this.craftCount;
        int visible = this.craftRows;
        Draw.drawBar(g, total, top, visible, 232, 37, y);
        Draw.fillArea(g, 0, 0, 320, 240);
        this.drawMessage(g);
    }

    /**
     * Leaves slot-choosing mode; a full reset also returns the skill row, slot and description
     * scroll to their starts.
     */
    private void resetCaveState(boolean full) {
        this.caveMode = 0;
        if (full) {
            this.caveRow = 0;
            this.caveSlot = 0;
            this.textScroll = 0;
        }

    }

    /**
     * Draws screen 4: up to three skill rows with icon, name and the key number each skill is
     * bound to, then either the selected skill's description or six slot badges for choosing a
     * key.
     */
    private void drawSpiritPanel(Graphics g) {
        Frame panel = this.skillTab.getSprite().getFrame();
        int w1 = panel.width;
        int h1 = panel.height;
        panel.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
        Frame frame2 = this.dirKeyButton.getSprite().getFrame();
        frame2.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
        int total = this.caveEntries.length;
        int visible = total < 3 ? total : 3;
        // Clamped to the entry list; the window start keeps the cursor in the bottom of three
        // rows, so row 4 gives start 2.
        this.caveRow = this.caveRow <= 0 ? 0 : (this.caveRow >= total - 1 ? total - 1 : this.caveRow);
        byte[] bindings = this.player.getBindings();
        int start = this.caveRow > 2 ? this.caveRow - 2 : 0;
        int visibleCount = 0;

        while (start < total && visibleCount < visible) {
            g.setClip(86, 54, w1, 60);
            int lineY = 20 * visibleCount;
            String[] parts = StringUtil.split(this.caveEntries[start], "|");
            int skillIndex = Integer.parseInt(parts[0]);
            Frame btnFrame = this.skillButtons[skillIndex].getSprite().getFrame();
            btnFrame.draw(g, this.images, 83, 54 + lineY, 0, 0, 320, 240, null, null);
            g.setClip(40, -40, w1, h1);
            if (start == this.caveRow) {
                this.skillButtonTab.setState(1);
                Renderer.drawText(g, 0, parts[1], 86 + btnFrame.width, 54 + lineY, 20);
            } else {
                this.skillButtonTab.setState(0);
                Renderer.drawText(g, 14534569, parts[1], 86 + btnFrame.width, 54 + lineY, 20);
            }

            Frame tabFrame = this.skillButtonTab.getSprite().getFrame();
            tabFrame.draw(g, this.images, 202, 54 + lineY + 3, 0, 0, 320, 240, null, null);
            // -100 marks an unbound skill; when several slots hold the same skill, the last match
            // wins, and the number drawn is the slot index plus one.
            int boundNum = -100;

            for (int i = 0; i < bindings.length; i++) {
                if (bindings[i] == skillIndex) {
                    boundNum = i + 1;
                }
            }

            if (boundNum != -100) {
                Renderer.drawNumber(g, this.images, boundNum, 204, 58 + lineY, 6, 0, this.whiteEdgeDigitGlyphs, 20);
            }

            ++start;
            ++visibleCount;
        }

        drawScrollBar(g, w1 + 40 - 15, 54, 5, 60, this.caveRow, total - 1, 2, 5186051);
        g.setClip(40, -40, w1, h1);

        String[] descLines;
        if ((this.caveMode & 1) != 1) {
            // Recomputed every frame from the highlighted row; the confirm handler for this screen
            // depends on this value from the previous paint.
            this.caveSelected = Integer.parseInt(StringUtil.split(this.caveEntries[this.caveRow], "|")[0]);
            descLines = StringUtil.wrap(GameData2.descriptions[this.caveSelected], w1 - 35, GameData2.font);
            drawTextBlock(g, 91, 165, w1, this.lineHeight, descLines, 1);
        } else {
            // Six slots in two rows of three, 40 px apart, labeled 1 to 6; slot 3 starts the
            // second row at y 175.
            this.caveSlot = this.caveSlot < 0 ? 0 : (this.caveSlot > 5 ? 5 : this.caveSlot);

            for (int i = 0; i < 6; i++) {
                if (i == this.caveSlot) {
                    this.skillButtonTab.setState(1);
                } else {
                    this.skillButtonTab.setState(0);
                }

                Frame btnFrame = this.skillButtonTab.getSprite().getFrame();
                if (i < 3) {
                    btnFrame.draw(g, this.images, 108 + i * 40, 145, 0, 0, 320, 240, null, null);
                    Renderer.drawNumber(g, this.images, i + 1, 110 + i * 40, 146, 6, 0, this.whiteEdgeDigitGlyphs, 20);
                } else {
                    btnFrame.draw(g, this.images, 108 + (i - 3) * 40, 175, 0, 0, 320, 240, null, null);
                    Renderer.drawNumber(g, this.images, i + 1, 110 + (i - 3) * 40, 176, 6, 0, this.whiteEdgeDigitGlyphs, 20);
                }
            }
        }
    }

    /**
     * Draws lines clipped to visibleLines rows and scrolls them upward under longTimer. Fewer than
     * three lines never scroll. An expired timer is restarted, zero elapsed time restarts and
     * rewinds, and while elapsed is at most 1.2 times the duration (12 s for the 10 s timer) the
     * text moves up visibleLines px per frame. It stops at -(lines - visibleLines) * lineHeight,
     * so 5 lines, 3 visible and height 16 stop at -32.
     */
    private void drawTextBlock(Graphics g, int x, int y, int width, int lineHeight, String[] lines,
            int visibleLines) {
        if (lines.length < 3) {
            this.textScroll = 0;
        } else if (this.longTimer.isExpired()) {
            this.longTimer.start();
        } else if (this.longTimer.getElapsed() == 0L) {
            this.longTimer.reset();
            this.longTimer.start();
            this.textScroll = 0;
        } else if (this.longTimer.getElapsed() <= this.longTimer.getDuration() * 6L / 5L) {
            this.textScroll = this.textScroll <= -(lines.length - visibleLines) * lineHeight
                    ? -(lines.length - visibleLines) * lineHeight
                    : this.textScroll - visibleLines;
        }

        g.setClip(x, y, width, visibleLines * lineHeight - 1);
        g.setColor(0);

        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, this.textScroll + y + i * lineHeight, 20);
        }

    }

    /**
     * Draws the bag or shop list for tabIndex: gold, column headings, up to three rows of name,
     * count and price, and when selected the auto-scrolled description of the item under the
     * cursor.
     */
    private void drawItemList(Graphics g, Inventory items) {
        Frame panel = this.bagTab.getSprite().getFrame();
        int width = panel.width;
        int height = panel.height;
        this.tabIndex = this.tabIndex >= 3 ? 3 : (this.tabIndex <= 0 ? 0 : this.tabIndex);
        // The tab picture is chosen by setting the panel widget's state to the clamped tab before
        // the frame is drawn.
        this.bagTab.setState(this.tabIndex);
        panel.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
        Renderer.drawNumber(g, this.images, this.player.getGold(), 155, 192, 6, 0, this.whiteEdgeDigitGlyphs, 20);
        g.setClip(80, 27, width, height);
        g.setColor(0);
        g.drawString("\u540d\u79f0", 88, 62, 0);
        g.drawString("\u91cf", 168, 62, 24);
        g.drawString("\u4ef7", 218, 62, 24);
        Vector list = items.getList(this.tabIndex);
        this.itemCursor = this.itemCursor <= 0 ? 0 : (this.itemCursor >= list.size() - 1 ? list.size() - 1 : this.itemCursor);
        if (list.size() == 0) {
            this.itemSelected = false;
        } else {
            int start = this.itemCursor > 2 ? this.itemCursor - 2 : 0;

            for (int i = 0; start < list.size() && i < 3; ++i) {
                g.setClip(80, 27, width, height);
                int y = 82 + i * 20;
                if (this.itemSelected && start == this.itemCursor) {
                    g.setColor(12490862);
                    g.fillRect(86, y - 2, width - 30, 20);
                }

                Item item = (Item) list.elementAt(start);
                Renderer.drawText(g, GameData2.colors[item.colorIndex], item.name, 88, y, 20);
                Renderer.drawNumber(g, this.images, item.getCount(), 168, y + 3, 6, 0, this.whiteEdgeDigitGlyphs, 24);
                // Buy price on the buy list (screen 110), sell price everywhere else.
                Renderer.drawNumber(g, this.images, this.screen == 110 ? item.getBuyPrice() : item.getSellPrice(), 218, y + 3, 6, 0, this.whiteEdgeDigitGlyphs, 24);
                ++start;
            }

            drawScrollBar(g, width + 80 - 10, 82, 5, 60, this.itemCursor, list.size() - 1, 2, 5186051);
            if (this.itemSelected) {
                Item item = (Item) list.elementAt(this.itemCursor);
                g.setColor(GameData2.colors[item.colorIndex]);
                String[] desc = StringUtil.wrap(item.getDescription(), width - 40, GameData2.font);
                int visibleLines = 2;
                int x = 103;
                int y = 150;
                int h = this.lineHeight;
                // Same scroll rules as drawTextBlock, but it stops after four fifths of the
                // duration (8 s) and shows two lines; the two share textScroll and longTimer.
                if (desc.length < 3) {
                    this.textScroll = 0;
                } else if (this.longTimer.isExpired()) {
                    this.longTimer.start();
                } else if (this.longTimer.getElapsed() == 0L) {
                    this.longTimer.reset();
                    this.longTimer.start();
                    this.textScroll = 0;
                } else if (this.longTimer.getElapsed() <= (this.longTimer.getDuration() << 2) / 5L) {
                    this.textScroll = this.textScroll <= -(desc.length - visibleLines) * h ? -(desc.length - visibleLines) * h
                            : this.textScroll - visibleLines;
                }

                g.setClip(x, y, width, visibleLines * h);

                for (int j = 0; j < desc.length; j++) {
                    Renderer.drawText(g, 0, desc[j], x, this.textScroll + y + j * h, 20);
                }
            }

        }
    }

    private void resetBloodState() {
        this.bloodMode = 0;
        this.bloodPoint = 0;
    }

    /**
     * Draws screen 1: the chart picture for bloodIndex, the player's points, a marker on each
     * unlocked point, the cursor in point mode, and the scrolling prayer text for the chart.
     */
    private void drawBloodPanel(Graphics g) {
        Frame panel = this.bloodPanel.getSprite().getFrame();
        int w1 = panel.width;
        int h1 = panel.height;
        this.bloodPanel.setState(this.bloodIndex);
        panel.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
        g.setClip(40, -40, w1, h1);
        g.setColor(0);
        Renderer.drawNumber(g, this.images, this.player.getPoints(), 100, 40, 6, 0, this.whiteEdgeDigitGlyphs, 20);
        int lim;
        if (this.bloodIndex != 0 && this.bloodIndex != 2) {
            lim = 4;
        } else {
            lim = 6;
        }

        if ((this.bloodMode & 1) == 1) {
            // In point mode the cursor wraps within the chart's points (-1 becomes lim - 1);
            // outside it the point is held at 0.
            this.bloodPoint = this.bloodPoint < 0 ? lim - 1
                    : (this.bloodPoint > lim - 1 ? 0 : this.bloodPoint);
        } else {
            this.bloodPoint = 0;
        }

        // Point positions per chart, relative to the panel origin (40, -40); only the first lim
        // entries of a chart are used.
        int[][][] coords = new int[][][]{
                {{120, 97}, {156, 120}, {155, 164}, {120, 185}, {85, 164}, {84, 120}},
                {{94, 110}, {146, 110}, {146, 178}, {94, 178}},
                {{100, 111}, {138, 110}, {152, 142}, {138, 171}, {100, 171}, {86, 142}, {84, 120}},
                {{117, 104}, {151, 142}, {117, 180}, {83, 142}}};
        Frame dotFrame = this.caveTab.getSprite().getFrame();

        for (int i = 0; i < lim; i++) {
            if (this.player.isUnlocked(this.bloodIndex, i)) {
                this.caveTab.setState(0);
                dotFrame.draw(g, this.images, 40 + coords[this.bloodIndex][i][0], -40 + coords[this.bloodIndex][i][1], 0, 0, 320, 240, null, null);
            }
        }

        if ((this.bloodMode & 1) == 1) {
            this.caveButton.draw(g, this.images, 40 + coords[this.bloodIndex][this.bloodPoint][0], -40 + coords[this.bloodIndex][this.bloodPoint][1], 0, 0, 320, 240, null);
        }

        g.setColor(10714955);
        g.setClip(40, -40, w1, h1);
        g.fillRect(103, 173, 130, 50);
        g.setColor(0);
        drawScrollText(g, 107, 183, 130, Draw.lineHeight - 10, prayerTexts[this.bloodIndex]);
        Draw.fillArea(g, 0, 0, 320, 240);
    }

    private void resetSpiritState() {
        this.spiritMode = 0;
        this.pageCursor = 0;
        this.pageIndex = 0;
        this.spiritPopup = null;
        this.endingShown = false;
        this.endingText = null;
    }

    /**
     * Draws six stats as base + bonus + either the current value or a preview with item. Attack
     * and defense are drawn whole. For the other four, the digit split rebuilds total / 10, so
     * 1234 shows 123 and 57 shows 5, followed by a percent glyph placed 6, 12 or 18 px further
     * right for one, two or three digits.
     */
    private void drawEquipStats(Graphics g, int startX, int startY, Item item) {
        int actual, bonus, base, total;
        actual = item != null ? this.player.previewAttack(item) : 0;
        bonus = this.player.getBaseAttack();
        base = this.player.getBonus().getAttack();
        total = bonus + base + (item == null ? this.player.getAttack() : actual);
        Renderer.drawNumber(g, this.images, total, 119, 141, 6, 0, this.whiteDigitGlyphs, 20);
        actual = item != null ? this.player.previewDefense(item) : 0;
        bonus = this.player.getBaseDefense();
        base = this.player.getBonus().getDefense();
        total = bonus + base + (item == null ? this.player.getDefense() : actual);
        Renderer.drawNumber(g, this.images, total, 119, 159, 6, 0, this.whiteDigitGlyphs, 20);
        actual = item != null ? this.player.previewMagic(item) : 0;
        bonus = this.player.getBaseMagic();
        base = this.player.getBonus().getMagic();
        total = bonus + base + (item == null ? this.player.getMagic() : actual);
        int[] digits = new int[4];
        digits[0] = total / 1000;
        digits[1] = total / 100 % 10;
        digits[2] = total / 10 % 10;
        digits[3] = total % 10;
        total = digits[0] * 100 + digits[1] * 10 + digits[2];
        int offset = 0;
        if (total < 10) {
            offset += 6;
        } else if (total >= 10 && total < 100) {
            offset += 12;
        } else {
            offset += 18;
        }

        Renderer.drawNumber(g, this.images, total, 189, 159, 6, 0, this.whiteDigitGlyphs, 20);
        Frame percent = this.whiteDigitGlyphs[PERCENT_INDEX].getSprite().getFrame();
        percent.draw(g, this.images, offset + 189 + 12, 159, 0, 0, 320, 240, null, null);
        actual = item != null ? this.player.previewSpeed(item) : 0;
        bonus = this.player.getBaseSpeed();
        base = this.player.getBonus().getSpeed();
        total = bonus + base + (item == null ? this.player.getSpeed() : actual);
        digits = new int[4];
        digits[0] = total / 1000;
        digits[1] = total / 100 % 10;
        digits[2] = total / 10 % 10;
        digits[3] = total % 10;
        total = digits[0] * 100 + digits[1] * 10 + digits[2];
        offset = 0;
        if (total < 10) {
            offset += 6;
        } else if (total >= 10 && total < 100) {
            offset += 12;
        } else {
            offset += 18;
        }

        Renderer.drawNumber(g, this.images, total, 189, 141, 6, 0, this.whiteDigitGlyphs, 20);
        percent = this.whiteDigitGlyphs[PERCENT_INDEX].getSprite().getFrame();
        percent.draw(g, this.images, offset + 189 + 18, 141, 0, 0, 320, 240, null, null);
        actual = item != null ? this.player.previewSpirit(item) : 0;
        bonus = this.player.getBaseSpirit();
        base = this.player.getBonus().getSpirit();
        total = bonus + base + (item == null ? this.player.getSpirit() : actual);
        digits = new int[4];
        digits[0] = total / 1000;
        digits[1] = total / 100 % 10;
        digits[2] = total / 10 % 10;
        digits[3] = total % 10;
        total = digits[0] * 100 + digits[1] * 10 + digits[2];
        offset = 0;
        if (total < 10) {
            offset += 6;
        } else if (total >= 10 && total < 100) {
            offset += 12;
        } else {
            offset += 18;
        }

        Renderer.drawNumber(g, this.images, total, 189, 177, 6, 0, this.whiteDigitGlyphs, 20);
        percent = this.whiteDigitGlyphs[PERCENT_INDEX].getSprite().getFrame();
        percent.draw(g, this.images, offset + 189 + 18, 177, 0, 0, 320, 240, null, null);
        actual = item != null ? this.player.previewLuck(item) : 0;
        bonus = this.player.getBaseLuck();
        base = this.player.getBonus().getLuck();
        total = bonus + base + (item == null ? this.player.getLuck() : actual);
        digits = new int[4];
        digits[0] = total / 1000;
        digits[1] = total / 100 % 10;
        digits[2] = total / 10 % 10;
        digits[3] = total % 10;
        total = digits[0] * 100 + digits[1] * 10 + digits[2];
        offset = 0;
        if (total < 10) {
            offset += 6;
        } else if (total >= 10 && total < 100) {
            offset += 12;
        } else {
            offset += 18;
        }

        Renderer.drawNumber(g, this.images, total, 119, 177, 6, 0, this.whiteDigitGlyphs, 20);
        percent = this.whiteDigitGlyphs[PERCENT_INDEX].getSprite().getFrame();
        percent.draw(g, this.images, offset + 119 + 18, 177, 0, 0, 320, 240, null, null);
    }

    /**
     * Draws a pair as beforeSlash "/" afterSlash: the slash at x 194, beforeSlash right-anchored
     * (24 is TOP|RIGHT) at 194 and afterSlash left-anchored (20 is TOP|LEFT) at 200. Both are
     * capped at five digits, and rowY is shifted by the panel's -40 origin.
     */
    private void drawStatLine(Graphics g, int x, int y, int w, int h, int labelX, int rowY, int afterSlash, int beforeSlash) {
        if (beforeSlash > 99999) {
            beforeSlash = 99999;
        }

        if (afterSlash > 99999) {
            afterSlash = 99999;
        }

        Frame slash = this.whiteDigitGlyphs[SLASH_INDEX].getSprite().getFrame();
        slash.draw(g, this.images, 194, rowY - 40, 40 + slash.offsetX, -40 + slash.offsetY, w, h, null, null);
        if (beforeSlash > 99999) {
            beforeSlash = 99999;
        }

        if (afterSlash > 99999) {
            afterSlash = 99999;
        }

        Renderer.drawNumber(g, this.images, afterSlash, 200, rowY - 40, 6, 0, this.whiteDigitGlyphs, 20);
        Renderer.drawNumber(g, this.images, beforeSlash, 194, rowY - 40, 6, 0, this.whiteDigitGlyphs, 24);
    }

    /**
     * Draws one frame. Only one of list, option prompt or menu screen is drawn, chosen in that
     * order; then the status message, the quantity picker and any open dialog are layered on top.
     */
    public final void paint(Graphics g) {
        g.setFont(GameData2.font);

        if (this.showingList) {
            if (this.shopMode) {
                // The option panel is centered as if 100 by 80; a 320-px wide display gives a left
                // edge of 110.
                int panelLeft = (this.display.width - 100) >> 1;
                int panelTop = (this.display.height - 80) >> 1;
                this.renderer.drawPanel(g, panelLeft, panelTop, this.panelWidth, this.panelHeight, GameData2.panelImage, 0);
                // Splits the panel height into three bands and draws two options one band apart
                // starting half a band down. With height 70 and padding 5 the band is 20.
                int itemHeight = (this.panelHeight - (GameData2.padding << 1)) / 3;
                int y = panelTop + GameData2.padding - (itemHeight >> 1);
                g.setFont(GameData2.font);
                for (int line = 0; line < 2; line++) {
                    y += itemHeight;
                    if (line == this.optionIndex) {
                        drawSelectFrame(g, panelLeft + (this.panelWidth >> 1), y, this.panelWidth - 20, itemHeight + 1, 17);
                    }

                    g.setColor(16777215);
                    g.setClip(0, 0, 240, 320);
                    Renderer.drawText(g, 0, this.optionLabels[line], panelLeft + (this.panelWidth >> 1), y + 1, 17);
                }
            } else {
                this.tabIndex = this.tabIndex < 0 ? 0 : (this.tabIndex > 3 ? 3 : this.tabIndex);
                // The buy list shows shop stock and every other list the bag; itemCount and
                // selectedItem are refreshed here for handleKey.
                Inventory inventory = this.screen == 110 ? this.shopItems : this.bagItems;
                this.itemCount = inventory.getList(this.tabIndex).size();
                if (this.itemCount > 0) {
                    this.itemCursor = this.itemCursor > this.itemCount - 1 ? this.itemCount - 1 : (this.itemCursor < 0 ? 0 : this.itemCursor);
                    this.selectedItem = (Item) inventory.getList(this.tabIndex).elementAt(this.itemCursor);
                } else {
                    this.itemSelected = false;
                    this.itemCursor = 0;
                    this.selectedItem = null;
                }

                this.drawItemList(g, inventory);
            }
        } else if (this.showingInfo) {
            int panelLeft = (this.display.width - 100) >> 1;
            int panelTop = (this.display.height - 80) >> 1;
            this.renderer.drawPanel(g, panelLeft, panelTop, this.panelWidth, this.panelHeight, GameData2.panelImage, 0);
            int itemHeight = (this.panelHeight - (GameData2.padding << 1)) / 3;
            int y = panelTop + GameData2.padding - (itemHeight >> 1);
            g.setFont(GameData2.font);
            for (int opt = 0; opt < 2; opt++) {
                y += itemHeight;
                if (opt == this.optionIndex) {
                    drawSelectFrame(g, panelLeft + (this.panelWidth >> 1), y, this.panelWidth - 20, itemHeight + 1, 17);
                }
                g.setColor(16777215);
                g.setClip(0, 0, 240, 320);
                Renderer.drawText(g, 0, optionLabels[opt], panelLeft + (this.panelWidth >> 1), y + 1, 17);
            }

        } else if (this.menuActive) {
            if (this.screen == 9) {
                for (int x = 0; x < this.attrButtons.length; ++x) {
                    int c2;
                    // The highlighted button is drawn 5 px further right, only once the slide-in
                    // has finished (state 2).
                    if (x == this.menuCursor && this.menuState == 2) {
                        c2 = 6;
                    } else {
                        c2 = 1;
                    }

                    Frame frame = this.attrButtons[x].getSprite().getFrame();
                    frame.draw(g, this.images, c2, this.menuY + x * frame.height, 0, 0, this.screenWidth, this.screenHeight, null, null);
                }
            } else if (this.screen == 0) {
                Frame stats = this.statsPanel.getSprite().getFrame();
                int width = stats.width;
                int height = stats.height;
                stats.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
                Draw.fillArea(g, 0, 0, 320, 240);
                // Channel B is shown before the slash and channel A after it, per drawStatLine's
                // argument order.
                drawStatLine(g, 40, -40, width, height, 124, 106, this.player.getChannelA(), this.player.getChannelB());
                drawStatLine(g, 40, -40, width, height, 124, 148, this.player.getChannelC(), this.player.getChannelD());
                drawEquipStats(g, 40, -40, null);
                int level = this.player.getLevel();
                Renderer.drawNumber(g, this.images, level, 186, 88, 6, 0, this.whiteEdgeDigitGlyphs, 24);
                Renderer.drawNumber(g, this.images, this.player.getGold(), 134, 192, 6, 0, this.digitGlyphs, 20);
            } else if (this.screen == 7) {
                if (this.endingText != null) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    Draw.drawTextBox(g, endingText, screenWidth - 20, 10, 30, -1);
                    Draw.drawMarker(g, -1, 1);
                } else if (this.endingShown) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    StringBuffer buf = new StringBuffer();
                    // The score shown is gold / 10, the same value handed to SaveWorker when
                    // submitted.
                    buf.append("您当前积分为：" + player.getGold() / 10 + "\n");
                    buf.append("是否提交成绩？\n");
                    buf.append("选择 是 提交成绩！\n");
                    buf.append("选择 否 返回菜单！\n");

                    Draw.drawTextBox(g, buf.toString(), screenWidth - 20, 10, 30, -1);
                    Draw.drawMarker(g, 3, 4);
                } else {
                    // A closed page shows its button frame; an opened page (spiritMode bit 1)
                    // shows its content, or the return prompt when pageIndex is 4.
                    Frame btnFrame = this.gameMenuButtons[this.pageIndex].getSprite().getFrame();
                    int w2 = btnFrame.width;
                    int h2 = btnFrame.height;
                    if ((this.spiritMode & 1) == 1) {
                        if (this.pageIndex >= this.panelButtons.length) {
                            Draw.drawHint(g, 0);
                            Draw.drawMarker(g, 0, 1);
                            g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 160, 120, 17);
                        } else {
                            Frame panelFrame = this.panelButtons[this.pageIndex].getSprite().getFrame();
                            panelFrame.draw(g, this.images, 40, -40, 0, 0, 320, 240, null, null);
                            Draw.fillArea(g, 0, 0, 320, 240);

                            switch (this.pageIndex) {
                                case 0:
                                case 1:
                                    // Three save slots, 54 px apart; a filled slot shows its label
                                    // and a 40 by 40 thumbnail drawn with drawRGB.
                                    for (int x = 0; x < 3; ++x) {
                                        if (x == this.pageCursor) {
                                            g.setColor(12490862);
                                            g.fillRect(78, 40 + x * 54, w2 - 15, 50);
                                        }

                                        g.setColor(16777215);
                                        if (GameData2.saveSlots[x] != null) {
                                            Display.drawText(g, 0, GameData2.saveSlots[x].label(), this.display.centerX + 20, 55 + x * 54, 17);
                                            g.drawRGB(GameData2.saveSlots[x].thumbnail, 0, 40, 85, 45 + x * 54, 40, 40, false);
                                        } else {
                                            Display.drawText(g, 0, "--/-- --:--", this.display.centerX + 20, 55 + x * 54, 17);
                                        }
                                    }
                                    break;
                                case 2:
                                    Draw.drawTextBox(g, "左右设置声音大小", 260, 26, 120, 0);

                                    // Four bars of height 6, 12, 18 and 24; bar n is filled when
                                    // soundLevel is at least n.
                                    for (int c2 = 1; c2 < 5; ++c2) {
                                        if (this.soundLevel >= c2) {
                                            g.setColor(0, 255, 0);
                                            g.fillRect(145 + (c2 << 3), 87 - c2 * 6, 4, c2 * 6);
                                        }

                                        g.setColor(0);
                                        g.drawRect(145 + (c2 << 3), 87 - c2 * 6, 4, c2 * 6);
                                    }
                                    break;
                                case 3:
                                    if (this.spiritPopup != null) {
                                        this.spiritPopup.drawText(g);
                                        this.spiritPopup.drawScroller(g, w2 + 40 + panelFrame.offsetX - 11, -40 + panelFrame.offsetY + 20, h2 - 34);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        btnFrame.draw(g, this.images, 40, -40, 40 + btnFrame.offsetX, -40 + btnFrame.offsetY, w2, h2, null, null);
                    }
                }
            } else if (this.screen == 1) {
                this.drawBloodPanel(g);
            } else if (this.screen == 2) {
                this.drawItemList(g, this.bagItems);
            } else if (this.screen == 3) {
                this.drawEquipPanel(g);
            } else if (this.screen == 4) {
                this.drawSpiritPanel(g);
            } else if (this.screen == 5) {
                this.drawCraftPanel(g);
            } else if (this.screen == 6) {
                this.drawCavePanel(g);
            } else if (this.screen == 8) {
                this.drawShopList(g);
            }
        }

        this.drawMessage(g);
        // The picker shows plus on the left and minus on the right around the number, which is
        // right-anchored in a white box.
        if (this.quantityOpen) {
            this.renderer.drawPanel(g, this.display.centerX - 50, this.display.centerY - 40, 100, 80, GameData2.quantityImage, 0);
            this.plusButton.draw(g, this.images, this.display.centerX - 20, this.display.centerY, 0, 0, this.display.width, this.display.height, null, null);
            this.minusButton.draw(g, this.images, this.display.centerX + 20, this.display.centerY, 0, 0, this.display.width, this.display.height, null, null);
            g.setClip(0, 0, this.display.width, this.display.height);
            g.setColor(16777215);
            g.fillRect(this.display.centerX - 20, this.display.centerY - 15, 40, 30);
            g.setColor(0);
            g.drawString(String.valueOf(this.quantity), this.display.centerX + 18, this.display.centerY, 24);
        }

        // The dialog is drawn whenever messageOpen or digConfirm is set; drawDialog itself draws
        // only while dialogOpen.
        if (this.messageOpen && !this.digConfirm) {
            this.drawDialog(g, this.dialogTitle, this.dialogOptions, this.dialogIndex, this.display.centerX, this.display.centerY, 3);
            return;
        }

        if (this.digConfirm) {
            this.drawDialog(g, this.dialogTitle, this.dialogOptions, this.dialogIndex, this.display.centerX, this.display.centerY, 3);
        }

    }

    /**
     * Opens the yes/no dig dialog and records which target to dig; handleDigKey then handles its
     * keys.
     */
    public final void askDig(int index) {
        this.digConfirm = true;
        this.digTarget = index;
        this.showDialog("\u662f\u5426\u6316\u6398\uff1f", new Frame[]{this.yesNoButtons[0].getSprite().getFrame(), this.yesNoButtons[1].getSprite().getFrame()});
    }

    /**
     * Restarting shortTimer keeps the new text visible for its duration, replacing any earlier
     * message.
     */
    private void showMessage(String text) {
        this.statusMessage = text;
        this.shortTimer.reset();
        this.shortTimer.start();
    }

    /**
     * Starts on option 0, the confirming choice in every yes/no dialog here, and records the
     * option count drawDialog clamps to.
     */
    private void showDialog(String title, Frame[] options) {
        this.dialogTitle = title;
        this.messageOpen = true;
        Frame[] frames = options;
        this.dialogIndex = 0;
        this.dialogOptionCount = frames.length;
        this.dialogOptions = frames;
        this.dialogOpen = true;
    }

    private void closeDialog() {
        this.messageOpen = false;
        this.dialogTitle = null;
        this.dialogIndex = 0;
        this.dialogOptions = null;
        this.dialogOpen = false;
    }

    /**
     * Switches to a sub-screen: clears scrolling text, runs the screen's entry script or sets its
     * panel size, and places offsets. The main menu restarts its slide-in and starts offsetY at
     * the bottom with speed 20; other screens start centered with speed 3.
     */
    public final void openScreen(int code) {
        try {
            this.resetCraftList();
            this.screen = code;
            switch (this.screen) {
                case 1:
                    gameCore.runScript(GameData2.scripts[0], null);
                    break;
                case 3:
                    gameCore.runScript(GameData2.scripts[3], null);
                    break;
                case 4:
                    gameCore.runScript(GameData2.scripts[1], null);
                    break;
                case 5:
                    // Crafting always reopens on the first recipe in the list state (9).
                    this.craftCount = craftNames.length;
                    this.craftRows = 4;
                    this.craftSubOffset = 0;
                    this.craftIndex = 0;
                    this.craftScroll = 0;
                    this.craftState = 9;
                    this.resetCraftList();
                    break;
                case 9:
                    showingList = false;
                    showingInfo = false;
                    initMenuLayout();
                    panelWidth = 45;
                    panelHeight = 240;
                    break;
                case 70:
                    this.panelWidth = 176;
                    this.panelHeight = 204;
                    break;
                case 90:
                    this.panelWidth = 70;
                    this.panelHeight = 95;
                    // Muted or zero volume reads as level 0; otherwise volume 75 becomes level 3.
                    if (!Sound.isMuted() && Sound.getVolume() != 0) {
                        this.soundLevel = Sound.getVolume() / 25;
                        break;
                    }
                    this.soundLevel = 0;
                    break;
                case 110:
                    this.panelWidth = 176;
                    this.panelHeight = 204;
                    break;
                case 120:
                    this.panelWidth = 176;
                    this.panelHeight = 204;
                    break;
                default:
                    break;
            }
            if (this.screen == 9) {
                this.offsetX = 0;
                this.offsetY = this.display.height;
                this.scrollSpeed = 20;
                return;
            }
            this.offsetX = this.display.width >> 1;
            this.offsetY = this.display.height >> 1;
            this.scrollSpeed = 3;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Keys for the prompt opened by openOptionMenu. Keys 1 and 131072 run the script of the
     * highlighted option and hide the prompt, 2 and 4 move the highlight with wrap-around, and
     * 262144 hides it without running anything.
     */
    public final void handleCommand(int key) {
        switch (key) {
            case 1:
            case 131072:
                switch (optionIndex) {
                    case 0:
                        gameCore.runScript(option1, null);
                        showingInfo = false;
                        return;
                    case 1:
                        gameCore.runScript(option2, null);
                        showingInfo = false;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Adding the length before subtracting keeps the result non-negative: with two
                // labels, (0 + 2 - 1) % 2 = 1.
                optionIndex = (optionIndex + optionLabels.length - 1) % optionLabels.length;
                return;
            case 4:
                optionIndex = (optionIndex + 1) % optionLabels.length;
                return;
            case 262144:
                showingInfo = false;
                break;
            default:
                break;
        }
    }

    /**
     * Key handling for the shop overlay. In shopMode the buy/sell panel chooses screen 110 or 120.
     * Otherwise the list works in steps: select an item, open the quantity picker, confirm in a
     * yes/no dialog, then buy or sell; 262144 backs out one step at a time.
     */
    public final void handleKey(int key) {
        if (shopMode) {
            switch (key) {
                case 1:
                case 131072:
                    switch (optionIndex) {
                        case 0:
                            this.shopMode = false;
                            tabIndex = shopTabIndex;
                            openScreen(110);
                            return;
                        case 1:
                            this.shopMode = false;
                            openScreen(120);
                            return;
                        default:
                            return;
                    }
                case 2:
                    optionIndex = (optionIndex + optionLabels.length - 1) % optionLabels.length;
                    return;
                case 4:
                    optionIndex = (optionIndex + 1) % optionLabels.length;
                    return;
                case 262144:
                    showingList = false;
                    break;
                default:
                    break;
            }
            return;
        }

        switch (key) {
            case 1:
            case 131072:
                if (this.itemSelected) {
                    if (this.dialogOpen) {
                        if (dialogIndex == 0) {
                            if (this.screen == 110) {
                                // Buying needs gold for the whole quantity: price 30 and quantity
                                // 3 need at least 90.
                                if (this.player.getGold() >= selectedItem.getBuyPrice() * quantity) {
                                    player.setGold(player.getGold() - selectedItem.getBuyPrice() * quantity);
                                    bagItems.addItem(new Item(selectedItem.name, quantity));
                                    this.showMessage("\u5df2\u653e\u5165\u80cc\u5305");
                                } else {
                                    this.showMessage("\u91d1\u94b1\u4e0d\u8db3");
                                }
                            } else if (this.screen == 120) {
                                if (this.selectedItem != null) {
                                    this.player.addGold(selectedItem.getSellPrice() * quantity);
                                    this.bagItems.changeCount(selectedItem, quantity);
                                    this.showMessage("\u5df2\u5356\u51fa");
                                } else {
                                    this.itemSelected = false;
                                    this.itemCursor = 0;
                                }
                            }
                        }

                        // Reached for both dialog options, so declining also closes the picker and
                        // clears the quantity.
                        this.closeDialog();
                        this.quantity = 0;
                        this.quantityOpen = false;
                    } else if (this.quantityOpen) {
                        String text = null;
                        if (this.screen == 110) {
                            text = "\u662f\u5426\u8d2d\u4e70\uff1f";
                        } else if (this.screen == 120) {
                            text = "\u662f\u5426\u5356\u51fa\uff1f";
                        }

                        this.showDialog(text, new Frame[]{this.yesNoButtons[0].getSprite().getFrame(), this.yesNoButtons[1].getSprite().getFrame()});
                    } else {
                        this.quantity = 1;
                        this.quantityOpen = true;
                    }
                } else if (this.itemCount > 0) {
                    this.itemSelected = true;
                    this.itemCursor = 0;
                } else {
                    this.showMessage("\u6ca1\u6709\u7269\u54c1");
                }

                return;
            case 2:
                if (this.dialogOpen) {
                    --this.dialogIndex;
                } else if (this.itemSelected && !this.quantityOpen) {
                    --this.itemCursor;
                }

                return;
            case 4:
                if (this.dialogOpen) {
                    ++this.dialogIndex;
                } else if (this.itemSelected && !this.quantityOpen) {
                    ++this.itemCursor;
                }

                return;
            case 8:
                if (!this.itemSelected) {
                    // Can move the tab to -1; paint clamps it to 0 before use.
                    this.tabIndex = this.tabIndex < 0 ? 0 : this.tabIndex - 1;
                }

                // While the picker is open this key raises the quantity, up to 99 when buying or
                // up to getSellCount of the item when selling.
                if (this.quantityOpen && !this.dialogOpen) {
                    switch (this.screen) {
                        case 110:
                            if (this.quantity < 99) {
                                ++this.quantity;
                            }
                            break;
                        case 120:
                            if (this.quantity < this.player.getBagItems().getSellCount(this.selectedItem)) {
                                ++this.quantity;
                            }
                            break;
                        default:
                            break;
                    }
                }

                return;
            case 16:
                if (!this.itemSelected) {
                    this.tabIndex = this.tabIndex > 3 ? 3 : this.tabIndex + 1;
                }

                if (this.quantityOpen && !this.dialogOpen && this.quantity > 1) {
                    --this.quantity;
                }

                return;
            case 262144:
                if (this.itemSelected) {
                    if (this.dialogOpen) {
                        this.closeDialog();
                        this.quantity = 0;
                        this.quantityOpen = false;
                    } else if (this.quantityOpen) {
                        this.quantity = 0;
                        this.quantityOpen = false;
                    } else {
                        this.itemCursor = 0;
                        this.itemSelected = false;
                    }
                } else {
                    // Leaving the list returns to the buy/sell panel and restores its size and
                    // starting tab.
                    this.tabIndex = shopTabIndex;
                    this.itemCursor = 0;
                    this.shopMode = true;
                    this.panelWidth = 100;
                    this.panelHeight = 70;
                }

                return;
            default:
                return;
        }
    }

    /**
     * Per-screen key handling for the menu, accepted only while inputActive and menuActive are set
     * and inputTimer is at zero or within its last 100 ms (400 ms or more of the 500). Most
     * screens test KeyInput.isPressed; screen 8 reads the key argument. Up and down keys move
     * cursors, and separate keys confirm and go back.
     */
    public final void handleInput(int key) {
        if (this.inputActive && this.menuActive &&
                (this.inputTimer.getElapsed() == 0L || this.inputTimer.getElapsed() >= this.inputTimer.getDuration() - 100L)) {
            int keyState = key;
            GameUI self = this;
            int bloodIdx;
            switch (this.screen) {
                case 0:
                    if (KeyInput.isPressed(131072)) {
                        self.onMenuChange(0);
                    }
                    break;
                case 1:
                    // Any key on screen 1 rewinds description scrolling before it is handled.
                    self.textScroll = 0;
                    self.longTimer.reset();
                    if (self.dialogOpen) {
                        if (KeyInput.isPressed(4096)) {
                            --self.dialogIndex;
                        } else if (KeyInput.isPressed(8192)) {
                            ++self.dialogIndex;
                        } else if (KeyInput.isPressed(131072)) {
                            self.closeDialog();
                        } else if (KeyInput.isPressed(262176) || KeyInput.isPressed(65536)) {
                            if (self.dialogIndex == 0) {
                                // 开通穴道所需修为，不足为 -1
                                bloodIdx = -1;
                                int bloodPt = 0;
                                // Cost table per (chart, point); every point of every chart has an
                                // entry. bloodIdx keeps the cost only if the player has enough
                                // points and stays -1 otherwise.
                                if (self.bloodIndex == 0 && self.bloodPoint == 0 || self.bloodIndex == 0 && self.bloodPoint == 1 || self.bloodIndex == 1 && self.bloodPoint == 0 || self.bloodIndex == 2 && self.bloodPoint == 0 || self.bloodIndex == 2 && self.bloodPoint == 3 || self.bloodIndex == 3 && self.bloodPoint == 0 || self.bloodIndex == 3 && self.bloodPoint == 1) {
                                    bloodPt = 30;
                                    if (self.player.getPoints() >= bloodPt) {
                                        bloodIdx = bloodPt;
                                    }
                                } else if (self.bloodIndex == 1 && self.bloodPoint == 1) {
                                    bloodPt = 40;
                                    if (self.player.getPoints() >= bloodPt) {
                                        bloodIdx = bloodPt;
                                    }
                                } else if (self.bloodIndex == 0 && self.bloodPoint == 3 || self.bloodIndex == 0 && self.bloodPoint == 4 || self.bloodIndex == 2 && self.bloodPoint == 1 || self.bloodIndex == 2 && self.bloodPoint == 4) {
                                    bloodPt = 50;
                                    if (self.player.getPoints() >= bloodPt) {
                                        bloodIdx = bloodPt;
                                    }
                                } else if (self.bloodIndex == 1 && self.bloodPoint == 2) {
                                    bloodPt = 60;
                                    if (self.player.getPoints() >= bloodPt) {
                                        bloodIdx = bloodPt;
                                    }
                                } else if (self.bloodIndex == 0 && self.bloodPoint == 2 || self.bloodIndex == 0 && self.bloodPoint == 5 || self.bloodIndex == 1 && self.bloodPoint == 3 || self.bloodIndex == 2 && self.bloodPoint == 2 || self.bloodIndex == 3 && self.bloodPoint == 2 || self.bloodIndex == 3 && self.bloodPoint == 3) {
                                    bloodPt = 70;
                                    if (self.player.getPoints() >= bloodPt) {
                                        bloodIdx = bloodPt;
                                    }
                                } else if (self.bloodIndex == 2 && self.bloodPoint == 5) {
                                    bloodPt = 200;
                                    if (self.player.getPoints() >= bloodPt) {
                                        bloodIdx = bloodPt;
                                    }
                                }

                                // Unlocking marks the point, refreshes the player, resets the
                                // channel value and deducts the cost: 45 points and a cost of 40
                                // leave 5.
                                if (bloodIdx > 0 && self.player.isUnlocked(self.bloodIndex, self.bloodPoint) == false) {
                                    if (self.gameCore.session.flag("event11100") == 0) {
                                        if (self.bloodIndex == 0) {
                                            self.gameCore.session.flag("event11100=1");
                                        }

                                        self.gameCore.runScript(GameData2.scripts[0], null);
                                    }

                                    self.player.setUnlocked(self.bloodIndex, self.bloodPoint, true);
                                    self.player.refresh();
                                    self.player.setChannelValue(self.player.getChannelA());
                                    self.player.setPoints(self.player.getPoints() - bloodIdx);
                                    self.showMessage("\u5f00\u901a\u6210\u529f\uff01\u6d88\u8017" + bloodIdx + "\u70b9");
                                } else {
                                    self.showMessage("\u4fee\u4e3a\u4e0d\u591f!");
                                }
                            }

                            // Closes the dialog for both choices.
                            self.closeDialog();
                        }
                    } else if (KeyInput.isPressed(4096) || KeyInput.isPressed(16384)) {
                        if ((self.bloodMode & 1) == 1) {
                            --self.bloodPoint;
                        } else {
                            // The postfix decrement is read before assigning, so the old value
                            // decides: from 0 the chart becomes 3, from 2 the decremented 1 is
                            // kept.
                            self.bloodIndex = self.bloodIndex-- <= 0 ? 3 : self.bloodIndex;
                        }
                        self.resetCraftList();//修炼列表滚动效果

                    } else if (KeyInput.isPressed(8192) || KeyInput.isPressed(32768)) {
                        if ((self.bloodMode & 1) == 1) {
                            ++self.bloodPoint;
                        } else {
                            // Same postfix pattern going up: from 3 the chart becomes 0, otherwise
                            // it advances by one.
                            self.bloodIndex = self.bloodIndex++ >= 3 ? 0 : self.bloodIndex;
                        }
                        self.resetCraftList();//修炼列表滚动效果
                    } else if (KeyInput.isPressed(131072)) {
                        if ((self.bloodMode & 1) == 1) {
                            // While these tutorial flags hold, back runs the script and stays in
                            // point mode; otherwise it leaves point mode.
                            if (self.gameCore.session.flag("event11100") == 0 && self.gameCore.session.flag("event11000") == 1 && !GameData2.hasFlag(8)) {
                                self.gameCore.runScript(GameData2.scripts[0], null);
                            } else {
                                self.bloodMode = 0;
                                self.resetCraftList();
                            }
                        } else {
                            self.resetCraftList();
                            self.onMenuChange(1);//主菜单
                        }

                    } else if (KeyInput.isPressed(262176) || KeyInput.isPressed(65536)) {
                        if ((self.bloodMode & 1) == 1) {
                            if (self.player.isUnlocked(self.bloodIndex, self.bloodPoint)) {
                                self.showMessage("\u5df2\u5f00\u901a");
                                return;
                            }

                            // The last point of chart 0 and of chart 2 each require three meditate
                            // flags before the dialog is offered.
                            if (self.bloodIndex == 0 && self.bloodPoint == 5) {
                                if (self.player.meditateA && self.player.meditateZ && self.player.meditateB) {
                                    self.showDialog("\u662f\u5426\u53c2\u609f\uff1f", new Frame[]{self.yesNoButtons[0].getSprite().getFrame(), self.yesNoButtons[1].getSprite().getFrame()});
                                } else {
                                    self.showMessage("\u5148\u53c2\u609f\u542c\u606f\u3001\u89c2\u5149\u3001\u6c42\u5fb7");
                                }
                            } else if (self.bloodIndex == 2 && self.bloodPoint == 5) {
                                if (self.player.meditateC && self.player.meditateD && self.player.meditateE) {
                                    self.showDialog("\u662f\u5426\u53c2\u609f\uff1f", new Frame[]{self.yesNoButtons[0].getSprite().getFrame(), self.yesNoButtons[1].getSprite().getFrame()});
                                } else {
                                    self.showMessage("\u5148\u53c2\u609f\u6c14\u548c\u3001\u65e0\u6b32\u3001\u6c14\u7075");
                                }
                            } else {
                                self.showDialog("\u662f\u5426\u53c2\u609f\uff1f", new Frame[]{self.yesNoButtons[0].getSprite().getFrame(), self.yesNoButtons[1].getSprite().getFrame()});
                            }
                        } else {
                            // First use on chart 0 sets event11000 and enters point mode after the
                            // script; on other charts, while event11000 is still 0, the script
                            // runs and point mode is not entered.
                            if (self.bloodIndex == 0 && self.gameCore.session.flag("event11000") == 0) {
                                self.gameCore.session.flag("event11000=1");
                                self.gameCore.runScript(GameData2.scripts[0], null);
                            } else {
                                if (self.gameCore.session.flag("event11000") == 0) {
                                    self.gameCore.runScript(GameData2.scripts[0], null);
                                    return;
                                }
                            }

                            self.bloodMode = 1;
                        }
                    }
                    break;
                case 2:
                    if (KeyInput.isPressed(4096)) {
                        if (self.dialogOpen) {
                            --self.dialogIndex;
                        } else if (self.itemSelected) {
                            --self.itemCursor;
                        }
                    } else if (KeyInput.isPressed(8192)) {
                        if (self.dialogOpen) {
                            ++self.dialogIndex;
                        } else if (self.itemSelected) {
                            ++self.itemCursor;
                        }
                    } else if (!KeyInput.isPressed(262176) && !KeyInput.isPressed(65536)) {
                        if (KeyInput.isPressed(131072)) {
                            if (self.dialogOpen) {
                                self.closeDialog();
                            } else if (self.itemSelected) {
                                self.itemCursor = 0;
                                self.itemSelected = false;
                            } else {
                                // Leaving the bag resets the tab and cursor and clears equipFlag
                                // so a later equipment visit returns to the menu.
                                self.equipFlag = false;
                                self.tabIndex = 0;
                                self.itemCursor = 0;
                                self.openScreen(9);//主菜单
                            }
                        } else if (KeyInput.isPressed(32768)) {
                            if (!self.dialogOpen && !self.itemSelected) {
                                self.tabIndex = self.tabIndex > 2 ? 2 : self.tabIndex + 1;
                            }
                        } else if (KeyInput.isPressed(16384) && !self.dialogOpen && !self.itemSelected) {
                            self.tabIndex = self.tabIndex < 0 ? 0 : self.tabIndex - 1;
                        }
                    } else if (self.itemSelected) {
                        if (self.dialogOpen) {
                            if (self.dialogIndex == 0) {
                                // Tab 2 items are used directly; items on tabs 0 and 1 are
                                // equipped in the slot given by their category.
                                if (self.tabIndex == 2) {
                                    ((Item) self.bagItems.getList(self.tabIndex).elementAt(self.itemCursor)).use(self.gameCore);
                                } else if (self.tabIndex == 1 || self.tabIndex == 0) {
                                    Item chosenItem = (Item) self.bagItems.getList(self.tabIndex).elementAt(self.itemCursor);
                                    switch (chosenItem.getCategory()) {
                                        case 1:
                                            // The previously worn item goes back to the bag before
                                            // the new one is worn, and equipSlot is set so screen
                                            // 3 highlights the slot that changed.
                                            self.equipSlot = 3;
                                            self.bagItems.addItem(self.player.getWeapon());
                                            self.player.equipWeapon(chosenItem, self.gameCore);
                                            break;
                                        case 2:
                                            self.equipSlot = 1;
                                            self.bagItems.addItem(self.player.getBody());
                                            self.player.equipBody(chosenItem, self.gameCore);
                                            break;
                                        case 3:
                                            self.equipSlot = 2;
                                            self.bagItems.addItem(self.player.getFoot());
                                            self.player.equipFoot(chosenItem, self.gameCore);
                                            break;
                                        case 4:
                                            self.equipSlot = 0;
                                            self.bagItems.addItem(self.player.getHead());
                                            self.player.equipHead(chosenItem, self.gameCore);
                                            break;
                                        default:
                                            break;
                                    }

                                    // Removes the newly equipped item from the bag, then jumps to
                                    // screen 3 with equipFlag set so back returns to the bag.
                                    self.bagItems.changeCount(chosenItem, 1);
                                    self.equipFlag = true;
                                    self.openScreen(3);
                                }
                            }
                            System.out.println(self.dialogOpen);
                            self.closeDialog();
                        } else {
                            Item currentItem = (Item) self.bagItems.getList(self.tabIndex).elementAt(self.itemCursor);
                            String msg;
                            // Tab 3, and tab 2 items of kind 0, cannot be used; the other tabs ask
                            // with their own dialog title.
                            if (self.tabIndex == 3 || self.tabIndex == 2 && currentItem.getKind() == 0) {
                                msg = "无法使用";
                                self.showMessage(msg);
                            } else {
                                if (self.tabIndex == 2) {
                                    msg = "\u662f\u5426\u4f7f\u7528\u7269\u54c1\uff1f";
                                } else if (self.tabIndex == 1) {
                                    msg = "\u662f\u5426\u88c5\u5907\uff1f";
                                } else {
                                    msg = "\u662f\u5426\u4f7f\u7528\uff1f";
                                }

                                self.showDialog(msg, new Frame[]{self.yesNoButtons[0].getSprite().getFrame(), self.yesNoButtons[1].getSprite().getFrame()});
                            }
                        }
                    } else if (self.bagItems.getList(self.tabIndex).size() != 0) {
                        self.itemSelected = true;
                    } else {
                        self.showMessage("\u65e0\u7269\u54c1");
                    }
                    break;
                case 3:
                    if (KeyInput.isPressed(4096)) {
                        if (self.editingEquip) {
                            if (self.dialogOpen) {
                                --self.dialogIndex;
                            } else {
                                --self.equipCursor;
                            }
                        } else {
                            --self.equipSlot;
                        }
                    } else if (KeyInput.isPressed(8192)) {
                        if (self.editingEquip) {
                            if (self.dialogOpen) {
                                ++self.dialogIndex;
                            } else {
                                ++self.equipCursor;
                            }
                        } else {
                            ++self.equipSlot;
                        }
                    } else if (!KeyInput.isPressed(65536) && !KeyInput.isPressed(262176)) {
                        if (KeyInput.isPressed(131072)) {
                            // Back steps out one level: dialog, then candidate list, then either
                            // the bag (when arriving from it) or the main menu.
                            if (!self.dialogOpen) {
                                if (self.editingEquip) {
                                    self.editingEquip = false;
                                    self.equipChoice = null;
                                } else if (self.equipFlag) {
                                    self.equipFlag = false;
                                    self.openScreen(2);
                                } else {
                                    self.equipSlot = 0;
                                    self.openScreen(9);
                                }
                            } else {
                                self.closeDialog();
                            }
                        }
                    } else if (!self.editingEquip) {
                        self.equipCursor = 0;
                        // A null choice means chooseEquip found no candidates and already showed a
                        // message, so candidate mode is not entered.
                        self.equipChoice = self.chooseEquip();//头 身 足 武器
                        if (self.equipChoice == null) {
                            return;
                        }

                        self.editingEquip = true;
                    } else if (!self.dialogOpen) {
                        self.showDialog("\u662f\u5426\u88c5\u5907", new Frame[]{self.yesNoButtons[0].getSprite().getFrame(), self.yesNoButtons[1].getSprite().getFrame()});
                    } else {
                        if (self.dialogIndex == 0) {
                            // Re-reads the candidate at the cursor, swaps it in by category,
                            // returns the old item to the bag and removes one of the new item from
                            // it.
                            self.equipChoice = self.chooseEquip();
                            switch (self.equipChoice.getCategory()) {
                                case 1:
                                    self.bagItems.addItem(self.player.getWeapon());
                                    self.player.equipWeapon(self.equipChoice, self.gameCore);
                                    break;
                                case 2:
                                    self.bagItems.addItem(self.player.getBody());
                                    self.player.equipBody(self.equipChoice, self.gameCore);
                                    break;
                                case 3:
                                    self.bagItems.addItem(self.player.getFoot());
                                    self.player.equipFoot(self.equipChoice, self.gameCore);
                                    break;
                                case 4:
                                    self.bagItems.addItem(self.player.getHead());
                                    self.player.equipHead(self.equipChoice, self.gameCore);
                                    break;
                                default:
                                    break;
                            }

                            self.player.refresh();
                            self.bagItems.changeCount(self.equipChoice, 1);
                            self.equipChoice = null;
                        }

                        self.editingEquip = false;
                        self.closeDialog();
                    }

                    // While browsing candidates, each key refreshes equipChoice so the stat
                    // preview follows the cursor.
                    if (self.editingEquip && !self.dialogOpen) {
                        self.equipChoice = self.chooseEquip();
                    }
                    break;
                case 4:
                    if (KeyInput.isPressed(4096)) {
                        if ((self.caveMode & 1) == 1) {
                            // In slot mode up and down jump between the two rows of three (slot
                            // ±3); left and right step by one and are clamped at draw time.
                            self.caveSlot = self.caveSlot >= 3 ? self.caveSlot - 3 : self.caveSlot;
                        } else {
                            --self.caveRow;
                            self.textScroll = 0;
                            self.longTimer.reset();
                        }
                    } else if (KeyInput.isPressed(8192)) {
                        if ((self.caveMode & 1) == 1) {
                            self.caveSlot = self.caveSlot < 3 ? self.caveSlot + 3 : self.caveSlot;
                        } else {
                            ++self.caveRow;
                            self.textScroll = 0;
                            self.longTimer.reset();
                        }
                    } else if (KeyInput.isPressed(16384)) {
                        if ((self.caveMode & 1) == 1) {
                            --self.caveSlot;
                        }
                    } else if (KeyInput.isPressed(32768)) {
                        if ((self.caveMode & 1) == 1) {
                            ++self.caveSlot;
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        // Back runs the tutorial script while event21000 is 0, or while event21100
                        // is 0 after event21000 was set; otherwise it leaves slot mode or returns
                        // to the menu.
                        if (self.gameCore.session.flag("event21000") == 0 || self.gameCore.session.flag("event21100") == 0 && self.gameCore.session.flag("event21000") == 1) {
                            self.gameCore.runScript(GameData2.scripts[1], null);
                        } else if ((self.caveMode & 1) == 1) {
                            self.resetCaveState(false);
                        } else {
                            self.onMenuChange(4);
                        }
                    } else if (KeyInput.isPressed(262176) || KeyInput.isPressed(65536)) {
                        if ((self.caveMode & 1) == 1) {
                            self.caveSlot = self.caveSlot < 0 ? 0 : (self.caveSlot > 5 ? 5 : self.caveSlot);
                            if (self.gameCore.session.flag("event21000") == 1 && self.gameCore.session.flag("event21100") == 0) {
                                self.gameCore.session.flag("event21100=1");
                                self.gameCore.runScript(GameData2.scripts[1], null);
                            }
                            // caveSelected comes from the last drawSpiritPanel call. Only skills
                            // whose slot is assigned can be bound; the message shows the key as
                            // caveSlot + 1.
                            if (self.player.skillSlots[self.caveSelected].assigned) {
                                self.player.assignKey(self.caveSlot, (byte) self.caveSelected);
                                self.showMessage("\u5feb\u6377\u952e\u8bbe\u7f6e\u4e3a " + (self.caveSlot + 1) + " \u952e");
                            } else {
                                self.showMessage("\u65e0\u6cd5\u5b9a\u4e49");
                            }

                            self.resetCaveState(false);
                        } else {
                            if (self.gameCore.session.flag("event21000") == 0 && self.gameCore.session.flag("event21100") == 0) {
                                self.gameCore.session.flag("event21000=1");
                                self.gameCore.runScript(GameData2.scripts[1], null);
                            }
                            if (self.player.skillSlots[self.caveSelected].assigned) {
                                self.textScroll = 0;
                                self.longTimer.reset();
                                self.longTimer.stop();
                                // Entering slot mode stops description scrolling so the slot
                                // badges replace the text.
                                self.caveMode = 1;
                            } else {
                                self.showMessage("\u65e0\u6cd5\u5b9a\u4e49");
                            }
                        }
                    }
                    break;
                case 5:
                    // Any key on the crafting screen stops and rewinds the description timer
                    // before being handled.
                    self.longTimer.reset();
                    self.longTimer.stop();
                    self.textScroll = 0;
                    if (KeyInput.isPressed(4096)) {
                        if ((self.craftState & 1) != 0) {
                            self.moveCraftSelection(4096);
                            self.resetCraftList();
                        }
                    } else if (KeyInput.isPressed(8192)) {
                        if ((self.craftState & 1) != 0) {
                            self.moveCraftSelection(8192);
                            self.resetCraftList();
                        }
                    } else if (!KeyInput.isPressed(262176) && !KeyInput.isPressed(65536)) {
                        if (KeyInput.isPressed(131072)) {
                            if ((self.craftState & 1) != 0) {
                                self.resetCraftList();
                                self.openScreen(9);
                            } else if ((self.craftState & 2) != 0) {
                                self.resetCraftList();
                                self.resetFlags();
                            }
                        }
                    } else if ((self.craftState & 1) != 0) {
                        self.craftIngredients = new String[craftRecipes[self.craftIndex].length];
                        self.craftRequired = new String[self.craftIngredients.length];
                        self.craftHave = new String[self.craftIngredients.length];
                        self.craftColors = new int[self.craftIngredients.length];
                        bloodIdx = self.craftIndex;

                        for (int n = 0; n < self.craftIngredients.length; n++) {
                            // Each recipe entry is split at its first "x": "abcx3" gives
                            // ingredient "abc" and required count "3".
                            self.craftIngredients[n] = craftRecipes[bloodIdx][n].substring(0, craftRecipes[bloodIdx][n].indexOf("x"));
                            self.craftRequired[n] = craftRecipes[bloodIdx][n].substring(craftRecipes[bloodIdx][n].indexOf("x") + "x".length());
                        }

                        boolean cannot = false;

                        for (int n = 0; n < self.craftIngredients.length; n++) {
                            Item item;
                            if ((item = self.bagItems.findItem(self.craftIngredients[n])) == null) {
                                self.craftHave[n] = "0";
                            } else {
                                self.craftHave[n] = "" + item.getCount();
                            }

                            // Missing ingredients count as 0; any shortfall selects state 2, which
                            // shows the table but cannot craft, while a complete set selects state
                            // 6, whose bit 4 lets the next confirm call craftItem.
                            if (Integer.parseInt(self.craftHave[n]) < Integer.parseInt(self.craftRequired[n])) {
                                cannot = true;
                                self.craftColors[n] = 16711680;
                            }
                        }

                        if (cannot) {
                            System.out.println("\u65e0\u6cd5\u953b\u9020");
                            self.craftState = 2;
                        } else {
                            System.out.println("\u6761\u4ef6\u6ee1\u8db3");
                            self.craftState = 6;
                        }
                    } else if ((self.craftState & 4) != 0) {
                        self.craftItem();
                    }

                    self.tickInput();
                    break;
                case 6:
                    self.longTimer.reset();
                    self.longTimer.stop();
                    self.textScroll = 0;
                    if (KeyInput.isPressed(4096)) {
                        --self.caveCursor;
                    } else if (KeyInput.isPressed(8192)) {
                        ++self.caveCursor;
                    } else if (!KeyInput.isPressed(262176) && !KeyInput.isPressed(65536) && KeyInput.isPressed(131072)) {
                        // Leaving clears the branch count so the next visit counts branches again
                        // from zero.
                        self.caveCount = 0;
                        self.caveCursor = 0;
                        self.onMenuChange(6);
                    }
                    break;
                case 7:
                    if (self.endingText != null) {
                        if (KeyInput.isPressed(131072)) {
                            self.endingText = null;
                            MenuCanvas.showNetworkPrompt = false;
                            // Closing the ending text clears MenuCanvas.showNetworkPrompt and
                            // replaces the scene.
                            self.display.setScene(new Scene(Sound.isMuted()));
                        }
                    } else if (self.endingShown) {
                        if (KeyInput.isPressed(65536)) {
                            bloodIdx = self.player.getGold() / 10;
                            // Submits the score (gold / 10) on a new thread so handleInput returns
                            // without waiting for SaveWorker.
                            SaveWorker worker = new SaveWorker(self, bloodIdx);//提交积分
                            (new Thread(worker)).start();
                        } else if (KeyInput.isPressed(131072)) {
                            Sound.stop();
                            MenuCanvas.showNetworkPrompt = false;
                            self.display.setScene(new Scene(Sound.isMuted()));
                        }
                    } else if (self.spiritPopup != null) {
                        self.spiritPopup.handleInput();
                        if (!KeyInput.isPressed(131072) && !KeyInput.isPressed(65536)) {
                            return;
                        }

                        self.resetSpiritState();
                    } else if (KeyInput.isPressed(4096)) {
                        if ((self.spiritMode & 1) != 1) {
                            // Postfix wrap over 0..pageCount, five pages: from 0 the index becomes
                            // 4, from 3 it becomes 2.
                            self.pageIndex = self.pageIndex-- <= 0 ? self.pageCount : self.pageIndex;
                        } else {
                            // The cursor inside an opened page cycles 0..pageCount-2, the three
                            // save slots: from 0 it becomes 2.
                            self.pageCursor = self.pageCursor-- <= 0 ? self.pageCount - 2 : self.pageCursor;
                        }
                    } else if (KeyInput.isPressed(8192)) {
                        if ((self.spiritMode & 1) == 1) {
                            self.pageCursor = self.pageCursor++ >= self.pageCount - 2 ? 0 : self.pageCursor;
                        } else {
                            self.pageIndex = self.pageIndex++ >= self.pageCount ? 0 : self.pageIndex;
                        }
                    } else if (KeyInput.isPressed(16384)) {
                        if (self.pageIndex == 2) {
                            --self.soundLevel;
                            // Level 0 mutes; any other level sets the volume to level * 25.
                            if (self.soundLevel <= 0) {
                                self.soundLevel = 0;
                                Sound.setMuted(true);
                            } else {
                                Sound.setVolume(self.soundLevel * 25);
                            }
                        }
                    } else if (KeyInput.isPressed(32768)) {
                        if (self.pageIndex == 2) {
                            ++self.soundLevel;
                            if (self.soundLevel > 4) {
                                self.soundLevel = 4;
                            } else {
                                // Coming up from 0 unmutes before the volume is set, the reverse
                                // of the mute applied at 0.
                                if (self.soundLevel == 1) {
                                    Sound.setMuted(false);
                                }

                                Sound.setVolume(self.soundLevel * 25);
                            }
                        }
                    } else if (!KeyInput.isPressed(262176) && !KeyInput.isPressed(65536)) {
                        if (KeyInput.isPressed(131072)) {
                            if ((self.spiritMode & 1) == 1) {
                                self.resetSpiritState();
                            } else {
                                self.onMenuChange(7);
                            }
                        }
                    } else if ((self.spiritMode & 1) == 1) {
                        switch (self.pageIndex) {
                            case 0:
                                self.gameCore.openPage(self.pageCursor);
                                break;
                            case 1:
                                // Loading is ignored for empty slots; otherwise sound stops and a
                                // scene built from that slot replaces the current one.
                                if (GameData2.saveSlots[self.pageCursor] != null) {
                                    Sound.stop();
                                    self.display.setScene(new Scene(GameData2.saveSlots[self.pageCursor], false));
                                }
                                break;
                            case 4:
                                // Confirming the return prompt (page 4) switches to the score
                                // prompt.
                                self.endingShown = true;
                                Sound.stop();
                                break;
                            default:
                                break;
                        }
                    } else {
                        bloodIdx = self.pageIndex;
                        self.spiritMode = 1;
                        self.pageCursor = 0;
                        switch (bloodIdx) {
                            case 2:
                                if (!Sound.isMuted() && Sound.getVolume() != 0) {
                                    self.soundLevel = Sound.getVolume() / 25;
                                } else {
                                    self.soundLevel = 0;
                                }
                                break;
                            case 3:
                                // The help viewer is built from GameData2.helpText and positioned
                                // inside the page frame.
                                self.spiritPopup = ScrollableText.create(GameData2.helpText, -1, -1, 160, 210);
                                self.spiritPopup.color = 0;
                                self.spiritPopup.posX = 85;
                                self.spiritPopup.posY = 15 + Draw.lineHeight;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 8:
                    self.textScroll = 0;
                    self.longTimer.reset();
                    // Unlike the other screens, this case switches on the key argument rather than
                    // KeyInput.isPressed.
                    switch (keyState) {
                        case 1:
                        case 131072:
                            // On the first page each row is gated by a GameData2 flag; without it
                            // printChargeNote runs and nothing is bought. Row 10 opens the second
                            // page, whose rows 0 to 3 always stop at printChargeNote.
                            if (!self.shopSecondPage) {
                                switch (self.shopCursor) {
                                    case 0:
                                        if (!GameData2.hasFlag(7)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (!GameData2.hasFlag(0)) {
                                            printChargeNote();
                                            return;
                                        }

                                        if (!GameData2.hasFlag(1)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 2:
                                        printChargeNote();
                                        return;
                                    case 3:
                                        if (!GameData2.hasFlag(4)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 4:
                                        if (!GameData2.hasFlag(8)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 5:
                                        if (!GameData2.hasFlag(5)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 6:
                                        if (!GameData2.hasFlag(12)) {
                                            if (GameData2.hasFlag(101) && GameData2.hasFlag(102)) {
                                                GameData2.hasFlag(103);
                                            }

                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 7:
                                        if (!GameData2.hasFlag(13)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 8:
                                        if (!GameData2.hasFlag(14)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 9:
                                        if (!GameData2.hasFlag(15)) {
                                            printChargeNote();
                                            return;
                                        }
                                        break;
                                    case 10:
                                        self.shopSecondPage = true;
                                        self.shopCursor = 0;
                                        return;
                                    default:
                                        break;
                                }
                            } else {
                                switch (self.shopCursor) {
                                    case 0:
                                        printChargeNote();
                                        return;
                                    case 1:
                                        printChargeNote();
                                        return;
                                    case 2:
                                        printChargeNote();
                                        return;
                                    case 3:
                                        printChargeNote();
                                        return;
                                    default:
                                        break;
                                }
                            }

                            // Reached only when a row's flag is present or the row has no gate.
                            self.showMessage("\u5df2\u8d2d\u4e70");
                            return;
                        case 2:
                            --self.shopCursor;
                            return;
                        case 4:
                            ++self.shopCursor;
                            return;
                        case 262144:
                            self.shopCursor = 0;
                            // Back from the second page returns to the first; back from the first
                            // page returns to the menu.
                            if (self.shopSecondPage) {
                                self.shopSecondPage = false;
                                return;
                            }
                            self.openScreen(9);
                            // With closeAfterShop set, the menu ends immediately without the
                            // slide-out animation.
                            if (self.closeAfterShop) {
                                self.menuActive = false;
                                self.menuCursor = 0;
                                self.menuY = self.display.height;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    // Keys are ignored while the menu is still sliding in or out.
                    if (self.menuState == 2) {
                        if (KeyInput.isPressed(4096)) {
                            self.menuCursor = self.menuCursor <= 0 ? self.menuCount : self.menuCursor - 1;
                        } else if (KeyInput.isPressed(8192)) {
                            self.menuCursor = self.menuCursor >= self.menuCount ? 0 : self.menuCursor + 1;
                        } else if (!KeyInput.isPressed(65536) && !KeyInput.isPressed(262176) && !KeyInput.isPressed(32)) {
                            if (KeyInput.isPressed(131072)) {
                                // Starting the slide-out; update clears menuActive when the stack
                                // reaches the screen bottom.
                                self.menuTargetY = self.screenHeight;
                                self.menuState = 3;
                            }
                        } else {
                            switch (self.menuCursor) {
                                case 0:
                                    self.openScreen(0);
                                    break;
                                case 1:
                                    self.openScreen(1);
                                    break;
                                case 2:
                                    self.openScreen(2);
                                    break;
                                case 3:
                                    self.openScreen(3);
                                    break;
                                case 4:
                                    // The skill screen first runs the tutorial script while
                                    // event11100 is 0 and flag 8 is missing; otherwise it loads
                                    // caveEntries, which drawSpiritPanel needs.
                                    if (self.gameCore.session.flag("event11100") == 0 && !GameData2.hasFlag(8)) {
                                        self.gameCore.runScript(GameData2.scripts[1], null);
                                        return;
                                    }
                                    self.caveEntries = self.player.getSkillList();
                                    self.openScreen(4);
                                    break;
                                case 5:
                                    self.tickInput();
                                    self.openScreen(5);
                                    break;
                                case 6:
                                    self.openScreen(6);
                                    break;
                                case 7:
                                    self.openScreen(7);
                                    break;
                                case 8:
                                    self.closeAfterShop = false;
                                    self.openScreen(8);
                                    break;
                                default:
                                    return;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Re-arms input: once inputTimer has expired with its full duration elapsed, the timer
     * restarts and handleInput starts accepting keys.
     */
    public final void tickCommand() {
        if (this.inputTimer.isExpired() && this.inputTimer.getElapsed() == this.inputTimer.getDuration()) {
            this.inputTimer.start();
            this.inputActive = true;
        }

    }

    /**
     * Keys for the dig dialog. Confirm on option 0 digs the recorded target and runs afterDig;
     * confirm or back both clear gameCore.keys and close the dialog.
     */
    public final void handleDigKey(int key) {
        if (this.digConfirm) {
            switch (key) {
                case 1:
                case 131072:
                    if (this.dialogIndex == 0) {
                        this.gameCore.dig(this.digTarget);
                        this.gameCore.afterDig();
                    }
                    this.gameCore.keys.clear();
                    this.closeDialog();
                    this.digConfirm = false;
                    return;
                case 2:
                    this.dialogIndex = this.dialogIndex <= 0 ? 0 : this.dialogIndex - 1;
                    return;
                case 4:
                    // Clamps to the two options: 0 becomes 1 and 1 stays 1.
                    this.dialogIndex = this.dialogIndex > 0 ? 1 : this.dialogIndex + 1;
                    return;
                case 262144:
                    this.gameCore.keys.clear();
                    this.closeDialog();
                    this.digConfirm = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the candidate list for equipSlot (0 head, 1 body, 2 foot, 3 weapon) and returns the
     * item at the clamped cursor after running that item's script with it and refreshing the
     * player. An empty list shows a message and returns null.
     */
    private Item chooseEquip() {
        Vector vector = null;
        if (this.equipSlot == 0) {
            vector = this.bagItems.getHeadList();
        } else if (this.equipSlot == 1) {
            vector = this.bagItems.getBodyList();
        } else if (this.equipSlot == 2) {
            vector = this.bagItems.getFootList();
        } else if (this.equipSlot == 3) {
            vector = this.bagItems.getWeaponList();
        }
        if (vector.size() <= 0) {
            this.showMessage("\u65e0\u53ef\u66f4\u6362\u88c5\u5907");
            return null;
        }
        this.equipCount = vector.size();
        this.equipNames = new String[vector.size()];
        this.equipColors = new int[vector.size()];
        for (int i = 0; i < this.equipCount; i++) {
            this.equipNames[i] = ((Item) vector.elementAt(i)).name;
            this.equipColors[i] = ((Item) vector.elementAt(i)).colorIndex;
        }
        this.equipCursor = this.equipCursor <= 0 ? 0 : this.equipCursor >= this.equipCount - 1 ? this.equipCount - 1 : this.equipCursor;
        Item item;
        if ((item = (Item) vector.elementAt(this.equipCursor)) != null) {
            this.gameCore.runScript(item.getScript(), item);
            this.player.refresh();
            return item;
        }
        return null;
    }

    /**
     * Drops input if inputTimer is still running, so tickCommand must re-arm it before handleInput
     * acts again.
     */
    public final void releaseInput() {
        if (!this.inputTimer.isExpired()) {
            this.inputTimer.reset();
            this.inputTimer.stop();
            this.inputActive = false;
        }

    }

    /**
     * Animates the main menu only while screen is 9: state 1 moves menuY toward the target and
     * rests in state 2, and state 3 moves it down and ends the menu on arrival.
     */
    public final void update() {
        if (this.screen == 9) {
            if (this.screen == 9) {
                switch (this.menuState) {
                    case 1:
                        // Draw.fillArea2 supplies the next menuY, and the state changes only once
                        // it equals the target exactly.
                        this.menuY = Draw.fillArea2(this.menuY, 0, this.menuTargetY, 0)[0];
                        if (this.menuY == this.menuTargetY) {
                            this.menuState = 2;
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        this.menuY = Draw.fillArea2(this.menuY, 0, this.menuTargetY, 0)[0];
                        if (this.menuY == this.menuTargetY) {
                            this.menuActive = false;
                            this.menuCursor = 0;
                            this.menuY = this.screenHeight;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Eases offsetY by a quarter per frame toward display height minus panelHeight: with
            // 240 and 240 the target is 0 and 240 becomes 180, then 135.
            if (this.offsetY > this.display.height - this.panelHeight) {
                this.offsetY -= this.offsetY / 4;
                if (this.offsetY <= this.display.height - this.panelHeight) {
                    this.offsetY = this.display.height - this.panelHeight;
                }
            }
        }
    }

    public final void drawArrow(Graphics graphics, int x, int y, int direction) {
        this.arrowButtons[direction].draw(graphics, this.images, x, y, 0, 0, this.display.width, this.display.height, null);
    }

    /**
     * Shown only while shortTimer has a positive elapsed time, which showMessage restarts.
     */
    private void drawMessage(Graphics graphics) {
        if (this.shortTimer.getElapsed() > 0L) {
            this.renderer.drawStatus(graphics, this.statusMessage);
        }

    }

    /* 绘制选择框 */
    private static void drawSelectFrame(Graphics g, int x, int y, int width, int height, int anchor) {
        // Converts an anchored point to the top-left corner using the standard Graphics anchor
        // bits (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER). Anchor 17 with x 150 and width 80 gives
        // a left edge of 110.
        int YTop = x - ((anchor & 8) != 0 ? width : ((anchor & 1) != 0 ? width >> 1 : 0));
        int YLeft = y - ((anchor & 32) != 0 ? height : ((anchor & 2) != 0 ? height >> 1 : 0));
        g.setClip(YTop, YLeft, width, height);
        g.setColor(16777136);
        g.fillRect(YTop, YLeft, width, height);  //填充
        g.setColor(10051366);
        // An inner outline 1 px in, then an outer outline on the box edge.
        g.drawRect(YTop + 1, YLeft + 1, width - 3, height - 3);
        g.setColor(16772687);
        g.drawRect(YTop, YLeft, width, height);
    }

    /* 画右侧滚动条 */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int position, int max, int minMax, int color) {
        // Drawn only when max reaches minMax. The 10-px thumb moves from y to y + height - 10:
        // height 60, max 5 and position 5 put it at y + 50.
        if (max >= minMax) {
            g.setClip(x - 2, y, 5, height);
            g.setColor(5186051);
            g.fillRect(x, y, 1, height);
            g.fillRect(x - 2, y + position * (height - 10) / max, 5, 10);
        }
    }

    /**
     * Sizes a panel around the title and options and centers it on (x, y), then draws the title
     * and the options one step apart, with the select frame on the option equal to index.
     */
    private void drawDialog(Graphics g, String title, Frame[] options, int index, int x, int y, int anchor) {
        if (dialogOpen) {
            this.dialogIndex = this.dialogIndex >= this.dialogOptionCount - 1 ? this.dialogOptionCount - 1 : (this.dialogIndex <= 0 ? 0 : this.dialogIndex);
            // Width comes from comparing neighbouring options; with the two-option dialogs used
            // here it is twice the wider option's width plus marginX.
            int maxWidth_option = (options[0].width + GameData2.marginX) << 1;
            for (int j = 0; j < options.length - 1; j = j + 1) {
                if (options[j].width < options[j + 1].width) {
                    maxWidth_option = (options[j + 1].width + GameData2.marginX) << 1;
                }
            }
            // Height reserves one extra option row plus margins: two 20-px options and marginY 4
            // give 3 * 22 + 8 = 74.
            int totalOptionHeight = (options.length + 1) * (options[0].height + 2) + (GameData2.marginY << 1);
            int textLength = title.length() * this.charWidth + GameData2.marginX;
            int textHeight = this.lineHeight + GameData2.padding;
            int boxWidth = (maxWidth_option > textLength) ? (maxWidth_option) : textLength;
            int x1 = x + 5 - (boxWidth + 10 >> 1);
            int y1 = y - (totalOptionHeight >> 1);
            this.renderer.drawPanel(g, x1 - 2, y1, boxWidth, totalOptionHeight + textHeight, GameData2.panelImage, 0);
            g.setClip(x1, y1, boxWidth, totalOptionHeight + textHeight);
            g.setColor(0);
            g.drawString(title, x1 + 2 + GameData2.padding, y1 + GameData2.padding, 20);
            int centerX = x1 + (boxWidth >> 1) - 5;
            int itemY = y1 + GameData2.padding + textHeight;
            int step = (totalOptionHeight - (GameData2.padding << 1)) / (options.length + 1);
            for (int k = 0; k < options.length; k++) {
                itemY += step;
                if (k == index) {
                    drawSelectFrame(g, centerX - options[k].width / 2 - 10, itemY - options[k].height / 2 - 2, options[k].width + 20, options[k].height + 5, 20);
                }
                // Frames without offsets are centered on the row; frames with offsets are drawn at
                // the center point using their own offsets.
                if ((options[k].offsetX == 0) && (options[k].offsetY == 0)) {
                    options[k].draw(g, this.images, centerX - options[k].width / 2, itemY - options[k].height / 2, centerX - options[k].width / 2 + options[k].offsetX, itemY - options[k].height / 2 + options[k].offsetY, options[k].width, options[k].height, null, null);
                } else {
                    options[k].draw(g, this.images, centerX, itemY, centerX + options[k].offsetX, itemY + options[k].offsetY, options[k].width, options[k].height, null, null);
                }
            }
        }
    }

    /**
     * Opens the buy/sell panel for the given stock; paint and handleKey take over through
     * showingList and shopMode.
     */
    public final void openShop(Inventory items, boolean full) {
        this.shopItems = items;
        this.optionLabels = new String[]{"\u8d2d\u4e70", "\u5356\u51fa"};
        this.dialogOpen = false;
        this.menuActive = false;
        this.showingInfo = false;
        this.showingList = true;
        this.shopMode = true;
        this.optionIndex = 0;
        this.panelWidth = 100;
        this.panelHeight = 70;

        int index = 0;
        int size;
        // Finds the first non-empty tab, stopping at 3 even if every tab is empty: with tab 0
        // empty and tab 1 stocked the result is 1.
        do {
            size = items.getList(index).size();
            this.shopTabIndex = index;
            index++;
        } while (size <= 0 && index < 4);

    }

    /**
     * Opens the two-option prompt: opt1 and opt3 are shown, and opt2 and opt4 are the scripts
     * handleCommand runs for them. openOptionMenu("A", "s1", "B", "s2") shows A and B, and
     * choosing B runs s2.
     */
    public final void openOptionMenu(String opt1, String opt2, String opt3, String opt4) {
        this.option1 = opt2;
        this.option2 = opt4;
        this.optionLabels = new String[]{opt1, opt3};

        this.dialogOpen = false;
        this.menuActive = false;
        this.showingList = false;
        this.showingInfo = true;
        this.infoMode = false;
        this.optionIndex = 0;
        this.panelWidth = 100;
        this.panelHeight = 70;
    }

    /**
     * Writes a fixed marker line to standard output; called wherever a shop purchase is stopped.
     */
    public static void printChargeNote() {
        System.out.println("===================游戏计费点");
    }

    /**
     * Clears the busy and pendingFlag fields.
     */
    public final void resetFlags2() {
        this.busy = false;
        this.pendingFlag = false;
    }
}
