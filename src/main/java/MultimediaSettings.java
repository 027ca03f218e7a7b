// One alert profile: sound volume 0-100 (mode 0), vibrate ms (mode 1) or light ms (mode 2)
// for the seven events, in NotifySettingForm's label order.
public final class MultimediaSettings {
    private static final String[] TITLES = {"Sound Setting", "Vibrate Setting", "Light Setting"};
    /**
     * One row per mode, with columns in the field order online, offline, buzz, message,
     * conference, notify, disconnect; a mode outside 0 to 2 fails here and in TITLES.
     */
    private static final int[][] DEFAULTS = {
        {100, 100, 100, 100, 100, 100, 100},
        {0, 0, 1000, 500, 0, 0, 500},
        {0, 0, 1000, 1000, 1000, 1000, 0}
    };

    public String title;
    public int mode;
    public int onlineLevel, offlineLevel, buzzLevel, messageLevel, conferenceLevel, notifyLevel, disconnectLevel;
    public String onlineFile = "/online.wav";
    public String offlineFile = "/offline.wav";
    public String buzzFile = "/buzz.wav";
    public String messageFile = "/message.wav";
    public String conferenceFile = "/conference.wav";
    public String notifyFile = "/notify.wav";
    public String disconnectFile = "/disconnect.wav";

    /**
     * Starts from the mode's defaults, and a string without exactly seven #-separated parts keeps
     * all of them. Otherwise each part goes through Utils.parseIntOr with that slot's default as
     * fallback. Example: mode 1 with 0#0#750#500#0#0#500 gives buzzLevel 750.
     */
    public static MultimediaSettings deserialize(int mode, String s) {
        MultimediaSettings p = new MultimediaSettings();
        p.mode = mode;
        p.title = TITLES[mode];
        int[] values = loadDefaultValues(mode);
        String[] arr = Utils.split(s, "#");
        if (arr.length == 7) {
            for (int i = 0; i < 7; i++) {
                values[i] = Utils.parseIntOr(arr[i], values[i]);
            }
        }
        storeValues(p, values);
        return p;
    }

    /**
     * Writes the seven levels in DEFAULTS column order, joined by #, the form deserialize reads
     * back; mode, title and file names are not included.
     */
    public static String serialize(MultimediaSettings p) {
        int[] values = loadValues(p);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                out.append("#");
            }
            out.append(values[i]);
        }
        return out.toString();
    }

    /**
     * loadValues and storeValues must keep the same order, or a saved profile comes back with its
     * levels under the wrong events.
     */
    public static int[] loadValues(MultimediaSettings p) {
        return new int[]{p.onlineLevel, p.offlineLevel, p.buzzLevel, p.messageLevel, p.conferenceLevel, p.notifyLevel, p.disconnectLevel};
    }

    public static void storeValues(MultimediaSettings p, int[] values) {
        p.onlineLevel = values[0];
        p.offlineLevel = values[1];
        p.buzzLevel = values[2];
        p.messageLevel = values[3];
        p.conferenceLevel = values[4];
        p.notifyLevel = values[5];
        p.disconnectLevel = values[6];
    }

    /**
     * Returns a copy, so callers may change it without changing DEFAULTS.
     */
    public static int[] loadDefaultValues(int mode) {
        int[] values = new int[7];
        System.arraycopy(DEFAULTS[mode], 0, values, 0, 7);
        return values;
    }

    // The form holds the loaded values until Save: nothing is kept here to reset,
    // so Cancel leaves the profile as it was.
    public static void resetValues(MultimediaSettings p) {
    }

    public static void resetDefaultValues(int mode) {
    }
}
