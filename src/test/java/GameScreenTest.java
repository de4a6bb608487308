import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.AppContext;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (GameScreen) as the main map opens it (left soft on the map), one test per sub-screen. */
public class GameScreenTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LS = -6, RS = -7;
    // Object-typed: JUnit reads the fields before Emulator can set the game's classes up
    static Object map, menu, hero;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
        Share.loadConfig();
    }

    /** A new game on the main map with the menu's tutorials already seen (their dialogs would take the keys). */
    @Before
    public void openMap() {
        AppContext.getInstance().setScreen(new SwitchCanvas(null, false));
        Emulator.frames(1);
        map = Emulator.framesUntil(RolePlayingCanvas.class, 1000);
        menu = Emulator.get(map, "menu");
        hero = Emulator.get(map, "playerData");
        script("game.markEvent(11000);game.markEvent(21000);game.markEvent(21100);game.markEvent(31000)");
    }

    static void script(String s) {
        ((RolePlayingCanvas) map).runScript(s, null);
        Emulator.step(1);
    }

    /** Keys act in the menu only while held (GameScreen.enableInput on press, disableInput on release). */
    static void tap(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            Emulator.tap(keys[i]);
        }
    }

    /** Opens the menu, lets it slide in and confirms its entry-th button. */
    static void open(int entry) {
        tap(LS);
        Emulator.step(10);
        for (int i = 0; i < entry; i++) {
            tap(DOWN);
        }
        tap(LS);
    }

    static HeroProfile hero() {
        return (HeroProfile) hero;
    }

    static int count(String item) {
        Item found = hero().getInventory().findItem(item);
        return found == null ? 0 : found.getValueA();
    }

    /** Is value drawn with ui.ant's seven-segment digits (6 px apart) from x (or, right-anchored, up to x) at y? */
    static void assertShown(int value, int x, int y, boolean right) {
        Image image = Emulator.paint();
        String[] glyphs = {"1111110", "0110000", "1101101", "1111001", "0110011", "1011011", "1011111", "1110000",
                "1111111", "1111011"};
        int[][] segments = {{2, 0}, {4, 2}, {4, 6}, {2, 8}, {0, 6}, {0, 2}, {2, 4}}; // a b c d e f g
        String text = String.valueOf(value), shown = "";
        x -= right ? 6 * text.length() : 0;
        for (int d = 0; d < text.length(); d++) {
            String lit = "";
            for (int s = 0; s < 7; s++) {
                int[] px = new int[1];
                image.getRGB(px, 0, 1, x + 6 * d + segments[s][0], y + segments[s][1], 1, 1);
                lit += (px[0] & 0xFF) > 0x90 ? "1" : "0";
            }
            shown += java.util.Arrays.asList(glyphs).indexOf(lit);
        }
        assertEquals(text, shown);
    }

    @Test
    public void menuSlidesInMovesOpensAndSlidesOutAndSkillsStayLockedUntilTheirEvent() {
        tap(LS);
        assertTrue(((GameScreen) menu).inGame);
        Emulator.step(10);
        assertEquals(2, Emulator.getInt(menu, "menuPhase")); // slid in
        tap(UP);
        assertEquals(7, Emulator.getInt(menu, "menuCursor")); // wraps
        tap(DOWN, DOWN, DOWN, DOWN, DOWN);
        tap(LS); // 招式: event11100 not set, fee 8 not paid
        assertEquals(9, Emulator.getInt(menu, "currentScreen"));
        script("game.markEvent(11100)");
        tap(LS);
        assertEquals(4, Emulator.getInt(menu, "currentScreen"));
        tap(RS);
        assertEquals(9, Emulator.getInt(menu, "currentScreen"));
        tap(RS);
        Emulator.step(10);
        assertFalse(((GameScreen) menu).inGame); // slid out
    }

    @Test
    public void attributesShowHpMpStatsLevelAndMoney() {
        hero().setCurrentHp(100);
        open(0);
        assertShown(100, 154, 106, true);
        assertShown(hero().getMaxHp(), 160, 106, false);
        assertShown(hero().getMaxJiLi(), 160, 148, false); // 技力: no current value outside battle
        assertShown(hero().getAttackTotal() + hero().getTotalAttackBonus(), 79, 181, false);
        assertShown(hero().getLevel(), 146, 128, true);
        assertShown(hero().getGold(), 94, 232, false);
        tap(RS);
        assertEquals(9, Emulator.getInt(menu, "currentScreen"));
    }

    @Test
    public void meridiansOpenAPointForItsCultivationOrRefuse() {
        hero().setStartingCultivation(100);
        int defense = hero().getDefenseTotal();
        open(1);
        tap(LS, DOWN, LS); // 任脉, point 1 (观光: 30 修为, 防御+), 是否参悟？
        tap(LS); // yes
        assertTrue(hero().isMeridianOpen(0, 1));
        assertEquals(70, hero().getStartingCultivation());
        assertTrue(hero().getDefenseTotal() > defense);
        assertEquals(hero().getMaxHp(), hero().getCurrentHp());
        hero().setStartingCultivation(20);
        tap(DOWN, LS, LS); // point 2 (守一) costs 70
        assertFalse(hero().isMeridianOpen(0, 2));
        assertEquals(20, hero().getStartingCultivation());
    }

    @Test
    public void bagUsesAToolAndSendsAWeaponFromAStackToTheEquipmentScreen() {
        script("player.addItem(灵锋剑);player.addItem(灵锋剑)");
        hero().setCurrentHp(50);
        open(2);
        tap(RIGHT, RIGHT, LS, LS, LS); // tools, 金创药, 是否使用物品？ yes
        assertEquals(Math.min(150, hero().getMaxHp()), hero().getCurrentHp());
        assertEquals(1, count("金创药"));
        tap(RS, LEFT, LEFT, LS, LS, LS); // weapons, 灵锋剑 (2), equip
        assertEquals(3, Emulator.getInt(menu, "currentScreen"));
        assertEquals("灵锋剑", hero().getWeapon().id);
        assertEquals(1, hero().getWeapon().getValueA());
        assertEquals(1, count("灵锋剑")); // one stays in the bag, as another object than the one worn
        assertNotSame(hero().getWeapon(), hero().getInventory().findItem("灵锋剑"));
        assertEquals(1, count("木剑"));
        tap(RS);
        assertEquals(2, Emulator.getInt(menu, "currentScreen"));
        tap(RS, RIGHT, RIGHT, RIGHT, RIGHT); // back to the tabs, then Right past the last one (ores)
        assertEquals(3, Emulator.getInt(menu, "tabIndex"));
    }

    @Test
    public void equipmentListsFittingItemsPreviewsTheirStatsAndSwaps() {
        script("player.addItem(灵锋剑)");
        open(3);
        tap(UP, LS); // weapon row, its candidates
        assertShown(hero().getAttackTotal() + hero().totalAttackWith(hero().getInventory().findItem("灵锋剑")), 79, 181, false);
        tap(LS, LS); // 是否装备 yes
        assertEquals("灵锋剑", hero().getWeapon().id);
        assertEquals(0, count("灵锋剑"));
        assertEquals(1, count("木剑"));
        assertEquals(0, hero().getInventory().getWeapons().indexOf(hero().getInventory().findItem("木剑")));
    }

    @Test
    public void skillsBindABindableSkillToAShortcutKey() {
        script("game.markEvent(11100)");
        hero().setMeridian(0, 4, true); // unlocks 天海一线 (id 5), which cannot be bound
        open(4);
        tap(DOWN, LS, RIGHT, RIGHT, LS); // 太虚剑法 to key 3
        assertEquals(1, hero().getSlotOccupancy()[2]);
        tap(DOWN, DOWN, LS); // 天海一线
        assertEquals(0, Emulator.getInt(menu, "keyMode"));
    }

    @Test
    public void forgeShowsOwnedAndNeededCountsAndMakesTheItem() {
        script("player.addItem(铁矿);player.addItem(铁矿);player.addItem(铁矿);player.addItem(灵玉)");
        open(5);
        tap(DOWN, LS); // 灵纹甲 needs 铜矿x3 灵玉x1: blocked
        assertEquals("0", ((String[]) Emulator.get(menu, "craftOwned"))[0]);
        assertEquals("3", ((String[]) Emulator.get(menu, "craftRequired"))[0]);
        tap(LS);
        assertNull(hero().getInventory().findItem("灵纹甲"));
        tap(RS, UP, LS, LS); // 灵锋剑: 铁矿x3 灵玉x1
        assertEquals(1, count("灵锋剑"));
        assertEquals(0, count("铁矿") + count("灵玉"));
    }

    @Test
    public void questsListTheMainQuestAndActiveSideQuests() {
        script("player.setTask(1,false)");
        open(6);
        tap(DOWN);
        Emulator.step(1);
        assertEquals(1, Emulator.getInt(menu, "statCursor"));
        assertEquals(1, Emulator.getInt(menu, "statSelected")); // 打造神兵, the one side quest shown
        tap(RS);
        assertEquals(9, Emulator.getInt(menu, "currentScreen"));
    }

    @Test
    public void systemSavesAndLoadsASlot() throws Exception {
        try {
            open(7);
            tap(LS, DOWN, DOWN, LS); // 保存游戏, slot 2
            Emulator.step(3);
            assertNotNull(Share.titles[2]);
            Thread.sleep(500L); // the key released during the save left GameScreen's 500 ms key timer running
            tap(RS, DOWN, LS, DOWN, DOWN, LS); // 读取游戏, slot 2
            assertNotSame(map, Emulator.framesUntil(RolePlayingCanvas.class, 1000));
        } finally {
            Share.titles[2] = null;
            RecordStore.deleteRecordStore("/GYKD_TITLE2");
            RecordStore.deleteRecordStore("/GYKD_DATA2");
        }
    }

    @Test
    public void systemVolumeHelpAndExitSubmittingTheScore() throws Exception {
        MusicPlayer.setMuted(false);
        MusicPlayer.setVolume(100);
        open(7);
        tap(DOWN, DOWN, LS, LEFT); // 游戏设置: one step down
        assertEquals(75, MusicPlayer.getVolume());
        tap(RIGHT, RS, DOWN, DOWN, DOWN, LS); // 游戏帮助 (back in a panel returns to the list's top)
        assertNotNull(Emulator.get(menu, "popup"));
        tap(RS, UP, LS, LS); // 退出游戏, 返回主菜单？ yes: the score prompt
        assertTrue(((Boolean) Emulator.get(menu, "scorePromptShown")).booleanValue());
        tap(LS); // 是: TextLoadTask with the AppMain stand-in
        for (int i = 0; i < 100 && Emulator.get(menu, "submitResult") == null; i++) {
            Thread.sleep(10L); // its own thread
        }
        assertEquals("没有网络连接，积分" + hero().getGold() / 10 + "未能提交。", Emulator.get(menu, "submitResult"));
        tap(RS);
        Emulator.framesUntil(MenuCanvas.class, 1000); // through ListScreen
    }

    @Test
    public void systemExitWithoutSubmittingGoesToTheMainMenu() {
        open(7);
        tap(UP, LS, LS, RS);
        Emulator.framesUntil(MenuCanvas.class, 1000); // through ListScreen
    }

    @Test
    public void shopBuysAndSellsWithQuantityAndMoneyChecksAndTheChoicePanelCancels() {
        script("game.branch(买药,shop,0,抽奖,lucky,0)");
        tap(RS); // closes without running either script
        assertFalse(((GameScreen) menu).choicePanelShown || ((GameScreen) menu).shopPanelShown);
        int price = new Item("金创药").getPrice(), gold = hero().getGold();
        script("system.trade(金创药|回气丹)");
        tap(FIRE, FIRE, FIRE, LEFT, LEFT, FIRE, FIRE); // buy 金创药 x3
        assertEquals(gold - 3 * price, hero().getGold());
        assertEquals(5, count("金创药"));
        hero().setGold(price - 1);
        tap(FIRE, FIRE, FIRE); // x1: not enough money
        assertEquals(price - 1, hero().getGold());
        assertEquals(5, count("金创药"));
        tap(RS, RS, DOWN, FIRE, FIRE, FIRE, LEFT, FIRE, FIRE); // sell 金创药 x2 at half price
        assertEquals(price - 1 + 2 * (price / 2), hero().getGold());
        assertEquals(3, count("金创药"));
        script("player.addItem(铁矿)");
        tap(RS, RIGHT); // the list, then materials: the fourth tab
        Emulator.paint();
        assertEquals("铁矿", ((Item) Emulator.get(menu, "shopSelected")).id);
    }
}
