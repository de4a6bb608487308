/*
 * A short-lived screen that prepares the shared animations and starts the logo music while
 * loading, paints black, and on show hands control straight to a new MenuCanvas.
 */
import javax.microedition.lcdui.Graphics;
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;

public final class ListScreen extends BaseCanvas implements ActionListener {

private AppContext display = AppContext.getInstance();
  private int width;
  private int height;


  public final int getResourceCount() {
    return 1;
  }

  public ListScreen() {
    this.width = display.width;
    this.height = display.height;
  }


  /**
   * Any failure is logged together with type and reported by returning false.
   */
  public final boolean loadResource(int type) {

    try {
      Share.initShareAnimation();
      MusicPlayer.load(
          "/logo.mid");
      MusicPlayer.play(1);
    } catch (Throwable ex) {
      display.logError(ex,
                       "ETCanvas.loadResource(" +
                       type + ")", 1);
    return false;
    }
    return true;
  }

  public final void paint(Graphics g) {
    GraphicsUtil.clearScreen(g, 0);
  }

  /**
   * The progress arguments are ignored; the whole screen is simply filled black.
   */
  public final void paintLoading(Graphics g, int percentage, int type) {
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
  }

  /**
   * Advances the music player each frame, then forces an immediate repaint.
   */
  public final void update() {
    MusicPlayer.update();
    display.repaint();
    display.serviceRepaints();
  }

  public final void onEvent(Animation anim) {
  }


  public final void show() {
    InputHandler.clear(); // a press the last screen acted on (the map's choice that left it) must not reach the menu
    display.setScreen(new MenuCanvas());
  }

  public final void pause() {
    display.pause();
  }

  public final void resume() {
    display.resume();
  }

  /**
   * Stops the music started in loadResource.
   */
  public final void release() {
    MusicPlayer.stop();
  }


}
