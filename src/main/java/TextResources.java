/**
 * Holds protocol bytes and fixed texts shared across the program. packetHeader and fieldSeparator
 * are assigned elsewhere. PacketBuilder copies the first 4 bytes of the one and the first 2 of the
 * other into every packet, so both must hold at least that many before any packet is built. The
 * three methods return constant help, donation and error texts; the help text lists the keys of
 * the friend list, Color Picker and Generic Keyboard.
 */
public final class TextResources {
    public static byte[] packetHeader;
    public static byte[] fieldSeparator;
    public static String separatorText;

    public static String getHelpText() {
        return "Friend List\n"
                + "1: switch between Menu Normal and Menu Quick Setting\n"
                + "In Quick Setting: 2 Auto Connect, 3 Show Offline, 4 Ignore not Friend, 5 Format Chat, "
                + "6 Clear Chat On Close, 7 Generic Light, 8 Generic Insert Text, 9 Generic Keyboard, "
                + "* Sound, 0 Vibrate, # Light\n"
                + "Fire or 5: open the chat of the selected friend; Left/Right: switch tabs\n\n"
                + "Color Picker\n"
                + "2/5/8: choose Red/Green/Blue (or Up/Down)\n"
                + "1/3: -1/+1, 4/6: -5/+5, 7/9: -10/+10, */#: -20/+20, Left/Right: -1/+1, 0: set to 128\n\n"
                + "Generic Keyboard\n"
                + "0-9: letters and digits, press again for the next letter\n"
                + "#: change input mode, * (or 0 in symbol mode): symbols\n"
                + "Left/Right: move the cursor, Up/Down: upper/lower case of the letter being typed, "
                + "Clear: delete, hold to clear all";
    }

    public static String getDonationText() {
        return "Nefanasa Yahoo 2.2.0 is freeware. If you like it, tell your friends.";
    }

    public static String getErrorMessage() {
        return "Error: this phone cannot read the Yahoo protocol separator, the messenger cannot run.";
    }
}
