/*
 * Checks that a game saved from the map screen loads back identical after a restart, and that fee
 * flags start unset while the level cap stops experience gain. Each test reaches a map through
 * open, which sets a SwitchCanvas screen and runs emulator frames until a RolePlayingCanvas is
 * found. state flattens what a save should keep into one string, so a round trip is proven by
 * comparing the string taken before saving with the one taken after reloading. The save test
 * clears its title slot and record stores in a finally block so the next run starts with no save
 * in slot 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import game.engine.core.app.AppContext;
import game.engine.core.sprite.MapObject;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saves (RolePlayingCanvas.save / loadGame, records /GYKD_TITLE<n> and /GYKD_DATA<n>) and the paid-feature locks. */
public class SaveTest {
    /**
     * Runs once for the class; the emulator is started before Share.loadConfig, which reads the
     * saved titles and fee flags.
     */
    @BeforeClass
    public static void emulator() {
        Emulator.start();
        Share.loadConfig();
    }

    /** Opens the map as the menus do (SwitchCanvas(save, dream)) and runs frames until it is loaded (no update yet). */
    static Object open(Object save) {
        // The cast lets null through, which the tests use to start a new game; false is the dream
        // argument.
        AppContext.getInstance().setScreen(new SwitchCanvas((SaveRecord) save, false));
        return Emulator.framesUntil(RolePlayingCanvas.class, 1000);
    }

    /**
     * Writes each item as id, "x" and getValueA. When a bag is passed, an item gets a mark if the
     * bag's findItem returns a different object for that id, so a loaded equipment list holding
     * copies rather than the bag's own items changes the text. The trailing "| " still leaves a
     * marker for an empty vector.
     */
    static String items(Vector v, ItemStore bag) {
        String s = "";
        for (int i = 0; i < v.size(); i++) {
            Item item = (Item) v.elementAt(i);
            s += item.id + "x" + item.getValueA() + (bag != null && bag.findItem(item.id) != item ? "(not the bag's)" : "") + " ";
        }
        return s + "| ";
    }

    /** Everything a save keeps, as text: the map, the hero's place and profile, the bag, variables and map objects. */
    static String state(Object m) {
        // Fields with no accessor used here are read by name through Emulator.get.
        RolePlayingCanvas map = (RolePlayingCanvas) m;
        HeroProfile h = (HeroProfile) Emulator.get(map, "playerData");
        ItemStore bag = h.getInventory();
        String s = Emulator.get(map, "mapId") + " " + Emulator.get(map, "antId") + " " + Emulator.get(map, "binId") + " " + Emulator.get(map, "mapName")
                + " dream " + Emulator.get(map, "isDream") + " music " + MusicPlayer.getCurrent() + " birds " + Emulator.get(map, "birdEnabled")
                + " clouds " + Emulator.get(map, "cloudEnabled") + " npc names " + map.isNameMode + "\nhero " + map.player.getX()
                + "," + map.player.getY() + " facing " + map.player.getMode() + " flying " + map.player.isPaused()
                + " canFly " + map.player.enabled + "\n" + h.displayName + " lv " + h.getLevel() + " hp "
                + h.getCurrentHp() + "/" + h.getMaxHp() + " exp " + h.getCurrentExp() + "/" + h.getExpThreshold()
                + " gold " + h.getGold() + " 修为 " + h.getStartingCultivation() + " 技力 " + h.getMaxJiLi() + "+"
                + h.getJiLiSpeed() + " atk " + h.getAttackTotal() + "+" + h.getTotalAttackBonus() + " def "
                + h.getDefenseTotal() + "+" + h.getTotalDefenseBonus() + " crit " + h.getCritTotal() + "+"
                + h.getTotalCritBonus() + " hit " + h.getHitBonus() + "+" + h.getTotalHitBonus() + " counter "
                + h.getCounterBonus() + "+" + h.getTotalCounterBonus() + " morale " + h.getMorale() + "+"
                + h.moraleBonusExtra + "+" + h.getTotalMoraleBonus() + "\nworn " + h.getWeapon().id + " "
                + h.getArmor().id + " " + h.getShoes().id + " " + h.getHelmet().id + " slots "
                + Arrays.toString(h.getSlotOccupancy()) + " task " + h.getCurrentTask()
                + Arrays.toString(h.effectFlags) + Arrays.toString(h.itemFlags) + " avatar " + Emulator.get(map, "avatar")
                + " steps " + Emulator.get(map, "encounterSteps") + " guide " + Emulator.get(map, "guideX") + "," + Emulator.get(map, "guideY")
                + "\nmeridians " + Arrays.deepToString(h.meridianConfigs) + " skills " + Arrays.toString(h.buildSkillMenu())
                + "\ntimed " + h.getCompanions().getFourthTotal() + " " + items(h.getCompanions().items, null) + "\nbag ";
        // Bag buckets 0 to 4 are listed without the bag check; only the equipment lists below pass
        // the bag.
        for (int i = 0; i < 5; i++) {
            s += items(bag.getBucket(i), null);
        }
        s += "\nlists " + items(bag.getWeapons(), bag) + items(bag.getArmors(), bag) + items(bag.getShoes(), bag)
                + items(bag.getHelmets(), bag) + "\nopen ";
        // Each meridian flag of the four groups adds one character, so the text records every flag
        // in order.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < h.meridianOpen[i].length; j++) {
                s += h.isMeridianOpen(i, j) ? "是" : "否";
            }
        }
        s += "\nvars ";
        String[] names = map.gameVars.names();
        // Sorting makes two maps with the same variables give the same text, whatever order
        // names() uses.
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            s += names[i] + "=" + map.gameVars.eval(names[i]) + " ";
        }
        for (int l = 0; l < 3; l++) {
            String[] objects = new String[map.getMap().layers[l].size()];
            for (int i = 0; i < objects.length; i++) {
                MapObject o = map.getMap().layers[l].get(i);
                if (o instanceof Squirrel) {
                    continue; // a new squirrel on each map load
                }
                String t = o.getClass().getName() + "@" + (o instanceof Monster
                        ? ((Monster) o).originX + "," + ((Monster) o).originY // a monster is saved at its home
                        : o.getX() + "," + o.getY());
                if (o instanceof game.engine.core.sprite.Widget && ((game.engine.core.sprite.Widget) o).getAnimation() != null
                        && !(o instanceof TransitionSprite)) { // the hero, put back walking (getLevel), stands at the first tick
                    t += ":" + ((game.engine.core.sprite.Widget) o).getAnimation().name;
                }
                if (o instanceof Rock) {
                    t += (((Rock) o).active ? " active" : "") + (((Rock) o).broken ? " broken" : "");
                }
                if (o instanceof Renderable) {
                    t += " " + ((Renderable) o).width + "x" + ((Renderable) o).height + " " + ((Renderable) o).enabled;
                }
                objects[i] = t;
            }
            // Sorting removes any dependence on the order objects sit in the layer; nullsFirst is
            // needed because skipped squirrels leave null entries.
            Arrays.sort(objects, java.util.Comparator.nullsFirst(java.util.Comparator.<String>naturalOrder()));
            s += "\nlayer " + l + ": " + Arrays.toString(objects);
        }
        return s;
    }

    @Test
    public void aGameSavedNearTheBottomOfTheMapLoadsBackTheSameAfterARestart() throws Exception {
        // A null save opens a new game.
        Object map = open(null);
        RolePlayingCanvas m = (RolePlayingCanvas) map;
        HeroProfile hero = (HeroProfile) Emulator.get(map, "playerData");
        String fresh = state(map);
        // refreshStats must leave a fresh hero unchanged, or the new hero and a loaded one would
        // differ in derived stats and the round trip below would fail for that reason alone.
        hero.refreshStats();
        assertEquals("a new hero counts its open meridians, as a loaded one", fresh, state(map));
        // One script changes items, gold, an event mark, a rune sequence, a mask, task state, the
        // level and the hero's place and facing, so each of these must survive the save.
        m.runScript("player.addItem(灵锋剑);player.addItem(灵锋剑);player.addItem(铁矿);player.addGold(123);"
                + "game.markEvent(77);rune.setSequence(1,rune_on);world.addMask(16,16,32,32);player.setTask(1,false);"
                + "player.setTaskThread(0,false);player.levelup();player.setPosition(200,446);player.setDirection(left)", null);
        // One sword leaves the bag and is worn while the old weapon returns to the bag, so the
        // lists hold both bagged and worn equipment.
        Item sword = hero.getInventory().findItem("灵锋剑");
        hero.getInventory().removeItem(sword, 1);
        hero.getInventory().addItem(hero.getWeapon());
        hero.equipWeapon(sword, m); // as the equipment screen does
        // The meridian flag, HP and slot 2 are set directly, so the loaded profile must carry each
        // of them.
        hero.setMeridian(2, 0, true);
        hero.setLevel(hero.getLevel());
        hero.setCurrentHp(77);
        hero.setSlot(2, (byte) 1);
        // The buff is applied, then kept in the companions list, which state prints under "timed"
        // with its total.
        Item buff = new Item("力量丹");
        buff.applySecondary(m); // as a battle uses it (Fighter.useItem)
        hero.getCompanions().addItem(buff);
        // The first block is taken out of both the layer and the block list, so the loaded layer
        // must also lack it.
        m.getMap().layers[1].remove((MapObject) m.getBlocks().elementAt(0)); // as a dig does
        m.getBlocks().removeElementAt(0);
        Emulator.frames(2);
        String saved = state(map);
        try {
            // requestSave only asks for the save; it completes over the next frames, and saveState
            // back at 0 shows it has finished.
            m.requestSave(1);
            Emulator.frames(2); // the map stands still meanwhile
            assertEquals(0, ((Integer) Emulator.get(map, "saveState")).intValue());
            // Clearing the title in memory makes the check below see a title read back from
            // storage, not the one left by the save.
            Share.titles[1] = null;
            Share.loadConfig(); // a restart reads the titles again
            assertNotNull(Share.titles[1]);
            assertEquals("taixumenhuayan", Share.titles[1].mapId);
            Object loaded = open(Share.titles[1]);
            // The loaded canvas must be a new object, or the comparison would only compare the old
            // map with itself.
            assertFalse(loaded == map);
            assertEquals(saved, state(loaded));
        } finally {
            // Runs even when a check fails: drops the title and deletes each store starting with
            // /GYKD_ and ending with 1, the slot used here.
            Share.titles[1] = null;
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                if (stores[i].endsWith("1") && stores[i].startsWith("/GYKD_")) {
                    RecordStore.deleteRecordStore(stores[i]);
                }
            }
        }
    }

    @Test
    public void noFeeIsPaidAtStartAndTheLevelCapOf40Holds() {
        // Fee indexes 0 to 15 must all read as unpaid.
        for (int i = 0; i <= 15; i++) {
            assertFalse("fee " + i, Share.isFeePaid(i));
        }
        Object map = open(null);
        HeroProfile hero = (HeroProfile) Emulator.get(map, "playerData");
        // At level 40 a large gain returns false, keeps the level and leaves current experience at
        // 0.
        hero.setLevel(40);
        assertFalse(hero.gainExp(1000000));
        assertEquals(40, hero.getLevel());
        assertEquals(0, hero.getCurrentExp());
    }
}
