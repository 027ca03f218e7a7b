/*
 * Shows a friend's ID read-only with an Online or Permanently Offline choice, and returns the
 * result through the public friendId and permanentlyOffline fields. open stores the caller's
 * values before showStealth copies them into the widgets. OK copies the widget values back before
 * dispatching "After OK". Close dispatches "After Close" and leaves the fields as they were
 * opened.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class StealthFriendForm extends Form implements CommandListener {
    public CallbackRegistry frame = new CallbackRegistry("FrameFriendStealth");
    private CommandSet commands;
    /**
     * Because the field is uneditable, the ID read back on OK is the one passed to open.
     */
    private TextField idField = new TextField("Friend ID", "", 255, TextField.UNEDITABLE);
    private ChoiceGroup statusChoice;
    public String friendId = "";
    public boolean permanentlyOffline = false;

    public StealthFriendForm() {
        super("Stealth Friend");

        commands = new CommandSet();

        append(idField);

        String[] labels = new String[]{
            "Online",
            "Permanently Offline"
        };

        statusChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, labels, null);

        append(statusChoice);

        commands.addLabel("OK");
        commands.addLabel("Close");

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

        idField = null;
        statusChoice = null;
    }

    private void showStealth() {
        idField.setString(friendId);

        if (!permanentlyOffline) {
            statusChoice.setSelectedIndex(0, true);
        } else {
            statusChoice.setSelectedIndex(1, true);
        }

        Main.showForm(this);
    }

    private void readForm() {
        friendId = idField.getString();
        // Position 1 is "Permanently Offline"; any other index, including -1 with no selection,
        // reads as online.
        permanentlyOffline = (statusChoice.getSelectedIndex() == 1);
    }

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        if (label.equals("Close")) {
            frame.dispatchString("Exit", "After Close");
        } else if (label.equals("OK")) {
            readForm();
            frame.dispatchString("Exit", "After OK");
        }
    }

    public static StealthFriendForm instance = null;

    /**
     * The instance is reused, and clearing the registry first means only this resolver receives
     * the exit. The fields must be set before showStealth, which reads them.
     */
    public static void open(Object resolver, String friend, boolean permanent) {
        if (instance == null) {
            instance = new StealthFriendForm();
        }

        instance.frame.clear();
        instance.frame.add(resolver);

        instance.friendId = friend;
        instance.permanentlyOffline = permanent;

        instance.showStealth();
    }

    public static void close() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

}
