/*
 * Builds the text for information pages and notice tabs from buddy data, list totals, system
 * properties and fields of received packets. An info page is a Vector whose first element is the
 * title and whose other lines mostly come from line. That Vector goes to InfoCanvas.open with a
 * state number and an optional list of targets. Notices go through open, which fills a
 * Notification with parsed items, shows it with Main.openNotify and plays the notify sound.
 */
import java.util.Vector;

// Opens the info pages (InfoCanvas) and the notice tabs (Notification in ChatRequestCanvas).
public final class Notifications {

    private static Vector lines(String title) {
        Vector v = new Vector();
        v.addElement(title);
        return v;
    }

    /**
     * A null value is shown empty; for example label Group and value Friends give <blue>Group:
     * <black>Friends.
     */
    private static String line(String label, String value) {
        return "<blue>" + label + ": <black>" + Utils.valueOrDefault(value, "");
    }

    public static void showFriendInfo(Object resolver, Buddy buddy) {
        Vector v = lines("Info Friend");
        v.addElement(line("Yahoo ID", buddy.name));
        v.addElement(line("Group", buddy.group));
        v.addElement(line("Status", buddy.statusText));
        v.addElement(line("Stealth", buddy.stealth ? "Permanently Offline" : "Online"));
        // The Add line appears only while the buddy's pending flag is set.
        if (buddy.pending) {
            v.addElement(line("Add", "Pending"));
        }
        InfoCanvas.open(resolver, 0, v, null);
    }

    public static void showUserInfo(Object resolver, BuddyList list) {
        // Counts friends by adding up the sizes of all groups.
        int friends = 0;
        for (int i = 0, n = list.groups.size(); i < n; i++) {
            friends += list.getGroup(i).size();
        }
        Vector v = lines("Info User");
        v.addElement(line("Yahoo ID", Main.session.packetBuilder.userId));
        v.addElement(line("First Name", list.ownName));
        v.addElement(line("Last Name", list.ownInfo));
        v.addElement(line("Groups", String.valueOf(list.groups.size())));
        v.addElement(line("Friends", String.valueOf(friends)));
        v.addElement(line("Ignored", String.valueOf(list.ignoredNames.size())));
        InfoCanvas.open(resolver, 0, v, null);
    }

    public static void showSystemInfo(Object resolver) {
        long now = System.currentTimeMillis();
        Vector v = lines("System Info");
        v.addElement(line("Version", "2.2.0 (freeware)"));
        v.addElement(line("Java Time", DateTimeFormat.format(now, 0, 18)));
        // App Time differs from Java Time only in passing Main.timeFixed instead of 0 as the
        // second argument to DateTimeFormat.format.
        v.addElement(line("App Time", DateTimeFormat.format(now, Main.timeFixed, 18)));
        v.addElement(line("Width", String.valueOf(Main.screenWidth)));
        v.addElement(line("Height", String.valueOf(Main.screenHeight)));
        v.addElement(line("Max Memory", Runtime.getRuntime().totalMemory() / 1024 + " KB"));
        v.addElement(line("Free Memory", Runtime.getRuntime().freeMemory() / 1024 + " KB"));
        v.addElement(line("Platform", System.getProperty("microedition.platform")));
        v.addElement(line("Encoding", System.getProperty("microedition.encoding")));
        v.addElement(line("Locale", System.getProperty("microedition.locale")));
        v.addElement(line("CLDC", System.getProperty("microedition.configuration")));
        v.addElement(line("MIDP", System.getProperty("microedition.profiles")));
        InfoCanvas.open(resolver, 6, v, null);
    }

    public static void showAbout(Object resolver) {
        Vector v = lines("About");
        v.addElement("<b>Nefanasa Yahoo");
        v.addElement(line("Version", "2.2.0 (freeware)"));
        v.addElement("Yahoo Messenger for MIDP 2.0 phones: friends, chat, conferences.");
        InfoCanvas.open(resolver, 4, v, null);
    }

    public static void showAgreement(Object resolver, Object back) {
        Vector v = lines("Agreement");
        v.addElement("Nefanasa Yahoo 2.2.0 is freeware, given as it is, without any warranty.");
        v.addElement("It is not made by Yahoo. Your Yahoo ID and password are sent only to Yahoo's servers.");
        v.addElement("Choose Agree to use it, or Disagree to exit.");
        Vector targets = new Vector();
        // With no back screen the target list is empty rather than null.
        if (back != null) {
            targets.addElement(back);
        }
        InfoCanvas.open(resolver, 7, v, targets);
    }

    public static void showConferenceUsers(Object resolver, EntryList e) {
        Vector v = lines("User List: " + e.name);
        Vector names = new Vector();
        // names is filled in step with the lines, so name i belongs to line i + 1, after the
        // title. Members whose selected flag is set are shown green, the others gray.
        for (int i = 0, n = e.entryCount(); i < n; i++) {
            MemberState member = e.getEntry(i);
            v.addElement((member.selected ? "<green>" : "<gray>") + member.label);
            names.addElement(member.label);
        }
        InfoCanvas.open(resolver, 2, v, names);
    }

    /**
     * type is passed through unchanged. These methods use 1 for plain notices, 2 for a contact
     * request whose sender id is put in pending, and 3 for a conference invite that carries its
     * EntryList.
     */
    private static Notification open(int type, String text, String[] items, Object sender) {
        Notification n = new Notification();
        n.type = type;
        n.text = text;
        for (int i = 0; i < items.length; i++) {
            // Null items are skipped, so a system message packet without field 14 makes a notice
            // with no lines.
            if (items[i] != null) {
                n.items.addElement(Main.markupParser.parse(items[i]));
            }
        }
        if (sender != null) {
            n.pending.addElement(sender);
        }
        Main.openNotify(n);
        Main.soundPlayer.playNotify();
        return n;
    }

    public static void showConferenceInvite(EntryList e) {
        StringBuffer members = new StringBuffer();
        for (int i = 0, n = e.entryCount(); i < n; i++) {
            members.append(i > 0 ? ", " : "").append(e.getEntry(i).label);
        }
        open(3, "Conference Invitation", new String[]{line("From", e.host), line("Conference", e.name),
                line("Message", e.topic), line("Members", members.toString())}, e);
    }

    public static void showFriendAddRequest(Vector m) {
        // m holds the sender id, first name, last name and message at indexes 0 to 3. Missing name
        // parts become empty, so a first name alone leaves a trailing space.
        open(2, "Contact Request", new String[]{line("From", (String) m.elementAt(0)),
                line("Name", Utils.valueOrDefault((String) m.elementAt(1), "") + " " + Utils.valueOrDefault((String) m.elementAt(2), "")),
                line("Message", (String) m.elementAt(3))}, m.elementAt(0));
    }

    public static void showUserIgnored(Vector m) {
        open(1, "Ignore Friend", new String[]{line((String) m.elementAt(0), (String) m.elementAt(1))}, null);
    }

    public static void showNewEmail(YmPacketReader p) {
        // With no field 9 the new mail count shows as 0.
        open(1, "Yahoo Mail", new String[]{line("New Mail", Utils.valueOrDefault(p.lookup("9"), "0"))}, null);
    }

    public static void showEmail(YmPacketReader p) {
        open(1, "Yahoo Mail", new String[]{line("From", Utils.valueOrDefault(p.lookup("43"), "") + " " + Utils.valueOrDefault(p.lookup("42"), "")),
                line("Subject", p.lookup("18")), line("New Mail", p.lookup("9"))}, null);
    }

    public static void showSystemMessage(YmPacketReader p) {
        open(1, "System Message", new String[]{p.lookup("14")}, null);
    }

    public static void showChatInvite(YmPacketReader p) {
        open(1, "Chat Room Invitation", new String[]{line("From", p.lookup("119")), line("Room", p.lookup("104")),
                line("Message", p.lookup("117"))}, null);
    }

    public static void showGameInvite(YmPacketReader p) {
        open(1, "Game Invitation", new String[]{line("From", p.lookup("4")), line("Game", p.lookup("180")),
                line("Message", p.lookup("14"))}, null);
    }

    public static void showPhotoSharing(YmPacketReader p) {
        open(1, "Photo Sharing", new String[]{line("From", p.lookup("4")), line("Message", p.lookup("14"))}, null);
    }

    public static void showFileTransfer(YmPacketReader p) {
        open(1, "File Transfer", new String[]{line("From", p.lookup("4")), line("File", p.lookup("27")),
                line("Size", p.lookup("28"))}, null);
    }
}
