/*
 * Runs in the background to null and refetch the system list of a SecondaryScreen and remove both
 * menus. It rebuilds through rebuildSystemMenu, then attaches, enables and opens myMenu, disables
 * systemMenu when present, and hides the loading indicator.
 */
package app.message;

final class SecondaryRefreshThread extends Thread
{

    SecondaryRefreshThread(SecondaryScreen scr)
    {
        owner = scr;
    }

    public final void run()
    {
        owner.systemMessages = null;
        SecondaryScreen.loadSystemMessages(owner);
        owner.screens.removeElement(owner.myMenu);
        owner.screens.removeElement(owner.systemMenu);
        SecondaryScreen.rebuildSystemMenu(owner);
        owner.attach(owner.myMenu);
        owner.myMenu.enabled = true;
        if(owner.systemMenu != null)
            owner.systemMenu.enabled = false;
        owner.myMenu.open();
        AppMain.hideLoading();
    }

    private SecondaryScreen owner;
}
