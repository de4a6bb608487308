// Project: a skill record: the hero's skills (hero config "技能N", the save) and an enemy's skills (its .str table).
public final class Action {
    // the twelve values of a skill, in the order of the constructor, the config line and the save
    public String name;        // skill name: icon "<name>icon" and floating text in battle
    public String label;       // name shown in the skill menus
    public int kind;           // 0 = run-up skill, 1 = talent skill (strikes where it stands, cannot be dodged), 2 = cannot be bound to a key
    public int cost;           // JiLi paid when the skill is performed
    public String attackBonus; // damage bonus in percent (integer text)
    public String extraBonus;  // critical-hit bonus, out of 1000 (integer text)
    public String sequence;    // animation sequence the fighter plays
    public String parameters;  // "a,b,c,d": hidden weapons a-c spent by the skill, d the item that makes them needed; "null" = none
    public boolean unlocked;   // listed in the skill menus
    public int minBonus;       // lowest extra damage
    public int maxBonus;       // highest extra damage
    public String note;
    public boolean canBind;    // may be bound to a number key
    public boolean talent;
    public Fighter unit;       // the fighter that performs it

    public Action(String name, String label, int kind, int cost, String attackBonus, String extraBonus, String sequence,
            String parameters, boolean unlocked, int minBonus, int maxBonus, String note) {
        this.name = name;
        this.label = label;
        this.kind = kind;
        this.cost = cost;
        this.attackBonus = attackBonus;
        this.extraBonus = extraBonus;
        this.sequence = sequence;
        this.parameters = parameters;
        this.unlocked = unlocked;
        this.minBonus = minBonus;
        this.maxBonus = maxBonus;
        this.note = note;
        this.canBind = kind != 2;
        this.talent = kind == 1;
    }
}
