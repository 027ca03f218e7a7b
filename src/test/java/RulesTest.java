/*
 * Checks the program's parsers, builders and stateful helpers without a network: packet reading
 * and writing, key/value lists, MD5, the buddy list, conferences, command placement, the multi-tap
 * editor, date formatting, settings storage and markup parsing. Three helpers build the inputs.
 * packet makes an already-parsed packet from key/value pairs, wire makes raw header-plus-body
 * bytes, and source feeds bytes to a ByteSource through its private input field. Tests that change
 * a static such as Main.keyboardLayout restore it in finally, so later tests see the value Main
 * set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, part by part, with the program's statics set up as Main sets them. */
public class RulesTest {

    /**
     * JUnit runs this once, before any test of the class, so every test sees the statics prepared
     * by Phone.start.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static YmPacketReader packet(int id, String... keyValues) {
        // The reader gets a null source, so its fields are filled directly below rather than read
        // from a stream.
        YmPacketReader p = new YmPacketReader(null, "YMSG");
        p.packetId = id;
        // keyValues alternates key, value, so an odd count throws ArrayIndexOutOfBoundsException
        // on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            p.store.keys.addElement(keyValues[i]);
            p.store.values.addElement(keyValues[i + 1]);
        }
        return p;
    }

    static byte[] wire(int service, String... keyValues) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String s : keyValues) {
            // Each key and each value is followed by the separator, matching the body layout the
            // reader expects.
            body.write(s.getBytes("ISO-8859-1"));
            body.write(TextResources.fieldSeparator);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 20 bytes: magic, version 16 in byte 5, body length big-endian in bytes 8
        // and 9, service in bytes 10 and 11, four zero status bytes, and session id 1, 2, 3, 4 in
        // bytes 16 to 19. Lengths above 65535 would be cut to 16 bits.
        out.write(new byte[]{'Y', 'M', 'S', 'G', 0, 16, 0, 0, (byte) (n >> 8), (byte) n, (byte) (service >> 8), (byte) service,
            0, 0, 0, 0, 1, 2, 3, 4});
        body.writeTo(out);
        return out.toByteArray();
    }

    static ByteSource source(byte[] data) throws Exception {
        ByteSource source = new ByteSource();
        // Reflection replaces the stream the ByteSource reads from; renaming the private field
        // makes this throw NoSuchFieldException.
        Field input = ByteSource.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(source, new ByteArrayInputStream(data));
        return source;
    }

    @Test
    public void packetReaderReadsTheHeaderResynchronisesOnYmsgAndTakesAnEmptyBody() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The partial magic "YMS" before a real packet makes the reader search forward for the
        // next complete "YMSG".
        stream.write("junkYMS".getBytes("ISO-8859-1"));
        stream.write(wire(0x06, "4", "bob", "14", "hi"));
        stream.write(wire(0x55));
        YmPacketReader reader = packet(0);
        ByteSource source = source(stream.toByteArray());

        assertEquals(1, reader.readPacket(source));
        assertEquals(6, reader.packetId);
        assertEquals("hi", reader.lookup("14"));
        assertArrayEquals(new int[]{1, 2, 3, 4}, reader.sessionId);
        assertEquals(1, reader.readPacket(source));
        assertEquals(0x55, reader.packetId);
        // Return code 1 means a packet was read, 2 is expected once the stream is exhausted, and 3
        // for 4000 zero bytes with no magic.
        assertEquals(2, reader.readPacket(source));
        assertEquals(3, reader.readPacket(source(new byte[4000])));
    }

    @Test
    public void keyValueListParsesFieldsAndSplitsByKey() {
        KeyValueList list = new KeyValueList();
        // The second "7" has an empty value, and get is expected to return the first value stored
        // for a repeated key.
        KeyValueList.parse(list, "65" + TextResources.separatorText + "Friends" + TextResources.separatorText + "7" + TextResources.separatorText
                + "bob" + TextResources.separatorText + "7" + TextResources.separatorText + "" + TextResources.separatorText);
        assertEquals("Friends", list.get("65"));
        assertEquals("bob", list.get("7"));
        assertEquals(2, KeyValueList.splitByKey(list, "7").size());
        // A key that never occurs still gives one piece, the whole list.
        assertEquals(1, KeyValueList.splitByKey(list, "31").size());
    }

    @Test
    public void signInHashIsMd5AcrossTheBlockBoundariesAndUrlEncodingEscapes() throws Exception {
        // The lengths straddle MD5 padding: 55 bytes plus the 0x80 byte and the 8-byte length fill
        // exactly one 64-byte block, 56 needs a second block, 64 is a full block, and 119 is 64
        // plus 55.
        for (int length : new int[]{0, 3, 55, 56, 64, 119}) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) ('a' + i % 26);
            }
            MD5 md5 = new MD5();
            md5.updateBytes(data, 0, data.length);
            md5.finish();
            assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), md5.digest);
        }
        // Escapes are expected in lowercase hex: '+' is 0x2b and '&' is 0x26.
        assertEquals("a%2bb%26c", Utils.urlEncode("a+b&c"));
    }

    @Test
    public void packetBuilderWritesTheHeaderAndReturnsNoConferenceMessageWithoutActiveMembers() {
        PacketBuilder builder = new PacketBuilder();
        builder.userId = "me";
        builder.sessionKey = new int[]{9, 8, 7, 6};
        byte[] packet = builder.buildMessage("bob", "hi");
        assertEquals("YMSG", new String(packet, 0, 4));
        assertEquals(16, packet[5]);
        // Bytes 8 and 9 must hold the body length, that is, the whole packet minus its 20-byte
        // header.
        assertEquals(packet.length - 20, ((packet[8] & 0xFF) << 8) | (packet[9] & 0xFF));
        assertEquals(6, packet[11]);
        // Byte 16 starts the session id, so the first sessionKey value, 9, must appear there.
        assertEquals(9, packet[16]);
        EntryList room = new EntryList();
        room.addEntry(-1, "bob", false);
        // With no selected member there is nobody to send to, so no packet is built.
        assertNull(builder.buildConferenceMessage(room, "hello"));
        room.getEntry(0).selected = true;
        assertNotNull(builder.buildConferenceMessage(room, "hello"));
    }

    @Test
    public void buddyListReadsTheListMovesRenamesAndIgnores() {
        BuddyList list = new BuddyList();
        // Key 65 opens a group and 7 names a buddy. 317=2 marks the preceding buddy stealth, 231=1
        // marks it pending, and 301=320 marks it as ignored, so mal goes to ignoredNames and not
        // the list.
        list.handleBuddyList(packet(241, "65", "Friends", "7", "bob", "7", "dan", "317", "2", "65", "Work", "7", "eve", "231", "1",
                "7", "mal", "301", "320"));
        assertTrue(list.getBuddy("dan").stealth);
        assertTrue(list.getBuddy("eve").pending);
        assertNull(list.getBuddy("mal"));
        assertTrue(list.ignoredNames.contains("mal"));

        // 224 is the old group and 264 the new one; after the move, bob must exist only in Work.
        assertTrue(list.handleMoveBuddy(packet(231, "7", "bob", "224", "Friends", "264", "Work")));
        assertEquals("Work", list.findEntry("Work", "bob").group);
        assertNull(list.findEntry("Friends", "bob"));

        // 67 carries the old group name and 65 the new one; status 66=0 applies the rename, and
        // 66=1 leaves the list unchanged and returns false.
        assertTrue(list.handleRename(packet(137, "66", "0", "67", "Work", "65", "Office")));
        assertEquals("Office", list.getBuddy("eve").group);
        assertFalse(list.handleRename(packet(137, "66", "1", "67", "Office", "65", "Other")));

        // The reply status 66 chooses the message: 0 gives "Ignored", 2 gives "Already Ignored".
        assertTrue(list.handleIgnoreReply(packet(133, "0", "zed", "13", "1", "66", "0")));
        assertEquals("Ignored", list.messages.elementAt(1));
        assertTrue(list.handleIgnoreReply(packet(133, "0", "zed", "13", "1", "66", "2")));
        assertEquals("Already Ignored", list.messages.elementAt(1));
    }

    @Test
    public void channelManagerKeepsTheConferenceHistoryAndItsMembers() {
        ChannelManager manager = new ChannelManager();
        // The invite names bob as inviter (50), room r (57) and carol as another member (52); only
        // the inviter is marked selected.
        EntryList room = manager.updateChannel(packet(24, "50", "bob", "57", "r", "58", "join", "52", "carol"), true);
        manager.insertChannel(-1, room);
        assertTrue(room.findEntry("bob").selected);
        assertFalse(room.findEntry("carol").selected);
        int limit = Main.conferenceMaxMessage;
        // Five lines more than the limit are sent so that trimming the oldest entries can be seen:
        // the size stays at the limit and the focus stays on the last line.
        for (int i = 0; i < limit + 5; i++) {
            assertEquals(1, manager.handleMessage(packet(29, "57", "r", "3", "bob", "14", "line " + i)));
        }
        assertEquals(limit, room.size());
        assertEquals(limit - 1, room.focusIndex);
        // A decline (54 names who declined) removes that member from the room.
        manager.handleDecline(packet(26, "57", "r", "54", "carol", "14", "busy"));
        assertNull(room.findEntry("carol"));
        manager.clear();

        MessageDispatcher dispatcher = new MessageDispatcher();
        // A message for a room that was never joined must be dropped without throwing.
        dispatcher.handlePacket(packet(29, "57", "unknown", "3", "dan", "14", "hi"));
        dispatcher.release();
    }

    @Test
    public void commandSetPutsCancelWhereTheKeyboardLayoutSays() {
        final java.util.Vector added = new java.util.Vector();
        // The Form subclass records each command instead of showing it, so the test can inspect
        // their types.
        javax.microedition.lcdui.Form form = new javax.microedition.lcdui.Form("") {
            public void addCommand(javax.microedition.lcdui.Command c) {
                added.addElement(c);
            }
        };
        int layout = Main.keyboardLayout;
        try {
            for (int max = 0; max < 3; max++) {
                Main.keyboardLayout = max;
                added.removeAllElements();
                CommandSet commands = new CommandSet();
                commands.addLabel("OK");
                commands.addLabel("Back");
                commands.addLabel("Help");
                commands.attachCommands(form, null);
                String cancel = null;
                for (int i = 0; i < added.size(); i++) {
                    javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) added.elementAt(i);
                    if (c.getCommandType() == javax.microedition.lcdui.Command.CANCEL) {
                        cancel = c.getLabel();
                    }
                }
                assertEquals(3, added.size());
                // The layout index selects which label gets the CANCEL type: layout 0 gives "OK",
                // 1 "Back" and 2 "Help".
                assertEquals(new String[]{"OK", "Back", "Help"}[max], cancel);
            }
        } finally {
            Main.keyboardLayout = layout;
        }
    }

    static void tap(TextInputCanvas canvas, int key) {
        // A tap is a press followed by a release of the same key.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    @Test
    public void builtInKeyboardTypesByTapsCommitsInTimeAndGoesOnAfterALongClear() throws Exception {
        TextInputCanvas editor = new TextInputCanvas(100);
        try {
            // Two quick taps on 4 step through the letters of that key and give "h"; the letter
            // stays uncommitted until the timeout moves the cursor.
            tap(editor, Canvas.KEY_NUM4);
            tap(editor, Canvas.KEY_NUM4);
            assertEquals("h", editor.getText());
            Phone.waitFor("the letter committed", () -> editor.cursorPos == 1);
            tap(editor, Canvas.KEY_NUM2);
            assertEquals("ha", editor.getText());

            // Holding FIRE without releasing it is a long press, which is expected to clear the
            // whole text.
            editor.keyPressed(editor.getKeyCode(Canvas.FIRE));
            Phone.waitFor("the long clear", () -> editor.getText().length() == 0);
            editor.keyReleased(editor.getKeyCode(Canvas.FIRE));
            tap(editor, Canvas.KEY_NUM2);
            Phone.waitFor("the letter committed after the clear", () -> editor.cursorPos == 1);
        } finally {
            // stop runs in finally so the editor is stopped even when an assertion fails.
            editor.stop();
        }
        TextInputCanvas full = new TextInputCanvas(2);
        try {
            full.insertText("ab");
            // The editor holds at most 2 characters, so a third letter must not be added, even
            // after a repaint on an off-screen image.
            tap(full, Canvas.KEY_NUM2);
            full.paint(javax.microedition.lcdui.Image.createImage(100, 100).getGraphics());
            assertEquals("ab", full.getText());
        } finally {
            full.stop();
        }
    }

    @Test
    public void dateTimeFormatPrintsTheCalendarTimeWithTheOffset() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2024, Calendar.JUNE, 15, 12, 34, 5);
        // Style 17 prints day and month without leading zeros and the time as HH:mm:ss; the second
        // argument is an offset in hours added to UTC.
        assertEquals("15/6/2024 12:34:05", DateTimeFormat.format(c.getTimeInMillis(), 0, 17));
        assertEquals("15/6/2024 14:34:05", DateTimeFormat.format(c.getTimeInMillis(), 2, 17));
        c.set(2024, Calendar.FEBRUARY, 29, 23, 0, 0);
        // An offset of 2 hours moves 23:00 on 29 February 2024, a leap day, to 01:00 on 1 March.
        assertEquals("1/3/2024 01:00:00", DateTimeFormat.format(c.getTimeInMillis(), 2, 17));
        c.set(2023, Calendar.DECEMBER, 31, 23, 59, 59);
        assertEquals("December 31 2023", DateTimeFormat.format(c.getTimeInMillis(), 0, 8));
    }

    @Test
    public void coloursAndFontSettingsSurviveARoundTrip() {
        // Each channel becomes two lowercase hex digits: 5 gives 05, 0 gives 00, 10 gives 0a.
        assertEquals("05000a", new Rgb(5, 0, 10).toHex());
        FontSettings fs = new FontSettings();
        fs.bold = true;
        fs.textColor = new Rgb(1, 2, 3);
        FontSettings back = FontSettings.deserialize(FontSettings.serialize(fs));
        assertTrue(back.bold);
        assertEquals(new Rgb(1, 2, 3).rgb, back.textColor.rgb);
    }

    @Test
    public void profilesSurviveTheSettingStoreAndFallBackToDefaults() throws Exception {
        MultimediaSettings light = MultimediaSettings.deserialize(2, "");
        // An empty serialized string must fall back to the default values of profile 2.
        assertArrayEquals(MultimediaSettings.loadDefaultValues(2), MultimediaSettings.loadValues(light));
        MultimediaSettings.storeValues(light, new int[]{1, 2, 3, 4, 5, 6, 7});
        SettingStore store = new SettingStore("rulestest");
        store.setString("30", MultimediaSettings.serialize(light));
        store.save();
        store.release();
        // A fresh SettingStore on the same name proves the values came back from the record store,
        // not from memory.
        store = new SettingStore("rulestest");
        store.load();
        MultimediaSettings back = MultimediaSettings.deserialize(2, store.getString("30", ""));
        store.release();
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7}, MultimediaSettings.loadValues(back));
        assertEquals("Light Setting", back.title);

        RecordStore records = RecordStore.openRecordStore("rulestest", false);
        // MIDP never reuses record ids, so the added empty record gets a new id and record 1 stays
        // gone. The test expects save to report failure in that case.
        records.deleteRecord(1);
        records.addRecord(new byte[0], 0, 0);
        records.closeRecordStore();
        store = new SettingStore("rulestest");
        store.setString("30", "");
        assertFalse(store.save());
        store.release();
    }

    @Test
    public void closingAStreamWithoutMarkSupportClosesIt() {
        final boolean[] closed = {false};
        // InputStream.markSupported returns false by default, so this stream takes the branch for
        // streams without mark support.
        assertTrue(Utils.closeStream(new java.io.InputStream() {
            public int read() {
                return -1;
            }

            public void close() {
                closed[0] = true;
            }
        }));
        assertTrue(closed[0]);
    }

    @Test
    public void markupParserFindsASmileyRightAfterALink() {
        SymbolMatch symbol = new SymbolMatch();
        // findSymbol fills symbol.index, and the parser is expected to mark the smiley as an entry
        // "M" followed by that index.
        Main.symbolTable.findSymbol(":)", symbol);
        // The smiley follows the URL with no space, so it must still be found after the link ends.
        TextLayout text = Main.markupParser.parse("a message with a long start, then http://x.co:)");
        boolean smiley = false;
        for (int i = 0; i < text.size(); i++) {
            smiley |= text.getItem(i).entries.contains("M" + symbol.index);
        }
        assertTrue(smiley);
    }
}
