/*
 * Marks Startup paused when the platform finish callback fires.
 */
import platform.sdk.callback.FinishListener;

final class StartupCallback implements FinishListener {

	StartupCallback(MenuCanvas canvas) {
	}

	public final void onFinished(String string) {
		Startup.paused = true;
	}

}
