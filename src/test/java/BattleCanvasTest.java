import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.AppContext;
import game.engine.core.app.CountdownTimer;
import game.engine.core.sprite.BattleCallback;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles as the game starts them (SwitchCanvas mode 5): the prologue with no map behind it, and the main map's
 * monster fight started by the map's own game.fightWith. No method signature here names RolePlayingCanvas (JUnit
 * would load it before Emulator).
 */
public class BattleCanvasTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
        Share.loadConfig();
    }

    @After
    public void calm() {
        Startup.paused = false;
        RolePlayingCanvas.goToMenu = false;
    }

    /** Frames painted as on the phone; the rage banner (a 1.5 s timer) holds the fighters, so real time passes then. */
    static void step(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Emulator.frames(1);
            Emulator.paint();
            Object screen = Emulator.screen();
            if (screen instanceof BattleCanvas && ((CountdownTimer) Emulator.get(screen, "hitTimer")).getRemaining() > 0) {
                Thread.sleep(60);
            }
        }
    }

    static void key(int code) throws Exception {
        Emulator.press(code);
        step(1);
        Emulator.release(code);
        step(1);
    }

    static Fighter hero(BattleCanvas battle) {
        return (Fighter) Emulator.get(battle, "hero");
    }

    static EnemyUnit enemy(BattleCanvas battle) {
        return ((EnemyUnit[]) Emulator.get(battle, "enemies"))[0];
    }

    /** Steps until the hero's gauge is full and the battle waits for a command. */
    static void ready(BattleCanvas battle) throws Exception {
        for (int i = 0; i < 300 && !(battle.isBattleActive() && hero(battle).getJiLi() == hero(battle).getMaxJiLi()); i++) {
            step(1);
        }
        assertTrue(battle.isBattleActive());
    }

    /** The prologue as the dream map starts it: game.fightWith(0,-1,dream,battle,0), no map behind it. */
    static BattleCanvas prologue(String npcIds) {
        HeroProfile hero = new HeroProfile();
        hero.loadConfig3("/config_dream.str", new BattleCallback() {
            public void runScript(Object script, Object host) {
            }
        });
        AppContext.getInstance().setScreen(new SwitchCanvas(null, "0", "-1", "dream", true, npcIds, "midi.play(battle,-1);", 0, 0, hero, 1));
        for (int i = 0; i < 5 && !(Emulator.screen() instanceof BattleCanvas); i++) {
            Emulator.frames(1);
        }
        return (BattleCanvas) Emulator.screen();
    }

    /** The main map, its monster's fight started by the map's script; returns the map, the battle is the screen. */
    static Object mapBattle() throws Exception {
        return mapBattle("game.fightWith(1,-1,taixumen,battle,50)");
    }

    static Object mapBattle(String fight) throws Exception {
        AppContext.getInstance().setScreen(new SwitchCanvas(null, false));
        Emulator.frames(1);
        RolePlayingCanvas map = (RolePlayingCanvas) Emulator.framesUntil(RolePlayingCanvas.class, 200);
        step(3);
        map.runScript(fight, null);
        for (int i = 0; i < 100 && !(Emulator.screen() instanceof BattleCanvas); i++) {
            step(1);
        }
        Emulator.framesUntil(BattleCanvas.class, 200);
        return map;
    }

    @Test
    public void prologueLoadsWithATipRunsItsScriptsAndItsWinOpensTheMainMap() throws Exception {
        BattleCanvas battle = prologue(null);
        assertTrue(Emulator.whiteIn(Emulator.paint(), 0, 120, 240, 80)); // the loading screen's tip, mid-screen
        Emulator.framesUntil(BattleCanvas.class, 200);
        assertEquals("/battle.mid", MusicPlayer.getCurrent()); // the start script
        DialogBox dialog = (DialogBox) Emulator.get(battle, "dialog");
        assertTrue(dialog.isOpen()); // /battle.str line 0
        key(FIRE);
        assertFalse(dialog.isOpen());
        Thread.sleep(300); // script.wait(300) of its script list
        step(2);
        assertTrue(Emulator.getInt(battle, "waitKeyMask") != 0); // game.waitForKey
        assertEquals(0, hero(battle).getJiLi()); // the fighters wait for the list
        assertTrue(battle.isIntroPending());
        key(FIRE);
        assertFalse(battle.isIntroPending()); // script.include(battle,1) marked event808: keys reach the battle
        assertEquals("技力满时按1键攻击！", Emulator.get(battle.getBattleMenu(), "message")); // system.showInfo
        enemy(battle).setHp(1);
        ready(battle);
        key('1');
        for (int i = 0; i < 200 && Emulator.screen() == battle; i++) {
            step(1);
        }
        Object map = Emulator.framesUntil(RolePlayingCanvas.class, 200);
        assertEquals(Boolean.FALSE, Emulator.get(map, "isDream")); // the main map
    }

    @Test
    public void gaugesFillTheRingTurnsAndTheMenusBindUseBuyAndEscape() throws Exception {
        Object map = mapBattle();
        BattleCanvas battle = (BattleCanvas) Emulator.screen();
        BattleScreen menu = battle.getBattleMenu();
        HeroProfile profile = (HeroProfile) Emulator.get(map, "playerData");
        step(2);
        assertTrue(hero(battle).getJiLi() > 0 && enemy(battle).getJiLi() > 0); // both gauges fill
        Emulator.set(enemy(battle), "jiLiGain", new Integer(0)); // from here on the wolf waits
        ready(battle);
        step(8);
        assertEquals(160, ((Integer) Emulator.get(menu, "scrollX")).intValue()); // the ring has slid in
        key(UP);
        assertEquals(3, menu.getFacing());
        key(DOWN);
        key(DOWN);
        assertEquals(1, menu.getFacing());
        key(LEFT); // choosing a target: the camera goes to it
        assertEquals(Boolean.FALSE, Emulator.get(battle, "autoAttack"));
        step(4);
        assertEquals(enemy(battle).getX(), battle.getCameraX());
        key(RIGHT);
        assertEquals(Boolean.TRUE, Emulator.get(battle, "autoAttack"));
        key('7'); // skill list: bind the second listed skill to key 3
        assertTrue(menu.isSkillMode());
        key(DOWN);
        key(FIRE);
        assertEquals("请按数字键！", Emulator.get(menu, "message"));
        key('3');
        assertEquals(profile.skillIndexMap[1], profile.getSlotOccupancy()[2]);
        key(RIGHT_SOFT);
        assertFalse(menu.isSkillMode());
        Item potion = profile.getInventory().findItem("金创药");
        int potions = potion.getValueA();
        hero(battle).setHp(10);
        profile.getInventory().getBucket(2).insertElementAt(new Item("力量丹"), 0); // green: not listed
        key('0'); // item list: the first white tool, 金创药 (user.addHP(100);item.remove())
        assertTrue(menu.isBusy());
        key(FIRE);
        assertEquals(110, hero(battle).getHp());
        assertEquals(potions - 1, potion.getValueA());
        assertEquals(hero(battle).getMaxJiLi() - 10, hero(battle).getJiLi());
        ready(battle);
        int gold = profile.getGold();
        key('8'); // shop: 金创药 at twice its price
        assertTrue(menu.isPanelOpen());
        key(FIRE);
        assertEquals(gold - 40, profile.getGold());
        assertEquals(potions, potion.getValueA());
        key(RIGHT_SOFT);
        Emulator.set(battle, "escapeRate", new Integer(0));
        key('9');
        assertEquals("逃跑失败", Emulator.get(menu, "message"));
        assertTrue(hero(battle).getJiLi() < 10); // emptied (refilling since)
        ready(battle);
        Emulator.set(battle, "escapeRate", new Integer(100));
        int hp = hero(battle).getHp();
        key('9');
        assertTrue(Emulator.screen() == map);
        assertEquals(hp, profile.getCurrentHp());
    }

    @Test
    public void aComboHitsThroughDefenceOrCriticallyEndsInRageAndTheWinPaysAndGoesBack() throws Exception {
        Object map = mapBattle();
        BattleCanvas battle = (BattleCanvas) Emulator.screen();
        HeroProfile profile = (HeroProfile) Emulator.get(map, "playerData");
        profile.setCurrentExp(profile.getExpThreshold() - 10);
        Fighter hero = hero(battle);
        EnemyUnit wolf = enemy(battle);
        Emulator.set(hero, "critRate", new Integer(0));
        Emulator.set(wolf, "dropChance", new Integer(100));
        ready(battle);
        for (int i = 0; i < 4; i++) {
            key('1');
        }
        assertEquals(3, hero.getPendingAttacks().size()); // the combo queue holds 3 (技能列队长度)
        int hp = wolf.getHp();
        for (int i = 0; i < 60 && wolf.getHp() == hp; i++) {
            step(1);
        }
        int normal = hero.getAttack() - ((Integer) Emulator.get(wolf, "defense")).intValue();
        assertTrue(normal + " " + (hp - wolf.getHp()), hp - wolf.getHp() >= normal && hp - wolf.getHp() <= normal + 3); // attacker.attack: past defence
        assertEquals("hit1", wolf.getAnimation().name); // target.beAttacked(hit1)
        assertEquals(1, ((java.util.Vector) Emulator.get(wolf, "hitEffects")).size()); // the number that jumps off
        Emulator.set(hero, "critRate", new Integer(1000));
        hp = wolf.getHp();
        for (int i = 0; i < 60 && wolf.getHp() == hp; i++) {
            step(1);
        }
        assertTrue(hero.getAttack() + " " + (hp - wolf.getHp()), hp - wolf.getHp() >= hero.getAttack() && hp - wolf.getHp() <= hero.getAttack() + 3); // no defence
        assertEquals("致命一击", Emulator.get(battle, "floatingText"));
        Emulator.set(hero, "critRate", new Integer(0));
        for (int i = 0; i < 60 && !battle.isBlackScreen(); i++) {
            step(1);
        }
        assertTrue(battle.isBlackScreen()); // the third hit fills the valor: rage
        ready(battle);
        wolf.setHp(1);
        key('1');
        for (int i = 0; i < 100 && wolf.isAlive(); i++) {
            step(1);
        }
        assertTrue(wolf.isDead() || !wolf.isAlive());
        for (int i = 0; i < 100 && ((Integer) Emulator.get(battle, "phase")).intValue() == 0; i++) {
            step(1);
        }
        assertEquals("获得阅历  105", ((String[]) Emulator.get(battle, "resultLines"))[0]);
        assertEquals("获得金钱  30", ((String[]) Emulator.get(battle, "resultLines"))[1]);
        assertEquals("你的等级提升了！", ((String[]) Emulator.get(battle, "levelUpLines"))[0]);
        assertEquals(2, profile.getLevel());
        assertTrue(((String[]) Emulator.get(battle, "itemLines"))[0].startsWith("<"));
        long end = System.currentTimeMillis() + 6000L; // the result panels stand for 4.6 s
        while (Emulator.screen() == battle && System.currentTimeMillis() < end) {
            step(1);
            Thread.sleep(30);
        }
        assertTrue(Emulator.screen() == map);
        assertEquals(profile.getMaxHp(), profile.getCurrentHp()); // the battle's HP, refilled by the level-up
    }

    @Test
    public void bothEnemyGroupsLoadTheirImages() throws Exception {
        mapBattle("game.fightWith(1,2,taixumen,battle,50,2)"); // rounds: 2. Test data: enemy 2 draws from image 4, the wolf from 3
        Image[] images = (Image[]) Emulator.get(Emulator.screen(), "unitImages");
        assertNotNull(images[3]);
        assertNotNull(images[4]);
    }

    @Test
    public void aDodgeEndsARunUpCombo() throws Exception {
        Object map = mapBattle();
        BattleCanvas battle = (BattleCanvas) Emulator.screen();
        HeroProfile profile = (HeroProfile) Emulator.get(map, "playerData");
        profile.setSlot(1, (byte) 2); // 疾风掠影: its second strike runs target.checkTalent()
        Emulator.set(enemy(battle), "dodgeRate", new Integer(1000));
        ready(battle);
        key('2');
        key('1');
        Fighter hero = hero(battle);
        for (int i = 0; i < 100 && !"runback".equals(hero.getAnimation().name); i++) {
            step(1);
        }
        assertEquals("runback", hero.getAnimation().name);
        assertEquals(1, hero.getPendingAttacks().size()); // the queued 普通攻击 is dropped
    }

    @Test
    public void theEnemyAttacksOnItsOwnGaugeAndALossGoesToTheMenuOrBackToTheMap() throws Exception {
        mapBattle();
        BattleCanvas battle = (BattleCanvas) Emulator.screen();
        hero(battle).setHp(1);
        for (int i = 0; i < 300 && Emulator.screen() == battle; i++) {
            step(1); // the hero does nothing: the wolf attacks when its gauge is full
        }
        assertTrue(Emulator.screen() instanceof SwitchCanvas);
        Emulator.framesUntil(MenuCanvas.class, 30); // on to the main menu
        Object map = mapBattle();
        battle = (BattleCanvas) Emulator.screen();
        RolePlayingCanvas.goToMenu = true;
        hero(battle).setHp(1);
        for (int i = 0; i < 300 && Emulator.screen() == battle; i++) {
            step(1);
        }
        assertTrue(Emulator.screen() == map);
        assertFalse(RolePlayingCanvas.goToMenu);
    }

    @Test
    public void scriptsShowAPortraitMarkEventsStopTheMusicAndAnInterruptionHoldsTheMusic() throws Exception {
        BattleCanvas battle = prologue("-1"); // -1: the hero's portraits, /portrait_simon.ant
        Emulator.framesUntil(BattleCanvas.class, 200);
        key(FIRE);
        battle.runScript("dialogBox.showDialogBox(type_right,有话要说,普通)", null);
        DialogBox dialog = (DialogBox) Emulator.get(battle, "dialog");
        assertTrue(dialog.isOpen());
        assertNotNull(Emulator.get(dialog, "portrait"));
        assertEquals(Boolean.TRUE, Emulator.get(dialog, "right"));
        key(FIRE);
        battle.runScript("game.markEvent(5);game.unmarkEvent(808);system.showInfo(甲,500)[eventMarked(5)];"
                + "system.showInfo(乙,500)[!eventMarked(5)];midi.stop()", null);
        assertEquals("甲", Emulator.get(battle.getBattleMenu(), "message"));
        assertTrue(battle.isIntroPending());
        assertEquals(null, MusicPlayer.getCurrent());
        battle.runScript("midi.play(battle,-1)", null);
        battle.interrupt(); // hideNotify: interrupt, then pause
        battle.pause();
        assertTrue(Startup.paused);
        assertEquals(Boolean.FALSE, Emulator.get(MusicPlayer.class, "playing")); // the pause hook no longer starts it again
        battle.resume();
        battle.resumeMusic();
        step(1);
        key('*');
        assertFalse(Startup.paused);
        assertEquals(Boolean.TRUE, Emulator.get(MusicPlayer.class, "playing"));
    }
}
