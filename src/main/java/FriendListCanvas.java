/*
 * Shows the buddy list as a ListPanel with a header row per group and a row per visible buddy,
 * each row keyed "group#" or "group#buddy". Menu commands, keys and taps read that key back to
 * find the chosen Buddy or FriendGroup. They then open a chat or one of several forms, and each
 * form's exit returns through resolve by window name. For most forms, resolve sends the matching
 * request through the session on confirm, then returns with Main.navigateToEntry and disposes the
 * form. A quick-setting mode, toggled with key 1, turns the other number keys, star and pound into
 * switches for global Main flags. One shared instance is made lazily by show and discarded by
 * release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class FriendListCanvas extends Canvas implements CommandListener,
        Resolver {

    /**
     * Session and buddy list are captured from Main.session when the canvas is built.
     */
    private YahooClient session;
    public CommandSet menu;

    private BuddyList friendList;

    public ListPanel listView;

    /**
     * 0 is the normal menu and 1 is quick-setting mode; key 1 flips between them.
     */
    private int menuMode;

    /**
     * Holds only the listener from the latest show call.
     */
    public CallbackRegistry notifier = new CallbackRegistry("FrameFriend");

    public FriendListCanvas() {

        menuMode = 0;

        setTitle("Nefanasa Yahoo");

        session = Main.session;
        friendList = Main.session.buddyList;

        menu = new CommandSet();
        listView = new ListPanel(this);
        listView.imageStore = Main.imageList;
        listView.pixelScroll = false;
        listView.navKeysEnabled = true;
        // Number keys are passed to the list here, unlike the request canvas, except when
        // quick-setting mode consumes them.
        listView.numberKeysEnabled = true;

    }

    private void releaseViews() {
        if (notifier != null) {
            notifier.dispose();
            notifier = null;
        }
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        if (listView != null) {
            listView.release();
            listView = null;
        }
    }

    public final void goBack() {
        Main.showCanvas(this);
    }

    /**
     * Rebuilds every row from Main.session.buddyList. Group rows are keyed with a trailing '#',
     * for example "Friends#", and buddy rows as group plus '#' plus name, for example
     * "Friends#ann". These keys are what selectedItem and selectedGroup parse later.
     */
    public final void refresh(boolean repaintNow) {

        BuddyList buddies;
        FriendGroup group;
        Buddy buddy;
        int i;
        int groupCount;
        int buddyCount;
        int selected;
        boolean notFriends;

        buddies = Main.session.buddyList;
        // The old index is kept so the same position can be reselected after the rebuild, though
        // it may then point at a different row.
        selected = listView.selectedIndex;

        listView.clearItems();

        groupCount = buddies.groups.size();

        for (i = 0; i < groupCount; i++) {

            group = buddies.getGroup(i);

            if (group == null) {
                continue;
            }

            listView.addItem(-1, group.name + "#", group.label);
            // Members of the not-friend group are always listed, whatever their status.
            notFriends = group.name.equals(":::Not Friend::");

            buddyCount = group.size();

            for (int k = 0; k < buddyCount; k++) {
                buddy = group.get(k);
                if (buddy == null) {
                    continue;
                }

                if (Main.showOffline) {
                    listView.addItem(-1, group.name + "#" + buddy.name, buddy.label);
                } else {
                    // Without showOffline, buddies with status 3 are hidden, except in the
                    // not-friend group.
                    if (buddy.status != 3 || notFriends) {
                        listView.addItem(-1, group.name + "#" + buddy.name, buddy.label);
                    }
                }

            }

        }

        listView.trimItems();

        // When rows exist and nothing was selected (index below 0), the first row is chosen;
        // otherwise the old index is reapplied.
        if (listView.itemCount() > 0 && selected < 0) {
            listView.selectItem(0);
        } else {
            listView.selectItem(selected);
        }

        if (repaintNow) {
            repaint();
        }

    }

    public final void paint(Graphics g) {

        listView.paintList(g, 0, 0, getWidth(), getHeight());

        paintMenuMode(g);

        Main.tabBar.paint(this, g);

    }

    /**
     * In quick-setting mode, draws a 7 by 7 blue square with a 5 by 5 white centre, placed 7
     * pixels left of markupParser.maxWidth at the top edge.
     */
    private void paintMenuMode(Graphics g) {

        int px;

        px = Main.markupParser.maxWidth - 7;

        if (menuMode == 1) {
            g.setColor(0, 0, 255);
            g.fillRect(px, 0, 7, 7);
            g.setColor(255, 255, 255);
            g.fillRect(px + 1, 1, 5, 5);
        }
    }

    public final void showMainMenu() {

        menu.removeCommands(this);
        menu.addLabel("Log Off");
        menu.addLabel("System Info");
        menu.addLabel("Setting");
        menu.addLabel("About");
        menu.attachCommands(this, this);

    }

    /**
     * Gives the full command set only when screenState is 4; in any other state it gives a reduced
     * set without status, friend-editing, new-chat or log-off entries.
     */
    public final void showFriendMenu() {

        menu.removeCommands(this);

        if (Main.screenState == 4) {

            menu.addLabel("Chat");
            menu.addLabel("Status");
            menu.addLabel("Log Off");
            menu.addLabel("New Private Chat");
            menu.addLabel("New Conference");

            menu.addLabel("Info Friend");
            menu.addLabel("Info User");

            menu.addLabel("Clear All Chat");
            menu.addLabel("Close All Chat");

            menu.addLabel("Add Friend");
            menu.addLabel("Remove Friend");
            menu.addLabel("Move Friend");
            menu.addLabel("Stealth Friend");
            menu.addLabel("Ignore Friend");
            menu.addLabel("Rename Group");

            menu.addLabel("System Info");
            menu.addLabel("Setting");
            menu.addLabel("About");

        } else {
            
            menu.addLabel("Chat");
            menu.addLabel("Info Friend");
            menu.addLabel("Info User");
            
            menu.addLabel("Clear All Chat");
            menu.addLabel("Close All Chat");
                        
            menu.addLabel("System Info");
            menu.addLabel("Setting");
            menu.addLabel("About");
            
        }

        menu.attachCommands(this, this);

    }

    /**
     * With no id given, the id comes from the selected row only if that row is in the not-friend
     * group (filter 3); otherwise the form opens with an empty id.
     */
    public final void addFriendAction(String userId) {

        String friendId = "";
        Buddy selected;

        if (userId == null) {
            selected = selectedItem(3);
            if (selected != null) {
                friendId = selected.name;
            }
        } else {
            friendId = userId;
        }

        AddFriendForm.show(this, friendId);

    }

    private void moveFriend() {

        Buddy selected;

        selected = selectedItem(2);
        if (selected != null) {
            MoveFriendForm.show(this, selected.name, selected.group);
        }

    }

    /**
     * A not-friend entry is removed locally, with no request sent. Selection steps up one row
     * before the row is removed, so it stays on a neighbour, and the buddy's chat is closed. Real
     * friends go through RemoveFriendForm, and the request is sent from resolve.
     */
    private void removeFriend() {

        Buddy selected;
        int sel;
        boolean isN;

        selected = selectedItem(0);
        if (selected != null) {

            isN = selected.group.equals(":::Not Friend::");
            if (isN) {

                friendList.removeEntry(selected.group, selected.name);
                sel = listView.selectedIndex;
                listView.selectItem(sel - 1);
                listView.removeItem(sel);

                Main.closeChat(selected);

            } else {
                RemoveFriendForm.show(this, selected.name, selected.group);
            }

        }

    }

    private void stealthFriend() {

        Buddy selected;

        selected = selectedItem(2);
        if (selected != null) {
            StealthFriendForm.open(this, selected.name, selected.stealth);
        }

    }

    /**
     * Works from either a group row or a buddy row, since both keys start with the group name. The
     * not-friend group can't be renamed, and the current name is passed as the input's starting
     * text.
     */
    private void renameGroup() {

        FriendGroup g;

        g = selectedGroup();

        if (g == null) {
            return;
        }
        if (g.name.equals(":::Not Friend::")) {
            return;
        }

        TextInputScreen.show(this, "FrameGroupRename", "Group Rename", g.name);
    }

    private void openChat() {
        openSelected(selectedItem(1));
    }

    /**
     * An unknown id is added to the buddy list as a not-friend entry, and the list is rebuilt
     * without repainting so the row exists before the chat opens.
     */
    public final void openChatWith(String friendId) {

        Buddy selected;

        selected = session.buddyList.getBuddy(friendId);

        if (selected == null) {
            selected = session.buddyList.addNotFriend(friendId);
        }

        refresh(false);

        openSelected(selected);

    }

    /**
     * Main.openChat returns the chat's tab index, which becomes the selected tab; a null buddy
     * does nothing.
     */
    private static void openSelected(Buddy selected) {

        int c;

        if (selected != null) {
            c = Main.openChat(selected);
            Main.tabBar.setSelectedIndex(c);
        }

    }

    private void showInfo() {

        Buddy selected;

        selected = selectedItem(0);
        if (selected != null) {
            Notifications.showFriendInfo(this, selected);
        }

    }

    /**
     * Splits the selected row's key at its last '#'. Group rows (ending in '#') and keys with no
     * group part give null. Filter 0 looks up by group and name, filter 1 by name alone, filter 2
     * only outside the not-friend group, and filter 3 only inside it. For example, "Friends#ann"
     * yields group "Friends" and id "ann"; filters 0 and 2 find it, while filter 3 returns null.
     */
    private Buddy selectedItem(int filter) {

        StyledText s;
        int idx;
        int sep;
        String id;
        String gu;

        idx = listView.selectedIndex;

        s = listView.getEntry(idx);
        id = s.content;

        if (id.endsWith("#")) {
            return null;
        }

        sep = Utils.lastIndexOf(id, "#");

        if (sep <= 0) {
            return null;
        }

        gu = id.substring(0, sep);
        id = id.substring(sep + 1);

        if (filter == 0) {
            return friendList.findEntry(gu, id);
        } else if (filter == 1) {
            return friendList.getBuddy(id);
        } else if (filter == 2) {
            if (!gu.equals(":::Not Friend::")) {
                return friendList.findEntry(gu, id);
            }
        } else if (filter == 3) {
            if (gu.equals(":::Not Friend::")) {
                return friendList.findEntry(gu, id);
            }
        }

        return null;

    }

    /**
     * For "Friends#" or "Friends#ann" the separator sits at index 7, so both give the group
     * "Friends"; a separator at index 0 or absent gives null.
     */
    private FriendGroup selectedGroup() {

        StyledText entry;
        int separator;
        String key;
        int idx;

        idx = listView.selectedIndex;

        entry = listView.getEntry(idx);
        key = entry.content;

        separator = Utils.lastIndexOf(key, "#");

        if (separator > 0) {
            String groupName;
            groupName = key.substring(0, separator);
            return friendList.getGroup(groupName);
        }

        return null;

    }

    public final void commandAction(Command c, Displayable d) {

        String act;

        act = c.getLabel();

        runCommand(act);

    }

    /**
     * Labels must match those added by showMainMenu and showFriendMenu exactly, since dispatch is
     * by text.
     */
    private void runCommand(String act) {

        if (act.equals("Chat")) {
            openChat();
        } else if (act.equals("Status")) {
            StatusForm.open(this);
        } else if (act.equals("New Private Chat")) {
            TextInputScreen.show(this, "FrameNewPrivateChat",
                    "New Private Chat", "");
        } else if (act.equals("New Conference")) {
            ConferenceInviteForm.show(this, null);
        } else if (act.equals("Clear All Chat")) {
            Main.clearAllChats();
            // The list is rebuilt and repainted right after clearing or closing all chats.
            refresh(true);
        } else if (act.equals("Close All Chat")) {
            Main.closeAllChats();
            refresh(true);
        } else if (act.equals("Info User")) {
            Notifications.showUserInfo(this, session.buddyList);
        } else if (act.equals("Info Friend")) {
            showInfo();
        } else if (act.equals("Add Friend")) {
            addFriendAction(null);
        } else if (act.equals("Remove Friend")) {
            removeFriend();
        } else if (act.equals("Move Friend")) {
            moveFriend();
        } else if (act.equals("Stealth Friend")) {
            stealthFriend();
        } else if (act.equals("Ignore Friend")) {
            FriendIgnoreScreen.open(this);
        } else if (act.equals("Rename Group")) {
            renameGroup();
        } else if (act.equals("Setting")) {
            SettingForm.show(this);
        } else if (act.equals("System Info")) {
            Notifications.showSystemInfo(this);
        } else if (act.equals("About")) {
            Notifications.showAbout(this);
        } else if (act.equals("Log Off")) {

            // The confirm dialog's frame is renamed "FrameAlert" so its exit lands in the matching
            // branch of resolve.
            MessageCanvas.showMessage(this, 2,
                    "Log Off", "Are you sure to logoff ?");
            MessageCanvas.instance.lineHeight = 1;
            MessageCanvas.instance.frame.name = "FrameAlert";
            MessageCanvas.instance.overlayEnabled = false;

        }

    }

    /**
     * Always returns 0.
     */
    public final int resolve(String window, String action, String button) {

        if (window.equals("FrameAlert") && action.equals("Exit")) {

            // On confirm, the same MessageCanvas is reused as a wait dialog. Its frame is renamed
            // "FrameWait" and cleared before the session is added, so only the session receives
            // its events. The connection screen is then shown, every conference is left, and the
            // log-off is sent last.
            if (button.equals("After Yes")) {

                MessageCanvas.instance
                        .showDialog(3);
                MessageCanvas.instance.lineHeight = 4;
                MessageCanvas.instance
                        .setMessage("Logoff in progress...");

                MessageCanvas.instance.frame.name = "FrameWait";
                MessageCanvas.instance.frame.clear();
                MessageCanvas.instance.frame
                        .add(Main.session);
                MessageCanvas.instance.display();
                MessageCanvas.instance.overlayEnabled = true;

                Main.openConnectionScreen();

                Main.conferenceHandler.leaveAll();
                // send logoff
                Main.session.sendLogOff();

            } else {
                // Any other button returns to the entry screen and drops the dialog.
                Main.navigateToEntry(true);
                MessageCanvas.dispose();
            }

        } else if (window.equals("FrameFriendAdd") && action.equals("Exit")) {
            if (button.equals("After Add")) {
                session.sendAddFriend(AddFriendForm.instance.friendId,
                        AddFriendForm.instance.message,
                        AddFriendForm.instance.groupName);
            }
            Main.navigateToEntry(true);
            AddFriendForm.closeForm();
        } else if (window.equals("FrameFriendRemove") && action.equals("Exit")) {
            if (button.equals("After Remove")) {
                session.sendRemoveFriend(
                        RemoveFriendForm.instance.friendId,
                        RemoveFriendForm.instance.groupName);
            }

            Main.navigateToEntry(true);
            RemoveFriendForm.dispose();
        } else if (window.equals("FrameFriendMove") && action.equals("Exit")) {
            if (button.equals("After Move")) {
                session.sendMoveFriend(
                        MoveFriendForm.instance.friendId,
                        MoveFriendForm.instance.oldGroup,
                        MoveFriendForm.instance.newGroup);
            }

            Main.navigateToEntry(true);
            MoveFriendForm.dispose();
        } else if (window.equals("FrameFriendStealth")
                && action.equals("Exit")) {
            if (button.equals("After OK")) {
                session.sendStealth(
                        StealthFriendForm.instance.friendId,
                        StealthFriendForm.instance.permanentlyOffline);
            }

            Main.navigateToEntry(true);
            StealthFriendForm.close();
        } else if (window.equals("FrameIgnore") && action.equals("Exit")) {

            if (button.equals("After Add")) {
                session.sendIgnore(
                        FriendIgnoreScreen.instance.selected, true);
            } else if (button.equals("After Remove")) {
                session.sendIgnore(
                        FriendIgnoreScreen.instance.selected, false);
            }
            Main.navigateToEntry(true);
            FriendIgnoreScreen.close();

        } else if (window.equals("FrameStatus") && action.equals("Exit")) {

            if (button.equals("After OK")) {
                Main.session.sendStatus();
            }

            Main.navigateToEntry(true);
            StatusForm.close();

        } else if (window.equals("FrameGroupRename") && action.equals("Exit")) {
            if (button.equals("After OK")) {
                // The input's text field still holds the old group name given at show, while
                // getText returns the edited name.
                session.sendRenameGroup(TextInputScreen.instance.text,
                        TextInputScreen.instance.getText());
            }
            Main.navigateToEntry(true);
            TextInputScreen.close();

        } else if (window.equals("FrameConferenceInvite")
                && action.equals("Exit")) {

            if (button.equals("After OK")) {

                Main.conferenceHandler
                        .createConference(ConferenceInviteForm.instance.conferenceName,
                        ConferenceInviteForm.instance.selectedUsers,
                        ConferenceInviteForm.instance.message);

            }
            Main.navigateToEntry(true);
            ConferenceInviteForm.close();

        } else if (window.equals("FrameNewPrivateChat") && action.equals("Exit")) {

            if (button.equals("After OK")) {
                // The typed id is lower-cased before lookup, so it matches regardless of case.
                openChatWith(TextInputScreen.instance.getText().toLowerCase());
            }

            Main.navigateToEntry(true);
            TextInputScreen.close();

        } else if (window.equals("FrameSetting") && action.equals("Exit")) {

            if (button.equals("After Save")) {
                Main.refreshMenus();
            }

            Main.navigateToEntry(true);
            SettingForm.dispose();

        } else if (window.equals("FrameInfo") && action.equals("Exit")) {

            Main.navigateToEntry(true);
            InfoCanvas.close();

        }

        return 0;
    }

    /**
     * Maps true to "On" and false to "Off" for the status messages.
     */
    private static final String labelFor(boolean val) {
        String s = "Off";
        if (val) {
            s = "On";
        }
        return s;
    }

    /**
     * Each listed key flips one Main flag and shows its new value. Key 3 also rebuilds the list,
     * because refresh reads showOffline. Key 9 also closes any open ChatFrame. Other keys do
     * nothing.
     */
    private void toggleOption(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                Main.autoLogin = !Main.autoLogin;
                listView.showInfo("Auto Connect-" + labelFor(Main.autoLogin));
                break;
            case Canvas.KEY_NUM3:
                Main.showOffline = !Main.showOffline;
                listView.showInfo("Show Offline-" + labelFor(Main.showOffline));
                refresh(false);
                break;
            case Canvas.KEY_NUM4:
                Main.ignoreNotFriend = !Main.ignoreNotFriend;
                listView.showInfo("Ignore not Friend-"
                        + labelFor(Main.ignoreNotFriend));
                break;
            case Canvas.KEY_NUM5:
                Main.formatChat = !Main.formatChat;
                listView.showInfo("Format Chat-"
                        + labelFor(Main.formatChat));
                break;
            case Canvas.KEY_NUM6:
                Main.clearChatOnClose = !Main.clearChatOnClose;
                listView.showInfo("Clear Chat On Close-"
                        + labelFor(Main.clearChatOnClose));
                break;
            case Canvas.KEY_NUM7:
                Main.backlightEnabled = !Main.backlightEnabled;
                listView.showInfo("Generic Light-"
                        + labelFor(Main.backlightEnabled));
                break;
            case Canvas.KEY_NUM8:
                Main.genericInsertText = !Main.genericInsertText;
                listView.showInfo("Generic Insert Text-"
                        + labelFor(Main.genericInsertText));
                break;
            case Canvas.KEY_NUM9:
                Main.genericKeyboard = !Main.genericKeyboard;
                listView.showInfo("Generic Keyboard-"
                        + labelFor(Main.genericKeyboard));
                if (ChatFrame.instance != null) {
                    ChatFrame.instance.close();
                }
                break;
            case Canvas.KEY_STAR:
                Main.soundEnabled = !Main.soundEnabled;
                listView.showInfo("Sound Enabled-"
                        + labelFor(Main.soundEnabled));
                break;

            case Canvas.KEY_NUM0:
                Main.vibrateEnabled = !Main.vibrateEnabled;
                listView.showInfo("Vibrate Enabled-"
                        + labelFor(Main.vibrateEnabled));
                break;
            case Canvas.KEY_POUND:
                Main.lightEnabled = !Main.lightEnabled;
                listView.showInfo("Light Enabled-"
                        + labelFor(Main.lightEnabled));
                break;
            default:
                break;
        }

    }

    public final void keyPressed(int keyCode) {

        int keyAct;

        Main.resetBacklightTimer();

        // Key 1 cycles menuMode 0 to 1 to 0 only when screenState is 4; in any other state it is
        // swallowed with no effect.
        if (keyCode == Canvas.KEY_NUM1) {

            if (Main.screenState == 4) {

                menuMode++;
                menuMode = menuMode % 2;

                if (menuMode == 0) {
                    listView.showInfo("Menu Normal");
                } else if (menuMode == 1) {
                    listView.showInfo("Menu Quick Setting");
                }

                repaint();

                return;
            }
            return;
        }

        // In quick-setting mode, keys 2 to 9, 0, star and pound are always consumed, but they
        // change a setting only when screenState is 4.
        if (menuMode > 0) {
            if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR
                    || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_POUND) {

                if (Main.screenState == 4
                        && menuMode == 1) {
                    toggleOption(keyCode);
                }

                repaint();

                return;
            }
        }

        keyAct = keyCode;

        // Key 5 is not mapped to a game action, so it never counts as FIRE here and falls through
        // to the list as a number key.
        if (keyCode != Canvas.KEY_NUM5) {
            keyAct = getGameAction(keyCode);
        }

        if (keyAct == Canvas.FIRE) {
            openChat();
            return;
        }

        Main.tabBar.handleKey(keyCode);
        listView.handleKeyPressed(keyCode);

    }

    public final void keyReleased(int keyCode) {
        Main.resetBacklightTimer();
        listView.handleKeyReleased(keyCode);
    }

    /**
     * After the list handles the tap, in screenState 4 the row under the pointer is selected. If
     * it is a buddy row (filter 0 finds it), that chat opens; otherwise the earlier selection is
     * restored.
     */
    public final void pointerPressed(int x, int y) {

        boolean consumed;
        Main.resetBacklightTimer();
        consumed = Main.tabBar.handlePress(x, y);
        if (!consumed) {
            listView.handlePointer(x, y);
            int si;
            int tmp;

            if (Main.screenState == 4) {
                si = listView.indexAt(x, y);
                if (si >= 0) {
                    tmp = listView.selectedIndex;
                    listView.selectItem(si);

                    if (selectedItem(0) != null) {
                        openChat();
                    } else {
                        listView.selectItem(tmp);
                    }

                }
            }

        }


    }

    public final void pointerReleased(int x, int y) {
        Main.resetBacklightTimer();
    }

    public final void showNotify() {
        Main.resetBacklightIfCurrent(this);
    }

    public final void hideNotify() {
        Main.holdBacklightIfCurrent(this);
    }

    public static FriendListCanvas instance;

    /**
     * Reuses the single instance, replaces its listener and shows it.
     */
    public static void show(Object listener) {

        if (instance == null) {
            instance = new FriendListCanvas();
        }
        instance.notifier.clear();
        instance.notifier.add(listener);
        instance.goBack();

    }

    public static void release() {
        if (instance != null) {
            instance.releaseViews();
            instance = null;
        }
    }
}
