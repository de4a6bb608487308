/*
 * Exercises HeroProfile on a hero loaded fresh for each test from /test_hero.str through
 * loadConfig3. Loading goes through a BattleCallback that logs every script the hero runs, each
 * with the id of the Item that hosts it. The tests check the loaded values, the exp thresholds and
 * level-ups, the level cap tied to fee 13, and the scripts that equipping a weapon runs, including
 * set bonuses. Share's static config is loaded once for the class; any test that changes static
 * Share state puts it back in a finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.core.sprite.BattleCallback;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeroProfileTest {
    /**
     * Entries are kept in call order; equipsWeaponAndSetBonus reads the first and last entries, so
     * the order carries meaning.
     */
    private final Vector scripts = new Vector(); // "script @ host id" of every script the hero ran
    private final BattleCallback recorder = new BattleCallback() {
        // The host is cast to Item, so a script run on any other host would throw
        // ClassCastException here.
        public void runScript(Object script, Object host) {
            scripts.addElement(script + " @ " + ((Item) host).id);
        }
    };
    private HeroProfile hero;

    @BeforeClass
    public static void loadConfig() {
        Emulator.start();
        Share.loadConfig();
    }

    @Before
    public void loadHero() {
        hero = new HeroProfile();
        // The scripts of the pieces worn at load are logged here, before any test body runs.
        hero.loadConfig3("/test_hero.str", recorder);
    }

    @Test
    public void loadsHeroConfig() {
        assertEquals("试剑", hero.displayName);
        assertEquals(1, hero.getLevel());
        assertEquals(100, hero.getGold());
        assertEquals(100, hero.getExpThreshold());        // lv*100
        assertEquals(120, hero.getCurrentHp());           // lv*20+100, nothing added by the recorder
        assertEquals(18, hero.getAttackTotal());          // lv*3+10, and 任脉1's atk=atk+5
        assertEquals("灵锋剑", hero.getWeapon().id);
        assertEquals("剑气", hero.skills[1].name);
        assertTrue(hero.skills[1].unlocked);              // 任脉1=是 opens skill 2
        assertFalse(hero.skills[2].unlocked);
        assertEquals(2, hero.getInventory().findItem("金创药").getValueA());
    }

    @Test
    public void levelsUpAtThreshold() {
        hero.setLevel(5);
        // Trace: level 5 has a threshold of 500, so 450 exp levels nothing and returns false; 100
        // more makes 550, which reaches level 6 and carries 50 over toward the new threshold of
        // 600.
        assertFalse(hero.gainExp(450));
        assertEquals(5, hero.getLevel());
        assertTrue(hero.gainExp(100));
        assertEquals(6, hero.getLevel());
        assertEquals(50, hero.getCurrentExp());
        assertEquals(600, hero.getExpThreshold());
        assertEquals(25, hero.getStartingCultivation());
        assertEquals(hero.getMaxHp(), hero.getCurrentHp());
    }

    @Test
    public void levelCapIs40UnlessFee13() {
        hero.setLevel(39);
        // The cap stops the hero at 40 and drops the surplus exp to 0 rather than carrying it.
        // With fee 13 paid, 4000 exp (level 40's threshold) reaches 41.
        hero.gainExp(100000);
        assertEquals(40, hero.getLevel());
        assertEquals(0, hero.getCurrentExp());
        try {
            Share.setFeePaid(13);
            hero.gainExp(4000);
            assertEquals(41, hero.getLevel());
        } finally {
            // The fee flag is static in Share, so it is cleared even if an assertion fails.
            Share.clearFeePaid(13);
        }
    }

    @Test
    public void equipsWeaponAndSetBonus() {
        // loadConfig3 wore 灵锋剑, 灵纹甲, 灵风靴 (three pieces of the /assemble.str set) and 布帽
        assertEquals(Share.assembleTable[0][6] + " @ taoz2", scripts.lastElement());
        // Cleared so the assertions below see only the scripts that equipWeapon runs.
        scripts.removeAllElements();
        hero.equipWeapon(new Item("木剑"), recorder);
        assertEquals("木剑", hero.getWeapon().id);
        assertEquals("item.setAtkAdj(5) @ 木剑", scripts.firstElement());
        // 木剑 is not in the set, so only two pieces stay worn and the two-piece bonus (taoz1)
        // replaces the three-piece one.
        assertEquals(Share.assembleTable[0][5] + " @ taoz1", scripts.lastElement()); // two pieces left
        hero.equipWeapon(new Item("布衣"), recorder); // armour does not go into the weapon slot
        assertEquals("木剑", hero.getWeapon().id);
        String[][] sets = Share.assembleTable; // a later set, not worn, leaves the bonus of the first
        // Swaps in a second set made of 布衣, which is not worn. Reloading the hero must still leave
        // the first set's taoz2 as the ornament.
        Share.assembleTable = new String[][] {sets[0], {"布衣", "", "", "", "布衣套装", "", "", ""}};
        try {
            loadHero();
            assertEquals("taoz2", ((Item) Emulator.get(hero, "ornament")).id);
        } finally {
            Share.assembleTable = sets;
        }
    }
}
