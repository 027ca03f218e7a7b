/*
 * Shows a titled, scrollable list of markup lines whose softkeys depend on a numeric state, and
 * reports choices as "Exit" dispatches to the resolver given to open. The first source line
 * becomes the header and the remaining lines become rows. The targets vector is indexed by the
 * selected row for a private message, and its first element goes to the about notice on Agree.
 * Some commands act directly instead of dispatching: Close in state 5 and Disagree exit the
 * application, and Run GC rewrites memory rows in place.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class InfoCanvas extends Canvas implements CommandListener {
    public CallbackRegistry frame = new CallbackRegistry("FrameInfo");
    private ListPanel list;
    private CommandSet commands;
    private String title;
    /**
     * States 0 and 5 show Close; 2 shows Close and Private Message; 4 shows Agreement and Close; 6
     * shows Close and Run GC. State 7 shows Agree, plus Disagree only while Main.screenState is 1.
     * Any other value shows no softkeys.
     */
    public int state;
    public Vector items;
    /**
     * Set to a single target just before "After Private Message" is dispatched, and reset to null
     * on every open.
     */
    public Vector messageTargets;

    public InfoCanvas() {
        setTitle("Pocketline Yahoo");

        commands = new CommandSet();

        title = "";

        list = new ListPanel(this);
        list.imageStore = Main.imageList;
        list.highlightColor = TextPainter.packRgb(200, 224, 250);
        list.pixelScroll = true;
        list.navKeysEnabled = true;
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
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        if (messageTargets != null) {
            messageTargets.removeAllElements();
            messageTargets = null;
        }
    }

    public final void showNotify() {
        Main.resetBacklightIfCurrent(this);
    }

    public final void hideNotify() {
        Main.holdBacklightIfCurrent(this);
    }

    private void showInfo() {
        Main.showCanvas(this);
    }

    /**
     * The previous commands are removed first so softkeys from the last state do not pile up;
     * state is stored only after the new set is attached.
     */
    private void setState(int newState) {
        commands.removeCommands(this);

        switch (newState) {
            case 2:
                commands.addLabel("Close");
                commands.addLabel("Private Message");
                break;
            case 6:
                commands.addLabel("Close");
                commands.addLabel("Run GC");
                break;
            case 5:
                commands.addLabel("Close");
                break;
            case 4:
                commands.addLabel("Agreement");
                commands.addLabel("Close");
                break;
            case 7:
                commands.addLabel("Agree");
                if (Main.screenState == 1) {
                    commands.addLabel("Disagree");
                }
                break;
            case 0:
                commands.addLabel("Close");
                break;
            default:
                break;
        }

        commands.attachCommands(this, this);
        state = newState;
    }

    public final void paint(Graphics g) {
        int headerHeight = TextPainter.drawHeader(g, title, getWidth());
        list.paintList(g, 0, headerHeight, getWidth(), getHeight() - headerHeight);
    }

    /**
     * Reads state, so it must run after setState. The shared parser's autoSymbols flag is switched
     * off only in state 2 and is set back to true at the end in every state. Rows carry empty
     * content and keep only the parsed layout; skipped lines shift the later rows up.
     */
    private void loadItems(Vector source) {
        MarkupTextParser parser = Main.markupParser;

        if (state == 2) {
            parser.autoSymbols = false;
        }

        list.clearItems();

        if (source != null) {
            int l = source.size();

            for (int i = 0; i < l; i++) {
                String line = (String) source.elementAt(i);

                if (line != null) {
                    // The first line is the header title
                    if (i == 0) {
                        title = line;
                    } else {
                        TextLayout style = parser.parse(line);

                        if (style != null) {
                            list.addItem(-1, "", style);
                        }
                    }
                }
            }
        }

        parser.autoSymbols = true;
        repaint();
    }

    private void sendPrivateMessage() {
        // Example: with row 1 selected and targets {"a","b"}, "b" is copied into messageTargets
        // and dispatched. An out-of-range row, or a null or empty target, does nothing. This
        // requires items to be set.
        int index = list.selectedIndex;
        if (index >= 0 && index < items.size()) {
            String target = (String) items.elementAt(index);
            if (target != null && target.length() > 0) {
                messageTargets = new Vector();
                messageTargets.addElement(target);
                frame.dispatchString("Exit", "After Private Message");
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        if (label.equals("Close")) {
            if (state == 5) {
                Main.exitApplication(false, false);
            } else {
                frame.dispatchString("Exit", "After Close");
            }
        } else if (label.equals("Private Message")) {
            sendPrivateMessage();
        } else if (label.equals("Run GC")) {
            Utils.collectGarbage();
            // Integer division truncates to whole kilobytes; for example, 1,048,575 bytes shows as
            // 1023 KB.
            long freeKb = Runtime.getRuntime().freeMemory() / 1024;
            long totalKb = Runtime.getRuntime().totalMemory() / 1024;

            // Rows 5 and 6 of the displayed content get new layouts in place, so this command
            // expects state-6 content to have rows at those positions.
            StyledText so = list.getEntry(5);
            so.style = Main.markupParser.parse("<blue>Max Memory: <black>" + totalKb + " KB");

            so = list.getEntry(6);
            so.style = Main.markupParser.parse("<blue>Free Memory: <black>" + freeKb + " KB");

            repaint();
        } else if (label.equals("Agreement")) {
            Notifications.showAgreement(this, frame.get(0));
        } else if (label.equals("Agree")) {
            // While screenState is 1, Agree saves settings, moves screenState to 2 and exits.
            // Otherwise, a non-null first target is passed to the about notice and no exit is
            // dispatched; the canvas exits only when there is no such target.
            if (Main.screenState == 1) {
                Main.saveSettings(true, false);
                Main.screenState = 2;
                frame.dispatchString("Exit", "After Agree");
            } else {
                boolean shown = false;
                if (items != null && items.size() > 0) {
                    Object back = items.elementAt(0);
                    if (back != null) {
                        Notifications.showAbout(back);
                        shown = true;
                    }
                }
                if (!shown) {
                    frame.dispatchString("Exit", "After Agree");
                }
            }
        } else if (label.equals("Disagree")) {
            Main.exitApplication(false, false);
        }
    }

    public final void keyPressed(int keyCode) {
        Main.resetBacklightTimer();

        // The 5 key and every non-fire key go to the list. Only a fire action from another key
        // sends a private message, and only in state 2.
        if (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) != Canvas.FIRE) {
            list.handleKeyPressed(keyCode);
        } else {
            if (state == 2) {
                sendPrivateMessage();
            }
        }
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

    public static InfoCanvas instance = null;

    /**
     * setState must come before loadItems, which reads state. messageTargets is cleared so that a
     * target from an earlier open is not reused.
     */
    public static void open(Object resolver, int state, Vector source, Vector targets) {
        if (instance == null) {
            instance = new InfoCanvas();
        }
        instance.frame.clear();
        instance.frame.add(resolver);
        instance.setState(state);
        instance.loadItems(source);
        instance.items = targets;
        instance.messageTargets = null;
        instance.showInfo();
    }

    public static void close() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

}
