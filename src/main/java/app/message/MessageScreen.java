/*
 * Builds a messages screen with a centered send button, a two-tab bar and one message menu per
 * tab. The menus are built from static vectors that are shared across instances and with the
 * background loader threads. The constructor loads the personal messages synchronously before
 * building their menu. update moves key focus between the button, the tabs and the open menu by
 * toggling their enabled flags. onEvent opens or deletes messages and pages through lists by
 * starting threads that refetch data and call back into the build methods. readMap maps message
 * ids to stored record numbers, and it is reloaded after every write or delete.
 */
package app.message;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageScreen extends BaseScreen {

    /**
     * Order matters here: loadMessages must fill myMessages before buildMyMenu walks it. cursorY
     * stacks the layout from y downward: 2 pixels of gap, the 21-pixel button, 2 more and the
     * 25-pixel tab bar. With y = 0 the menus therefore start at 50.
     */
    public MessageScreen() {
        pageNum = 1;
        pageSize = 10;
        showingMore = false;
        type = 2;
        title = "消息";
        loadMessages();
        font = MessageUtil.font;
        cursorY = y;
        cursorY += 2;
        sendButton = new Button("发消息", MessageUtil.labelFont, MessageUtil.labelFont.stringWidth("发消息"));
        sendButton.align = 1;
        // Centers the button horizontally; for example, width 240 and a button 40 wide give x +
        // 100.
        sendButton.x = x + (width - sendButton.width) / 2;
        sendButton.y = cursorY;
        sendButton.height = 21;
        // In update, enabled doubles as the focus flag, so the button starts without focus.
        sendButton.enabled = false;
        addWidget(sendButton);
        cursorY += sendButton.height;
        cursorY += 2;
        tabs = createTabBar("我的消息", "系统消息", x, cursorY, width, 25, 6);
        cursorY += 25;
        buildMyMenu();
        attach(myMenu);
        // The menu is attached but left disabled, so update ignores it until the tabs hand it
        // focus with key code 6.
        myMenu.enabled = false;
    }

    /**
     * Replaces myMenu with a fresh form holding one item per entry of myMessages, in order, so a
     * menu index maps straight to a list index in onEvent. myMessages must be non-null.
     */
    public final void buildMyMenu() {
        myMenu = new MenuForm();
        myMenu.setWidth(width);
        myMenu.focused = true;
        myMenu.enabled = false;
        myMenu.owner = this;
        for (int i = 0; i < myMessages.size(); i++) {
            MessageEntry item = (MessageEntry) myMessages.elementAt(i);
            MenuItem menuItem = new MenuItem();
            menuItem.width = myMenu.font;
            RichText text = new RichText();
            text.maxLines = 5;
            text.padY = 2;
            text.padX = 2;
            text.font = MessageUtil.font;
            text.bordered = false;
            menuItem.setContent(text);
            // The two branches differ only in the extra text style that read entries get after the
            // title.
            if (item.read == 1) {
                text.addText(item.title, 0);
                text.addStyle(new TextStyle(AppMain.textColor));
                text.addLine(MessageUtil.formatTime(item.time), 0);
                text.addText(MessageUtil.wrapText(item.content, text.width, text.font), 0);
                TextItem view = text.addText("查看", 0x59A9DE);
                // Links enter selectables in order, so content.selectedIndex 0 is the first link
                // and 1 is the second; onEvent depends on that order.
                text.selectables.addElement(text.elements.lastElement());
                TextItem del = new TextItem(0x59A9DE, "删除", text.font);
                text.addButton(del);
                // Places the second link 10 pixels right of the first; a first link at x 4 with
                // width 24 puts it at 38.
                del.x = view.x + view.width + 10;
                text.selectables.addElement(text.elements.lastElement());
                text.enabled = false;
            } else {
                text.addText(item.title, 0);
                text.addLine(MessageUtil.formatTime(item.time), 0);
                text.addText(MessageUtil.wrapText(item.content, text.width, text.font), 0);
                TextItem view = text.addText("查看", 0x59A9DE);
                text.selectables.addElement(text.elements.lastElement());
                TextItem del = new TextItem(0x59A9DE, "删除", text.font);
                text.addButton(del);
                del.x = view.x + view.width + 10;
                text.selectables.addElement(text.elements.lastElement());
                text.enabled = false;
            }
            text.layout(0);
            menuItem.setContent(text);
            myMenu.addItem(menuItem);
            menuItem.setContent(text);
        }
        // An empty list gets a hint item instead of scroll setup; the scroll setup uses the static
        // size captured in loadMessages.
        if (myMessages.size() == 0) {
            myMenu.addItem(MessageUtil.buildEmptyHint(myMenu.font, (byte)(frameTick / 40)));
        } else {
            MessageUtil.applyScroll(myMenu, frameTick, viewWidth, viewHeight);
        }
        // The menu fills from cursorY to height + 25; for example, height 300 with cursorY 50
        // gives 275 pixels.
        myMenu.setBounds(x, cursorY, width, height + 25 - cursorY);
        myMenu.enabled = false;
    }

    /**
     * Builds from moreMessages when showingMore is set, otherwise from systemMessages; the chosen
     * vector must be non-null. Items carry no links and show the raw time, unlike the formatted
     * time in the personal menu.
     */
    private void buildSystemMenu() {
        systemMenu = new MenuForm();
        systemMenu.setWidth(width);
        systemMenu.focused = true;
        systemMenu.enabled = false;
        systemMenu.owner = this;
        Vector list = showingMore ? moreMessages : systemMessages;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            MessageEntry item = (MessageEntry) list.elementAt(i);
            MenuItem menuItem = new MenuItem();
            menuItem.width = systemMenu.font;
            RichText text = new RichText();
            text.maxLines = 5;
            text.padY = 2;
            text.padX = 2;
            text.font = MessageUtil.font;
            text.bordered = false;
            menuItem.setContent(text);
            text.addText("系统", 0);
            text.addLine(item.time, 0);
            text.addText(MessageUtil.wrapText(item.content, text.width, text.font), 0);
            text.enabled = false;
            text.layout(0);
            menuItem.setContent(text);
            systemMenu.addItem(menuItem);
            menuItem.setContent(text);
        }
        if (showingMore) {
            if (moreMessages.size() == 0) {
                systemMenu.addItem(MessageUtil.buildEmptyHint(systemMenu.font, (byte)(frameTick / 40)));
            } else {
                // Uses the per-instance size recorded by loadPage rather than the static size used
                // by the personal menu.
                MessageUtil.applyScroll(systemMenu, frameTick, savedWidth, savedHeight);
            }
        } else {
            if (systemMessages.size() == 0) {
                systemMenu.addItem(MessageUtil.buildMessageHint(systemMenu.font, (byte)(frameTick / 40),
                        "没有最新的系统消息，请点击查看更多"));
            }
            // trailing pager entry that switches to the full system message list
            MenuItem moreItem = new MenuItem();
            // Action 1 sends a selection of this item to the paging branch of onEvent instead of
            // opening a message.
            moreItem.action = 1;
            moreItem.width = systemMenu.font;
            RichText moreText = new RichText();
            moreText.maxLines = (byte)(frameTick / 40);
            moreText.padY = 2;
            moreText.padX = 2;
            moreText.font = MessageUtil.font;
            moreText.bordered = false;
            moreItem.setContent(moreText);
            moreText.setText("");
            moreText.addAction("查看更多", 0x59A9DE);
            moreText.selectables.addElement(moreText.elements.lastElement());
            moreItem.setContent(moreText);
            systemMenu.addItem(moreItem);
            moreItem.setContent(moreText);
        }
        systemMenu.setBounds(x, cursorY, width, height + 25 - cursorY);
        systemMenu.enabled = false;
    }

    // Loads the current page of personal messages and syncs their flags with the stored id map.
    private static void loadMessages() {
        myMessages = AppMain.fetchMyMessages(pageIndex, defaultPageSize);
        viewWidth = AppMain.screenWidth;
        viewHeight = AppMain.screenHeight;
        Vector list = myMessages;
        MessageUtil.log("......handleMsgs..........1");
        readMap = MessageUtil.loadReadMap();
        MessageUtil.log("......handleMsgs..........2:" + readMap.size());
        int count = list.size();
        for (int i = 0; i < count; i++) {
            MessageEntry item = (MessageEntry) list.elementAt(i);
            // Entries already marked read by the fetch are persisted locally; the rest are marked
            // read if their id already has a stored record.
            if (item.read == 1) {
                MessageUtil.log("write...1:" + item.id);
                MessageUtil.saveRecord(item.id);
                MessageUtil.log("write...2");
            } else if (readMap.containsKey(item.id)) {
                item.read = 1;
            }
        }
        // Reloaded so that ids saved in the loop above are present when removeAt later looks them
        // up.
        readMap = MessageUtil.loadReadMap();
    }

    /**
     * Focus is held in exactly one place at a time: the send button, the tab bar or an open menu.
     * Each branch returns after handling one key so that focus never moves twice in one frame.
     */
    public final void update() {
        super.update();
        if (sendButton.enabled) {
            if (KeyState.key == 6) {
                sendButton.enabled = false;
                tabs.enabled = true;
                return;
            }
            sendButton.update();
            return;
        }
        // From the tabs, key 1 moves focus to the button, key 6 opens the menu of the selected
        // tab, and keys 2 and 5 move between tabs.
        if (tabs.enabled) {
            if (KeyState.key == 1) {
                tabs.enabled = false;
                sendButton.enabled = true;
                return;
            }
            if (KeyState.key == 6) {
                if (tabs.selectedIndex == 0) {
                    tabs.enabled = false;
                    myMenu.enabled = true;
                    myMenu.open();
                    return;
                }
                if (tabs.selectedIndex == 1) {
                    tabs.enabled = false;
                    systemMenu.enabled = true;
                    systemMenu.open();
                    return;
                }
            } else if (KeyState.key == 2 || KeyState.key == 5) {
                tabs.update();
                return;
            }
        } else {
            if (myMenu != null && myMenu.enabled) {
                // Because && binds tighter than ||, focus returns to the tabs either on key 1 at
                // the first item or whenever the menu is empty.
                if (myMenu.selectedIndex == 0 && KeyState.key == 1 || myMenu.items.size() == 0) {
                    tabs.enabled = true;
                    myMenu.enabled = false;
                    // The selected item is read before selectedIndex is reset to -1, so that its
                    // content is the one disabled.
                    MenuItem sel = (MenuItem) myMenu.getSelectedItem();
                    sel.content.enabled = false;
                    myMenu.selectedIndex = -1;
                    myMenu.rebuild();
                    return;
                }
                myMenu.update();
                return;
            }
            if (systemMenu != null && systemMenu.enabled) {
                if (systemMenu.selectedIndex == 0 && KeyState.key == 1 || systemMenu.items.size() == 0) {
                    tabs.enabled = true;
                    systemMenu.enabled = false;
                    MenuItem sel = (MenuItem) systemMenu.getSelectedItem();
                    sel.content.enabled = false;
                    systemMenu.selectedIndex = -1;
                    systemMenu.rebuild();
                    return;
                }
                systemMenu.update();
            }
        }
    }

    public final void onEvent(Object src, int type) {
        super.onEvent(src, type);
        // Cleared on every event, so deleteSelected sees only the entry chosen by the most recent
        // menu selection.
        selected = null;
        if (src == myMenu) {
            TextItem sel = myMenu.getSelectedItem();
            // Action 0 marks message items and action 1 marks pager items.
            switch (sel.action) {
                case 0:
                    MenuItem menuItem = (MenuItem) myMenu.getSelectedItem();
                    selected = (MessageEntry) myMessages.elementAt(myMenu.selectedIndex);
                    // Viewing a read entry first deletes its stored record and resets read to 0,
                    // so it is stored afresh when the list reloads. Both paths publish the entry
                    // through AppState and switch the controller to state 16.
                    if (selected.read == 1) {
                        if (menuItem.content.selectedIndex == 0) {
                            removeAt(selected.id);
                            selected.read = 0;
                            AppState.message = selected;
                            AppMain.controller.state = 16;
                        } else if (menuItem.content.selectedIndex == 1) {
                            showDeleteConfirm();
                        }
                    } else if (menuItem.content.selectedIndex == 0) {
                        AppState.message = selected;
                        AppState.source = 0;
                        AppMain.controller.state = 16;
                    } else if (menuItem.content.selectedIndex == 1) {
                        showDeleteConfirm();
                    }
                    break;
                case 1:
                    MenuItem menuItem2 = (MenuItem) sel;
                    // Any link other than the previous-page label counts as next page. pageIndex
                    // is static, so the page persists across instances.
                    if (menuItem2.content.selectedIndex != -1) {
                        TextItem link = (TextItem) menuItem2.content.selectables.elementAt(menuItem2.content.selectedIndex);
                        if (link.text.equals("上一页")) {
                            MessageUtil.log("...prePage");
                            pageIndex--;
                            startPageLoad();
                        } else {
                            MessageUtil.log("...nextPage");
                            pageIndex++;
                            startPageLoad();
                        }
                    }
                    break;
            }
        } else if (src == systemMenu) {
            TextItem sel = systemMenu.getSelectedItem();
            switch (sel.action) {
                case 0:
                    if (sel instanceof MenuItem) {
                        systemMenu.getSelectedItem();
                        if (showingMore) {
                            // Indexes the same vector that buildSystemMenu rendered, chosen by the
                            // same flag.
                            selected = (MessageEntry) moreMessages.elementAt(systemMenu.selectedIndex);
                        } else {
                            selected = (MessageEntry) systemMessages.elementAt(systemMenu.selectedIndex);
                        }
                        AppState.message = selected;
                        AppState.source = 1;
                        AppMain.controller.state = 16;
                    }
                    break;
                case 1:
                    MenuItem menuItem4 = (MenuItem) sel;
                    if (menuItem4.content.selectedIndex != -1) {
                        TextItem link = (TextItem) menuItem4.content.selectables.elementAt(menuItem4.content.selectedIndex);
                        if (link.text.equals("上一页")) {
                            MessageUtil.log("...prePage");
                            // pageNum belongs to this instance, unlike the static pageIndex used
                            // for personal messages.
                            pageNum--;
                            startMorePageLoad();
                        } else if (link.text.equals("下一页")) {
                            MessageUtil.log("...nextPage");
                            pageNum++;
                            startMorePageLoad();
                        } else if (link.text.equals("查看更多")) {
                            // The flag is set before loading so that loadPage fills moreMessages
                            // and the rebuild renders that list.
                            showingMore = true;
                            startMorePageLoad();
                        }
                    }
                    break;
            }
        } else if (src == tabs) {
            // Returning to the first tab rebuilds the menu from data already held, without a
            // refetch.
            if (tabs.selectedIndex == 0) {
                screens.removeElement(myMenu);
                screens.removeElement(systemMenu);
                buildMyMenu();
                screens.addElement(myMenu);
                myMenu.enabled = false;
                if (systemMenu != null)
                    systemMenu.enabled = false;
            } else if (tabs.selectedIndex == 1) {
                // systemMessages starts null, so the first visit to this tab fetches in the
                // background, and later visits rebuild synchronously.
                if (MessageScreen.systemMessages == null) {
                    startMorePageLoad();
                } else {
                    screens.removeElement(myMenu);
                    screens.removeElement(systemMenu);
                    buildSystemMenu();
                    screens.addElement(systemMenu);
                    systemMenu.enabled = false;
                    myMenu.enabled = false;
                }
            }
        } else if (src == sendButton) {
            MessageUtil.log("sendMsgBtn perss");
            AppMain.controller.state = 5;
        }
    }

    /**
     * Shows the loading indicator; RefreshThread then refetches, rebuilds, focuses the personal
     * menu and hides the indicator.
     */
    private void startPageLoad() {
        AppMain.showLoading();
        new RefreshThread(this).start();
    }

    /**
     * Follows the same pattern as startPageLoad, but for the system lists.
     */
    private void startMorePageLoad() {
        AppMain.showLoading();
        new LoadMoreThread(this).start();
    }

    private static void removeAt(String key) {
        // The key must already be in readMap; a missing key yields null, and the cast and unboxing
        // then throw a NullPointerException.
        int displayId = ((Integer) readMap.get(key)).intValue();
        MessageUtil.deleteRecord(displayId);
        readMap = MessageUtil.loadReadMap();
    }

    private void showDeleteConfirm() {
        ConfirmDialog dlg = new ConfirmDialog(this);
        dlg.setMessage("确认删除?");
        // Only stores the dialog in slot 1; the actual removal happens later in deleteSelected,
        // which reads the static selected.
        AppMain.dialogs[1] = dlg;
    }

    /**
     * Removes only the first entry with an equal id. It does nothing when the list is null or the
     * id is absent.
     */
    public static void removeMessage(MessageEntry entry) {
        if (myMessages == null) return;
        int count = myMessages.size();
        for (int i = 0; i < count; i++) {
            MessageEntry existing = (MessageEntry) myMessages.elementAt(i);
            if (entry.id.equals(existing.id)) {
                myMessages.removeElementAt(i);
                return;
            }
        }
    }

    public final void onHide() {
        super.onHide();
    }

    public final void onShow() {
        super.onShow();
    }

    public final void goBack() {
        AppMain.controller.state = 0;
    }

    /**
     * Static entry point that lets RefreshThread reach the private loader.
     */
    static void refreshMessages() { loadMessages(); }

    static boolean isShowingMore(MessageScreen screen) {
        return screen.showingMore;
    }

    /**
     * Fetches page pageNum of pageSize entries into the vector that matches showingMore. It also
     * records the current screen size, which buildSystemMenu later passes to applyScroll.
     */
    static void loadPage(MessageScreen screen) {
        if (screen.showingMore) {
            moreMessages = AppMain.fetchMessages(screen.pageNum, screen.pageSize, screen.showingMore);
        } else {
            systemMessages = AppMain.fetchMessages(screen.pageNum, screen.pageSize, screen.showingMore);
        }
        screen.savedWidth = AppMain.screenWidth;
        screen.savedHeight = AppMain.screenHeight;
    }

    static void rebuildSystemMenu(MessageScreen screen) { screen.buildSystemMenu(); }

    /**
     * Acts on the static selected set by onEvent, so it must run after a menu selection. The local
     * list changes only when deleteRemote returns true. Read entries also lose their stored
     * record. An emptied list triggers a reload of the current page.
     */
    static void deleteSelected(MessageScreen screen) {
        if (selected.read == 1) {
            if (AppMain.deleteRemote(selected.id)) {
                removeAt(selected.id);
                myMessages.removeElement(selected);
                screen.myMenu.refresh();
            }
        } else {
            if (AppMain.deleteRemote(selected.id)) {
                myMessages.removeElement(selected);
                screen.myMenu.refresh();
            }
        }
        if (myMessages.size() == 0)
            screen.startPageLoad();
    }

    private int pageNum;
    private int pageSize;
    private int savedWidth;
    private int savedHeight;
    private TabBar tabs;
    public TabBar myMenu;
    public TabBar systemMenu;
    /**
     * These static lists are shared by every instance and by the loader threads, which null and
     * refill them.
     */
    public static Vector myMessages;
    public static Vector systemMessages;
    public static Vector moreMessages;
    public static MessageEntry selected;
    private boolean showingMore;
    private Button sendButton;
    /**
     * Maps message ids to stored record numbers and is refreshed from storage after every save or
     * delete.
     */
    private static Hashtable readMap;
    /**
     * The personal-message page number; it starts at 1 and persists across instances.
     */
    private static int pageIndex = 1;
    private static int defaultPageSize = 10;
    /**
     * The top edge of the menu area, computed once in the constructor and reused by both build
     * methods.
     */
    private int cursorY;
    private static int viewWidth;
    private static int viewHeight;
}
