/*
 * Holds one playable character's stats, equipment, skills, meridian flags, inventory and party,
 * all built from a per-character string table and one shared expression store. loadConfig3 reads
 * the table, keeps the stat formulas as text, and calls setLevel, the equip methods and
 * setMeridian before a final refreshStats. refreshStats evaluates those formulas in
 * expressionEval, writes the results back as named variables, lets each open meridian's statements
 * change them, then reads them back. Equipping goes through applyEquipmentSkills, which rebuilds
 * the set-bonus item that getMaxHp and the getTotal and totalWith sums include, and gainExp levels
 * up through setLevel so stats are re-derived at the new level.
 */
import game.engine.core.sprite.BattleCallback;
import game.engine.core.app.AppContext;
import game.engine.core.util.ByteUtil;
import game.engine.core.util.StringTable;
import game.engine.core.util.VariableStore;

public final class HeroProfile {

	public byte[] effectFlags;
	public byte[] itemFlags;

	/**
	 * Kept at or below 99999 by setGold; there is no lower bound, so negative amounts can take it
	 * below zero.
	 */
	private int gold;
	private int level;

	/**
	 * Experience needed for the next level, re-evaluated from expUpgradeCostText by every
	 * refreshStats, so it follows the current level.
	 */
	private int expThreshold;

	/**
	 * Base value only; getMaxHp adds the equipment and set-bonus values on top of it.
	 */
	private int maxHp;// 最大生命

	private int maxJiLi; // 最大技力值
	private int jiLiSpeed;
	private int startingCultivation;// 初始修为
	private int attackPower;// 攻击
	private int defensePower;// 防御
	private int critBonus; // 会心一击 暴击
	private int counterBonus; // 反击
	private int hitBonus; // 命中
	private int moraleValue; // 战意
	private int currentExp;
	private int currentHp;

	/**
	 * Formula texts read at load and re-evaluated by refreshStats on each level change; addMorale
	 * can replace moraleText with a plain number.
	 */
	public String expUpgradeCostText;
	public String maxHpText;
	public String maxSkillText;

	public String hpRecoverText;
	public String attackText;
	public String defenseText;
	public String critText;
	public String counterText;
	public String hitText;
	public String moraleText;

	public String displayName; // 名字
	public int moveSpeed; // 移动速度基数
	public int attackOffset; // 攻击偏移
	public int defenseOffset; // 防御偏移
	public int startX; // 战斗数值起点水平偏移
	public int startY; // 战斗数值起点垂直偏移
	public boolean renMai0;
	public boolean renMai1;
	private boolean renMai2;
	public boolean renMai3;
	private boolean renMai4;
	private boolean renMai5;
	public boolean duMai0;
	public boolean duMai1;
	private boolean duMai2;
	public boolean duMai3;
	private boolean duMai4;
	private boolean duMai5;
	public boolean chongMai0;
	public boolean chongMai1;
	public boolean chongMai2;
	public boolean chongMai3;
	private boolean daiMai0;
	private boolean daiMai1;
	private boolean daiMai2;
	private boolean daiMai3;

	/**
	 * Holds the flag values as they are when the object is built; setMeridian writes the named
	 * fields, not this array, and isMeridianOpen reads those fields.
	 */
	public boolean[][] meridianOpen = { { renMai0, renMai1, renMai2,
			renMai3, renMai4, renMai5 },
			{ daiMai0, daiMai1, daiMai2, daiMai3 },
			{ duMai0, duMai1, duMai2, duMai3, duMai4, duMai5 },
			{ chongMai0, chongMai1, chongMai2, chongMai3 }, };
	/**
	 * Rows follow the meridian type numbers used by isMeridianOpen (0 ren, 1 dai, 2 du, 3 chong).
	 * Each entry is comma-separated: the first field marks the meridian open at load, and the rest
	 * are evaluator statements that refreshStats runs while it is open.
	 */
	public String[][] meridianConfigs = { { "", "", "", "", "", "" },
			{ "", "", "", "" }, { "", "", "", "", "", "" },
			{ "", "", "", "" }, };

	private Item weapon; // 武器
	private Item armor; // 护甲
	private Item shoes; // 鞋子
	private Item helmet; // 头盔
	public Action[] skills; // 技能

	/**
	 * Emptied by loadConfig3 before the starting items are added to inventory.
	 */
	private ItemCollection companions; // 队员

	private ItemStore inventory;
	/**
	 * Six slots holding role ids; slot 0 starts with id 0 and -1 marks an empty slot.
	 */
	private byte[] slotOwners = { 0, -1, -1, -1, -1, -1 }; // 物品栏信息

	/**
	 * Additive extras kept apart from the base stats, so refreshStats recomputing the base leaves
	 * them intact; the getTotal-style getters add them in.
	 */
	public int atkBonus; // 攻击
	public int defBonus; // 防御
	public int jiLiSpeedBonus; // 技力恢复
	public int critBonusExtra; // 会心
	public int hitBonusExtra; // 命中
	public int moraleBonusExtra;

	/**
	 * Shared by every formula in this class: lv is set by setLevel, and refreshStats stores hp,
	 * jili, atk, def, jilispeed, zhanyi, mingzhong, fanji and huixin in it for meridian statements
	 * to change.
	 */
	private VariableStore expressionEval; // 公式计算栈

	private int bonusPowerRaw;




	/**
	 * Returns one "index|label" entry per unlocked skill, in skill order, and rebuilds
	 * sortedSkills and skillIndexMap to match. Example: if only skills 0 and 3 are unlocked, the
	 * entries are "0|…" and "3|…", and skillIndexMap is {0, 3}, mapping a menu row back to its
	 * skills index.
	 */
	public final String[] buildSkillMenu() {
		// Unlocks run first so meridians opened since the last refresh show up in the count.
		applyMeridianUnlocks();
		int unlockedCount = 0;
		for (int i = 0; i < skills.length; i++) {
			if (skills[i].unlocked) {
				unlockedCount++;
			}
		}
		String[] menuItems = new String[unlockedCount];
		this.sortedSkills = new Action[unlockedCount];
		this.skillIndexMap = new byte[unlockedCount];
		int slot = 0;
		for (int i = 0; i < skills.length && slot < unlockedCount; i++) {
			if (skills[i].unlocked) {
				menuItems[slot] = i + "|" + skills[i].label;
				this.sortedSkills[slot] = skills[i];
				this.skillIndexMap[slot] = (byte) i;
				slot++;
			}
		}
		return menuItems;
	}

	/**
	 * Returns the live array, so writes by a caller change the slot layout directly.
	 */
	public final byte[] getSlotOccupancy() {
		return this.slotOwners;
	}

	/**
	 * Clears every slot already holding masterRoleId before placing it, so an id sits in at most
	 * one slot. Example: {0,-1,-1,-1,-1,-1} with setSlot(2, 0) becomes {-1,-1,0,-1,-1,-1}.
	 */
	public final void setSlot(int slotIndex, byte masterRoleId) {
		for (int i = 0; i < slotOwners.length; i++) {
			if (masterRoleId == slotOwners[i]) {
				slotOwners[i] = -1;
			}
		}
		slotOwners[slotIndex] = masterRoleId;
	}

	public final void loadConfig3(String characterId,
			BattleCallback userData) {
		// Stage counter, included in the error log so a failed load shows which block threw: 0
		// names and offsets, 1 formulas, 2 level and money, 3 equipment, 4 skills, 5 meridians, 6
		// inventory, 7 HP.
		int e = 0;
		try {
			StringTable table = new StringTable(characterId);
			this.displayName = table.get("名字");
			this.moveSpeed = Integer.parseInt(table.get("移动速度"));
			this.attackOffset = Integer.parseInt(table.get("攻击偏移"));
			this.defenseOffset = Integer.parseInt(table.get("防御偏移"));
			this.startX = Integer.parseInt(table
					.get("战斗数值起点水平偏移"));
			this.startY = Integer.parseInt(table
					.get("战斗数值起点垂直偏移"));

			e++;
			// 初始化基本信息
			this.expUpgradeCostText = table.get("升级所需经验"); // 升级所需
			this.maxHpText = table.get("最大生命值"); // 生命值
			this.maxSkillText = table.get("最大技力值"); // 技力值
			this.hpRecoverText = table.get("体力恢复"); // 技力恢复
			this.startingCultivation = Integer.parseInt(table
					.get("初始修为值")); // 初始修为
			this.attackText = table.get("攻击"); // 攻击
			this.defenseText = table.get("防御"); // 防御
			// 会心一击
			this.critText = table.get("会心一击");
			// Evaluated here so these stats have values before the first refreshStats;
			// refreshStats evaluates the same texts again.
			this.critBonus = (int) ((this.critText != null) ? this.expressionEval
					.eval(this.critText)
					: 0);
			// 反击
			this.counterText = table.get("反击");
			this.counterBonus = (int) ((this.counterText != null) ? this.expressionEval
					.eval(this.counterText)
					: 0);
			// 命中
			this.hitText = table.get("命中");
			this.hitBonus = (int) ((this.hitText != null) ? this.expressionEval
					.eval(this.hitText)
					: 0);
			// 战意
			this.moraleText = table.get("战意");
			// 标志12开启时战意加成500
			if (Share.isFeePaid(12)) {
				// Replaces the formula with its evaluated value plus 500 as a literal, so every
				// later refreshStats yields that fixed number and no longer follows the level.
				this.moraleText = String
						.valueOf(((int) this.expressionEval
								.eval(this.moraleText)) + 500);
			}
			this.moraleValue = (int) ((this.moraleText != null) ? this.expressionEval
					.eval(this.moraleText)
					: 0);
			table.get("灵力值");// 读取但未使用
			e++;
			// 初始化等级相关
			setLevel(Integer.parseInt(table.get("初始等级"))); // 初始等级
			this.currentExp = Integer.parseInt(table.get("初始经验")); // 初始经验
			setGold(Integer.parseInt(table.get("初始金钱"))); // 初始金钱
			e++;
			// 初始化装备
			equipWeapon(new Item(table.get("初始武器")), userData); // 产生武器
			// 初始化武器信息
			equipArmor(new Item(table.get("初始护甲")), userData); // 护甲信息
			equipShoes(new Item(table.get("初始鞋子")), userData); // 鞋子信息
			equipHelmet(new Item(table.get("初始头盔")), userData); // 头盔信息
			e++;

			// Each skill entry is split on "|" into twelve fields; fields 2, 3, 9 and 10 are
			// formulas evaluated now against the current store, and field 8 is a literal "true"
			// test. An entry with fewer fields throws here and stops the load.
			for (int i = 0; i < skills.length; i++) {
				String[] skillParts = ByteUtil.split(
						table.get("技能" + (i + 1)), "|");
				skills[i] = new Action(skillParts[0], skillParts[1],
						(int) this.expressionEval.eval(skillParts[2]),
						(int) this.expressionEval.eval(skillParts[3]),
						skillParts[4], skillParts[5], skillParts[6],
						skillParts[7], skillParts[8].equals("true"),
						(int) this.expressionEval.eval(skillParts[9]),
						(int) this.expressionEval.eval(skillParts[10]),
						skillParts[11]);
			}
			e++;
			// A meridian opens when its entry's first field equals "是" or flag 8 is set; otherwise
			// it is explicitly closed, clearing state from an earlier load. The same pattern
			// repeats for dai (4), du (6) and chong (4).
			for (int i = 0; i < 6; i++) {
				this.meridianConfigs[0][i] = table.get(("任脉" + (i + 1)));
				boolean flag = false;
				String[] meridianParts = ByteUtil.split(
						meridianConfigs[0][i], ",");
				flag = (meridianParts.length > 0 && meridianParts[0]
						.equals("是"));
				if (flag || Share.isFeePaid(8)) {
					setMeridian(0, i, true);
				} else {
					setMeridian(0, i, false);
				}
			}
			for (int i = 0; i < 4; i++) {
				this.meridianConfigs[1][i] = table.get(("带脉" + (i + 1)));
				boolean flag = false;
				String[] meridianParts = ByteUtil.split(
						meridianConfigs[1][i], ",");
				flag = (meridianParts.length > 0 && meridianParts[0]
						.equals("是"));
				if (flag || Share.isFeePaid(8)) {
					setMeridian(1, i, true);
				} else {
					setMeridian(1, i, false);
				}
			}
			for (int i = 0; i < 6; i++) {
				this.meridianConfigs[2][i] = table.get(("督脉" + (i + 1)));
				boolean flag = false;
				String[] meridianParts = ByteUtil.split(
						meridianConfigs[2][i], ",");
				flag = (meridianParts.length > 0 && meridianParts[0]
						.equals("是"));
				if (flag || Share.isFeePaid(8)) {
					setMeridian(2, i, true);
				} else {
					setMeridian(2, i, false);
				}
			}
			for (int i = 0; i < 4; i++) {
				this.meridianConfigs[3][i] = table.get(("冲脉" + (i + 1)));
				boolean flag = false;
				String[] meridianParts = ByteUtil.split(
						meridianConfigs[3][i], ",");
				flag = (meridianParts.length > 0 && meridianParts[0]
						.equals("是"));
				if (flag || Share.isFeePaid(8)) {
					setMeridian(3, i, true);
				} else {
					setMeridian(3, i, false);
				}
			}
			refreshStats(); // with the meridians read (setLevel above ran before them), as a load does
			e++;
			// 初始化物品栏
			inventory.clearAll();
			companions.clear();
			String[] parts = ByteUtil.split(table.get("初始物品"), ",");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].length() > 0) {
					inventory.addItem(new Item(parts[i]));
				}
			}

			e++;
			// 更新基本信息
			setCurrentHp(getMaxHp());
		} catch (final Exception exception) {
			// The load is not rolled back: fields set before the failure keep their new values.
			AppContext.getInstance().logError(exception,
					"loadConfig(" + characterId + ") " + e, 1);
		}
	}

	/*********** 武器 **********/
	public final Item getWeapon() {
		return weapon;
	}

	/**
	 * Accepts the item only if its slot is 1; otherwise nothing changes. applySecondary runs with
	 * the handler before the item is stored, then the set bonus is rebuilt.
	 */
	public final void equipWeapon(Item invItem,
			BattleCallback eventHandler) {
		if (invItem.getSlot() == 1) {
			invItem.applySecondary(eventHandler);
			weapon = invItem;
			applyEquipmentSkills(eventHandler);
		}
	}

	/*********** 护甲 **********/
	public final Item getArmor() {
		return armor;
	}

	public final void equipArmor(Item invItem,
			BattleCallback eventHandler) {
		if (invItem.getSlot() == 2) {
			invItem.applySecondary(eventHandler);
			armor = invItem;
			applyEquipmentSkills(eventHandler);
		}
	}

	/*********** 鞋子 **********/
	public final Item getShoes() {
		return shoes;
	}

	public final void equipShoes(Item invItem,
			BattleCallback eventHandler) {
		if (invItem.getSlot() == 3) {
			invItem.applySecondary(eventHandler);
			shoes = invItem;
			applyEquipmentSkills(eventHandler);
		}
	}

	/*********** 头盔 **********/
	public final Item getHelmet() {
		return helmet;
	}

	public final void equipHelmet(Item invItem,
			BattleCallback eventHandler) {
		// Unlike the other equip methods, the set bonus is rebuilt here even when the item is
		// rejected.
		if (invItem.getSlot() == 4) {
			invItem.applySecondary(eventHandler);
			helmet = invItem;
		}
		applyEquipmentSkills(eventHandler);
	}

	/*********** 套装加成 **********/
	private Item ornament;

	public final ItemStore getInventory() {
		return inventory;
	}

	public final ItemCollection getCompanions() {
		return companions;
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * The evaluator's lv variable is assigned before refreshStats, so formula texts evaluated
	 * there see the new level.
	 */
	public final void setLevel(int level) {
		this.level = level;
		// 初始化基本信息
		this.expressionEval.eval(new StringBuffer()
				.append("lv=").append(level).toString());
		refreshStats();
	}

	/**
	 * Level first, so HP is refilled against the new maximum; cultivation then grows by a flat 25
	 * per level.
	 */
	public final void levelUp() {
		setLevel(this.level + 1);
		setCurrentHp(getMaxHp());
		this.startingCultivation = this.startingCultivation + 25;
	}

	public final int getCurrentExp() {
		return currentExp;
	}

	public final void setCurrentExp(int currentExp) {
		this.currentExp = currentExp;
	}

	/**
	 * Carries overflow across levels by recursing with the remainder. Example: threshold 100,
	 * currentExp 80, amount 50 gives 130, so exp resets, the level rises, and gainExp(30) runs
	 * against the threshold recomputed for the new level. Returns true if at least one level was
	 * gained.
	 */
	public final boolean gainExp(int amount) {
		boolean result = false;
		// Captured before levelUp, so the remainder subtracts the old level's threshold, not the
		// new one.
		int gainExp_needExpThreshold = this.expThreshold;
		int gainExp_currentLevel = this.level;
		int gainExp_totalExp = this.currentExp + amount;
		// 40级封顶，除非标志13开启
		if (gainExp_currentLevel < 40 || Share.isFeePaid(13)) {
			if (gainExp_totalExp >= gainExp_needExpThreshold) {
				this.currentExp = 0;
				levelUp();
				gainExp(gainExp_totalExp - gainExp_needExpThreshold);
				result = true;
			} else {
				this.currentExp = gainExp_totalExp;
			}
		} else {
			currentExp = 0; // 等级达到上限，不再累积经验值
		}
		return result;
	}

	public final int getGold() {
		return gold;
	}

	public final void setGold(int value) {
		// Example: gold 99990 plus 20 gives min(100010, 99999) = 99999.
		gold = Math.min(value, 99999);
	}

	public final void addGold(int amount) {
		setGold(this.gold + amount);
	}

	public final int getExpThreshold() {
		return expThreshold;
	}

	public final int getMaxJiLi() {
		return maxJiLi;
	}

	/**
	 * Each equipment slot and the set bonus is checked for null. Example: base 100, weapon 20,
	 * armor 10, others null gives 130.
	 */
	public final int getMaxHp() {
		return maxHp + (this.weapon != null ? this.weapon.getValueB() : 0)
				+ (this.armor == null ? 0 : this.armor.getValueB())
				+ (this.shoes == null ? 0 : this.shoes.getValueB())
				+ (this.helmet == null ? 0 : this.helmet.getValueB())
				+ (this.ornament == null ? 0 : this.ornament.getValueB());
	}

	public final int getJiLiSpeed() {
		return this.jiLiSpeed + this.jiLiSpeedBonus;
	}

	public final int getAttackTotal() {
		return attackPower + atkBonus;
	}

	public final int getDefenseTotal() {
		return defensePower + defBonus;
	}

	public final int getCritTotal() {
		return critBonus + critBonusExtra;
	}

	public final int getCurrentHp() {
		return this.currentHp;
	}

	/**
	 * Unlike getMaxHp, these sums read all four equipment slots without a null check, so they rely
	 * on every slot being filled; only the set-bonus item may be null.
	 */
	public final int getTotalJiLiBonus() {
		return this.weapon.getValueC() + this.armor.getValueC()
				+ this.shoes.getValueC() + this.helmet.getValueC()
				+ (this.ornament == null ? 0 : this.ornament.getValueC());
	}

	public final int getTotalJiLiSpeedBonus() {
		return this.weapon.getValueD() + this.armor.getValueD()
				+ this.shoes.getValueD() + this.helmet.getValueD()
				+ (this.ornament == null ? 0 : this.ornament.getValueD());
	}

	public final int getTotalAttackBonus() {
		return this.weapon.getAttack() + this.armor.getAttack()
				+ this.shoes.getAttack() + this.helmet.getAttack()
				+ (this.ornament == null ? 0 : this.ornament.getAttack());
	}

	public final int getTotalDefenseBonus() {
		return this.weapon.getValueF() + this.armor.getValueF()
				+ this.shoes.getValueF() + this.helmet.getValueF()
				+ (this.ornament == null ? 0 : this.ornament.getValueF());
	}

	public final int getTotalCounterBonus() {
		return this.weapon.getValueG() + this.armor.getValueG()
				+ this.shoes.getValueG() + this.helmet.getValueG()
				+ (this.ornament == null ? 0 : this.ornament.getValueG());
	}

	public final int getTotalMoraleBonus() {
		return this.weapon.getValueH() + this.armor.getValueH()
				+ this.shoes.getValueH() + this.helmet.getValueH()
				+ (this.ornament == null ? 0 : this.ornament.getValueH());
	}

	public final int getTotalCritBonus() {
		return this.weapon.getValueI() + this.armor.getValueI()
				+ this.shoes.getValueI() + this.helmet.getValueI()
				+ (this.ornament == null ? 0 : this.ornament.getValueI());
	}

	public final int getTotalHitBonus() {
		return this.weapon.getValueJ() + this.armor.getValueJ()
				+ this.shoes.getValueJ() + this.helmet.getValueJ()
				+ (this.ornament == null ? 0 : this.ornament.getValueJ());
	}

	public final int getTotalLuckBonus() {
		return this.weapon.getValueK() + this.armor.getValueK()
				+ this.shoes.getValueK() + this.helmet.getValueK()
				+ (this.ornament == null ? 0 : this.ornament.getValueK());
	}

	/**
	 * Returns the attack sum as if proposed replaced the item in its own slot, keeping the other
	 * three and the set bonus. Example: a slot-2 item swaps out armor in the sum. A slot outside 1
	 * to 4 yields 0. The set bonus is the current one, not one recomputed for the proposed item.
	 */
	public final int totalAttackWith(Item proposed) {
		int seenBonus = 0;
		switch (proposed.getSlot()) {
		case 1:
			seenBonus = proposed.getAttack()
					+ this.armor.getAttack()
					+ this.shoes.getAttack()
					+ this.helmet.getAttack()
					+ (this.ornament == null ? 0 : this.ornament
							.getAttack());
			break;
		case 2:
			seenBonus = this.weapon.getAttack()
					+ proposed.getAttack()
					+ this.shoes.getAttack()
					+ this.helmet.getAttack()
					+ (this.ornament == null ? 0 : this.ornament
							.getAttack());
			break;
		case 3:
			seenBonus = this.weapon.getAttack()
					+ this.armor.getAttack()
					+ proposed.getAttack()
					+ this.helmet.getAttack()
					+ (this.ornament == null ? 0 : this.ornament
							.getAttack());
			break;
		case 4:
			seenBonus = this.weapon.getAttack()
					+ this.armor.getAttack()
					+ this.shoes.getAttack()
					+ proposed.getAttack()
					+ (this.ornament == null ? 0 : this.ornament
							.getAttack());
			break;
		}
		return seenBonus;
	}

	public final int getCounterBonus() {
		return counterBonus;
	}

	public final int getHitBonus() {
		return hitBonus + hitBonusExtra;
	}

	/**
	 * Same substitution as totalAttackWith, applied to the getValueF figures.
	 */
	public final int totalDefenseWith(Item proposed) {
		int seenBonus = 0;
		switch (proposed.getSlot()) {
		case 1:
			seenBonus = proposed.getValueF()
					+ this.armor.getValueF()
					+ this.shoes.getValueF()
					+ this.helmet.getValueF()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueF());
			break;
		case 2:
			seenBonus = this.weapon.getValueF()
					+ proposed.getValueF()
					+ this.shoes.getValueF()
					+ this.helmet.getValueF()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueF());
			break;
		case 3:
			seenBonus = this.weapon.getValueF()
					+ this.armor.getValueF()
					+ proposed.getValueF()
					+ this.helmet.getValueF()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueF());
			break;
		case 4:
			seenBonus = this.weapon.getValueF()
					+ this.armor.getValueF()
					+ this.shoes.getValueF()
					+ proposed.getValueF()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueF());
			break;
		}
		return seenBonus;
	}

	/**
	 * Same substitution, applied to the getValueG figures.
	 */
	public final int totalCounterWith(Item proposed) {
		int seenBonus = 0;
		switch (proposed.getSlot()) {
		case 1:
			seenBonus = proposed.getValueG()
					+ this.armor.getValueG()
					+ this.shoes.getValueG()
					+ this.helmet.getValueG()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueG());
			break;
		case 2:
			seenBonus = this.weapon.getValueG()
					+ proposed.getValueG()
					+ this.shoes.getValueG()
					+ this.helmet.getValueG()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueG());
			break;
		case 3:
			seenBonus = this.weapon.getValueG()
					+ this.armor.getValueG()
					+ proposed.getValueG()
					+ this.helmet.getValueG()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueG());
			break;
		case 4:
			seenBonus = this.weapon.getValueG()
					+ this.armor.getValueG()
					+ this.shoes.getValueG()
					+ proposed.getValueG()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueG());
			break;
		}
		return seenBonus;
	}

	/**
	 * Same substitution, applied to the getValueH figures.
	 */
	public final int totalMoraleWith(Item proposed) {
		int seenBonus = 0;
		switch (proposed.getSlot()) {
		case 1:
			seenBonus = proposed.getValueH()
					+ this.armor.getValueH()
					+ this.shoes.getValueH()
					+ this.helmet.getValueH()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueH());
			break;
		case 2:
			seenBonus = this.weapon.getValueH()
					+ proposed.getValueH()
					+ this.shoes.getValueH()
					+ this.helmet.getValueH()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueH());
			break;
		case 3:
			seenBonus = this.weapon.getValueH()
					+ this.armor.getValueH()
					+ proposed.getValueH()
					+ this.helmet.getValueH()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueH());
			break;
		case 4:
			seenBonus = this.weapon.getValueH()
					+ this.armor.getValueH()
					+ this.shoes.getValueH()
					+ proposed.getValueH()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueH());
			break;
		}
		return seenBonus;
	}

	/**
	 * Same substitution, applied to the getValueI figures.
	 */
	public final int totalCritWith(Item proposed) {
		int seenBonus = 0;
		switch (proposed.getSlot()) {
		case 1:
			seenBonus = proposed.getValueI()
					+ this.armor.getValueI()
					+ this.shoes.getValueI()
					+ this.helmet.getValueI()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueI());
			break;
		case 2:
			seenBonus = this.weapon.getValueI()
					+ proposed.getValueI()
					+ this.shoes.getValueI()
					+ this.helmet.getValueI()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueI());
			break;
		case 3:
			seenBonus = this.weapon.getValueI()
					+ this.armor.getValueI()
					+ proposed.getValueI()
					+ this.helmet.getValueI()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueI());
			break;
		case 4:
			seenBonus = this.weapon.getValueI()
					+ this.armor.getValueI()
					+ this.shoes.getValueI()
					+ proposed.getValueI()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueI());
			break;
		}
		return seenBonus;
	}

	/**
	 * Same substitution, applied to the getValueJ figures.
	 */
	public final int totalHitWith(Item proposed) {
		int seenBonus = 0;
		switch (proposed.getSlot()) {
		case 1:
			seenBonus = proposed.getValueJ()
					+ this.armor.getValueJ()
					+ this.shoes.getValueJ()
					+ this.helmet.getValueJ()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueJ());
			break;
		case 2:
			seenBonus = this.weapon.getValueJ()
					+ proposed.getValueJ()
					+ this.shoes.getValueJ()
					+ this.helmet.getValueJ()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueJ());
			break;
		case 3:
			seenBonus = this.weapon.getValueJ()
					+ this.armor.getValueJ()
					+ proposed.getValueJ()
					+ this.helmet.getValueJ()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueJ());
			break;
		case 4:
			seenBonus = this.weapon.getValueJ()
					+ this.armor.getValueJ()
					+ this.shoes.getValueJ()
					+ proposed.getValueJ()
					+ (this.ornament == null ? 0 : this.ornament
							.getValueJ());
			break;
		}
		return seenBonus;
	}

	public final int getMorale() {
		return moraleValue;
	}

	/**
	 * Order matters: base formulas must be evaluated and written as variables before meridian
	 * statements run, because those statements read and reassign those variables, and the
	 * read-back must come last.
	 */
	public final void refreshStats() {

		// 第一步，先解锁技能，并运算基础属性
		applyMeridianUnlocks();
		// A missing formula text leaves the stat at 0 instead of failing.
		this.expThreshold = (expUpgradeCostText != null ? (int) expressionEval
				.eval(expUpgradeCostText) : 0);
		this.maxHp = (maxHpText != null ? (int) expressionEval
				.eval(maxHpText) : 0);
		this.maxJiLi = (this.maxSkillText != null ? (int) expressionEval
				.eval(maxSkillText) : 0);
		this.jiLiSpeed = (hpRecoverText != null ? (int) expressionEval
				.eval(hpRecoverText) : 0);
		this.attackPower = (attackText != null ? (int) expressionEval
				.eval(attackText) : 0);
		this.defensePower = (defenseText != null ? (int) expressionEval
				.eval(defenseText) : 0);
		this.moraleValue = (moraleText != null ? (int) expressionEval
				.eval(moraleText) : 0);
		this.counterBonus = (counterText != null ? (int) expressionEval
				.eval(counterText) : 0);
		this.hitBonus = (hitText != null ? (int) expressionEval
				.eval(hitText) : 0);
		this.critBonus = (critText != null ? (int) expressionEval
				.eval(critText) : 0);
		this.expressionEval.eval(new StringBuffer().append("hp=")
				.append(maxHp).toString());
		this.expressionEval.eval(new StringBuffer().append("jili=")
				.append(maxJiLi).toString());
		this.expressionEval.eval(new StringBuffer().append("atk=")
				.append(attackPower).toString());
		this.expressionEval.eval(new StringBuffer().append("def=")
				.append(defensePower).toString());
		this.expressionEval.eval(new StringBuffer().append("jilispeed=")
				.append(jiLiSpeed).toString());
		this.expressionEval.eval(new StringBuffer().append("zhanyi=")
				.append(moraleValue).toString());
		this.expressionEval.eval(new StringBuffer().append("mingzhong=")
				.append(hitBonus).toString());
		this.expressionEval.eval(new StringBuffer().append("fanji=")
				.append(counterBonus).toString());
		this.expressionEval.eval(new StringBuffer().append("huixin=")
				.append(critBonus).toString());
		// 第二，运算四脉的效果
		for (int i = 0; i < this.meridianConfigs.length; i++) {
			for (int j = 0; j < this.meridianConfigs[i].length; j++) {
				if (this.isMeridianOpen(i, j)) {
					String[] meridianConfigParts = ByteUtil.split(
							this.meridianConfigs[i][j], ",");
					if (meridianConfigParts.length > 1) {
						for (int k = 1; k < meridianConfigParts.length; k++) {
							System.out.println("//"
									+ meridianConfigParts[k]);
							this.expressionEval
									.eval(meridianConfigParts[k]);
						}
					}
				}
			}
		}
		// 第三，同步所有四脉运算后的数值
		this.maxHp = (int) this.expressionEval.eval("hp");
		this.maxJiLi = (int) this.expressionEval.eval("jili");
		this.attackPower = (int) this.expressionEval.eval("atk");
		this.defensePower = (int) this.expressionEval.eval("def");
		this.jiLiSpeed = (int) this.expressionEval.eval("jilispeed");
		this.moraleValue = (int) this.expressionEval
				.eval("zhanyi");
		this.hitBonus = (int) this.expressionEval.eval("mingzhong");
		this.counterBonus = (int) this.expressionEval.eval("fanji");
		this.critBonus = (int) this.expressionEval.eval("huixin");
		// 第四步，将当前生命值限制在有效范围内
		setCurrentHp(currentHp);
	}

	/**
	 * Only ever sets unlocked to true; a closed meridian does not lock a skill again. Ren index i
	 * unlocks skills[i + 1] and du index i unlocks skills[i + 4], so ren 3 to 5 and du 0 to 2 both
	 * reach skills 4 to 6, and du 5 reaches skills[9], the last of ten.
	 */
	private void applyMeridianUnlocks() {
		for (int i = 0; i < 6; i++) {
			if (isMeridianOpen(0, i)) {
				skills[i + 1].unlocked = true;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (isMeridianOpen(2, i)) {
				skills[i + 4].unlocked = true;
			}
		}
	}

	public final int getStartingCultivation() {
		return this.startingCultivation;
	}

	public final int getBonusPower() {
		return this.bonusPowerRaw;
	}

	public final void setBonusPower(int nianxiulv) {
		this.bonusPowerRaw = nianxiulv;
	}

	public final void setStartingCultivation(int startingCultivation) {
		this.startingCultivation = startingCultivation;
	}

	/**
	 * Out-of-range type or index returns false.
	 */
	public final boolean isMeridianOpen(int meridianType, int meridianIndex) {
		switch (meridianType) {
		case 0:
			switch (meridianIndex) {
			case 0:
				return this.renMai0;
			case 1:
				return this.renMai1;
			case 2:
				return this.renMai2;
			case 3:
				return this.renMai3;
			case 4:
				return this.renMai4;
			case 5:
				return this.renMai5;
			}
			break;
		case 1:
			switch (meridianIndex) {
			case 0:
				return this.daiMai0;
			case 1:
				return this.daiMai1;
			case 2:
				return this.daiMai2;
			case 3:
				return this.daiMai3;
			}
			break;
		case 2:
			switch (meridianIndex) {
			case 0:
				return this.duMai0;
			case 1:
				return this.duMai1;
			case 2:
				return this.duMai2;
			case 3:
				return this.duMai3;
			case 4:
				return this.duMai4;
			case 5:
				return this.duMai5;
			}
			break;
		case 3:
			switch (meridianIndex) {
			case 0:
				return this.chongMai0;
			case 1:
				return this.chongMai1;
			case 2:
				return this.chongMai2;
			case 3:
				return this.chongMai3;
			}
			break;
		}
		return false;
	}

	/**
	 * Out-of-range type or index is ignored. Stats do not change until refreshStats runs.
	 */
	public final void setMeridian(int meridianType, int meridianIndex,
			boolean open) {
		switch (meridianType) {
		case 0:
			switch (meridianIndex) {
			case 0:
				this.renMai0 = open;
				return;
			case 1:
				this.renMai1 = open;
				return;
			case 2:
				this.renMai2 = open;
				return;
			case 3:
				this.renMai3 = open;
				return;
			case 4:
				this.renMai4 = open;
				return;
			case 5:
				this.renMai5 = open;
				return;
			}
			break;
		case 1:
			switch (meridianIndex) {
			case 0:
				this.daiMai0 = open;
				return;
			case 1:
				this.daiMai1 = open;
				return;
			case 2:
				this.daiMai2 = open;
				return;
			case 3:
				this.daiMai3 = open;
				return;
			}
			break;
		case 2:
			switch (meridianIndex) {
			case 0:
				this.duMai0 = open;
				return;
			case 1:
				this.duMai1 = open;
				return;
			case 2:
				this.duMai2 = open;
				return;
			case 3:
				this.duMai3 = open;
				return;
			case 4:
				this.duMai4 = open;
				return;
			case 5:
				this.duMai5 = open;
				return;
			}
			break;
		case 3:
			switch (meridianIndex) {
			case 0:
				this.chongMai0 = open;
				return;
			case 1:
				this.chongMai1 = open;
				return;
			case 2:
				this.chongMai2 = open;
				return;
			case 3:
				this.chongMai3 = open;
				return;
			}
			break;
		}
	}

	public final void addCritBonus(int bonus) {
		critBonus += bonus;
	}

	public final void addCounterBonus(int bonus) {
		this.counterBonus += bonus;
	}

	public final void addHitBonus(int bonus) {
		hitBonus += bonus;
	}

	public final void addMoraleBonus(int bonus) {
		this.moraleValue += bonus;
	}

	/**
	 * Evaluates the current morale text, adds rhs, and stores the result as a literal so it
	 * survives later refreshStats calls. Example: text evaluating to 30 with rhs 10 becomes "40",
	 * and moraleValue becomes 40.
	 */
	public final void addMorale(int rhs) {
		this.moraleText = String.valueOf(((int) this.expressionEval
				.eval(this.moraleText))
				+ rhs);
		this.moraleValue = (this.moraleText != null ? (int) this.expressionEval
				.eval(this.moraleText) : 0);
	}

	/**
	 * Rejected when the new base maximum would be zero or less. On success HP is set to the base
	 * value, not getMaxHp, and the next refreshStats recomputes maxHp from its formula.
	 */
	public final void addMaxHp(int amount) {
		if (this.maxHp + amount > 0) {
			this.maxHp += amount;
			this.currentHp = this.maxHp;
		}
	}

	public final void addAttackPower(int amount) {
		this.attackPower += amount;
	}

	public final void addDefensePower(int amount) {
		this.defensePower += amount;
	}

	public final void setCurrentHp(int i) {
		// Clamps to 0 through getMaxHp. Example: maximum 120, setCurrentHp(150) gives 120 and
		// setCurrentHp(-5) gives 0.
		currentHp = Math.min(Math.max(i, 0), getMaxHp());
	}

	/**
	 * One scratch counter per set row in Share.assembleTable, used only inside
	 * applyEquipmentSkills and reset there.
	 */
	private int[] skillHitCounts;
	Action[] sortedSkills;
	/**
	 * Menu row to skills index, rebuilt by buildSkillMenu.
	 */
	public byte[] skillIndexMap;

	{
		this.inventory = new ItemStore();
		this.companions = new ItemCollection();
		this.skills = new Action[10];
		// Array sizes follow the Share tables, so those tables must be filled before any profile
		// is created.
		this.effectFlags = new byte[Share.mainTaskTable.length];
		this.itemFlags = new byte[Share.subTaskTable.length];
		this.skillHitCounts = new int[Share.assembleTable.length];
		this.expressionEval = new VariableStore();
	}

	// 统计每套装备已穿戴的件数，并按件数生成套装加成
	private void applyEquipmentSkills(BattleCallback eventHandler) {
		// Cleared first, so with fewer than two matching pieces no set bonus remains.
		this.ornament = null;
		// Columns 0 to 3 of a row hold the armor, shoes, helmet and weapon ids, and columns 5 to 7
		// hold the scripts for 2, 3 and 4 matched pieces. Example: armor and helmet matching row 0
		// count 2, so a new set item is built and column 5 runs with it. If several rows qualify,
		// the later row's item replaces the earlier one.
		for (int i = 0; i < Share.assembleTable.length; i++) {
			if (this.armor != null && this.armor.id.equals(Share.assembleTable[i][0])) {
				this.skillHitCounts[i] = (skillHitCounts[i] + 1);
			}
			if (this.shoes != null && this.shoes.id.equals(Share.assembleTable[i][1])) {
				this.skillHitCounts[i] = (skillHitCounts[i] + 1);
			}
			if (this.helmet != null && this.helmet.id.equals(Share.assembleTable[i][2])) {
				this.skillHitCounts[i] = (skillHitCounts[i] + 1);
			}
			if (this.weapon != null && this.weapon.id.equals(Share.assembleTable[i][3])) {
				this.skillHitCounts[i] = (skillHitCounts[i] + 1);
			}
			switch (this.skillHitCounts[i]) {
			case 2:
				this.ornament = new Item("taoz1");
				eventHandler.runScript(Share.assembleTable[i][5], this.ornament);
				break;
			case 3:
				this.ornament = new Item("taoz2");
				eventHandler.runScript(Share.assembleTable[i][6], this.ornament);
				break;
			case 4:
				this.ornament = new Item("taoz3");
				eventHandler.runScript(Share.assembleTable[i][7], this.ornament);
				break;
			default:
				break;
			}
			// The reset keeps the next call from adding to this call's counts.
			this.skillHitCounts[i] = 0;
		}
	}

	// The current main quest, an index into
	// Share.mainTaskTable; set by the script setTaskThread and saved with the game.
	private int currentTask;

	public final int getCurrentTask() {
		return currentTask;
	}

	public final void setCurrentTask(int task) {
		this.currentTask = task;
	}

	// Loading a saved game empties the four equipment
	// slots and the set bonus before the saved items are equipped again.
	public final void resetEquipment() {
		// The set bonus is cleared as well, so getMaxHp adds nothing for equipment until items are
		// equipped again and applyEquipmentSkills rebuilds it.
		this.weapon = null;
		this.armor = null;
		this.shoes = null;
		this.helmet = null;
		this.ornament = null;
	}
}
