// Stand-in for the operator's game portal SDK (portal.GamePortal): its portal UI (游戏圈圈, 精品推荐) is not rebuilt.
package portal;

import javax.microedition.midlet.MIDlet;

import platform.sdk.callback.FinishListener;
import sdk.client.callback.ErrorCallback;

public final class GamePortal {
	private static final String NO_PORTAL = "本版本没有运营商门户，无法连接";

	/** 游戏圈圈: the portal cannot open here, so it hands back at once with an error. */
	public static void showCircle(MIDlet midlet, ErrorCallback callback) {
		callback.reportError(NO_PORTAL);
	}

	/** 游戏圈圈: the portal cannot open here, so it hands back at once. */
	public static void showCircle(MIDlet midlet, FinishListener callback) {
		callback.onFinished(NO_PORTAL);
	}

	/** 精品推荐: the portal cannot open here; it has no callback to hand back to, so the game stays as it is. */
	public static void showRecommended(MIDlet midlet) {
		System.out.println("精品推荐: " + NO_PORTAL);
	}
}
