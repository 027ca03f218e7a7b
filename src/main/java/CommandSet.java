/*
 * Collects command labels, then turns them into LCDUI Command objects on a screen or an item,
 * remembering each created command so it can be removed later. Callers add labels in order with
 * addLabel, then call attachCommands or attachItemCommands; for screens, a label's position
 * decides its Command type and priority according to Main.keyboardLayout. removeCommands detaches
 * the remembered commands and empties both lists, so labels must be added again before the next
 * attach. dispose leaves both lists null, ending use of the set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

// Command map, store commands and label list
public final class CommandSet {

    // attached command objects
    private Vector commands = new Vector();

    // labels to add
    private Vector labels = new Vector();

    // Constructor
    public CommandSet() {
    }

    // Add new item name
    public final void addLabel(String label) {
        labels.addElement(label);
    }

    // Clear all item
    private void clearLists() {
        commands.removeAllElements();
        labels.removeAllElements();
    }

    // Dispose resource
    public final void dispose() {
        if (commands != null) {
            commands.removeAllElements();
            commands = null;
        }
        if (labels != null) {
            labels.removeAllElements();
            labels = null;
        }
    }

    // Remove attached commands from form
    public final void removeCommands(Displayable ui) {
        if (commands != null) {
            for (int i = 0, iMax = commands.size(); i < iMax; i++) {
                ui.removeCommand((Command) commands.elementAt(i));
            }
        }
        clearLists();
    }

    // Attach command from the list
    public final void attachCommands(Displayable ui, CommandListener cl) {
        // Priority counter for OK commands; CANCEL commands are always given priority 0.
        int priority = 0;
        int size = labels.size();
        int max = Main.keyboardLayout;
        if (size > 0) {
            // Layout 0: the first label becomes CANCEL and the rest become OK with priorities 0,
            // 1, and so on. For the labels Add, Close this makes Add the CANCEL command and Close
            // OK with priority 0.
            if (max == 0) {
                if (size > 0) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(0), Command.CANCEL, 0);
                }
                for (int i = 1, iMax = size; i < iMax; i++) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(i), Command.OK, priority++);

                }
            }
            else if (max == 1) {
                // Layout 1: the second label is CANCEL, the first is OK with priority 0, and
                // labels from the third on get OK priorities 1, 2, and so on. For Add, Close this
                // gives Close as CANCEL and Add as OK.
                if (size > 1) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(1), Command.CANCEL, 0);
                }
                if (size > 0) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(0), Command.OK, 0);
                    priority++;
                }

                for (int i = 2, iMax = size; i < iMax; i++) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(i), Command.OK, priority++);
                }
            }
            else if (max == 2) {
                // Layouts 2 and 3 are handled the same way: every label but the last becomes OK
                // with priorities from 0 upward, and the last label becomes CANCEL. Any other
                // layout value adds no commands, but the listener is still set.
                for (int i = 0, iMax = size - 1; i < iMax; i++) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(i), Command.OK, priority++);
                }
                if (size > 0) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(size - 1), Command.CANCEL, 0);
                }
            }
            else if (max == 3) {
                for (int i = 0, iMax = size - 1; i < iMax; i++) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(i), Command.OK, priority++);
                }
                if (size > 0) {
                    CommandSet.addCommand(commands, ui, (String) labels.elementAt(size - 1), Command.CANCEL, 0);
                }
            }
        }

        // attach listener
        if (cl != null) {
            ui.setCommandListener(cl);
        }
    }

    // Attach command from the list
    public final void attachItemCommands(Item ui, ItemCommandListener cl) {
        // Ignores the keyboard layout: each label becomes an OK command whose priority is its
        // position, so labels A, B get priorities 0 and 1. Calling this again without
        // removeCommands adds a second copy of every command.
        for (int i = 0, iMax = labels.size(); i < iMax; i++) {
            String label = (String) labels.elementAt(i);
            Command cmd = new Command(label, Command.OK, i);
            commands.addElement(cmd);

            // append to UI
            ui.addCommand(cmd);
        }

        // attach listener
        if (cl != null) {
            ui.setItemCommandListener(cl);
        }
    }

    // Add command helper method
    private static void addCommand(Vector commands, Displayable ui, String label, int cmdType, int cmdIndex) {
        // Recording the command here is what lets removeCommands detach it later.
        Command cmd = new Command(label, cmdType, cmdIndex);
        commands.addElement(cmd);
        ui.addCommand(cmd);
    }
}
