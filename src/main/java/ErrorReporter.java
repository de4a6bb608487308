/*
 * Handles a reported error by pausing through the shared Startup flag and printing the message
 * after an "e:" prefix.
 */
import sdk.client.callback.ErrorCallback;

final class ErrorReporter
  implements ErrorCallback
{
  ErrorReporter(MenuCanvas paramMenuCanvas)
  {
  }

  /**
   * The pause flag is set before printing, so it is set even if the print fails.
   */
  public final void reportError(String paramString)
  {
    Startup.paused = true;
    System.out.println(new StringBuffer().append("e:").append(paramString).toString());
  }
}
