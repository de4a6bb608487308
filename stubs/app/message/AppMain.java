// Stand-in for the community SDK's facade (app.message.AppMain) and its score server: there is no server here, so it answers offline.
package app.message;

public final class AppMain {
	/** Status of an answer whose score was not submitted. */
	public static final String STATUS_NOT_SUBMITTED = "1";

	public static boolean enabled;
	private static int appId;
	private static String cpId;
	private static String liveKey;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean initialised;

	public static void register(int id, String cp, String key) {
		appId = id;
		cpId = cp;
		liveKey = key;
	}

	public static void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	public static void init() {
		initialised = true;
	}

	/** Has init() already run? */
	public static boolean isRunning() {
		return initialised;
	}

	/** No score server is reachable in this build. */
	public static boolean isOnline() {
		return false;
	}

	/** Submits a score to the server; without one it gets the offline answer. */
	public static String[] requestText(int score) {
		return requestTextOffline(score, "0");
	}

	/** Ends a server request; requestText opens no connection, so nothing is left to close. */
	public static void finishRequest() {
	}

	/** {status, message}: the score could not be submitted because there is no network. */
	public static String[] requestTextOffline(int score, String mode) {
		return new String[] {STATUS_NOT_SUBMITTED, "没有网络连接，积分" + score + "未能提交。"};
	}
}
