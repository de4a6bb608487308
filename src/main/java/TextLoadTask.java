import app.message.AppMain;
import game.engine.core.app.CountdownTimer;

final class TextLoadTask implements Runnable {

	private final GameScreen owner;
	private final int slot;
	TextLoadTask(GameScreen owner, int slot) {
		this.owner = owner;
		this.slot = slot;
	}
	
	public final void run() {
		if(!AppMain.isRunning()) {
			AppMain.init();
		}
		String[] ss;
		if(AppMain.isOnline()) {
			ss = AppMain.requestText(slot);
			AppMain.finishRequest();
			if(!"0".equals(ss[0])) {
				owner.submitResult = ss[1];
			}
		}
		else {
			ss = AppMain.requestTextOffline(slot, "0");
			if(!"0".equals(ss[0])) {
				owner.submitResult = ss[1];
			}
		}
	}
}
