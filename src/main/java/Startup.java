/*
 * Entry point of the application: the constructor creates the 240 by 320 full-screen engine with
 * soft key codes -21 and -22, loads the configuration (a failure is logged and startup carries
 * on), registers with AppMain, shows MenuScreen and starts the engine. The lifecycle callbacks
 * forward to the engine, and pauseApp also sets the static paused flag.
 */
import javax.microedition.midlet.MIDlet;
import app.message.AppMain;
import game.engine.core.app.AppContext;

public final class Startup extends MIDlet implements Drawable {
  private AppContext engine;
  public static javax.microedition.midlet.MIDlet midlet;
  public static boolean paused;

  public Startup() {
    midlet = this;
    paused = false;
    engine = AppContext.create(this, 240, 320, -21, -22);
    engine.setFullScreen(true);

    try {
      Share.loadConfig();
    } catch (Throwable ex) {
      engine.logError(ex, "Startup()", 1);
    }
    String cpid = "YOUR_CP_ID";
    String livekey = "YOUR_LIVE_KEY";
    int appid = 0;
    AppMain.register(appid, cpid, livekey);
    // Soft key codes, the same ones the engine is created with
    AppMain.setSoftKeys(-21, -22);
    AppMain.enabled = true;
    engine.setScreen(new MenuScreen());
    engine.start();
    engine.resume();
  }

  protected final void startApp() {
    engine.resume();
  }

  protected final void pauseApp() {
    engine.pause();
    paused = true;
  }

  protected final void destroyApp(boolean unconditional) {
    engine.destroy();
  }
}
