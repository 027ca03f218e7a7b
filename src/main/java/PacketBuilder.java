/*
 * Encodes every packet the client sends as bytes ready for the socket. Each build method appends
 * its key and value fields to the shared body buffer through field, then calls packet. packet
 * copies the body behind a 20-byte header and empties the buffer for the next packet. Because body
 * is shared, one build must finish before another begins, and fields go on the wire in the order
 * the method writes them. buildLogon first runs the web token sign-in and the MD5 challenge
 * answer, and only then writes its fields.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

// The packets the client sends: YMSG 16, a 20-byte header ("YMSG", version, vendor, body length,
// service, status, session) and a body of key C0 80 value C0 80 fields.
public final class PacketBuilder {
    private static final String Y64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";

    public String userId = "";
    public String password = "";
    /**
     * Four values, one per header byte 16 to 19; each is cast to a byte, so only its low 8 bits
     * are sent.
     */
    public int[] sessionKey = new int[4];
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    public final void reset() {
        // A fresh zero key and an empty body, so fields left by an unfinished build don't leak
        // into the next packet.
        sessionKey = new int[4];
        body.reset();
    }

    public final void release() {
        // After release both are null, so no build method may run afterwards.
        sessionKey = null;
        body = null;
    }

    public static void resetSession() {
        HttpFetcher.release();
    }

    /**
     * Key and value each end with the two separator bytes, and a null value is written as an empty
     * one. So field 14 with null gives the key followed by two separators in a row.
     */
    private void field(String key, String value) {
        byte[] bytes = Utils.bytesFrom(key);
        body.write(bytes, 0, bytes.length);
        body.write(TextResources.fieldSeparator, 0, 2);
        bytes = Utils.bytesFrom(value == null ? "" : value);
        body.write(bytes, 0, bytes.length);
        body.write(TextResources.fieldSeparator, 0, 2);
    }

    private byte[] packet(int service, int status) {
        byte[] fields = body.toByteArray();
        body.reset();
        // Bytes 4, 6 and 7 stay 0 from the new array, and byte 5 holds 16, the version the class
        // comment names.
        byte[] out = new byte[20 + fields.length];
        System.arraycopy(TextResources.packetHeader, 0, out, 0, 4);
        out[5] = 16;
        int[] length = Utils.splitBy256(fields.length);
        out[8] = (byte) length[0];
        out[9] = (byte) length[1];
        int[] code = Utils.splitBy256(service);
        out[10] = (byte) code[0];
        out[11] = (byte) code[1];
        for (int i = 0; i < 4; i++) {
            // Status goes in big-endian order: 0x12345678 becomes 12 34 56 78 in bytes 12 to 15.
            out[12 + i] = (byte) (status >>> (24 - 8 * i));
            out[16 + i] = (byte) sessionKey[i];
        }
        System.arraycopy(fields, 0, out, 20, fields.length);
        return out;
    }

    /**
     * With activeOnly, only members whose selected flag is set get a field; otherwise every member
     * does, in list order.
     */
    private void members(EntryList e, String key, boolean activeOnly) {
        for (int i = 0, n = e.entryCount(); i < n; i++) {
            MemberState member = e.getEntry(i);
            if (!activeOnly || member.selected) {
                field(key, member.label);
            }
        }
    }

    // AUTH: asks for the challenge
    public final byte[] buildAuth() {
        field("1", userId);
        return packet(0x57, 0);
    }

    // AUTHRESP, after the token sign-in at login.yahoo.com; null with the reason in Utils.sharedBuffer
    public final byte[] buildLogon(YmPacketReader auth, int status) {
        Utils.sharedBuffer.delete(0, Utils.sharedBuffer.length());
        // Field 94 of the server's challenge packet; if it is missing it becomes empty and still
        // enters the URL and the hash.
        String challenge = Utils.valueOrDefault(auth.lookup("94"), "");
        HttpFetcher http = HttpFetcher.getInstance();
        if (!http.fetch("https://login.yahoo.com/config/pwtoken_get?src=ymsgr&login=" + Utils.urlEncode(userId)
                + "&passwd=" + Utils.urlEncode(password) + "&chal=" + Utils.urlEncode(challenge))) {
            Utils.sharedBuffer.append(http.getText());
            return null;
        }
        // A newline is appended so between can find the end of the ymsgr= line even when the body
        // lacks one. Only a reply whose first line is 0 goes on; anything else is reported through
        // sharedBuffer, which was emptied above.
        String answer = http.getBody() + "\n";
        if (!answer.startsWith("0\r\n") && !answer.startsWith("0\n")) {
            Utils.sharedBuffer.append(answer.trim());
            return null;
        }
        String token = Utils.between(answer, "ymsgr=", "\n").trim();
        if (!http.fetch("https://login.yahoo.com/config/pwtoken_login?src=ymsgr&token=" + Utils.urlEncode(token))) {
            Utils.sharedBuffer.append(http.getText());
            return null;
        }
        // Newlines on both sides let the crumb=, Y= and T= searches match on the first and last
        // lines as well.
        answer = "\n" + http.getBody() + "\n";
        String crumb = Utils.between(answer, "\ncrumb=", "\n").trim();
        // The answer field is the MD5 of crumb followed by challenge, written in y64.
        MD5 md5 = new MD5();
        byte[] bytes = Utils.bytesFrom(crumb + challenge);
        md5.updateBytes(bytes, 0, bytes.length);
        md5.finish();
        field("1", userId);
        field("0", userId);
        field("277", Utils.between(answer, "\nY=", "\n").trim());
        field("278", Utils.between(answer, "\nT=", "\n").trim());
        field("307", y64(md5.digest));
        field("2", userId);
        return packet(0x54, status);
    }

    // Yahoo's base64: "._" for "+/" and "-" for "="
    private static String y64(byte[] data) {
        StringBuffer out = new StringBuffer();
        // Takes three bytes at a time into a 24-bit number and writes four 6-bit letters, using -
        // where the input ran out. A 16-byte MD5 digest gives six groups, and the last holds one
        // byte, so it ends with two dashes: 24 characters in all.
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            for (int k = 0; k < 4; k++) {
                out.append(i + k <= data.length ? Y64.charAt((n >>> (18 - 6 * k)) & 63) : '-');
            }
        }
        return out.toString();
    }

    // LOGOFF
    public final byte[] buildLogoff() {
        return packet(0x02, 0);
    }

    // KEEPALIVE
    public final byte[] buildKeepAlive() {
        field("0", userId);
        return packet(0x8A, 0);
    }

    // status update (0xC5 for invisible)
    public final byte[] buildStatusUpdate(int status, String text, boolean busy) {
        // Status 12 gets its own service with only field 13 set to 2. Any other status goes as
        // 0xC6, and field 19 carries the text only with status 99, otherwise empty.
        if (status == 12) {
            field("13", "2");
            return packet(0xC5, 0);
        }
        field("10", String.valueOf(status));
        field("19", status == 99 ? text : "");
        field("47", busy ? "1" : "0");
        field("97", "1");
        return packet(0xC6, 0);
    }

    // ADDBUDDY
    public final byte[] buildAddBuddy(String friend, String message, String group, String first, String last) {
        field("1", userId);
        field("7", friend);
        field("14", message);
        field("65", group);
        field("216", first);
        field("254", last);
        return packet(0x83, 0);
    }

    // REMBUDDY
    public final byte[] buildRemoveBuddy(String friend, String group) {
        field("1", userId);
        field("7", friend);
        field("65", group);
        return packet(0x84, 0);
    }

    // CHANGE_GROUP
    public final byte[] buildChangeGroup(String friend, String oldGroup, String newGroup) {
        field("1", userId);
        field("7", friend);
        field("224", oldGroup);
        field("264", newGroup);
        return packet(0xE7, 0);
    }

    // STEALTH_PERM
    public final byte[] buildStealth(String who, boolean on) {
        field("1", userId);
        field("7", who);
        field("31", on ? "1" : "2");
        return packet(0xB9, 0);
    }

    // IGNORECONTACT
    public final byte[] buildIgnore(String who, boolean on) {
        field("1", userId);
        field("7", who);
        field("13", on ? "1" : "2");
        return packet(0x85, 0);
    }

    // AUTHORIZATION: accept
    public final byte[] buildApprove(String who) {
        field("1", userId);
        field("5", who);
        field("13", "1");
        return packet(0xD6, 0);
    }

    // AUTHORIZATION: reject
    public final byte[] buildReject(String who, String reason) {
        field("1", userId);
        field("5", who);
        field("13", "2");
        field("14", reason);
        return packet(0xD6, 0);
    }

    // NOTIFY: typing
    public final byte[] buildTyping(String me, String friend) {
        field("49", "TYPING");
        field("1", me);
        field("5", friend);
        field("13", "1");
        field("14", " ");
        return packet(0x4B, 0);
    }

    // MESSAGE
    public final byte[] buildMessage(String who, String text) {
        field("1", userId);
        field("5", who);
        field("14", text);
        field("97", "1");
        return packet(0x06, 0);
    }

    // GROUPRENAME
    public final byte[] buildRenameGroup(String oldName, String newName) {
        field("1", userId);
        field("65", oldName);
        field("67", newName);
        return packet(0x89, 0);
    }

    // NOTIFY: webcam invitation answer
    public final byte[] buildWebcamReply(String who, String text) {
        field("49", "WEBCAMINVITE");
        field("1", userId);
        field("5", who);
        field("14", text);
        return packet(0x4B, 0);
    }

    // CONFMSG to a named conference
    public final byte[] buildConferenceNotice(String conferenceName, String roomNumber, String message) {
        field("1", userId);
        field("57", conferenceName);
        field("13", roomNumber);
        field("14", message);
        return packet(0x1D, 0);
    }

    // ADDBUDDY with a request text
    public final byte[] buildFriendRequest(String who, String text) {
        field("1", userId);
        field("7", who);
        field("14", text);
        return packet(0x83, 0);
    }

    // NOTIFY of the given kind
    public final byte[] buildNotify(String who, String kind, String message) {
        field("49", kind);
        field("1", userId);
        field("5", who);
        field("14", message);
        return packet(0x4B, 0);
    }

    // CONFINVITE
    public final byte[] buildConferenceInvite(EntryList e) {
        field("1", userId);
        field("50", userId);
        field("57", e.name);
        field("58", e.topic);
        members(e, "52", false);
        return packet(0x18, 0);
    }

    // CONFADDINVITE
    public final byte[] buildConferenceAddInvite(EntryList e, Vector users, String text) {
        field("1", userId);
        for (int i = 0, n = users.size(); i < n; i++) {
            field("51", (String) users.elementAt(i));
        }
        field("57", e.name);
        field("58", text);
        for (int i = 0, n = e.entryCount(); i < n; i++) {
            MemberState member = e.getEntry(i);
            // Members whose selected flag is set go out under key 53 and the rest under 52, so one
            // packet lists both kinds.
            field(member.selected ? "53" : "52", member.label);
        }
        return packet(0x1C, 0);
    }

    // CONFLOGON
    public final byte[] buildConferenceLogon(EntryList e) {
        field("1", userId);
        field("3", userId);
        field("57", e.name);
        members(e, "3", false);
        return packet(0x19, 0);
    }

    // CONFDECLINE
    public final byte[] buildConferenceDecline(EntryList e, String text) {
        field("1", userId);
        members(e, "3", false);
        field("57", e.name);
        field("14", text);
        return packet(0x1A, 0);
    }

    // CONFMSG to the members who are in the room; null when nobody is
    public final byte[] buildConferenceMessage(EntryList e, String text) {
        field("1", userId);
        // The body size is noted after field 1 so the method can tell whether members added
        // anything. If none is selected, the stray field 1 is dropped with reset and null is
        // returned.
        int before = body.size();
        members(e, "53", true);
        if (body.size() == before) {
            body.reset();
            return null;
        }
        field("57", e.name);
        field("14", text);
        return packet(0x1D, 0);
    }

    // CONFLOGOFF
    public final byte[] buildConferenceLogoff(EntryList e) {
        field("1", userId);
        members(e, "3", false);
        field("57", e.name);
        return packet(0x1B, 0);
    }
}
