// Project: an enemy in battle, a Fighter built from its /<stage>_enemy_<id>.str table; attacks the hero when its JiLi is full.
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.util.ByteUtil;
import game.engine.core.util.StringTable;

/**
 * Builds an enemy fighter from its string table: the level is stored as lv in the fighter's
 * script, and every stat, reward and numeric skill field is a formula evaluated with it. Skills
 * are read from the keys 技能1, 技能2 and so on, each a line of twelve "|" fields. Each frame update
 * either ends an enemy left at zero HP outside the hero's attack, or queues a random skill once
 * its JiLi is full. die pays exp, gold and a possible drop to the battle.
 */
public final class EnemyUnit extends Fighter {
    private int exp;
    private int gold;
    private String[] drops;
    private int dropChance;

    // the level is the hero's, kept within 最低等级..最高等级; the other values are formulas in lv
    public EnemyUnit(AnimationLoader[] loaders, int id, StringTable table, BattleCanvas battle, HeroProfile hero) {
        super(loaders[id], Integer.parseInt(table.get("移动速度")), Integer.parseInt(table.get("攻击偏移")),
                Integer.parseInt(table.get("防御偏移")), battle);
        // With a hero at level 12 and a range of 5..10 the level is 10; with a hero at level 3 it
        // is 5.
        int level = Math.min(Math.max(hero.getLevel(), Integer.parseInt(table.get("最低等级"))),
                Integer.parseInt(table.get("最高等级")));
        // lv has to be set before any formula below is evaluated.
        this.script.eval(new StringBuffer().append("lv=").append(level).toString());
        this.name = table.get("名字");
        this.maxHp = (int) this.script.eval(table.get("最大生命值"));
        this.maxJiLi = (int) this.script.eval(table.get("最大技力值"));
        this.jiLiGain = (int) this.script.eval(table.get("体力恢复"));
        this.baseAttack = (int) this.script.eval(table.get("攻击"));
        this.defense = (int) this.script.eval(table.get("防御"));
        this.critRate = (int) this.script.eval(table.get("会心一击"));
        this.dodgeRate = (int) this.script.eval(table.get("反击"));
        this.maxValor = (int) this.script.eval(table.get("战意"));
        this.exp = (int) this.script.eval(table.get("经验"));
        this.gold = (int) this.script.eval(table.get("金钱"));
        String drops = table.get("掉落物品");
        // A missing key or the text "null" means no drops; otherwise the names are split on
        // commas.
        this.drops = drops == null || drops.equals("null") ? null : ByteUtil.split(drops, ",");
        // 掉落几率 is read only when there are drops, so a table without drops needs no such key.
        this.dropChance = this.drops == null ? 0 : Integer.parseInt(table.get("掉落几率"));
        this.effectX = Integer.parseInt(table.get("战斗数值起点水平偏移"));
        this.effectY = Integer.parseInt(table.get("战斗数值起点垂直偏移"));
        this.stepSize = Integer.parseInt(table.get("移动速度"));
        this.inventory = new ItemStore();
        this.stats = new ItemCollection();
        // Counting stops at the first missing key, so a table with 技能1, 技能2 and 技能4 has two
        // skills.
        int count = 0;
        while (table.get(new StringBuffer().append("技能").append(count + 1).toString()) != null) {
            count++;
        }
        this.actions = new Action[count];
        for (int i = 0; i < count; i++) {
            String[] parts = ByteUtil.split(table.get(new StringBuffer().append("技能").append(i + 1).toString()), "|");
            // Fields 2, 3, 9 and 10 are formulas and may use lv; field 8 unlocks the skill only
            // when it is exactly "true".
            this.actions[i] = new Action(parts[0], parts[1], (int) this.script.eval(parts[2]), (int) this.script.eval(parts[3]),
                    parts[4], parts[5], parts[6], parts[7], parts[8].equals("true"), (int) this.script.eval(parts[9]),
                    (int) this.script.eval(parts[10]), parts[11]);
            this.actions[i].unit = this;
        }
        setHp(getMaxHp());
    }

    // the rewards go to the battle: exp, gold and, by chance, one of the drop items
    protected final void die() {
        super.die();
        this.battle.addExp(this.exp);
        this.battle.addGold(this.gold);
        if (this.drops != null && ByteUtil.chance(this.dropChance, 100)) {
            // The name is trimmed, which drops spaces left after the commas of the list.
            this.battle.addReward(new Item(this.drops[ByteUtil.randomInt(0, this.drops.length - 1)].trim()));
        }
    }

    public final boolean update() {
        Fighter hero = getTarget();
        // An enemy at zero HP that is not attacking and is not the hero's target is ended here.
        if (isAlive() && getHp() == 0 && !isInAttack() && hero.getTarget() != this) {
            // struck down while it was not the hero's target (attackALL): nobody else ends it
            die();
        }
        else if (this.battle.isBattleActive() && isAlive() && getJiLi() == getMaxJiLi() && hero.isAlive() && this.actions.length > 0) {
            addAttackCommand(this.actions[ByteUtil.randomInt(0, this.actions.length - 1)]);
        }
        return super.update();
    }
}
