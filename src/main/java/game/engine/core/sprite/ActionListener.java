// Engine: listener of an animation; both methods are called, in this order, when a listened animation finishes.
package game.engine.core.sprite;

public interface ActionListener {
    void onEvent(Animation animation);

    void release();
}
