/*
 * Runnable that starts the message helper if it is not running, then requests text for the score
 * online or offline. A reply whose first element is not "0" stores its second element in
 * owner.submitResult.
 */
import app.message.AppMain;
import game.engine.core.app.CountdownTimer;

final class TextLoadTask implements Runnable {

	private final GameScreen owner;
	private final int score;
	TextLoadTask(GameScreen owner, int score) {
		this.owner = owner;
		this.score = score;
	}
	
	public final void run() {
		if(!AppMain.isRunning()) {
			AppMain.init();
		}
		String[] reply;
		if(AppMain.isOnline()) {
			reply = AppMain.requestText(score);
			AppMain.finishRequest();
			if(!"0".equals(reply[0])) {
				owner.submitResult = reply[1];
			}
		}
		else {
			reply = AppMain.requestTextOffline(score, "0");
			if(!"0".equals(reply[0])) {
				owner.submitResult = reply[1];
			}
		}
	}
}
