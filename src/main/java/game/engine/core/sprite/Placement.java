// Engine: one step of an animation's sequence: a frame shown for some ticks at an offset, with an optional key-frame script.
package game.engine.core.sprite;

import java.util.Vector;

public class Placement {
    Frame frame;
    int frameNumber;
    int duration;
    public int offsetX, offsetY;
    String script;
    public String pendingScript;
    public Vector actions = new Vector();

    Placement(int frameNumber, int duration, int offsetX, int offsetY, String script) {
        this.frameNumber = frameNumber;
        this.duration = duration;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.script = script;
    }

    Placement copy() {
        Placement p = new Placement(frameNumber, duration, offsetX, offsetY, script);
        p.frame = frame;
        for (int i = 0; i < actions.size(); i++) {
            p.actions.addElement(actions.elementAt(i));
        }
        return p;
    }

    public Frame getCurrentFrame() {
        return frame;
    }

    public void addAction(AreaAction action) {
        actions.addElement(action);
    }
}
