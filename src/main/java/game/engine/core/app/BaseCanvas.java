// Engine: base of every screen; AppContext loads a screen step by step and then drives it through these hooks.
package game.engine.core.app;

import javax.microedition.lcdui.Graphics;

/**
 * Order of calls made by AppContext: initialize(), getResourceCount(), loadResource(i) for each i
 * (repeated while it returns false) with paintLoading(g, i, total) painted between the steps, show(),
 * then update() once per frame and paint(g) whenever the canvas is painted. Key hooks get the engine
 * key bits and the raw key code. hideNotify calls interrupt() then pause(); showNotify calls resume()
 * then resumeMusic(); setScreen calls onHide() on the screen it replaces. The optional hooks do
 * nothing here.
 */
public abstract class BaseCanvas {

    public void initialize() {
    }

    public abstract int getResourceCount();

    public abstract boolean loadResource(int index);

    public void show() {
    }

    public abstract void paint(Graphics g);

    public abstract void paintLoading(Graphics g, int loaded, int total);

    public abstract void update();

    public void onKeyPressed(int keyBits, int keyCode) {
    }

    public void onKeyReleased(int keyBits, int keyCode) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void interrupt() {
    }

    public void resumeMusic() {
    }

    public void onHide() {
    }
}
