/*
 * Runs in the background to null the personal list and refetch it through
 * MessageScreen.refreshMessages. It then swaps the old menus for a rebuilt personal menu, gives
 * that menu focus and opens it, and hides the loading indicator.
 */
package app.message;

final class RefreshThread extends Thread
{

    RefreshThread(MessageScreen scr)
    {
        owner = scr;
    }

    public final void run()
    {
        MessageScreen.myMessages = null;
        MessageScreen.refreshMessages();
        owner.screens.removeElement(owner.myMenu);
        owner.screens.removeElement(owner.systemMenu);
        owner.buildMyMenu();
        owner.attach(owner.myMenu);
        if(owner.systemMenu != null)
            owner.systemMenu.enabled = false;
        owner.myMenu.enabled = true;
        owner.myMenu.open();
        AppMain.hideLoading();
    }

    private MessageScreen owner;
}
