/*
 * Shows the conversation with one friend as a scrolling list of chat lines, with a command menu
 * that depends on screen state and friendship. show reuses one canvas: it records the opening
 * screen, saves the old friend's scroll position, loads the new friend's lines and displays
 * itself. New incoming lines are appended by markAllRead, and typed text or emoticons come back
 * through resolve and are sent via sendMessage. Each friend's ChatLine objects are read under a
 * lock on that friend, and their read flags track which lines the list already shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PrivateChatCanvas extends Canvas implements CommandListener, Resolver {
    private CommandSet menu;
    private YahooClient session;
    private Buddy friend;
    private ListPanel view;
    /**
     * Menu kind currently attached (1 to 3); 0 means none yet, so the first updateMenu with a
     * friend always builds commands.
     */
    private int menuState = 0;
    /**
     * Holds the screen that opened this chat; show replaces its contents on every call.
     */
    public CallbackRegistry frame = new CallbackRegistry("FrameChat");
    public static PrivateChatCanvas instance;

    /**
     * The list scrolls by pixel and takes navigation keys but not number keys, which keyPressed
     * keeps for emoticons and opening the typing screen.
     */
    public PrivateChatCanvas() {
        setTitle("Talkpad Yahoo");
        menu = new CommandSet();
        session = Main.session;
        view = new ListPanel(this);
        view.imageStore = Main.imageList;
        view.pixelScroll = true;
        view.highlightColor = TextPainter.packRgb(200, 224, 250);
        view.navKeysEnabled = true;
        view.numberKeysEnabled = false;
        updateMenu();
    }

    private void releaseResources() {
        if (frame != null) { frame.dispose(); frame = null; }
        if (menu != null) { menu.dispose(); menu = null; }
        if (view != null) { view.release(); view = null; }
    }

    private void dismiss() { Main.showCanvas(this); }

    /**
     * Rebuilds commands only when the kind changes, removing the old set first so labels do not
     * pile up; with no friend set it does nothing.
     */
    public final void updateMenu() {
        int commandKind;
        if (friend != null) {
            boolean equals = friend.group.equals(":::Not Friend::");
            // 1: online friend, 2: online non-friend, 3: offline
            if (Main.screenState == 4) {
                if (equals) commandKind = 2;
                else commandKind = 1;
            } else commandKind = 3;
            if (commandKind != menuState) {
                menu.removeCommands(this);
                if (commandKind == 1) {
                    menu.addLabel("Close");
                    menu.addLabel("Chat");
                    menu.addLabel("Emoticon");
                    menu.addLabel("Buzz");
                    menu.addLabel("Info Friend");
                    menu.addLabel("Clear");
                } else if (commandKind == 2) {
                    menu.addLabel("Close");
                    menu.addLabel("Chat");
                    menu.addLabel("Emoticon");
                    menu.addLabel("Buzz");
                    menu.addLabel("Info Friend");
                    menu.addLabel("Add Friend");
                    menu.addLabel("Clear");
                } else {
                    menu.addLabel("Close");
                    menu.addLabel("Info Friend");
                    menu.addLabel("Clear");
                }
                menu.attachCommands(this, this);
                menuState = commandKind;
            }
        }
    }

    /**
     * saveState runs before the swap so the previous friend keeps its scroll position, then the
     * new friend's lines are loaded.
     */
    private void setFriend(Buddy friend) {
        saveState();
        this.friend = friend;
        updateMenu();
        refresh(true);
    }

    /**
     * Stores the list's selection on the friend so refresh can restore it when this chat is shown
     * again.
     */
    private void saveState() {
        if (friend != null) {
            friend.focusIndex = view.selectedIndex;
            friend.focusOffset = view.selectedOffset;
        }
    }

    /**
     * Rebuilds the whole list from the friend's lines, marking each one read, while holding the
     * friend's lock so count and items match during the copy.
     */
    private void refresh(boolean repaintNow) {
        view.clearItems();
        if (friend != null) {
            synchronized (friend) {
                int count = friend.size();
                for (int index = 0; index < count; index++) {
                    ChatLine x;
                    if ((x = friend.getItem(index)) != null) {
                        x.read = true;
                        view.addItem(-1, "", x.text);
                    }
                }
                view.setSelection(friend.focusIndex, friend.focusOffset);
                // The dirty flag is cleared before formatEntry so the buddy entry is reformatted
                // once per change.
                if (friend.dirty) {
                    friend.dirty = false;
                    BuddyList.formatEntry(friend);
                }
            }
        }
        if (repaintNow) {
            repaint();
        }
    }

    public final void markAllRead() {
        markRead(true);
    }

    private void markRead(boolean repaintNow) {
        if (friend != null) {
            synchronized (friend) {
                // Taken before inserting so a view already at the bottom follows the new lines,
                // while a scrolled-back view keeps its place.
                boolean wasAtEnd = view.isAtEnd();
                int at = view.itemCount();
                // walk back from the newest line until an already shown one, inserting each before the newer ones
                for (int index = friend.size() - 1; index >= 0; index--) {
                    ChatLine x;
                    if ((x = friend.getItem(index)) != null) {
                        if (x.read) break;
                        x.read = true;
                        view.addItem(at, "", x.text);
                        // Keeps at most chatMaxMessage rows by dropping the oldest; at moves back
                        // with it. Example: 3 rows, limit 4, lines L3 and L4 unread: L4 goes in at
                        // 3, then L3 at 3 makes 5 rows, row 0 is removed and at becomes 2.
                        if (view.itemCount() > Main.chatMaxMessage) {
                            view.removeItem(0);
                            if (at > 0) {
                                at--;
                            }
                        }
                    }
                }
                if (friend.dirty) {
                    friend.dirty = false;
                    BuddyList.formatEntry(friend);
                }
                if (wasAtEnd) {
                    view.selectLast();
                }
                if (repaintNow) {
                    repaint();
                }
            }
        }
    }

    /**
     * Opens the typing screen addressed to the friend and sends a typing notice; the typed text
     * returns through resolve.
     */
    private void openChat() {
        ChatFrame.show(this, new StringBuffer("To: ").append(friend.name).toString(), "", friend);
        session.sendTyping(friend.name);
    }

    /**
     * The message goes through the buddy list before markAllRead, so any line added for it is
     * shown before it is sent over the session.
     */
    private void sendMessage(String message) {
        if (friend != null) {
            Main.session.buddyList.addSentMessage(friend, message, null);
            markAllRead();
            session.sendMessage(friend.name, message);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        String label;
        if ((label = command.getLabel()).equals("Chat")) {
            openChat();
        } else {
            // With clearChatOnClose the history is wiped; otherwise the scroll position is saved
            // so reopening restores it.
            if (label.equals("Close")) {
                if (Main.clearChatOnClose) {
                    friend.clear();
                } else {
                    saveState();
                }
                Main.closeChat(friend);
            } else if (label.equals("Emoticon")) {
                EmoticonCanvas.show(this);
            } else if (label.equals("Buzz")) {
                // A buzz is sent as an ordinary message with this text, so it also passes through
                // sendMessage's local history step.
                sendMessage("<ding>");
            } else if (label.equals("Clear")) {
                // Clears both the friend's stored lines and the visible list.
                friend.clear();
                view.clearItems();
                repaint();
            } else if (label.equals("Info Friend")) {
                Notifications.showFriendInfo(FriendListCanvas.instance, friend);
            } else if (label.equals("Add Friend")) {
                FriendListCanvas.instance.addFriendAction(friend.name);
            }
        }
    }

    /**
     * Callback from the emoticon and typing screens on exit: this canvas is shown again first,
     * then the result string decides whether anything is sent. It returns 0 on every path.
     */
    public final int resolve(String screen, String action, String result) {
        if (screen.equals("FrameEmoticon") && action.equals("Exit")) {
            dismiss();
            if (result.equals("After OK")) {
                sendMessage(EmoticonCanvas.instance.selectedText);
            }
            // The emoticon screen is disposed on every exit, whether or not a choice was
            // confirmed.
            EmoticonCanvas.dispose();
        }
        else if (screen.equals("FrameChatTyping") && action.equals("Exit")) {
            dismiss();
            if (result.equals("After Send")) {
                sendMessage(ChatFrame.instance.getFormattedText());
            }
        }
        return 0;
    }

    /**
     * The list is drawn below the header, then the clip is narrowed to the header so the friend's
     * label row, in white bold, cannot spill into the list; the clip is widened again for the tab
     * bar.
     */
    public final void paint(Graphics graphics) {
        int headerHeight = TextPainter.drawHeader(graphics, null, getWidth());
        view.paintList(graphics, 0, headerHeight, getWidth(), getHeight() - headerHeight);
        view.painter.reset();
        view.painter.setColor(255, 255, 255);
        view.painter.setBold(true);
        graphics.setClip(0, 0, graphics.getClipWidth(), headerHeight);
        view.drawRowParts(0, 0, friend.label.getItem(0), -1);
        graphics.setClip(0, 0, graphics.getClipWidth(), getHeight());
        Main.tabBar.paint(this, graphics);
    }

    /**
     * Keys 1 to 9 and fire act only in screen state 4; in any other state they are swallowed and
     * reach neither the list nor the tab bar.
     */
    public final void keyPressed(int keyCode) {
        saveState();
        Main.resetBacklightTimer();
        if (keyCode == Canvas.KEY_NUM1) {
            if (Main.screenState == 4) {
                EmoticonCanvas.show(this);
                return;
            }
        }
        else if ((keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9) || getGameAction(keyCode) == Canvas.FIRE) {
            if (Main.screenState == 4) {
                openChat();
                return;
            }
        }
        else {
            view.handleKeyPressed(keyCode);
            Main.tabBar.handleKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        Main.resetBacklightTimer();
        view.handleKeyReleased(keyCode);
    }

    /**
     * A press the tab bar does not take moves the list selection and, in screen state 4, also
     * opens the typing screen.
     */
    public final void pointerPressed(int x, int y) {
        Main.resetBacklightTimer();
        if (!Main.tabBar.handlePress(x, y)) {
            view.handlePointer(x, y);
            if (Main.screenState == 4) {
                openChat();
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

    /**
     * Builds the canvas on first use and reuses it for every later chat.
     */
    public static void show(Object source, Buddy friend) {
        if (instance == null) {
            instance = new PrivateChatCanvas();
        }
        instance.frame.clear();
        instance.frame.add(source);
        instance.setFriend(friend);
        instance.dismiss();
    }

    /**
     * Frees the menu, registry and list, and drops the shared canvas so the next show builds a new
     * one.
     */
    public static void dispose() {
        if (instance != null) {
            instance.releaseResources();
            instance = null;
        }
    }
}
