/*
 * Edits the connection, time, message-limit, keyboard and on/off options held in static fields of
 * Main, and opens sub-forms for font, sound, vibrate, light and help. Each show copies Main's
 * values into the widgets; Save copies them back and marks the form dirty. applyChanges persists
 * through Main.saveSettings only while dirty, and resolve also marks the form dirty when a
 * sub-form reports a saved result. The outcome leaves through the callback registry as an "Exit"
 * event with "After Save" or "After Cancel".
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * One shared instance is created lazily by show and reused until dispose.
 */
public final class SettingForm extends Form implements CommandListener, ItemCommandListener, Resolver
{
    private CommandSet commandMenu;
    private CommandSet checkDateMenu;
    private TextField yahooServer = new TextField("Yahoo Server", "", 255, TextField.ANY);
    private TextField yahooPort = new TextField("Yahoo Port", "", 5, TextField.NUMERIC);
    /**
     * Also carries the item command "Check Date" attached in the constructor.
     */
    private TextField timeFixed = new TextField("Time Fixed", "", 3, TextField.NUMERIC);
    private TextField yahooGmtFixed = new TextField("Yahoo GMT Fixed", "", 3, TextField.NUMERIC);
    private TextField chatMaxMessage = new TextField("Chat Max Message", "", 4, TextField.NUMERIC);
    private TextField conferenceMaxMessage = new TextField("Conference Max Message", "", 4, TextField.NUMERIC);
    private ChoiceGroup keyboardLayout;
    private ChoiceGroup systemOptions;
    /**
     * True while a change still needs persisting: set by saveSettings and by sub-form results in
     * resolve, cleared once applyChanges has saved.
     */
    private boolean dirty = false;

    public CallbackRegistry frame = new CallbackRegistry("FrameSetting");
    private static SettingForm instance = null;

    public SettingForm() {
        super("Setting");

        this.append(this.yahooServer);
        this.append(this.yahooPort);
        this.append(this.timeFixed);
        this.append(this.yahooGmtFixed);
        this.append(this.chatMaxMessage);
        this.append(this.conferenceMaxMessage);

        // The chosen position is stored as Main.keyboardLayout, so this order must stay fixed.
        String[] layoutItems = {"Symbian", "Motorola", "Sony Ericson", "Nokia Java"};
        // Each position here is the index used by loadSettings, setDefaults and saveSettings, so
        // reordering entries changes which Main flag a checkbox controls.
        String[] optionItems = {
                "Auto Connect", "Show Offline", "Ignore not Friend",
                "Format Chat", "Clear Chat On Close", "Generic Light",
                "Generic Insert Text", "Generic Keyboard", "Sound Enabled",
                "Vibrate Enabled", "Light Enabled"
        };

        this.keyboardLayout = new ChoiceGroup("Keyboard Layout:", Choice.EXCLUSIVE, layoutItems, null);
        this.systemOptions = new ChoiceGroup("System:", Choice.MULTIPLE, optionItems, null);

        this.append(this.keyboardLayout);
        this.append(this.systemOptions);

        // These labels are matched by exact string in commandAction, so each must stay identical
        // in both places.
        this.commandMenu = new CommandSet();
        this.commandMenu.addLabel("Save");
        this.commandMenu.addLabel("Cancel");
        this.commandMenu.addLabel("Default Setting");
        this.commandMenu.addLabel("Font Setting");
        this.commandMenu.addLabel("Sound Settting");
        this.commandMenu.addLabel("Vibrate Settting");
        this.commandMenu.addLabel("Light Settting");
        this.commandMenu.addLabel("Help");
        this.commandMenu.attachCommands(this, this);

        // A separate command set bound only to the timeFixed field and handled by the item
        // commandAction.
        this.checkDateMenu = new CommandSet();
        this.checkDateMenu.addLabel("Check Date");
        this.checkDateMenu.attachItemCommands(this.timeFixed, this);
    }

    /**
     * Disposes the registry and both command sets; called only from dispose.
     */
    private void release() {
        if (this.frame != null) {
            this.frame.dispose();
            this.frame = null;
        }
        if (this.commandMenu != null) {
            this.commandMenu.dispose();
            this.commandMenu = null;
        }
        if (this.checkDateMenu != null) {
            this.checkDateMenu.dispose();
            this.checkDateMenu = null;
        }
    }

    private void back() {
        Main.showForm(this);
    }

    /**
     * Overwrites every widget from Main, so edits left unsaved from a previous visit are discarded
     * each time show runs. Index 0, "Auto Connect", reflects Main.autoLogin and index 5, "Generic
     * Light", reflects Main.backlightEnabled.
     */
    private void loadSettings() {
        this.yahooServer.setString(Main.serverHost);
        this.yahooPort.setString(String.valueOf(Main.serverPort));
        this.timeFixed.setString(String.valueOf(Main.timeFixed));
        this.yahooGmtFixed.setString(String.valueOf(Main.yahooGmtFixed));
        this.keyboardLayout.setSelectedIndex(Main.keyboardLayout, true);
        this.chatMaxMessage.setString(String.valueOf(Main.chatMaxMessage));
        this.conferenceMaxMessage.setString(String.valueOf(Main.conferenceMaxMessage));
        this.systemOptions.setSelectedIndex(0, Main.autoLogin);
        this.systemOptions.setSelectedIndex(1, Main.showOffline);
        this.systemOptions.setSelectedIndex(2, Main.ignoreNotFriend);
        this.systemOptions.setSelectedIndex(3, Main.formatChat);
        this.systemOptions.setSelectedIndex(4, Main.clearChatOnClose);
        this.systemOptions.setSelectedIndex(5, Main.backlightEnabled);
        this.systemOptions.setSelectedIndex(6, Main.genericInsertText);
        this.systemOptions.setSelectedIndex(7, Main.genericKeyboard);
        this.systemOptions.setSelectedIndex(8, Main.soundEnabled);
        this.systemOptions.setSelectedIndex(9, Main.vibrateEnabled);
        this.systemOptions.setSelectedIndex(10, Main.lightEnabled);
    }

    /**
     * Changes only the widgets; nothing reaches Main or storage until Save.
     */
    private void setDefaults() {
        this.yahooServer.setString("cs101.msg.sp1.yahoo.com");
        this.yahooPort.setString("5050");
        this.timeFixed.setString("0");
        this.yahooGmtFixed.setString("0");
        this.keyboardLayout.setSelectedIndex(0, true);
        this.chatMaxMessage.setString("30");
        this.conferenceMaxMessage.setString("50");
        this.systemOptions.setSelectedIndex(0, false);
        this.systemOptions.setSelectedIndex(1, true);
        this.systemOptions.setSelectedIndex(2, false);
        this.systemOptions.setSelectedIndex(3, true);
        this.systemOptions.setSelectedIndex(4, false);
        this.systemOptions.setSelectedIndex(5, false);
        this.systemOptions.setSelectedIndex(6, false);
        this.systemOptions.setSelectedIndex(7, false);
        this.systemOptions.setSelectedIndex(8, true);
        this.systemOptions.setSelectedIndex(9, true);
        this.systemOptions.setSelectedIndex(10, false);
    }

    /**
     * Copies the widgets into Main, passing each number through Utils.parseIntOr with the same
     * fallbacks setDefaults uses (5050, 0, 0, 30, 50). It also resets Main.settings.colorIndex to
     * 0 and marks the form dirty, but persists nothing itself.
     */
    private void saveSettings() {
        Main.serverHost = this.yahooServer.getString();
        Main.serverPort = Utils.parseIntOr(this.yahooPort.getString(), 5050);
        Main.timeFixed = Utils.parseIntOr(this.timeFixed.getString(), 0);
        Main.yahooGmtFixed = Utils.parseIntOr(this.yahooGmtFixed.getString(), 0);
        Main.keyboardLayout = this.keyboardLayout.getSelectedIndex();
        Main.chatMaxMessage = Utils.parseIntOr(this.chatMaxMessage.getString(), 30);
        Main.conferenceMaxMessage = Utils.parseIntOr(this.conferenceMaxMessage.getString(), 50);

        Main.autoLogin = this.systemOptions.isSelected(0);
        Main.showOffline = this.systemOptions.isSelected(1);
        Main.ignoreNotFriend = this.systemOptions.isSelected(2);
        Main.formatChat = this.systemOptions.isSelected(3);
        Main.clearChatOnClose = this.systemOptions.isSelected(4);
        Main.backlightEnabled = this.systemOptions.isSelected(5);
        Main.genericInsertText = this.systemOptions.isSelected(6);
        Main.genericKeyboard = this.systemOptions.isSelected(7);
        Main.soundEnabled = this.systemOptions.isSelected(8);
        Main.vibrateEnabled = this.systemOptions.isSelected(9);
        Main.lightEnabled = this.systemOptions.isSelected(10);

        Main.settings.colorIndex = 0;
        this.dirty = true;
    }

    /**
     * Persists with Main.saveSettings(false, true) only when dirty, then clears the flag so a
     * second call writes nothing.
     */
    private void applyChanges() {
        if (!this.dirty) {
            return;
        }
        Main.saveSettings(false, true);
        this.dirty = false;
    }

    /**
     * Writes the parsed number back so the field shows exactly the offset used, then shows the
     * current time with that offset in an alert that stays until dismissed.
     */
    private void showCheckDate() {
        int gmtOffsetHours = Utils.parseIntOr(this.timeFixed.getString(), 0);
        this.timeFixed.setString(String.valueOf(gmtOffsetHours));

        Alert alert = new Alert("Check Date");
        alert.setString(new StringBuffer("Current Date\n")
                .append(DateTimeFormat.format(System.currentTimeMillis(), gmtOffsetHours, 18))
                .toString());
        alert.setTimeout(Alert.FOREVER);
        Main.showAlert(alert);
    }

    /**
     * Handles "Exit" events from the font, notification and help sub-forms; each branch first
     * shows this form again and then hides or disposes the sub-form. Other sources and events are
     * ignored, and the result is always 0.
     */
    public final int resolve(String source, String eventName, String data) {
        if (source.equals("FrameFontSetting") && eventName.equals("Exit")) {
            // Only an OK result adopts the font form's settings into Main.settings, marks the form
            // dirty and, when a buddy list exists, applies them to its entries.
            if (data.equals("After OK")) {
                this.dirty = true;
                Main.settings = FontSettingForm.instance.settings;
                if (Main.session.buddyList != null) {
                    Main.session.buddyList.applyToEntries(Main.settings);
                }
            }
            this.back();
            FontSettingForm.hide();
        } else if (source.equals("FrameSettingMultimedia") && eventName.equals("Exit")) {
            // Only a saved result marks the form dirty, so the next Save or Cancel persists it.
            if (data.equals("After Save")) {
                this.dirty = true;
            }
            this.back();
            NotifySettingForm.dispose();
        } else if (source.equals("FrameHelp") && eventName.equals("Exit")) {
            this.back();
            HelpForm.close();
        }
        return 0;
    }

    /**
     * Cancel does not copy the widgets into Main but still calls applyChanges, so changes already
     * accepted from sub-forms are persisted while field edits are dropped; Save copies, persists
     * and reports "After Save".
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("Cancel")) {
            this.applyChanges();
            this.frame.dispatchString("Exit", "After Cancel");
        } else if (label.equals("Save")) {
            this.saveSettings();
            this.applyChanges();
            this.frame.dispatchString("Exit", "After Save");
        } else if (label.equals("Default Setting")) {
            this.setDefaults();
        } else if (label.equals("Font Setting")) {
            FontSettingForm.show(this, Main.settings);
        } else if (label.equals("Sound Settting")) {
            // Sound, vibrate and light share one form, each opened with its own profile from Main.
            NotifySettingForm.show(this, Main.soundProfile);
        } else if (label.equals("Vibrate Settting")) {
            NotifySettingForm.show(this, Main.vibrateProfile);
        } else if (label.equals("Light Settting")) {
            NotifySettingForm.show(this, Main.lightProfile);
        } else if (label.equals("Help")) {
            HelpForm.open(this);
        }
    }

    /**
     * Handles commands on the timeFixed field; only "Check Date" is attached there.
     */
    public final void commandAction(Command command, Item item) {
        String label = command.getLabel();
        if (label.equals("Check Date")) {
            this.showCheckDate();
        }
    }

    /**
     * Creates the shared form on first use, makes parent the only receiver of its events, reloads
     * the widgets from Main and displays it.
     */
    public static void show(Object parent) {
        if (instance == null) {
            instance = new SettingForm();
        }
        instance.frame.clear();
        instance.frame.add(parent);
        instance.loadSettings();
        instance.back();
    }

    /**
     * Releases the command sets and registry and drops the shared instance, so the next show
     * builds a fresh form.
     */
    public static void dispose() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
