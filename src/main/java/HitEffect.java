// Project: a number or text that jumps off a fighter in battle (damage, critical hit, the text of a used item).
import javax.microedition.lcdui.Graphics;

import game.engine.core.app.AppContext;
import game.engine.core.util.ByteUtil;

public final class HitEffect {
    // type: 0 damage digits, 1 critical-hit digits, 2 the other burst digits, 3 text
    private int type;
    private int value;
    private String text;
    public int offsetX;   // x on the battlefield
    private int offsetY;  // y above the fighter's position
    private int startY;
    private int speedX;
    private int speedY;
    private int life;

    public HitEffect(int type, int direction, int value, int x, int effectX, int effectY) {
        this(type, direction, x, effectX, effectY);
        this.value = value;
    }

    public HitEffect(int type, int direction, String text, int x, int effectX, int effectY) {
        this(type, direction, x, effectX, effectY);
        this.text = text;
    }

    // direction: 0 straight up, 1 away to the left, 2 away to the right
    private HitEffect(int type, int direction, int x, int effectX, int effectY) {
        this.type = type;
        this.offsetX = x + effectX;
        this.offsetY = effectY;
        this.startY = effectY;
        int speed = ByteUtil.randomInt(0, Share.battleValueMaxHSpeed);
        this.speedX = direction == 1 ? -speed : direction == 2 ? speed : 0;
        this.speedY = -Share.battleValueVSpeed;
        this.life = 40;
    }

    // false once the effect has fallen back to where it started (or has lived its frames): remove it
    public final boolean update() {
        this.offsetX += this.speedX;
        this.offsetY += this.speedY;
        this.speedY += Share.battleValueVAccel;
        this.life--;
        return this.life > 0 && (this.speedY <= 0 || this.offsetY < this.startY);
    }

    public final void draw(Graphics g, int x, int y, BattleScreen screen) {
        if (this.type == 3) {
            if (this.text != null) {
                g.setFont(Share.defaultFont);
                g.setColor(0xFFFFFF);
                AppContext.drawText(g, 0, this.text, x, y + this.offsetY, 17);
            }
        }
        else {
            screen.drawDigits(g, x, y + this.offsetY, this.value, this.type);
        }
    }
}
