import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.AppContext;
import game.engine.core.sprite.Widget;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map as the game opens it (SwitchCanvas(4)): the dream prologue, the main map 太虚门 and 后山, with their data. */
public class RolePlayingCanvasTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
        Share.loadConfig();
    }

    @After
    public void calm() {
        Startup.paused = false;
    }

    /*
     * Opens the map as MenuCanvas (new game) and BattleCanvas (after the prologue) do, and waits until it is loaded.
     * (No method signature or lambda of this class names RolePlayingCanvas: JUnit would load it before Emulator.)
     */
    static Object open(boolean dream) {
        AppContext.getInstance().setScreen(new SwitchCanvas(null, dream));
        Emulator.frames(1);
        return Emulator.waitForScreen(RolePlayingCanvas.class, 5000L);
    }

    /** Runs frames (and paints them, as the phone does) until the condition holds; real time only for timers. */
    static void until(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within " + ms + " ms; screen " + Emulator.screen());
            }
            Emulator.step(1);
            sleep(10L);
        }
    }

    interface Check {
        boolean holds();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key for n frames, then lets it go. */
    static void hold(int key, int n) {
        Emulator.press(key);
        Emulator.step(n);
        Emulator.release(key);
        Emulator.step(1);
    }

    /** Puts the hero at (x, y) facing dir (up, down, left, right), as the scripts do. */
    static void place(Object map, int x, int y, String dir) {
        ((RolePlayingCanvas) map).runScript("player.setPosition(" + x + "," + y + ");player.setDirection(" + dir + ")", null);
        Emulator.step(1);
    }

    /** The widget on the map's layer 1 that plays the animation called name, or null. */
    static Widget find(Object map, String name) {
        game.engine.core.sprite.GameMap tiles = ((RolePlayingCanvas) map).getMap();
        game.engine.core.sprite.NamedLayer layer = tiles != null ? tiles.layers[1] : null;
        for (int i = 0; layer != null && i < layer.size(); i++) {
            Object o = layer.get(i);
            if (o instanceof Widget && ((Widget) o).getAnimation() != null
                    && name.equals(((Widget) o).getAnimation().name)) {
                return (Widget) o;
            }
        }
        return null;
    }

    static String screenName() {
        return Emulator.screen().getClass().getName();
    }

    @Test
    public void newGameDreamLeadsToThePrologueBattleWhichLeadsToTheMainMap() {
        Object dream = open(true);
        assertEquals("太虚山谷", Emulator.get(dream, "mapName"));
        assertEquals("/silent.mid", MusicPlayer.getCurrent()); // midi.play(silent,-1)
        until("black-screen text", 2000L, () -> Emulator.whiteIn(Emulator.paint(), 15, 95, 100, 25));
        Emulator.tap(RIGHT_SOFT); // skips the text
        until("black bars", 2000L, () -> Emulator.getInt(dream, "blackBarOffset") == Emulator.getInt(dream, "blackBarHeight"));
        until("the camera up the valley", 3000L, () -> ((RolePlayingCanvas) dream).getViewY() == 0);
        until("a quake", 3000L, () -> ((Boolean) Emulator.get(dream, "quaking")).booleanValue());
        until("an emote", 3000L, () -> ((Boolean) Emulator.get(dream, "effectActive")).booleanValue());
        until("the dream's dialog", 5000L, () -> ((DialogBox) Emulator.get(dream, "dialogBox")).isOpen());
        Emulator.tap(FIRE);
        until("the prologue battle", 5000L, () -> screenName().equals("BattleCanvas"));
        // the battle hands over to the main map as BattleCanvas does after the prologue
        RolePlayingCanvas main = (RolePlayingCanvas) open(false);
        assertEquals("太虚门", Emulator.get(main, "mapName"));
        assertEquals(1, ((HeroProfile) Emulator.get(main, "playerData")).getLevel());
        assertEquals(192, main.player.getX());
        assertEquals(400, main.player.getY());
    }

    @Test
    public void heroWalksRunsMovesDiagonallyIsBlockedAndTheCameraFollows() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        TransitionSprite hero = map.player;
        hold(UP, 3); // 4 px a frame (主角走路速度)
        assertEquals(388, hero.getY());
        hold(UP, 10); // the shopkeeper stands at (192, 352)
        assertEquals(368, hero.getY());
        place(map, 240, 400, "up");
        Emulator.tap(UP);
        int y = hero.getY();
        hold(UP, 2); // pressed again at once: runs, 6 px a frame
        assertEquals(y - 12, hero.getY());
        sleep(350); // 双击按键 = 300 ms
        hold(UP, 2); // pressed later: walks
        assertEquals(y - 12 - 8, hero.getY());
        hold('1', 2); // up-left at 70 % speed
        assertEquals(236, hero.getX());
        assertEquals(y - 20 - 4, hero.getY());
        assertEquals(236 - 120, map.getViewX()); // the camera keeps the hero in the middle
        place(map, 40, 400, "left");
        Emulator.step(10);
        assertEquals(0, map.getViewX());
    }

    @Test
    public void npcsWanderAndPatrolAndTalkWithPortraitAndPages() {
        Share.npcMinStandTime = Share.npcMaxStandTime = 0;
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        Share.loadConfig();
        WalkerSprite wanderer = (WalkerSprite) ((Vector) Emulator.get(map, "npcList")).elementAt(1);
        WalkerSprite patrol = (WalkerSprite) ((Vector) Emulator.get(map, "npcList")).elementAt(2);
        int wx = wanderer.getX(), wy = wanderer.getY(), px = patrol.getX();
        Emulator.step(20);
        assertTrue(patrol.getX() > px);
        assertTrue(wanderer.getX() != wx || wanderer.getY() != wy);
        patrol.waypoints.removeAllElements(); // as npc.removeNode(), then a path of one point: walked to, kept
        patrol.dx = patrol.dy = patrol.pathIndex = 0;
        patrol.addWaypoint(patrol.getX() + 8, patrol.getY());
        Emulator.step(10);
        assertEquals(0, patrol.pathIndex);
        assertEquals(patrol.getX(), ((int[]) patrol.waypoints.elementAt(0))[0]);
        hold(UP, 10);
        assertTrue(Emulator.whiteIn(Emulator.paint(), 100, 190, 40, 18)); // player.isName(true): 掌柜 over the shopkeeper
        DialogBox box = (DialogBox) Emulator.get(map, "dialogBox");
        Emulator.tap(FIRE);
        Emulator.step(2);
        assertTrue(box.isOpen());
        assertNotNull(Emulator.get(box, "portrait"));
        Emulator.tap(FIRE); // the second page
        assertTrue(box.isOpen());
        Emulator.tap(FIRE);
        assertFalse(box.isOpen());
    }

    @Test
    public void mapScriptsPlaceElementsOpenDoorsLightRunesAndChangeMaps() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        assertEquals(3, ((Vector) Emulator.get(map, "npcList")).size());
        assertEquals(2, map.getBlocks().size());
        assertEquals(1, ((Vector) Emulator.get(map, "runeList")).size());
        assertNotNull(((Object[]) Emulator.get(map, "enemies"))[0]);
        ItemFilter rune = (ItemFilter) ((Vector) Emulator.get(map, "runeList")).elementAt(0);
        place(map, 240, 340, "right");
        hold(RIGHT, 8); // into the rune's area
        assertEquals("rune_on", rune.getAnimation().name);
        Widget door = find(map, "door_close");
        place(map, 192, 300, "up");
        hold(UP, 9);
        assertEquals("door_open", door.getAnimation().name);
        hold(UP, 14); // through the door, which closes behind the hero
        assertTrue(map.player.getY() < 240);
        assertEquals("door_close", door.getAnimation().name);
        hold(UP, 40); // the gate in the north wall leads to 后山
        until("后山", 3000L, () -> "后山".equals(Emulator.get(Emulator.screen(), "mapName")));
        assertFalse(map.player.enabled); // player.setFLY(false)
        Renderable mask = (Renderable) ((Vector) Emulator.get(map, "worldMasks")).elementAt(0);
        assertTrue(mask.enabled);
        Emulator.step(10); // the fade-in
        assertEquals(0, Emulator.pixel(Emulator.paint(), 120, 80)); // 后山 is drawn centred: its (120, 40) is dark
        hold(UP, 20); // the lamp's area removes the mask
        assertFalse(mask.enabled);
        assertTrue(Emulator.pixel(Emulator.paint(), 120, 80) != 0);
        hold(DOWN, 40); // and the south exit goes back
        until("太虚门", 3000L, () -> "太虚门".equals(Emulator.get(Emulator.screen(), "mapName")));
        assertEquals(192, map.player.getX());
        assertTrue(map.player.getY() > 40);
    }

    @Test
    public void rockDigIsFreeOnceThenReachesTheChargePoint() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        GameScreen menu = (GameScreen) Emulator.get(map, "menu");
        Rock first = (Rock) map.getBlocks().elementAt(0);
        place(map, 176, 400, "left");
        hold(LEFT, 8); // up to the stone at (144, 400)
        assertEquals(160, map.player.getX());
        Emulator.tap(FIRE);
        assertTrue(menu.digDialogShown); // 是否挖掘？
        Emulator.tap(FIRE); // yes
        assertFalse(menu.digDialogShown);
        assertEquals(1, map.getBlocks().size());
        assertFalse(map.getMap().layers[1].remove(first));
        hold(LEFT, 10); // on to the stone at (112, 400)
        assertEquals(128, map.player.getX());
        Emulator.tap(FIRE); // fee 15 is not paid: the charge point, no dialog
        assertFalse(menu.digDialogShown);
        assertEquals(1, map.getBlocks().size());
    }

    @Test
    public void roamingMonsterCatchesTheHeroAndItsBattleGoesBackToTheMap() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        game.engine.core.app.BaseCanvas screen = Emulator.screen();
        Monster monster = (Monster) ((Object[]) Emulator.get(map, "enemies"))[0];
        assertTrue(map.getMap().layers[1].objects.contains(monster));
        place(map, monster.getX() + 50, monster.getY() + 10, "left");
        until("the monster's battle", 3000L, () -> screenName().equals("BattleCanvas"));
        assertTrue(monster.dead);
        AppContext.getInstance().setScreen(screen); // as BattleCanvas gives its parent map back
        Emulator.frames(1);
        Emulator.waitForScreen(RolePlayingCanvas.class, 5000L);
        assertTrue(Emulator.screen() == map);
        assertFalse(map.getMap().layers[1].objects.contains(monster));
        Emulator.step(3);
        assertTrue(map.playerCanMove);
    }

    @Test
    public void squirrelFleesBirdsAreDrawnAndCloudsDrift() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false); // 松鼠出现概率=100
        Squirrel squirrel = (Squirrel) ((Vector) Emulator.get(map, "squirrelList")).elementAt(0);
        int x = squirrel.getX();
        place(map, x - 40, squirrel.getY(), "right"); // into its sight: it cowers, then runs east
        Emulator.step(30);
        assertTrue(squirrel.getX() > x);
        ((game.engine.core.app.CountdownTimer) Emulator.get(map, "birdTimer")).setDuration(0L);
        Emulator.step(1);
        Vector birds = (Vector) Emulator.get(map, "birdList");
        assertTrue(birds.size() > 0);
        Bird bird = (Bird) birds.elementAt(0);
        bird.setX(map.player.getX());
        bird.setY(map.player.getY() - 60);
        Image with = Emulator.paint();
        Vector flying = (Vector) birds.clone();
        birds.removeAllElements();
        Image without = Emulator.paint();
        birds.addAll(flying);
        int bx = bird.getX() - map.getViewX(), by = bird.getY() - map.getViewY() - 2;
        assertTrue(Emulator.pixel(with, bx, by) != Emulator.pixel(without, bx, by));
        int cloudX = Emulator.getInt(map, "cloudX") - map.getViewX();
        assertTrue(cloudX > -60 && cloudX < 300);
    }

    @Test
    public void starFliesOnTheCloudAndLandsWhereAllowed() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        final Object hero = map.player;
        Emulator.tap('*');
        until("the cloud", 2000L, () -> ((TransitionSprite) hero).isPaused());
        assertTrue(map.getMap().layers[2].objects.contains(map.player));
        place(map, 192, 248, "up"); // over the wall of row 15
        Emulator.tap('*');
        assertEquals("请注意，此处不能降落！", Emulator.get(map, "message"));
        place(map, 192, 300, "up");
        Emulator.tap('*');
        Emulator.step(2);
        assertFalse(map.player.isPaused());
        assertTrue(map.getMap().layers[1].objects.contains(map.player));
        map.inChase = true; // as a chasing monster sets it
        Emulator.tap('*');
        assertEquals("追击中无法飞行！", Emulator.get(map, "message"));
        map.inChase = false;
        map.runScript("player.setFLY(false)", null); // as 后山's script does
        Emulator.tap('*');
        assertEquals("此区域无法飞行！", Emulator.get(map, "message"));
    }

    /** Talks to the NPC standing north of the hero's column and pages its dialog through. */
    static void talk(Object map) {
        Emulator.tap(FIRE);
        Emulator.step(2);
        DialogBox box = (DialogBox) Emulator.get(map, "dialogBox");
        for (int i = 0; i < 5 && box.isOpen(); i++) {
            Emulator.tap(FIRE);
        }
        Emulator.step(2);
    }

    @Test
    public void scriptPanelsBranchTradeLuckyDrawAndWaitForKey() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        GameScreen menu = (GameScreen) Emulator.get(map, "menu");
        hold(UP, 10); // to the shopkeeper
        talk(map);
        assertTrue(menu.choicePanelShown); // game.branch: 买药 / 抽奖
        Emulator.tap(FIRE);
        assertTrue(menu.shopPanelShown); // system.trade: the shop
        menu.shopPanelShown = false;
        talk(map);
        Emulator.tap(DOWN);
        Emulator.tap(FIRE); // 抽奖: game.luckyDraw
        assertFalse(menu.choicePanelShown);
        assertTrue(((String) Emulator.get(map, "message")).startsWith("获得"));
        map.runScript("npc.setAiEnabled(14,false);npc.setPosition(14,240,336);player.setPosition(240,352);"
                + "player.setDirection(up)", null);
        Emulator.step(1);
        talk(map);
        assertTrue(Emulator.getInt(map, "waitKeyMask") != 0); // game.waitForKey(5|fire, 按5键继续): the map waits
        int x = map.player.getX();
        hold(LEFT, 3);
        assertEquals(x, map.player.getX());
        Emulator.tap('5');
        Emulator.step(2);
        assertEquals(0, Emulator.getInt(map, "waitKeyMask"));
        assertTrue(menu.choicePanelShown); // then 回主菜单 (game.backToMenu) / 返回标题 (system.returnToMainMenu)
        Emulator.tap(FIRE);
        until("the main menu", 2000L, () -> screenName().equals("ListScreen"));
    }

    @Test
    public void shrineEndsTheGameAndReturnToMainMenuLeavesTheMap() {
        final Object map = open(false);
        assertNull(find(map, "shrine")); // element.remove()[!eventMarked(2)]: 后山 marks event 2
        ((RolePlayingCanvas) map).runScript("game.markEvent(2);world.change(taixumenhuayan,taixumen,taixumen,320,100,up)",
                null);
        until("the shrine", 3000L, () -> find(map, "shrine") != null);
        Emulator.step(10);
        hold(UP, 5); // into the shrine's area: game.end()
        until("the ending", 2000L, () -> screenName().equals("EndCanvas"));
        Object next = open(false);
        ((RolePlayingCanvas) next).runScript("npc.setAiEnabled(14,false);npc.setPosition(14,240,336);"
                + "player.setPosition(240,352);player.setDirection(up)", null);
        Emulator.step(1);
        talk(next);
        Emulator.tap('5');
        Emulator.step(2);
        Emulator.tap(DOWN);
        Emulator.tap(FIRE); // 返回标题: system.returnToMainMenu()
        until("the main menu", 2000L, () -> screenName().equals("ListScreen"));
    }

    @Test
    public void interruptionOpensTheMenuAndStarGoesOn() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        Emulator.shown(false); // the MIDlet is hidden (a call comes in)
        Emulator.shown(true);
        GameScreen menu = (GameScreen) Emulator.get(map, "menu");
        assertTrue(menu.inGame);
        assertTrue(Startup.paused); // 按*键继续
        Emulator.tap(FIRE);
        assertTrue(Startup.paused);
        Emulator.tap('*');
        assertFalse(Startup.paused);
        assertTrue(menu.inGame);
    }

    @Test
    public void aMidletPausedWithoutBeingHiddenIsInterruptedAsWhenHidden() {
        RolePlayingCanvas map = (RolePlayingCanvas) open(false);
        AppContext app = AppContext.getInstance();
        Emulator.shown(true); // shown (other tests leave it hidden)
        app.pause(); // Startup.pauseApp: MicroEmulator pauses the MIDlet without hiding its canvas
        app.resume();
        assertTrue(((GameScreen) Emulator.get(map, "menu")).inGame);
        assertTrue(Startup.paused);
    }
}
