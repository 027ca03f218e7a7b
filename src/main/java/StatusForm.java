/*
 * Edits the user's presence: a custom message, a busy flag and one of twelve status choices. All
 * three are loaded from Main when the form is shown and written back to Main only on OK.
 * loadStatus and saveStatus translate between chooser positions and the status codes held in Main,
 * so the two mappings must stay inverse. Cancel dispatches "After Cancel" without touching Main.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class StatusForm extends Form implements CommandListener {
    public CallbackRegistry frame = new CallbackRegistry("FrameStatus");
    private CommandSet commands;
    private ChoiceGroup statusChoices;
    private TextField messageField = new TextField("Custom Message", "", 255, TextField.ANY);
    private ChoiceGroup busyChoice;

    public StatusForm() {
        super("Set Status");

        commands = new CommandSet();

        Image availableIcon = Main.imageList.getImage(88);
        Image invisibleIcon = Main.imageList.getImage(90);
        Image awayIcon = Main.imageList.getImage(91);
        Image busyIcon = Main.imageList.getImage(92);

        // Labels and images are parallel arrays: positions 0 and 1 use the available icon, 2 the
        // invisible icon, 3 the away icon, and 4 to 11 the busy icon.
        String[] labels = new String[]{
            "Custom Message",
            "Available",
            "Invisible",
            "Be Right Back",
            "Busy",
            "Not At Home",
            "Not At My Desk",
            "Not In The Office",
            "On The Phone",
            "On Vacation",
            "Out To Lunch",
            "Stepped Out"
        };

        Image[] images = new Image[]{
            availableIcon, availableIcon, invisibleIcon, awayIcon,
            busyIcon, busyIcon, busyIcon, busyIcon, busyIcon, busyIcon, busyIcon, busyIcon
        };

        String[] busyLabels = new String[]{"Busy"};

        statusChoices = new ChoiceGroup(null, Choice.EXCLUSIVE, labels, images);
        busyChoice = new ChoiceGroup(null, Choice.MULTIPLE, busyLabels, null);

        append(messageField);
        append(busyChoice);
        append(statusChoices);

        commands.addLabel("OK");
        commands.addLabel("Cancel");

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
        statusChoices = null;
        messageField = null;
        busyChoice = null;
    }

    private void showStatus() {
        loadStatus();
        Main.showForm(this);
    }

    /**
     * Maps chooser position to status code: 0 becomes 99, 1 becomes 0, 2 becomes 12, and 3 to 11
     * become 1 to 9. For example, "Busy" at position 4 becomes 2. Any other index, including -1
     * when nothing is selected, falls back to 0.
     */
    private void saveStatus() {
        int selectedStatus = statusChoices.getSelectedIndex();

        if (selectedStatus == 0) {
            selectedStatus = 99;
        } else if (selectedStatus == 1) {
            selectedStatus = 0;
        } else if (selectedStatus == 2) {
            selectedStatus = 12;
        } else if (selectedStatus >= 3 && selectedStatus <= 11) {
            selectedStatus -= 2;
        } else {
            selectedStatus = 0;
        }

        // Set on every OK, even when nothing was changed.
        Main.identityChanged = true;
        Main.status = selectedStatus;
        Main.statusText = messageField.getString();
        // The busy group has a single entry, so position 0 is its whole state.
        Main.busy = busyChoice.isSelected(0);
    }

    /**
     * Inverse of saveStatus: 99 selects 0, 0 selects 1, 12 selects 2, and 1 to 9 add two, so code
     * 2 selects position 4. Any unknown code selects the custom message entry at position 0.
     */
    private void loadStatus() {
        int st = Main.status;

        if (st == 99) {
            st = 0;
        } else if (st == 0) {
            st = 1;
        } else if (st == 12) {
            st = 2;
        } else if (st >= 1 && st <= 9) {
            st += 2;
        } else {
            st = 0;
        }

        statusChoices.setSelectedIndex(st, true);
        messageField.setString(Main.statusText);
        busyChoice.setSelectedIndex(0, Main.busy);
    }

    public final void commandAction(Command cmd, Displayable d) {
        String label = cmd.getLabel();

        if (label.equals("Cancel")) {
            frame.dispatchString("Exit", "After Cancel");
        } else if (label.equals("OK")) {
            saveStatus();
            frame.dispatchString("Exit", "After OK");
        }
    }

    public static StatusForm instance = null;

    /**
     * The instance is reused; clearing the registry leaves the newest caller as the only resolver.
     */
    public static void open(Object resolver) {
        if (instance == null) {
            instance = new StatusForm();
        }
        instance.frame.clear();
        instance.frame.add(resolver);
        instance.showStatus();
    }

    public static void close() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

}
