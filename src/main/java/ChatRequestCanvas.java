/*
 * Shows one incoming request notification as a header over a scrollable list of its text items,
 * with a soft-key menu chosen by the notification's type: 1 offers only Close, 2 offers contact
 * approve/reject choices, and 3 offers conference join/decline. One shared instance is created
 * lazily by show, which registers the caller in notifier, loads the notification and makes the
 * canvas current. Menu commands either act at once through Main.session or Main.conferenceHandler
 * and then close the notification, or open a text-input or add-friend form. Those forms report
 * back through resolve by window name. The list's selection and offset are stored in the
 * notification's own unreadCount and totalCount fields, so each notification reopens where it was
 * left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChatRequestCanvas extends Canvas implements Resolver, CommandListener {

    /**
     * Soft-key labels attached to this canvas; updateMenu removes and re-adds them.
     */
    private CommandSet menu;
    public Notification notification;
    private ListPanel listView;
    /**
     * Notification type whose labels are attached now; 0 stands for the Close-only menu, and
     * updateMenu compares against it to skip needless rebuilds.
     */
    private int lastState = 0;

    /**
     * Holds only the listener passed to the latest show call, because show clears it first.
     */
    public CallbackRegistry notifier = new CallbackRegistry("FrameNotify");

    public ChatRequestCanvas() {

        setTitle("Nefanasa Yahoo");
        menu = new CommandSet();
        listView = new ListPanel(this);
        listView.imageStore = Main.imageList;
        // Row highlight colour, packed from red 200, green 224, blue 250.
        listView.highlightColor = TextPainter.packRgb(200, 224, 250);
        listView.pixelScroll = true;
        listView.navKeysEnabled = true;
        listView.numberKeysEnabled = false;

    }

    /**
     * Disposes and nulls the three owned helpers, after which the canvas can't draw or take
     * commands, so dispose also drops the static instance.
     */
    private void release() {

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

    private void goBack() {
        Main.showCanvas(this);
    }

    /**
     * With no notification or a screenState other than 4, the menu falls back to Close, and it is
     * rebuilt only while lastState is 0. Otherwise labels are rebuilt only when the type changed.
     * For example, moving from a type 3 to a type 2 notification removes Join, Decline and Close
     * and adds the six contact labels, then sets lastState to 2. A type outside 1 to 3 leaves the
     * menu empty but still records that type.
     */
    public final void updateMenu() {

        if (notification == null || Main.screenState != 4) {
            if (lastState == 0) {
                menu.removeCommands(this);
                menu.addLabel("Close");
                menu.attachCommands(this, this);
                lastState = 0;
            }
            return;
        }

        if (notification.type == lastState) {
            return;
        }

        menu.removeCommands(this);

        if (notification.type == 1) {
            menu.addLabel("Close");
        } else if (notification.type == 2) {
            menu.addLabel("Approve");
            menu.addLabel("Reject");
            menu.addLabel("Private Message");
            menu.addLabel("Approve and Add");
            menu.addLabel("Ignore");
            menu.addLabel("Close");
        } else if (notification.type == 3) {
            menu.addLabel("Join");
            menu.addLabel("Decline");
            menu.addLabel("Close");
        }

        lastState = notification.type;

        menu.attachCommands(this, this);

    }

    /**
     * The outgoing notification's position must be saved before the field is replaced; otherwise
     * the new notification's fields would receive the old list position.
     */
    private void showNotification(Notification notification) {

        saveViewState();

        this.notification = notification;

        updateMenu();
        populateList();
        repaint();

    }

    private void saveViewState() {
        if (notification != null) {
            notification.unreadCount = listView.selectedIndex;
            notification.totalCount = listView.selectedOffset;
        }
    }

    /**
     * Each item becomes a row with id equal to its index and an empty key, then the position saved
     * by saveViewState is restored.
     */
    private void populateList() {

        listView.clearItems();

        int size = notification.items.size();

        for (int i = 0; i < size; i++) {
            listView.addItem(i, "", (TextLayout) notification.items.elementAt(i));
        }

        listView.setSelection(notification.unreadCount, notification.totalCount);

    }

    /**
     * Called when a dialog opened from this canvas exits; the window names match those given to
     * TextInputScreen.show and AddFriendForm.show, and the result is always 0.
     */
    public final int resolve(String window, String action, String button) {

        if (window.equals("FrameDecline") && action.equals("Exit")) {

            // Only the "After OK" button acts; any other button returns to this canvas, and the
            // input screen is closed either way.
            if (button.equals("After OK")) {
                // For conference invites, element 0 of pending holds an EntryList; for contact
                // requests it holds the user id string.
                EntryList e = (EntryList) notification.pending.elementAt(0);
                String reason = TextInputScreen.instance.getText();
                if (e != null) {
                    MessageDispatcher.decline(e, reason);
                }

                notification.listeners.dispatchString("Exit", "After Decline");
                Main.closeNotify(notification);

            } else {
                goBack();
            }

            TextInputScreen.close();
        } else if (window.equals("FrameReject") && action.equals("Exit")) {

            if (button.equals("After OK")) {
                String user = (String) notification.pending.elementAt(0);
                String reason = TextInputScreen.instance.getText();
                Main.session.sendReject(user, reason);

                notification.listeners.dispatchString("Exit", "After Reject");
                Main.closeNotify(notification);

            } else {
                goBack();
            }

            TextInputScreen.close();
        } else if (window.equals("FrameFriendAdd") && action.equals("Exit")) {
            // Reached from "Approve and Add"; the approval itself was sent before the form opened,
            // so cancelling here still leaves the user approved.
            if (button.equals("After Add")) {
                Main.session.sendAddFriend(AddFriendForm.instance.friendId,
                        AddFriendForm.instance.message,
                        AddFriendForm.instance.groupName);
                Main.closeNotify(notification);
            } else {
                goBack();
            }
            AddFriendForm.closeForm();

        }
        return 0;
    }

    /**
     * Dispatch is by label text, so these strings must match the ones added in updateMenu exactly.
     * Every branch except Close on types 1 and 2 reads element 0 of pending, which must therefore
     * exist.
     */
    public final void commandAction(Command c, Displayable d) {

        String act;

        act = c.getLabel();

        if (act.equals("Join")) {
            EntryList e = (EntryList) notification.pending.elementAt(0);
            if (e != null) {
                Main.conferenceHandler.join(e);
                MessageDispatcher.showConference(e);
            }
            Main.closeNotify(notification);
        } else if (act.equals("Decline")) {
            // Decline and Reject only open an input with a default reason; sending and closing
            // happen in resolve.
            TextInputScreen.show(this, "FrameDecline", "Conference Reject",
                    "No Thanks !");
        } else if (act.equals("Approve and Add")) {
            String user = (String) notification.pending.elementAt(0);
            Main.session.sendApprove(user);
            AddFriendForm.show(this, user);

        } else if (act.equals("Approve")) {
            String user = (String) notification.pending.elementAt(0);
            Main.session.sendApprove(user);
            notification.listeners.dispatchString("Exit", "After Approve");
            Main.closeNotify(notification);
        } else if (act.equals("Private Message")) {
            // Opens a chat with the requester but leaves this notification open.
            String user = (String) notification.pending.elementAt(0);

            FriendListCanvas.instance.openChatWith(user);
        } else if (act.equals("Reject")) {
            TextInputScreen.show(this, "FrameReject", "Contact Reject",
                    "No Thanks !");
        } else if (act.equals("Ignore")) {
            // Ignore sends a reject with an empty reason before marking the user ignored, then
            // closes the notification.
            String user = (String) notification.pending.elementAt(0);
            Main.session.sendReject(user, "");
            Main.session.sendIgnore(user, true);

            notification.listeners.dispatchString("Exit", "After Ignore");
            Main.closeNotify(notification);
        } else if (act.equals("Close")) {
            // Closing a conference invite also removes that conference from the handler; other
            // types just close.
            if (notification.type == 3) {
                EntryList e = (EntryList) notification.pending.elementAt(0);
                Main.conferenceHandler.removeConference(e);
                Main.closeNotify(notification);
            } else {
                Main.closeNotify(notification);
            }
        }
    }

    public final void paint(Graphics g) {
        int y;
        // The header's returned height is where the list starts, and the list takes the rest of
        // the canvas; the tab bar is drawn last, on top.
        y = TextPainter.drawHeader(g, this.notification.text, getWidth());
        listView.paintList(g, 0, y, getWidth(), getHeight() - y);
        Main.tabBar.paint(this, g);
    }

    public final void keyPressed(int keyCode) {
        // Records the position before the key moves it, so the notification's fields always lag
        // one key behind until the next save.
        saveViewState();
        Main.resetBacklightTimer();
        Main.tabBar.handleKey(keyCode);
        listView.handleKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.resetBacklightTimer();
        listView.handleKeyReleased(keyCode);

    }

    public final void pointerPressed(int x, int y) {
        Main.resetBacklightTimer();
        // The tab bar gets the first chance at a tap; the list sees it only when the tab bar
        // didn't consume it.
        boolean consumed = Main.tabBar.handlePress(x, y);
        if (!consumed) {
            listView.handlePointer(x, y);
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

    public static ChatRequestCanvas instance;

    /**
     * The instance is reused across notifications; each call replaces the listener, loads the
     * notification, then shows the canvas.
     */
    public static void show(Object listener, Notification notification) {

        if (instance == null) {
            instance = new ChatRequestCanvas();
        }
        instance.notifier.clear();
        instance.notifier.add(listener);
        instance.showNotification(notification);
        instance.goBack();

    }

    /**
     * Releases helpers and forgets the instance, so the next show builds a new canvas.
     */
    public static void dispose() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
