// Stand-in for the portal SDK's error callback (sdk.client.callback.ErrorCallback): told why the portal handed back.
package sdk.client.callback;

public interface ErrorCallback {
	void reportError(String message);
}
