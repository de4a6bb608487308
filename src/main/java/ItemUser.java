// Project: the hero in battle, a Fighter built from the HeroProfile (its skills, equipment, timed items and inventory).
import game.engine.core.sprite.AnimationLoader;

public final class ItemUser extends Fighter {
    private String[] tips;
    private int tipIndex;
    private boolean tipShown;

    // tips: the lines of /tips_in_battle.str in the prologue battle, else null
    public ItemUser(AnimationLoader loader, BattleCanvas battle, HeroProfile profile, String[] tips) {
        super(loader, profile.moveSpeed, profile.attackOffset, profile.defenseOffset, battle);
        this.tips = tips;
        this.name = profile.displayName;
        // base values plus what the worn items add (the item value letters as Fighter's item scripts set them)
        this.baseAttack = profile.getAttackTotal() + profile.getTotalAttackBonus();
        this.maxHp = profile.getMaxHp();
        this.maxJiLi = profile.getMaxJiLi() + profile.getTotalJiLiBonus();
        this.jiLiGain = profile.getJiLiSpeed() + profile.getTotalJiLiSpeedBonus();
        this.defense = profile.getDefenseTotal() + profile.getTotalDefenseBonus();
        this.dodgeRate = profile.getCounterBonus() + profile.getTotalCounterBonus();
        this.maxValor = profile.getMorale() + profile.getTotalMoraleBonus();
        this.critRate = profile.getCritTotal() + profile.getTotalCritBonus();
        this.effectX = profile.startX;
        this.effectY = profile.startY;
        this.stepSize = profile.moveSpeed;
        this.inventory = profile.getInventory();
        this.stats = profile.getCompanions();
        this.actions = profile.skills;
        for (int i = 0; i < this.actions.length; i++) {
            if (this.actions[i] != null) {
                this.actions[i].unit = this;
            }
        }
        setHp(profile.getCurrentHp());
    }

    public final Action getSkill(byte skill) {
        return this.actions[skill];
    }

    // the skill of a number key: queued as an attack; it spends its hidden weapon and its hits earn valor
    public final void useSkill(byte skill) {
        Action action = this.actions[skill];
        if (addAttackCommand(action)) {
            setActive(true);
            this.battle.applyStatBonus(action.parameters);
        }
    }

    // standing, with no attack of its own under way
    public final boolean isFinished() {
        return !isInAttack() && getPendingAttacks().size() == 0;
    }

    // full valor starts the rage (black screen, banner)
    public final void setValor(int valor) {
        super.setValor(valor);
        if (getMaxValor() > 0 && getValor() == getMaxValor() && !this.battle.isBlackScreen()) {
            this.battle.setBlackScreen(true);
            this.battle.startHitTimer();
        }
    }

    // struck down in an enemy's turn: the battle turns to the hero, and Fighter.update ends it once the camera is on it
    protected final void die() {
        this.targetX = getX();
        this.battle.setActiveUnit(this);
        super.die();
    }

    // in the prologue the next tip is shown each time the hero is ready to act
    public final boolean update() {
        if (this.tips != null && this.battle.isBattleActive() && getJiLi() == getMaxJiLi()) {
            if (!this.tipShown && this.tipIndex < this.tips.length) {
                this.battle.showMessage(this.tips[this.tipIndex++]);
            }
            this.tipShown = true;
        }
        else {
            this.tipShown = false;
        }
        return super.update();
    }
}
