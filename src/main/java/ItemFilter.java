/*
 * A widget that draws an animation and can swap it for one loaded by name through an
 * AnimationLoader, carrying a fixed limit. letsPass rejects any TransitionSprite and accepts every
 * other widget.
 */
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Widget;

public final class ItemFilter extends Widget {

    private AnimationLoader source;
    public final int limit;
    
    public ItemFilter(AnimationLoader al, Animation ani, int x, int y, int limit) {
        super(ani, x, y);
        source = al;
        this.limit = limit;
    }

    /**
     * The widget gets what Animation.copyOf returns for the loader's animation, not the loader's
     * object itself.
     */
    public final void setValue(String src) {
        setAnimation(Animation.copyOf(source.loadAnimation(src)));
    }

    public final boolean letsPass(Widget w) {
        if (w instanceof TransitionSprite) {
            return false;
        }
        return true;
    }

}
