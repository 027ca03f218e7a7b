/*
 * Shows one shared form of seven numeric notification fields, filled from MultimediaSettings and
 * written back only on Save. The static show creates the instance on first use, points its
 * callback registry at the caller and displays it. commandAction then saves, refills the fields
 * with defaults, or reports Exit to that caller with an After Save or After Cancel reason. The
 * static dispose releases the instance, so the next show builds a fresh one.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NotifySettingForm extends Form implements CommandListener {
	private CommandSet buttonBar;
	private TextField[] fields;
	private CommandSet[] fieldButtons;
	private MultimediaSettings settings;
	/**
	 * Receives the Exit events. show clears it and adds the current caller, so only the most
	 * recent caller is notified.
	 */
	public CallbackRegistry frame = new CallbackRegistry("FrameSettingMultimedia");
	private static NotifySettingForm instance;

	private NotifySettingForm(MultimediaSettings settings) {
		super(settings.title);
		this.settings = settings;
		String[] labels = {"Friend Online", "Friend Offline", "Chat Buzz", "Chat Message", "Conference Message", "Notify Message", "Network Disconnect"};
		// Mode 0 allows three digits per field and any other mode eight, which matches the save
		// bounds of 100 and 3600000.
		if (this.settings.mode == 0) {
			this.fields = new TextField[7];
			this.fieldButtons = new CommandSet[7];
			for (int i = 0; i < 7; i++) {
				this.fields[i] = new TextField(labels[i], null, 3, TextField.NUMERIC);
				this.append(this.fields[i]);
			}
		} else {
			this.fields = new TextField[7];
			for (int i = 0; i < 7; i++) {
				this.fields[i] = new TextField(labels[i], null, 8, TextField.NUMERIC);
				this.append(this.fields[i]);
			}
		}
		// The loaded array is kept locally before resetValues runs, and that array is what fills
		// the fields.
		int[] values = MultimediaSettings.loadValues(this.settings);
		MultimediaSettings.resetValues(this.settings);
		this.fillFields(values);
		this.buttonBar = new CommandSet();
		this.buttonBar.addLabel("Save");
		this.buttonBar.addLabel("Default Setting");
		this.buttonBar.addLabel("Cancel");
		// commandAction matches commands by label, so these strings must stay identical to the
		// ones compared there.
		this.buttonBar.attachCommands(this, this);
	}

	private void releaseResources() {
		if (this.frame != null) {
			this.frame.dispose();
			this.frame = null;
		}
		if (this.buttonBar != null) {
			this.buttonBar.dispose();
			this.buttonBar = null;
		}
		if (this.fieldButtons != null) {
			int length = this.fieldButtons.length;
			for (int i = 0; i < length; i++) {
				if (this.fieldButtons[i] != null) {
					this.fieldButtons[i].dispose();
					this.fieldButtons[i] = null;
				}
			}
		}
		this.fields = null;
		this.fieldButtons = null;
	}

	private void showSelf() {
		Main.showForm(this);
	}

	private void fillFields(int[] values) {
		if (this.settings.mode == 0) {
			for (int i = 0; i < 7; i++) {
				this.fields[i].setString(String.valueOf(values[i]));
			}
			return;
		}
		for (int i = 0; i < 7; i++) {
			this.fields[i].setString(String.valueOf(values[i]));
		}
	}

	private void saveValues() {
		int[] values = new int[7];
		if (this.settings.mode == 0) {
			for (int i = 0; i < 7; i++) {
				// parseIntOr turns empty or non-numeric text into 0 before clamping, so "abc" is
				// saved as 0.
				values[i] = Utils.parseIntOr(this.fields[i].getString(), 0);
				values[i] = Utils.clamp(values[i], 0, 100);
			}
			MultimediaSettings.storeValues(this.settings, values);
			return;
		}
		for (int i = 0; i < 7; i++) {
			values[i] = Utils.parseIntOr(this.fields[i].getString(), 0);
			values[i] = Utils.clamp(values[i], 0, 3600000);
		}
		MultimediaSettings.storeValues(this.settings, values);
	}

	public final void commandAction(Command command, Displayable displayable) {
		String label;
		if ((label = command.getLabel()).equals("Cancel")) {
			this.frame.dispatchString("Exit", "After Cancel");
			return;
		}
		if (label.equals("Save")) {
			this.saveValues();
			this.frame.dispatchString("Exit", "After Save");
			return;
		}
		if (label.equals("Default Setting")) {
			// This only refills the fields and does not call storeValues; nothing is stored until
			// the user chooses Save.
			int[] values = MultimediaSettings.loadDefaultValues(this.settings.mode);
			MultimediaSettings.resetDefaultValues(this.settings.mode);
			this.fillFields(values);
		}
	}

	public static void show(Object source, MultimediaSettings settings) {
		// Later calls reuse the existing instance, so the settings argument is ignored until
		// dispose has run.
		if (instance == null) {
			instance = new NotifySettingForm(settings);
		}
		instance.frame.clear();
		instance.frame.add(source);
		instance.showSelf();
	}

	public static void dispose() {
		if (instance != null) {
			instance.releaseResources();
			instance = null;
		}
	}
}
