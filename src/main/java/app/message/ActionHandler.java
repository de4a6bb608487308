/*
 * Calls the static AppState.dispatch on action, but only when the inherited code is 1.
 */
package app.message;

final class ActionHandler extends Action
{

    ActionHandler(AppState state)
    {
        owner = state;
    }

    public final void onAction()
    {
        if(code == 1)
            AppState.dispatch();
    }

    private AppState owner;
}
