/**
 * Moves the app's global settings between static fields of Main and two SettingStore records, one
 * for login identity and one for preferences, each value under a fixed numeric string key. Each
 * load method opens its store, copies its values into Main with a default for a missing key, and
 * releases the store; each save method writes the fields, calls save, then releases. A field's key
 * must match in load and save, or the saved value is lost. Sound, vibration, light and font
 * profiles are stored as strings through their serialize and deserialize methods. resetIdentity
 * sets the same values a load from an empty identity store gives.
 */
public final class Settings {
    public static void loadIdentity() {
        SettingStore store;
        (store = new SettingStore("dbid")).load();
        Main.storedVersion = store.getString("0", "");
        Main.loginId = store.getString("2", "");
        Main.password = store.getString("3", "");
        Main.status = 99;
        Main.statusText = "Using Talkpad Yahoo 2.2.0 (freeware) www.talkpad.example";
        Main.busy = false;
        store.release();
    }

    public static void resetIdentity() {
        Main.storedVersion = "";
        Main.loginId = "";
        Main.password = "";
        Main.status = 99;
        Main.statusText = "Using Talkpad Yahoo 2.2.0 (freeware) www.talkpad.example";
        Main.busy = false;
    }

    public static void loadSettings() {
        SettingStore store;
        (store = new SettingStore("dbset")).load();
        Main.serverHost = store.getString("9", "mcs.msg.yahoo.com");
        Main.serverPort = store.getInt("10", 5050);
        Main.timeFixed = store.getInt("13", 0);
        Main.yahooGmtFixed = store.getInt("14", 0);
        Main.keyboardLayout = store.getInt("15", 0);
        Main.chatMaxMessage = store.getInt("16", 30);
        Main.conferenceMaxMessage = store.getInt("17", 50);
        Main.autoLogin = store.getBoolean("18", false);
        Main.showOffline = store.getBoolean("19", true);
        Main.ignoreNotFriend = store.getBoolean("20", false);
        Main.formatChat = store.getBoolean("21", true);
        Main.clearChatOnClose = store.getBoolean("22", false);
        Main.backlightEnabled = store.getBoolean("23", false);
        Main.genericInsertText = store.getBoolean("24", false);
        Main.genericKeyboard = store.getBoolean("241", false);
        Main.soundEnabled = store.getBoolean("25", true);
        Main.vibrateEnabled = store.getBoolean("26", true);
        Main.lightEnabled = store.getBoolean("27", false);
        Main.soundProfile = MultimediaSettings.deserialize(0, store.getString("28", ""));
        Main.vibrateProfile = MultimediaSettings.deserialize(1, store.getString("29", ""));
        Main.lightProfile = MultimediaSettings.deserialize(2, store.getString("30", ""));
        Main.settings = FontSettings.deserialize(store.getString("31", ""));
        store.release();
    }

    public static void saveIdentity() {
        SettingStore store;
        (store = new SettingStore("dbid")).setString("0", "2.2.0 (freeware)");
        store.setString("2", Main.loginId);
        store.setString("3", Main.password);
        store.setInt("6", Main.status);
        store.save();
        store.release();
    }

    public static void saveSettings() {
        SettingStore store;
        (store = new SettingStore("dbset")).setString("9", Main.serverHost);
        store.setInt("10", Main.serverPort);
        store.setInt("13", Main.timeFixed);
        store.setInt("14", Main.yahooGmtFixed);
        store.setInt("15", Main.keyboardLayout);
        store.setInt("16", Main.chatMaxMessage);
        store.setInt("17", Main.conferenceMaxMessage);
        store.setBoolean("18", Main.autoLogin);
        store.setBoolean("19", Main.showOffline);
        store.setBoolean("20", Main.ignoreNotFriend);
        store.setBoolean("21", Main.formatChat);
        store.setBoolean("22", Main.clearChatOnClose);
        store.setBoolean("23", Main.backlightEnabled);
        store.setBoolean("24", Main.genericInsertText);
        store.setBoolean("241", Main.genericKeyboard);
        store.setBoolean("25", Main.soundEnabled);
        store.setBoolean("26", Main.vibrateEnabled);
        store.setBoolean("27", Main.lightEnabled);
        store.setString("28", MultimediaSettings.serialize(Main.soundProfile));
        store.setString("29", MultimediaSettings.serialize(Main.vibrateProfile));
        store.setString("30", MultimediaSettings.serialize(Main.lightProfile));
        store.setString("31", FontSettings.serialize(Main.settings));
        store.save();
        store.release();
    }
}
