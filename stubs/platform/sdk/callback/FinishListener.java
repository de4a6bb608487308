// Stand-in for the portal SDK's finish callback (platform.sdk.callback.FinishListener): told when the portal hands back.
package platform.sdk.callback;

public interface FinishListener {
	void onFinished(String result);
}
