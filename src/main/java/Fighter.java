/*
 * Runs one battle unit: it queues attack actions, walks toward its target, plays attack, hit and
 * death animation sequences, and applies damage. The flow starts in addAttackCommand, which either
 * starts a run toward the target (state 1) or, for a talent action, starts attacking in place.
 * update() moves the unit each frame and, on arrival, calls updateState, which pops the next
 * affordable action through dequeueAttack and plays its sequence. Scripts attached to animation
 * placements run through runScript to deal damage, put the target into a hit state and drive the
 * camera. release() settles the target and then chains the next combo attack, runs home or stands.
 * The unit shares the battle's active flag, active unit, camera and black-screen mode with
 * BattleCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.sprite.Widget;
import game.engine.core.sprite.Renderable;
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.BattleCallback;
import game.engine.core.sprite.Placement;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.util.VariableStore;
import game.engine.core.util.ByteUtil;
import game.engine.core.app.AppContext;

public class Fighter extends Widget implements Renderable, ActionListener, BattleCallback {

    protected String name;
    protected int baseAttack;
    protected int maxHp;
    protected int maxJiLi;
    protected int defense;
    /**
     * Per-mille chance: it is capped at 1000 together with the action's extraBonus and the eighth
     * stats total, and is then rolled out of 1000.
     */
    protected int critRate;
    protected int maxValor;
    protected int dodgeRate;
    /**
     * Added to JiLi every frame, with the third stats total, while the battle is active and idle.
     */
    protected int jiLiGain;
    protected int effectX;
    protected int effectY;
    /**
     * Horizontal shift applied to offsetX whenever dequeueAttack flips facingRight, so the sprite
     * stays lined up after turning.
     */
    protected int stepSize;
    protected ItemStore inventory;
    /**
     * Bonus totals added on top of the base fields: first to max HP, second to max JiLi, third to
     * JiLi gain, fourth to attack, fifth to defense, eighth to critical rate.
     */
    protected ItemCollection stats;
    /**
     * Kept within 0..getMaxHp() by setHp; hp reaching 0 is what makes release() call die() on the
     * target.
     */
    private int hp;
    private int jiLi;
    private int valor;
    /**
     * Set when the target's dodge roll succeeds in checkTalent; it stops dequeueAttack and makes
     * the run in update head for home instead of the target.
     */
    private boolean skipCounter;
    /**
     * Checked by kill and the attack script so a target already going down is not damaged again;
     * resetState clears it on the target.
     */
    private boolean dying;
    /**
     * Camera destination while this unit is the battle's active unit; it is also set to homeX when
     * running back.
     */
    protected int targetX;
    protected BattleCanvas battle;
    protected Action[] actions;
    protected VariableStore script;
    /**
     * When true the camera moves at speed 120 instead of moveSpeed; it is set only for talent
     * attacks.
     */
    private boolean fastAttack = false;
    private boolean active;

    // 0 stand, 1 moving, 2 attacking, 3 being hit, 4 dying, 5 dead,
    // 6 about to come out, 7 coming out, 8 waiting after being hit
    private int state;
    private int moveSpeed;
    /**
     * The attacker's getX() + attackOffset is brought to the target's getX() + defenseOffset,
     * which gives the spot where the two meet.
     */
    private int attackOffset;
    private int defenseOffset;
    /**
     * One-shot animation drawn over this fighter until it finishes; it is assigned by another
     * fighter's playMagic or playMovies script command.
     */
    private Animation effect;
    /**
     * One-frame flag: paint draws the two ellipses once and clears it.
     */
    private boolean drawRing;
    private boolean cameraFollow;
    private boolean facingRight = true;
    /**
     * Floating damage or item effects; update drops each one whose own update returns false.
     */
    private Vector hitEffects;
    /**
     * Two ellipse bounding boxes, stored as x, y, width and height for the inner box and then the
     * same four values for the outer box.
     */
    private int[] ringCoords;
    /**
     * Combo actions not yet started, consumed from the front by dequeueAttack.
     */
    private Vector pendingAttacks;
    /**
     * Receives the same actions as pendingAttacks and is emptied with it in resetAnimation;
     * dequeueAttack does not remove from it.
     */
    private Vector queuedAttacks;
    private Fighter target;
    /**
     * HP recently lost, shown as a fading ghost bar; it grows in damage() and shrinks in update().
     */
    private int damageTaken;
    /**
     * Resting position; the drawn position is home plus offsetX/offsetY, and the offsets change
     * while running.
     */
    private int homeX;
    private int homeY;
    private int offsetX;
    private int offsetY;
    private AnimationLoader animator;
    private Action currentAction;
    /**
     * Defers a call to updateState(true) to the next update() while waiting for the target to
     * settle.
     */
    private boolean pendingStand;
    private Action lastAction;
    private String lastSequence;


    /**
     * Starts with the loader's stand animation, loads the shadow sequence without keeping it, then
     * resetAnimation sets state 0 and empties both queues. stats is not assigned here, yet
     * getMaxHp, setHp and update dereference it, so it must be set before those run.
     */
    public Fighter(AnimationLoader loader, int speed, int attackOffset, int defenseOffset, BattleCanvas battle) {
        super(loader.loadAnimation("stand"), 0, 0);
        this.battle = battle;
        this.animator = loader;
        this.moveSpeed = speed;
        this.attackOffset = attackOffset;
        this.defenseOffset = defenseOffset;
        this.hitEffects = new Vector();
        this.pendingAttacks = new Vector();
        this.queuedAttacks = new Vector();
        this.ringCoords = new int[8];
        this.script = new VariableStore();
        loader.loadAnimation("shadow");
        resetAnimation();
    }

    public final boolean isLoaded(int count) {
        return this.animator.hasFrame(count);
    }

    /**
     * Every sequence change goes through here, replacing the widget's animation with a copy;
     * callers that need to be notified re-register this fighter as listener afterwards, as die and
     * dequeueAttack do.
     */
    private void playSequence(String name) {
        NamedData.logType(100, "动画序列名称：" + name);
        setAnimation(Animation.copyOf(animator.loadAnimation(name)));
    }

    public final void setHome(int x, int y) {
        homeX = x;
        homeY = y;
    }

    public final int getHomeX() {
        return homeX;
    }

    public final int getX() {
        return homeX + offsetX;
    }

    public final int getY() {
        return homeY + offsetY;
    }

    public final String getName() {
        return name;
    }

    public int getAttack() {
        return baseAttack + stats.getFourthTotal();
    }

    /**
     * Clamps to 0..max HP including the stats bonus; with a max of 100, setHp(130) stores 100 and
     * setHp(-5) stores 0.
     */
    public final void setHp(int hp) {
        this.hp = Math.min(Math.max(hp, 0), getMaxHp());
    }

    public final int getHp() {
        return hp;
    }

    public final int getMaxHp() {
        return maxHp + stats.getFirstTotal();
    }

    public void setJiLi(int jiLi) {
        this.jiLi = Math.min(Math.max(jiLi, 0), getMaxJiLi());
    }

    public final int getJiLi() {
        return jiLi;
    }

    public final int getMaxJiLi() {
        return maxJiLi + stats.getSecondTotal();
    }

    /**
     * Unlike HP and JiLi, the valor limit has no stats bonus and is just maxValor.
     */
    public void setValor(int valor) {
        int max = Math.max(valor, 0);
        this.valor = Math.min(max, getMaxValor());
    }

    /**
     * Floors at 0: valor 30 reduced by 50 gives 0.
     */
    public final void reduceValor(int delta) {
        int val = Math.max(this.valor - delta, 0);
        this.valor = Math.min(val, getMaxValor());
    }

    public final int getValor() {
        return valor;
    }

    public final int getMaxValor() {
        return maxValor;
    }

    public final Vector getPendingAttacks() {
        return pendingAttacks;
    }

    /**
     * Rings are drawn once per setRingCoords call because the flag is cleared here; the clip is
     * reset to the given rectangle first, since super.paint may leave a different clip.
     */
    public final void paint(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
        super.paint(g, offsetX, offsetY, clipX, clipY, clipW, clipH);

        if (drawRing) {
            drawRing = false;
            g.setColor(0xFFFFFF);
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawArc(offsetX + ringCoords[0], offsetY + ringCoords[1], ringCoords[2], ringCoords[3], 0, 360);
            g.drawArc(offsetX + ringCoords[4], offsetY + ringCoords[5], ringCoords[6], ringCoords[7], 0, 360);
        }
        if (this.effect != null && !this.effect.isFinished()) {
            effect.draw(g, getImages(), offsetX, offsetY, clipX, clipY, clipW, clipH, null);
        }
    }

    /**
     * Each effect is positioned by its own offsetX relative to this fighter's current X; the y
     * offset is passed through unchanged.
     */
    public final void paintHitEffects(Graphics g, int offsetX, int offsetY, BattleScreen screen) {
        for (int i = 0; i < hitEffects.size(); i++) {
            HitEffect effect = (HitEffect) this.hitEffects.elementAt(i);
            effect.draw(g, offsetX - getX() + effect.offsetX, offsetY, screen);
        }
    }

    public boolean update() {
        this.stats.removeFinishedItems();
        Placement placement = getAnimation().getSequence();
        // The ghost bar fades a fixed number of bar pixels per frame, converted to HP: with fade
        // speed 2, max HP 500 and a bar 100 wide it loses 2*500/100 = 10 HP per frame, never going
        // below 0.
        if (damageTaken > 0) {
            damageTaken = Math.max(damageTaken - Share.hpGhostFadeSpeed * getMaxHp() / battle.getBattleMenu().getBarWidth(), 0);
        }

        // A placement's script runs once; clearing it keeps it from running again on the next
        // frame while the same placement is still showing.
        if (placement != null && placement.pendingScript != null) {
            runScript(placement.pendingScript, null);
            placement.pendingScript = null;
        }
        // JiLi regenerates only while the battle is active and idle; otherwise the stats items are
        // ticked instead.
        if (battle.isBattleActive() && battle.isIdle()) {
            setJiLi(Math.min(getMaxJiLi(), jiLi + (jiLiGain + stats.getThirdTotal())));
        } else {
            stats.tickAll();
        }

        // Running: the destination is the meeting point with the target while it is alive, attacks
        // remain queued and no dodge happened; otherwise it is home.
        if (state == 1) {
            facingRight = true;
            cameraFollow = false;
            Fighter targetEnemy = target;
            int deltaX;
            int deltaY;
            if (targetEnemy.isAlive() && pendingAttacks.size() > 0 && !this.skipCounter) {
                deltaX = (targetEnemy.getX() + targetEnemy.defenseOffset) - (getX() + attackOffset);
                deltaY = targetEnemy.getY() - getY();
            } else {
                deltaX = homeX - getX();
                deltaY = homeY - getY();
            }
            // The longer axis moves up to moveSpeed and the shorter one moves in proportion, using
            // 10-bit fixed point; for dx 50, dy 20 and speed 8, stepX is 8 and stepY is
            // ((20<<10)*8/50)>>10 = 3.
            int absX = Math.abs(deltaX);
            int absY = Math.abs(deltaY);
            if (absX > absY) {
                //走斜线
                int stepX = Math.min(moveSpeed, absX);
                int stepY = (absY << 10) * stepX / (absX > 0 ? absX : 1) >> 10;
                if (deltaX > 0) {
                    offsetX = offsetX + stepX;
                    deltaX = deltaX - stepX;
                } else if (deltaX < 0) {
                    offsetX = offsetX - stepX;
                    deltaX = deltaX + stepX;
                }
                // Once the long axis is reached, the leftover short-axis distance is covered at
                // once and updateState decides what comes next.
                if (deltaX == 0) {
                    offsetY = offsetY + deltaY;
                    updateState(false);
                } else {
                    if (deltaY > 0) {
                        offsetY = offsetY + stepY;
                    } else if (deltaY < 0) {
                        offsetY = offsetY - stepY;
                    }
                }
            } else {
                int stepY = Math.min(moveSpeed, absY);
                int stepX = (absX << 10) * stepY / (absY > 0 ? absY : 1) >> 10;
                if (deltaY > 0) {
                    offsetY = offsetY + stepY;
                    deltaY = deltaY - stepY;
                } else if (deltaY < 0) {
                    offsetY = offsetY - stepY;
                    deltaY = deltaY + stepY;
                }
                if (deltaY == 0) {
                    offsetX = offsetX + deltaX;
                    updateState(false);
                } else {
                    if (deltaX > 0) {
                        offsetX = offsetX + stepX;
                    } else if (deltaX < 0) {
                        offsetX = offsetX - stepX;
                    }
                }
            }

        }


        // The active unit drives the camera toward targetX unless a camera script set
        // cameraFollow, and it hands the battle back once it stands still, the camera is at
        // targetX and no hit effects remain.
        if (battle.getActiveUnit() == this) {
            if (isAlive()) {
                int cameraX = battle.getCameraX();
                if (!this.cameraFollow) {
                    battle.moveCameraTo(this.targetX, this.fastAttack ? 120 : this.moveSpeed);
                }
                if (state == 0 && targetX == cameraX && hitEffects.size() == 0) {
                    battle.setBattleActive(true);
                }
            } else if (this instanceof ItemUser && battle.moveCameraTo(this.targetX, 1) && isDead()) {
                battle.setBattleActive(true);
            }
        }
        if (pendingStand) {
            pendingStand = false;
            updateState(true);
        }

        // The index advances only when an effect is kept, so removing one does not skip the next.
        for (int i = 0; i < hitEffects.size(); ) {
            if (((HitEffect) hitEffects.elementAt(i)).update()) i++;
            else hitEffects.removeElementAt(i);
        }
        if (effect != null) {
            effect.update();
        }
        return super.update();
    }

    public final void setTarget(Fighter target) {
        this.target = target;
    }

    public final Fighter getTarget() {
        return target;
    }

    /**
     * Cost rule: a standing fighter needs full JiLi, while a busy one needs JiLi for this action
     * plus everything still queued, unless the screen is black. For example, JiLi 50 with 20 and
     * 15 queued rejects a new 20-cost action, because 55 > 50.
     */
    public final boolean addAttackCommand(Action action) {
        Fighter enemy = this.target;
        if (enemy == null || !enemy.isAlive()) {
            return false;
        }
        if (this.state == 0) {
            if (this.jiLi < getMaxJiLi()) {
                return false;
            }
        } else {
            int realCost = action.cost;
            for (int i = 0; i < this.pendingAttacks.size(); i++) {
                realCost += ((Action) this.pendingAttacks.elementAt(i)).cost;
            }

            if (this.jiLi < realCost && !this.battle.isBlackScreen()) {
                return false;
            }
        }

        NamedData.logType(100, "-----------addAttackCommand-------------state--" + state);
        switch (state) {
            // Starting a combo claims the battle: it deactivates it, points the camera here and
            // makes this the active unit; every path in this case returns.
            case 0: {//站立状态
                if (!this.battle.isBattleActive()) {
                    return false;
                } else {
                    this.battle.setBattleActive(false);
                    this.battle.setCameraX(getX());
                    this.battle.setActiveUnit(this);
                    this.pendingAttacks.addElement(action);
                    this.queuedAttacks.addElement(action);
                    // A talent action starts at once without running, and the camera moves quickly
                    // to the enemy's X.
                    if (action.talent) {//天赋技能
                        dequeueAttack();
                        this.fastAttack = true;
                        this.targetX = enemy.getX();
                    } else {
                        this.fastAttack = false;
                        state = 1;
                        playSequence("run");
                        // The camera aims midway between the meeting point and this fighter: for
                        // enemy home 200, defenseOffset 30 and attackOffset 10 it gives
                        // (400+30-10)>>1 = 210.
                        targetX = (((enemy.homeX << 1) + enemy.defenseOffset) - attackOffset) >> 1;
                        if (this instanceof ItemUser) {//走向目标的位置
                            targetX -= 40;
                        }
                        int abstargetx = Math.abs(targetX - homeX);
                    }
                    return true;
                }
            }
            case 1:
                // During a run back home no more attacks are accepted; a forward run falls through
                // and adds to the combo.
                if (getAnimation().name.equals("runback")) {//回原位状态
                    NamedData.logType(100, "-----------getSequence().label.equals('moveback')---------------");
                    return false;
                }
                break;
            case 2://攻击状态
            case 6:
            case 7:
                break;
            default:
                return false;
        }
        // Once the combo holds skillQueueLength actions, a new one is dropped but the call still
        // returns true.
        if (this.pendingAttacks.size() < Share.skillQueueLength) {//连击数
            this.pendingAttacks.addElement(action);
            this.queuedAttacks.addElement(action);
        }
        return true;
    }

    /**
     * True when this fighter stands lower on screen (larger Y) than the target, or on the same row
     * while attacking; false for a null target.
     */
    public final boolean isTargetable(Fighter target) {
        boolean isMoving = false;
        if (target != null) {
            int selfY = getY();
            int targetY = target.getY();
            if (selfY > targetY) {
                isMoving = true;
            } else if (selfY == targetY) {
                if (this.state == 2) return true;
                return false;
            }
        }
        return isMoving;
    }

    /**
     * Relies on setHp clamping, so any HP drops to 0 (the amount is doubled when the screen is
     * black); death itself happens later, when release sees hp at 0. The target's own target must
     * be set, since damage() reads it.
     */
    public final void kill(Fighter target) {
        if (target.isAlive() && !target.dying) {
            int damage = 999999;
            if (this.battle.isBlackScreen()) {
                damage = 1999998;
            }
            target.damage(damage, false);
        }
    }

    /**
     * Only the HP actually lost after clamping is recorded: hp 30 hit for 50 adds 30 to
     * damageTaken and shows 30. The effect direction is 1 when this fighter is left of its target
     * and 2 otherwise.
     */
    private void damage(int hpLossRate, boolean isCritical) {
        if (isAlive()) {
            int oldHp = this.hp;
            setHp(this.hp - hpLossRate);
            int lossValue = oldHp - this.hp;
            if (lossValue > 0) {
                this.damageTaken = this.damageTaken + lossValue;
                System.out.println("伤害 " + this.damageTaken);
                this.hitEffects.addElement(new HitEffect(isCritical ? 1 : 0, this.homeX < this.target.homeX ? 1 : 2, lossValue, getX(), effectX, effectY));
            }
        }
    }

    /**
     * The chance is rolled out of 1000 against the target's dodgeRate before mustDodge is checked,
     * and the result counts only when mustDodge is true.
     */
    public boolean rollDodge(boolean mustDodge) {
        if (ByteUtil.chance(target.dodgeRate, 1000) && mustDodge) {
            return true;
        }
        return false;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Both dying (4) and dead (5) count as not alive.
     */
    public final boolean isAlive() {
        return state != 4 && state != 5;
    }

    public final boolean isDead() {
        return state == 5;
    }

    public final boolean isInAttack() {
        return state == 2;
    }

    /**
     * Using an item claims the battle like an attack, applies the item's secondary effect, adds it
     * to stats so its bonuses count in the totals, and costs 10 JiLi, clamped at 0.
     */
    public final void useItem(Item item) {
        this.targetX = getX();
        this.battle.setBattleActive(false);
        this.battle.setCameraX(getX());
        this.battle.setActiveUnit(this);
        this.battle.showMessage("使用" + item.id);
        this.hitEffects.addElement(new HitEffect(3, 0, item.getSecondaryText(), getX(), this.effectX, this.effectY));
        item.applySecondary(this);
        this.stats.addItem(item);
        setJiLi(this.jiLi - 10);
    }


    /**
     * Clears per-battle values on this fighter and the dying and active flags on its target, so
     * target must be set.
     */
    public final void resetState() {
        damageTaken = 0;
        setValor(0);
        skipCounter = false;
        lastAction = null;
        lastSequence = null;
        target.dying = false;
        target.active = false;
    }

    private void setRingCoords(int baseX, int baseY, int inWidth, int inHeight, int targetX, int targetY, int outWidth, int outHeight) {
        this.ringCoords[0] = baseX;
        this.ringCoords[1] = baseY;
        this.ringCoords[2] = inWidth;
        this.ringCoords[3] = inHeight;
        this.ringCoords[4] = targetX;
        this.ringCoords[5] = targetY;
        this.ringCoords[6] = outWidth;
        this.ringCoords[7] = outHeight;
        this.drawRing = true;
    }

    // takes queued attacks until one can be paid for
    private boolean dequeueAttack() {
        Action action;
        do {
            if (pendingAttacks.size() == 0 || skipCounter) {
                return false;
            }
            Action next = (Action) pendingAttacks.firstElement();
            if (this instanceof ItemUser) {
                this.battle.setActiveUnit(next.unit);
            }
            currentAction = next;
            if (currentAction == battle.getStats()) {
                if (facingRight) {
                    facingRight = false;
                    offsetX -= this.stepSize;
                }
            } else if (!facingRight) {
                facingRight = true;
                offsetX += this.stepSize;
            }
            this.pendingAttacks.removeElementAt(0);
            action = currentAction;
        } while (!(this.battle.isBlackScreen() || this.jiLi >= action.cost));
        if (!this.battle.isBlackScreen()) {
            setJiLi(this.jiLi - currentAction.cost);
        }
        // The state changes only when an action was taken; a false return leaves state as it was
        // for the caller to handle.
        this.state = 2;
        if (currentAction != actions[0]) {
            this.battle.showFloatingText(currentAction.name);
        }
        playSequence(currentAction.sequence);
        getAnimation().setListener(this);
        return true;
    }

    /**
     * A fighter already showing hit3 goes straight to the dead sequence, while others play die
     * first; updateState then moves state 4 to 5.
     */
    protected void die() {
        this.state = 4;
        if (getAnimation().name.equals("hit3")) {
            playSequence("dead");
            System.out.println("siwang");
        } else {
            playSequence("die");
            System.out.println("siwang--die");
        }
        getAnimation().setListener(this);
    }

    /**
     * Back to standing, dropping any combo still queued.
     */
    private void resetAnimation() {
        this.state = 0;
        playSequence("stand");
        this.pendingAttacks.removeAllElements();
        this.queuedAttacks.removeAllElements();
    }

    /**
     * Decides the next state after a run, a hit or an attack ends; it reads and may change both
     * this fighter and its target.
     */
    protected void updateState(boolean resetSequence) {
        Fighter target = this.target;
        // With an EnemyUnit target dead, the black screen ends and this fighter stands, or runs
        // home when away; if the dead enemy was the active unit the battle is handed back at once.
        if (target.isDead()) {
            if (target instanceof EnemyUnit) {
                if (this.battle.getActiveUnit() == target) {
                    resetAnimation();
                    this.battle.setBattleActive(true);
                    return;
                }
                this.battle.setBlackScreen(false);
                if (getX() == this.homeX && getY() == this.homeY) {
                    resetAnimation();
                    return;
                }
                this.state = 1;
                this.targetX = this.homeX;
                playSequence("runback");
            }
            return;
        }
        // While the target is still reacting (not standing and not waiting), the attacker holds in
        // stand and retries next frame through pendingStand.
        if (isInAttack() && target.state != 0 && target.state != 8) {
            if (!getAnimation().name.equals("stand")) {
                playSequence("stand");
            }
            this.pendingStand = true;
            return;
        }
        switch (this.state) {
            case 1:
            case 7:
            case 8:
                break;
            // A hit fighter whose attacker is still attacking, while this fighter is the active
            // unit, waits in state 8; otherwise it falls through to the attack case.
            case 3://受到攻击
                if (this.battle.getActiveUnit() == this && this.target.isInAttack()) {
                    state = 8;
                    playSequence("stand");
                    return;
                }
                // falls through
            case 2://攻击状态
                this.lastSequence = null;
                // An attacking fighter that is not the active unit stops and lets its target
                // re-evaluate instead of continuing a combo.
                if (this.state == 2 && this.battle.getActiveUnit() != this) {
                    resetAnimation();
                    this.target.updateState(false);
                    return;
                }
                break;
            case 4:
                this.state = 5;
                playSequence("dead");
                return;
            // About to come out: it snaps to the meeting point in front of the target and plays
            // comeout.
            case 6:
                offsetX = (target.getX() + target.defenseOffset) - (homeX + attackOffset);
                offsetY = target.getY() - getY();
                this.state = 7;
                playSequence("comeout");
                getAnimation().setListener(this);
                return;
            default:
                return;
        }
        // Shared tail for states 1, 2, 3, 7 and 8: start the next queued attack, or stand if
        // already home, or run back.
        if (!dequeueAttack()) {
            if (getX() == this.homeX && getY() == this.homeY) {
                resetAnimation();
                return;
            }
            this.state = 1;
            this.targetX = this.homeX;
            playSequence("runback");
        }
    }

    /**
     * After an attack the target is settled first, dying when its HP is 0, and then this fighter
     * picks its next step.
     */
    public final void release() {
        if (this.state == 2) {
            if (this.target.hp == 0) {
                this.target.die();
            } else {
                this.target.updateState(false);
            }
        }
        updateState(false);
    }

    public final void onEvent(Animation animation) {
    }

    /**
     * Draws from column srcX and row 0 over the image's full height with transform 1; srcY, height
     * and transform are not used.
     */
    public final void drawImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        int imageHeight = image.getHeight();
        AppContext.drawRegion(g, image, srcX, 0, width, imageHeight, 1, 0, 0, destX, destY, anchor);
    }

    /**
     * Commands are split into segments and dispatched by their subject prefix (attacker, target,
     * user, camera, item), and expression arguments are evaluated by this fighter's VariableStore.
     */
    public final void runScript(Object script, Object arg2) {
        String source = ((String) script).trim();
        if (source.length() > 0) {
            if (source.endsWith(";")) {
                source = source.substring(0, source.length() - 1);
            }

            String scripts[] = Share.splitSegments(source);
            for (int i = 0; i < scripts.length; i++) {
                String body = scripts[i].trim();
                String methodName = Share.getCommandName(body);
                String args[] = Share.getArgs(body);
                if (body.startsWith("attacker")) {
                    if (methodName.equals("eval")) {
                        this.script.eval(args[0]);
                    } else if (methodName.equals("attack")) {//攻击
                        // Damage is ((attackBonus+100) * (attack - defense)) / 100 plus a random
                        // bonus, and at least 1. With bonus 20, attack 100 and defense 40 that is
                        // 120*60/100 = 72 plus the random part; a critical hit ignores defense
                        // (120), and a black screen doubles either amount.
                        beginTurn();
                        int result = (int) this.script.eval(args[0]);
                        Fighter target = this.target;
                        Fighter attacker = this;
                        if (target.isAlive() && !target.dying) {
                            if (attacker.active) {
                                attacker.battle.startFade();
                                // Valor is gained only by an active attacker and not while the
                                // screen is black.
                                if (!attacker.battle.isBlackScreen()) {
                                    attacker.setValor(attacker.valor + result);
                                }
                            }
                            int defense2 = target.defense + target.stats.getFifthTotal();
                            if (defense2 < 0) {
                                defense2 = 0;
                            }
                            int baseDamage = (((Integer.parseInt(attacker.currentAction.attackBonus) + 100) * (attacker.getAttack() - defense2)) / 100) + ByteUtil.randomInt(attacker.currentAction.minBonus, attacker.currentAction.maxBonus);
                            if (baseDamage < 1) {
                                baseDamage = 1;
                            }
                            // The critical chance, in per mille, is the attacker's rate plus the
                            // action's extraBonus and the eighth stats total capped at 1000, then
                            // the battle's weaponCritBonus is added; attackBonus and extraBonus
                            // must be numeric strings, since Integer.parseInt throws otherwise.
                            boolean criticalHit = ByteUtil.chance(Math.min(attacker.critRate + Integer.parseInt(attacker.currentAction != null ? attacker.currentAction.extraBonus : "0") + attacker.stats.getEighthTotal(), 1000) + attacker.battle.weaponCritBonus, 1000);
                            if (criticalHit) {
                                int criticalDamage = (((Integer.parseInt(attacker.currentAction.attackBonus) + 100) * attacker.getAttack()) / 100) + ByteUtil.randomInt(attacker.currentAction.minBonus, attacker.currentAction.maxBonus);
                                if (criticalDamage < 1) {
                                    criticalDamage = 1;
                                }
                                if (attacker.battle.isBlackScreen()) {
                                    criticalDamage <<= 1;
                                }
                                target.damage(criticalDamage, true);
                                attacker.battle.showFloatingText("致命一击");
                            } else {
                                if (attacker.battle.isBlackScreen()) {
                                    baseDamage <<= 1;
                                }
                                target.damage(baseDamage, false);
                            }
                        }
                    } else if (methodName.equals("attackALL")) {
                        this.battle.assignEnemyTargets((int) this.script.eval(args[0]));
                    } else if (methodName.equals("drawUltrasonic")) {
                        // Eight expressions give the inner and outer ellipse boxes, drawn on the
                        // next paint.
                        setRingCoords((int) this.script.eval(args[0]), (int) this.script.eval(args[1]), (int) this.script.eval(args[2]), (int) this.script.eval(args[3]), (int) this.script.eval(args[4]), (int) this.script.eval(args[5]), (int) this.script.eval(args[6]), (int) this.script.eval(args[7]));
                    }
                } else if (body.startsWith("target")) {//目标
                    if (methodName.equals("beAttacked")) {//受到攻击
                        Fighter target = this.target;
                        String sequence = args[0];
                        // The hit sequence restarts only when the target is not already in the hit
                        // state with that same sequence.
                        if (target.isAlive() && (target.state != 3 || !target.getAnimation().name.equals(sequence))) {
                            target.state = 3;
                            target.playSequence(sequence);
                            target.getAnimation().setListener(target);
                        }
                    } else if (methodName.equals("checkTalent")) {//检测天赋
                        // The dodge is rolled only for non-talent actions; a successful dodge ends
                        // the combo and sends this fighter home.
                        if (rollDodge(!this.currentAction.talent)) {
                            this.skipCounter = true;
                        }
                    } else if (methodName.equals("drawUltrasonic")) {
                        this.target.setRingCoords((int) this.script.eval(args[0]), (int) this.script.eval(args[1]), (int) this.script.eval(args[2]), (int) this.script.eval(args[3]), (int) this.script.eval(args[4]), (int) this.script.eval(args[5]), (int) this.script.eval(args[6]), (int) this.script.eval(args[7]));
                    } else if (methodName.equals("playMagic")) {
                        // playMagic takes a shared battle sprite while playMovies loads from this
                        // fighter's own loader; either plays once on the target.
                        this.target.effect = this.battle.getSprite(args[0]);
                        if (this.target.effect != null) {
                            this.target.effect.setFrame(0);
                            this.target.effect.setLoopCount(1);
                            this.target.effect.start();
                        }
                    } else if (methodName.equals("playMovies")) {
                        this.target.effect = this.animator.loadAnimation(args[0]);
                        if (this.target.effect != null) {
                            this.target.effect.setFrame(0);
                            this.target.effect.setLoopCount(1);
                            this.target.effect.start();
                        }
                    }
                } else if (body.startsWith("user")) {
                    if (methodName.equals("addHP")) {
                        // Adds HP, clamped by setHp to 0..max HP.
                        setHp(this.hp + ((int) this.script.eval(args[0])));
                    } else if (methodName.equals("addJiLi")) {
                        setJiLi(Math.min(this.jiLi + ((int) this.script.eval(args[0])), getMaxJiLi()));
                    } else if (methodName.equals("addZhanYi")) {
                        setValor(Math.min(this.valor + ((int) this.script.eval(args[0])), this.maxValor));
                    }
                } else if (body.startsWith("camera")) {//相机
                    if (methodName.equals("moveCameraToTarget")) {
                        // cameraFollow stops update() from pulling the camera toward targetX while
                        // a script is steering it.
                        this.cameraFollow = true;
                        this.battle.scrollTo(this.target.homeX);
                    } else if (methodName.equals("moveCameraToAttacker")) {
                        // The follow flag defaults to true when no argument is given.
                        this.cameraFollow = args.length > 0 ? args[0].equals("true") : true;
                        this.battle.scrollTo(getX());
                    } else if (methodName.equals("ZhengDong")) {
                        this.battle.startSlide(args[0].equals("true"));
                    } else if (methodName.equals("ShanPing")) {
                        // Shake duration comes from the argument, or 200 when none is given.
                        if (args.length > 0) {
                            this.battle.startShake(false, Integer.parseInt(args[0]));
                        } else {
                            this.battle.startShake(false, 200L);
                        }
                    }
                } else if (body.startsWith("item") && (arg2 instanceof Item)) {//物品
                    // Item commands run only when an Item is passed in; update() passes null, so
                    // placement scripts never reach them.
                    Item item;
                    if (methodName.equals("remove")) {
                        item = (Item) arg2;
                        // Items held in a stack lose one from the count in valueA; the last one is
                        // removed from the inventory.
                        if (item.getValueA() > 1) {
                            item.setValueA(item.getValueA() - 1);
                        } else {
                            this.inventory.removeItem(item, 1);
                        }
                    } else if (methodName.equals("setHpAdj")) {
                        ((Item) arg2).setValueB((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setJiLiAdj")) {
                        ((Item) arg2).setValueC((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setJiLiSpeedAdj")) {
                        ((Item) arg2).setValueD((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setAtkAdj")) {
                        ((Item) arg2).addAttack((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setDefAdj")) {
                        ((Item) arg2).setValueF((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setFanJiAdj")) {
                        ((Item) arg2).setValueG((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setZhanYiAdj")) {
                        ((Item) arg2).setValueH((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setHuiXinAdj")) {
                        ((Item) arg2).setValueI((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setMingZhongAdj")) {
                        ((Item) arg2).setValueJ((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setJinkRateAdj")) {
                        ((Item) arg2).setValueC((int) this.script.eval(args[0]));
                    } else if (methodName.equals("setJinkRateAdj")) {
                        ((Item) arg2).setValueC((int) this.script.eval(args[0]));
                    } else if (!methodName.equals("setValorRateAdj") && !methodName.equals("setCounterattackRateAdj")
                            && !methodName.equals("setImpertinenceRateAdj") && !methodName.equals("setWeakenArmorRateAdj")
                            && !methodName.equals("setTelesportRateAdj") && !methodName.equals("setHitAgainRateAdj")) {
                        // the remaining rate adjustments are accepted but not applied
                        methodName.equals("setVengeanceRateAdj");
                    }
                }
            }
        }
    }

    /**
     * Empty hook called right before attack damage is computed; subclasses can override it.
     */
    public void beginTurn() {
    }

    public final Action getCurrentAction() {
        return this.currentAction;
    }

    // the next queued attack of the combo; the current one when none is queued
    public final Action getQueuedAction() {
        return this.pendingAttacks.size() > 0 ? (Action) this.pendingAttacks.firstElement() : this.currentAction;
    }
}
