/*
 * Runs in the background to null and refetch the extended list of a SecondaryScreen and remove
 * both menus. It rebuilds through rebuildMoreMenu, then attaches, enables and opens systemMenu,
 * disables myMenu when present, and hides the loading indicator.
 */
package app.message;

final class SecondaryReloadThread extends Thread
{

    SecondaryReloadThread(SecondaryScreen scr)
    {
        owner = scr;
    }

    public final void run()
    {
        owner.moreMessages = null;
        SecondaryScreen.loadMoreMessages(owner);
        owner.screens.removeElement(owner.myMenu);
        owner.screens.removeElement(owner.systemMenu);
        SecondaryScreen.rebuildMoreMenu(owner);
        owner.attach(owner.systemMenu);
        if(owner.myMenu != null)
            owner.myMenu.enabled = false;
        owner.systemMenu.enabled = true;
        owner.systemMenu.open();
        AppMain.hideLoading();
    }

    private SecondaryScreen owner;
}
