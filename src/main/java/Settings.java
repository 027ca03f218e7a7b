public final class Settings {
    public static void loadIdentity() {
        SettingStore2 store;
        (store = new SettingStore2("dbid")).load();
        Main.userName = store.getString("0", "");
        Main.loginId = store.getString("2", "");
        Main.password = store.getString("3", "");
        Main.lastError = 99;
        Main.statusText = "Using Talkpad Yahoo 2.2.0 (freeware) www.talkpad.example";
        Main.busy = false;
        store.release();
    }

    public static void resetIdentity() {
        Main.userName = "";
        Main.loginId = "";
        Main.password = "";
        Main.lastError = 99;
        Main.statusText = "Using Talkpad Yahoo 2.2.0 (freeware) www.talkpad.example";
        Main.busy = false;
    }

    public static void loadSettings() {
        SettingStore2 store;
        (store = new SettingStore2("dbset")).load();
        Main.serverHost = store.getString("9", "mcs.msg.yahoo.com");
        Main.pollInterval = store.getInt("10", 5050);
        Main.maxMessages = store.getInt("13", 0);
        Main.maxChatLines = store.getInt("14", 0);
        Main.maxNotifications = store.getInt("15", 0);
        Main.maxFriends = store.getInt("16", 30);
        Main.maxRetries = store.getInt("17", 50);
        Main.autoLogin = store.getBoolean("18", false);
        Main.connected = store.getBoolean("19", true);
        Main.loggedIn = store.getBoolean("20", false);
        Main.reconnecting = store.getBoolean("21", true);
        Main.chatSendAllowed = store.getBoolean("22", false);
        Main.backlightEnabled = store.getBoolean("23", false);
        Main.vibrate = store.getBoolean("24", false);
        Main.usesTextBox = store.getBoolean("241", false);
        Main.soundEnabled = store.getBoolean("25", true);
        Main.muted = store.getBoolean("26", true);
        Main.hasPendingAlert = store.getBoolean("27", false);
        Main.screenStack = MultimediaSettings.deserialize(0, store.getString("28", ""));
        Main.chatScreen = MultimediaSettings.deserialize(1, store.getString("29", ""));
        Main.noticeScreen = MultimediaSettings.deserialize(2, store.getString("30", ""));
        Main.settings = FontSettings.deserialize(store.getString("31", ""));
        store.release();
    }

    public static void saveIdentity() {
        SettingStore2 store;
        (store = new SettingStore2("dbid")).setString("0", "2.2.0 (freeware)");
        store.setString("2", Main.loginId);
        store.setString("3", Main.password);
        store.setInt("6", Main.lastError);
        store.save();
        store.release();
    }

    public static void saveSettings() {
        SettingStore2 store;
        (store = new SettingStore2("dbset")).setString("9", Main.serverHost);
        store.setInt("10", Main.pollInterval);
        store.setInt("13", Main.maxMessages);
        store.setInt("14", Main.maxChatLines);
        store.setInt("15", Main.maxNotifications);
        store.setInt("16", Main.maxFriends);
        store.setInt("17", Main.maxRetries);
        store.setBoolean("18", Main.autoLogin);
        store.setBoolean("19", Main.connected);
        store.setBoolean("20", Main.loggedIn);
        store.setBoolean("21", Main.reconnecting);
        store.setBoolean("22", Main.chatSendAllowed);
        store.setBoolean("23", Main.backlightEnabled);
        store.setBoolean("24", Main.vibrate);
        store.setBoolean("241", Main.usesTextBox);
        store.setBoolean("25", Main.soundEnabled);
        store.setBoolean("26", Main.muted);
        store.setBoolean("27", Main.hasPendingAlert);
        store.setString("28", MultimediaSettings.serialize(Main.screenStack));
        store.setString("29", MultimediaSettings.serialize(Main.chatScreen));
        store.setString("30", MultimediaSettings.serialize(Main.noticeScreen));
        store.setString("31", FontSettings.serialize(Main.settings));
        store.save();
        store.release();
    }
}
