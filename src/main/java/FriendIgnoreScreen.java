/*
 * Shows the session's ignored names as a selectable list and reports Close, Add and Remove as
 * "Exit" dispatches to the resolver registered through open. Add hands off to the shared text
 * input screen under the sender name "FrameAddIgnore", and resolve receives that screen's exit,
 * redisplays the list and forwards the result. The chosen name travels in the public selected
 * field, which the resolver reads after the dispatch. This code never changes the ignore list
 * itself, and one instance is reused until close disposes it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class FriendIgnoreScreen extends Canvas implements CommandListener, Resolver {
    public CallbackRegistry frame = new CallbackRegistry("FrameIgnore");
    private ListPanel list;
    private CommandSet commands;
    /**
     * Holds the result for the resolver: the typed name after "After Add", the row's name after
     * "After Remove", and empty after a Remove with no displayable.
     */
    public String selected = "";

    public FriendIgnoreScreen() {
        setTitle("Friend Ignore");

        commands = new CommandSet();

        list = new ListPanel(this);
        list.pixelScroll = false;
        list.navKeysEnabled = true;
        list.numberKeysEnabled = true;

        commands.addLabel("Close");
        commands.addLabel("Add");
        commands.addLabel("Remove");

        commands.attachCommands(this, this);
    }

    private void dispose() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
        if (commands != null) {
            commands.dispose();
            commands = null;
        }
        if (list != null) {
            list.release();
            list = null;
        }
    }

    private void showList() {
        reloadList();
        Main.showCanvas(this);
    }

    /**
     * Rebuilds the rows from the ignored-names vector. Names that are null, or for which the
     * shared markup parser returns no layout, are skipped, so row positions need not match vector
     * positions. Each row keeps the raw name as its content, and Remove reads it back from there.
     */
    private void reloadList() {
        list.clearItems();

        if (Main.session.buddyList != null) {
            Vector temp = Main.session.buddyList.ignoredNames;

            MarkupTextParser parser = Main.markupParser;
            int l = temp.size();

            for (int i = 0; i < l; i++) {
                String name = (String) temp.elementAt(i);

                if (name != null) {
                    TextLayout style = parser.parse(name);

                    if (style != null) {
                        list.addItem(-1, name, style);
                    }
                }
            }
        }

        repaint();
    }

    public final void paint(Graphics g) {
        int headerHeight = TextPainter.drawHeader(g, "Friend Ignore", getWidth());
        list.paintList(g, 0, headerHeight, getWidth(), getHeight());
    }

    /**
     * Reacts only to the input screen's exit; any other sender or signal is ignored, and 0 is
     * returned in every case. The list is reloaded and shown before the input screen closes, and
     * the typed text must be read before TextInputScreen.close.
     */
    public final int resolve(String sender, String signal, String context) {
        if (sender.equals("FrameAddIgnore") && signal.equals("Exit")) {
            showList();

            if (context.equals("After OK")) {
                selected = TextInputScreen.instance.getText();
                TextInputScreen.close();
                frame.dispatchString("Exit", "After Add");
            } else {
                TextInputScreen.close();
                frame.dispatchString("Exit", "After Close");
            }
        }
        return 0;
    }

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        if (label.equals("Close")) {
            frame.dispatchString("Exit", "After Close");
            return;
        }

        if (label.equals("Add")) {
            TextInputScreen.show(this, "FrameAddIgnore", "Add Ignore", "");
            return;
        }

        if (label.equals("Remove")) {
            // With no buddy list or no selected row (index below 0), Remove exits as a plain close
            // and leaves selected unchanged.
            int index = list.selectedIndex;
            if (Main.session.buddyList == null || index < 0) {
                frame.dispatchString("Exit", "After Close");
                return;
            }
            if (Main.session.buddyList.ignoredNames == null) {
                return;
            }
            String name = list.getEntry(index).content;
            if (d != null) {
                selected = name;
                frame.dispatchString("Exit", "After Remove");
            } else {
                selected = "";
                frame.dispatchString("Exit", "After Close");
            }
        }
    }

    public final void keyPressed(int keyCode) {
        Main.resetBacklightTimer();
        list.handleKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.resetBacklightTimer();
        list.handleKeyReleased(keyCode);
    }

    public final void pointerPressed(int x, int y) {
        Main.resetBacklightTimer();
        list.handlePointer(x, y);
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

    public static FriendIgnoreScreen instance = null;

    /**
     * The instance and its registry outlive earlier opens, so clearing before adding leaves the
     * latest caller as the only resolver.
     */
    public static void open(Object resolver) {
        if (instance == null) {
            instance = new FriendIgnoreScreen();
        }
        instance.frame.clear();
        instance.frame.add(resolver);
        instance.showList();
    }

    /**
     * dispose nulls the registry, the commands and the list, so the instance is dropped here and
     * the next open builds a fresh one.
     */
    public static void close() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

}
