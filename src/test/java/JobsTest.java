/*
 * Checks the program end to end as a user meets it, running Main in the emulated phone that
 * Phone.start brings up. The tests press the same commands, keys and taps its screens offer. Other
 * accounts are Peer objects that sign in to the same server, send raw packets and wait for what
 * they receive. Phone.stubInput feeds server lines in, and Phone.stubSaw is polled for records of
 * packets the client sent. NAME_ASCENDING makes the tests one session in name order: each starts
 * with the screen, connection, buddies, peer and settings the one before left, so later tests
 * can't run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job the program does for its user, in order: Main in headless MicroEmulator, driven through its screens'
 * commands, signed in as alice at the stand-ins of stubs/; bob, carol and erin are other users (Peer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Signed in by j03 and closed by j16; every test between them sends and awaits through this
     * same connection.
     */
    static Peer bob;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Reads the private message text by reflection; an empty string while no MessageCanvas exists
     * lets the waits below call contains without a null check.
     */
    static String message() throws Exception {
        Field f = MessageCanvas.class.getDeclaredField("message");
        f.setAccessible(true);
        return MessageCanvas.instance == null ? "" : (String) f.get(MessageCanvas.instance);
    }

    /**
     * Fills the login form's items 1 and 2 with id and password and presses Connect; it returns at
     * once, so callers wait for the outcome themselves.
     */
    static void login(String id, String password) throws Exception {
        ((TextField) LoginScreen.instance.get(1)).setString(id);
        ((TextField) LoginScreen.instance.get(2)).setString(password);
        Phone.choose(LoginScreen.instance, "Connect");
    }

    static Buddy buddy(String name) {
        return Main.session.buddyList.getBuddy(name);
    }

    /** The type of the newest line of a chat or conference: 1 received, 2 sent, 3 info. */
    static int lastType(ItemList chat) {
        // An empty list gives 0, which none of the three line types uses.
        return chat.size() == 0 ? 0 : chat.getItem(chat.size() - 1).type;
    }

    /** The notice tab that the next Notification opens. */
    static String nextNoticeTab() {
        // Must be read before the event that opens the notice, since the Notification created
        // afterwards is expected to take that id; with nextId 5 the tab is notify-notify-5.
        return "notify-notify-" + Notification.nextId;
    }

    static Notification notice(String tab) throws Exception {
        // indexOfTab is negative while the tab is missing, and index 0 is the friend list's, so a
        // positive index means the notice tab is open.
        Phone.waitFor("the tab " + tab, () -> Main.tabBar.indexOfTab(tab, false) > 0);
        int index = Main.tabBar.indexOfTab(tab, false);
        Main.tabBar.setSelectedIndex(index);
        Phone.waitFor("the notice", () -> Phone.current() == ChatRequestCanvas.instance);
        return (Notification) Main.tabBar.getTab(index).payload;
    }

    /** Taps the tab left of the selected one on the canvas's tab bar, once the bar has slid in. */
    static void tapPreviousTab(Canvas canvas) throws Exception {
        // An off-screen image gives paint a Graphics, so the bar can be drawn and advanced without
        // a real display.
        final Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        final Method paint = canvas.getClass().getMethod("paint", Graphics.class);
        final Method tap = canvas.getClass().getMethod("pointerPressed", int.class, int.class);
        final Field state = field("state"), selectedX = field("selectedX"), tabWidth = field("tabWidth");
        // Each round paints once and stops when the bar's private state reaches 2. Until then a
        // tap near the top-left corner is sent, and the loop sleeps 200 ms before painting again.
        Phone.waitFor("the tab bar", () -> {
            paint.invoke(canvas, g);
            if (state.getInt(Main.tabBar) == 2) {
                return true;
            }
            tap.invoke(canvas, 1, 5);
            Thread.sleep(200);
            return false;
        });
        // Taps half a tab width left of selectedX at y 5: with selectedX 60 and tabWidth 40 that
        // is x 40.
        tap.invoke(canvas, selectedX.getInt(Main.tabBar) - tabWidth.getInt(Main.tabBar) / 2, 5);
    }

    static Field field(String name) throws Exception {
        Field f = TabBar.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void j01_startShowsTheAgreementThenTheLoginScreen() throws Exception {
        Phone.waitFor("the agreement", () -> InfoCanvas.instance != null);
        // 7 is the state Notifications.showAgreement opens with.
        assertEquals(7, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Agree");
        Phone.waitFor("the login screen", () -> Phone.current() == LoginScreen.instance);
    }

    @Test
    public void j02_logInRefusesEmptyFieldsAndAWrongPasswordThenShowsTheFriendList() throws Exception {
        login("", "");
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertEquals("Please enter Yahoo ID and Password!", ((Alert) Phone.current()).getString());
        // The alert replaced the login screen, so it is opened again before the next try.
        LoginScreen.open(Main.session);

        login("alice", "wrong");
        Phone.waitFor("the refusal", () -> message().contains("Invalid Yahoo ID or password"));
        Phone.choose(MessageCanvas.instance, "Close");
        Phone.waitFor("the login screen", () -> Phone.current() == LoginScreen.instance);

        login("alice", "alice123");
        // Cancel during the connect leaves the message screen with a Connect command, which then
        // retries the same id and password.
        Phone.choose(MessageCanvas.instance, "Cancel");
        Phone.waitFor("the cancel", () -> message().contains("Interrupt by user"));
        Phone.choose(MessageCanvas.instance, "Connect");
        Phone.waitFor("the friend list", () -> Main.screenState == 4);
        assertEquals("Friends", buddy("bob").group);
        assertTrue(buddy("dave").stealth);
        assertTrue(Main.session.buddyList.ignoredNames.contains("mallory"));
        // The sign-in must also send a status update, service 0xC6 as written by
        // PacketBuilder.buildStatusUpdate.
        Phone.waitFor("the status sent", () -> Phone.stubSaw("alice -> 0xc6"));

        // Signing in the same id from a second connection makes the server end this one, and
        // Reconnect must bring back the same buddy list.
        Peer elsewhere = new Peer("alice", "alice123");
        Phone.waitFor("the other logon", () -> message().contains("Because another logon operation"));
        Phone.choose(MessageCanvas.instance, "Reconnect");
        Phone.waitFor("signed in again", () -> Main.screenState == 4);
        assertEquals("Friends", buddy("bob").group);
        elsewhere.close();
    }

    @Test
    public void j03_presenceTypingAndShowOfflineFollowTheOtherUsers() throws Exception {
        bob = new Peer("bob", "bob123");
        Phone.waitFor("bob online", () -> buddy("bob").status == 1);
        // Status 99 with text in field 19 and busy flag 47=1, the fields buildStatusUpdate writes;
        // the test expects status 5 and the text on the buddy.
        bob.send(0xC6, "10", "99", "19", "gone fishing", "47", "1", "97", "1");
        Phone.waitFor("bob's custom status", () -> buddy("bob").statusText.equals("gone fishing") && buddy("bob").status == 5);
        bob.send(0x4B, "49", "TYPING", "1", "bob", "5", "alice", "13", "1", "14", " ");
        Phone.waitFor("bob typing", () -> buddy("bob").typing);
        assertTrue(BuddyList.formatEntry(buddy("bob")).startsWith("#?6?#"));
        // Right after the typing packet nothing is old enough, so no mark expires. Moving
        // typingTime back 1,200,001 ms then makes expireTypingMarks report a change and clear the
        // flag.
        assertFalse(Main.session.buddyList.expireTypingMarks());
        buddy("bob").typingTime -= 1200001L;
        assertTrue(Main.session.buddyList.expireTypingMarks());
        assertFalse(buddy("bob").typing);

        boolean showOffline = Main.showOffline;
        // Key 3 is Show Offline in the quick settings, per the help text; the test only checks
        // that the flag flipped.
        quickSetting(Canvas.KEY_NUM3);
        assertEquals(!showOffline, Main.showOffline);
    }

    @Test
    public void j04_privateChatSendsReceivesAndKeepsMessagesForAnOfflineUser() throws Exception {
        Phone.chooseOnRow("Friends#bob", "Chat", () -> Phone.current() == PrivateChatCanvas.instance);
        Phone.choose(PrivateChatCanvas.instance, "Chat");
        Phone.typeInBox("hello bob");
        Phone.choose(ChatFrame.instance, "Send");
        bob.await("6|", "4=alice|", "14=hello bob|");
        assertEquals(2, lastType(buddy("bob")));
        // Buzz sends the <ding> text as an ordinary message.
        Phone.choose(PrivateChatCanvas.instance, "Buzz");
        bob.await("6|", "14=<ding>|");
        Phone.choose(PrivateChatCanvas.instance, "Chat");
        // A draft survives a trip to Recent and back: Cancel on the preview returns to the same
        // TextBox with its text.
        Phone.typeInBox("a draft");
        Phone.choose(ChatFrame.instance, "Recent");
        Phone.waitFor("the recent lines", () -> Phone.current() == PreviewCanvas.instance);
        Phone.choose(PreviewCanvas.instance, "Cancel");
        Phone.waitFor("the editor again", () -> Phone.current() instanceof TextBox);
        assertEquals("a draft", ((TextBox) Phone.current()).getString());
        Phone.choose(ChatFrame.instance, "Close");

        // An incoming message adds a line of type 1, and Clear then empties the buddy's chat.
        bob.send(0x06, "1", "bob", "5", "alice", "14", "hi alice", "97", "1");
        Phone.waitFor("bob's answer", () -> lastType(buddy("bob")) == 1);
        Phone.choose(PrivateChatCanvas.instance, "Clear");
        assertEquals(0, buddy("bob").size());

        // A message to an id that is not signed in is still sent. When that Peer signs in later it
        // receives the stored message, marked by a field 15.
        Phone.choose(FriendListCanvas.instance, "New Private Chat");
        Phone.typeInBox("carol");
        Phone.choose(TextInputScreen.instance, "OK");
        Phone.waitFor("carol's chat", () -> Phone.current() == PrivateChatCanvas.instance);
        Phone.choose(PrivateChatCanvas.instance, "Chat");
        Phone.typeInBox("see you later");
        Phone.choose(ChatFrame.instance, "Send");
        Phone.waitFor("the stub keeping it", () -> Phone.stubSaw("alice -> 0x6 1=alice 5=carol 14=see you later"));
        Peer carol = new Peer("carol", "carol123");
        carol.await("6|", "4=alice|", "14=see you later|", "15=");
        carol.close();

        Main.tabBar.setSelectedIndex(0);
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);
        // Key 9 switches to the Generic Keyboard, so Chat now opens TextInputCanvas instead of a
        // TextBox.
        quickSetting(Canvas.KEY_NUM9);
        assertTrue(Main.genericKeyboard);
        Phone.chooseOnRow("Friends#bob", "Chat", () -> Phone.current() == PrivateChatCanvas.instance);
        Phone.choose(PrivateChatCanvas.instance, "Chat");
        Phone.waitFor("the built-in keyboard", () -> Phone.current() instanceof TextInputCanvas);
        TextInputCanvas keyboard = (TextInputCanvas) Phone.current();
        // Two presses of key 4 give h, and the wait lets that letter commit (cursorPos 1). The
        // next three presses then start a new letter, i, so the message sent is hi.
        for (int i = 0; i < 5; i++) {
            keyboard.keyPressed(Canvas.KEY_NUM4);
            keyboard.keyReleased(Canvas.KEY_NUM4);
            if (i == 1) {
                Phone.waitFor("the letter committed", () -> keyboard.cursorPos == 1);
            }
        }
        Phone.choose(ChatFrame.instance, "Send");
        bob.await("6|", "4=alice|", "14=hi|");
        Main.tabBar.setSelectedIndex(0);
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);
        // Turning the keyboard off again keeps later tests on the platform TextBox.
        quickSetting(Canvas.KEY_NUM9);
        assertFalse(Main.genericKeyboard);
    }

    /** Toggles one of the friend list's quick settings: 1, then the key, then 1 again. */
    static void quickSetting(int key) {
        FriendListCanvas.instance.keyPressed(Canvas.KEY_NUM1);
        FriendListCanvas.instance.keyPressed(key);
        FriendListCanvas.instance.keyPressed(Canvas.KEY_NUM1);
    }

    @Test
    public void j05_statusIsSentToTheBuddies() throws Exception {
        Phone.choose(FriendListCanvas.instance, "Status");
        // Typing the text and picking Custom Message and Busy gives status 99 with busy flag 1,
        // which the peer receives as service 198, that is 0xC6.
        Phone.type(StatusForm.instance, "Custom Message", "in a meeting");
        Phone.pick(StatusForm.instance, "Custom Message");
        Phone.pick(StatusForm.instance, "Busy");
        Phone.choose(StatusForm.instance, "OK");
        bob.await("198|", "7=alice|", "10=99|", "19=in a meeting|", "47=1|");

        Phone.choose(FriendListCanvas.instance, "Status");
        // Invisible reaches the peer with service 2, the number buildLogoff uses, and Available
        // then brings status 0 under service 240.
        Phone.pick(StatusForm.instance, "Invisible");
        Phone.choose(StatusForm.instance, "OK");
        bob.await("2|", "7=alice|");
        Phone.choose(FriendListCanvas.instance, "Status");
        Phone.pick(StatusForm.instance, "Available");
        Phone.choose(StatusForm.instance, "OK");
        bob.await("240|", "7=alice|", "10=0|");
    }

    @Test
    public void j06_contactsAddAnswerMoveRenameStealthIgnoreAndRemove() throws Exception {
        Phone.choose(FriendListCanvas.instance, "Add Friend");
        Phone.type(AddFriendForm.instance, "Friend ID", "erin");
        Phone.type(AddFriendForm.instance, "Message", "add me please");
        Phone.pick(AddFriendForm.instance, "Friends");
        Phone.choose(AddFriendForm.instance, "Add");
        // The new buddy shows as pending at once, before that Peer signs in.
        Phone.waitFor("erin pending", () -> buddy("erin") != null && buddy("erin").pending);
        Peer erin = new Peer("erin", "erin123");
        erin.await("214|", "4=alice|", "14=add me please|");
        // The peer's approval, service 0xD6 with 13=1 as buildApprove writes it, must move the
        // buddy's status away from 3.
        erin.send(0xD6, "1", "erin", "5", "alice", "13", "1");
        Phone.waitFor("erin approved and online", () -> buddy("erin").status != 3);

        String tab = nextNoticeTab();
        erin.send(0x83, "1", "erin", "7", "alice", "14", "hello alice", "65", "Buddies");
        // A contact request opens a type 2 notice with the sender id in pending, and Reject asks
        // for a reason that the peer then receives.
        Notification request = notice(tab);
        assertEquals(2, request.type);
        assertEquals("erin", request.pending.elementAt(0));
        Phone.choose(ChatRequestCanvas.instance, "Reject");
        Phone.typeInBox("not now");
        Phone.choose(TextInputScreen.instance, "OK");
        erin.await("132|", "7=alice|", "14=not now|");

        Phone.chooseOnRow("Friends#erin", "Move Friend", () -> Phone.current() == MoveFriendForm.instance);
        Phone.pick(MoveFriendForm.instance, "Work");
        Phone.choose(MoveFriendForm.instance, "Move");
        Phone.waitFor("erin moved", () -> Main.session.buddyList.findEntry("Work", "erin") != null);
        assertEquals("Work", buddy("erin").group);

        // A row key with nothing after # selects the group row itself.
        Phone.chooseOnRow("Work#", "Rename Group", () -> Phone.current() instanceof TextBox);
        Phone.typeInBox("Office");
        Phone.choose(TextInputScreen.instance, "OK");
        Phone.waitFor("the group renamed", () -> "Office".equals(buddy("erin").group));

        Phone.chooseOnRow("Office#erin", "Stealth Friend", () -> Phone.current() == StealthFriendForm.instance);
        Phone.pick(StealthFriendForm.instance, "Permanently Offline");
        Phone.choose(StealthFriendForm.instance, "OK");
        Phone.waitFor("erin stealth", () -> buddy("erin").stealth);

        Phone.choose(FriendListCanvas.instance, "Ignore Friend");
        Phone.choose(FriendIgnoreScreen.instance, "Add");
        Phone.typeInBox("zed");
        // Ignoring an id opens an Ignore Friend notice, so its tab id is read before OK.
        String ignored = nextNoticeTab();
        Phone.choose(TextInputScreen.instance, "OK");
        assertEquals("Ignore Friend", notice(ignored).text);
        assertTrue(Main.session.buddyList.ignoredNames.contains("zed"));

        Phone.chooseOnRow("Office#erin", "Remove Friend", () -> Phone.current() == RemoveFriendForm.instance);
        Phone.choose(RemoveFriendForm.instance, "Remove");
        Phone.waitFor("erin removed", () -> buddy("erin") == null);
        erin.close();
    }

    @Test
    public void j07_conferenceInviteJoinChatUserListInviteMoreAndLeave() throws Exception {
        Phone.choose(FriendListCanvas.instance, "New Conference");
        Phone.type(ConferenceInviteForm.instance, "Name", "room1");
        Phone.pick(ConferenceInviteForm.instance, "bob");
        Phone.choose(ConferenceInviteForm.instance, "OK");
        // await returns the whole received text, so the default topic can be checked as well.
        String invite = bob.await("24|", "57=room1|", "50=alice|");
        assertTrue(invite.contains("58=Join My Conference|"));
        EntryList room = Main.conferenceHandler.channels.findChannel("room1");
        // The peer's conference logon, service 0x19, marks its entry selected in the room, and the
        // room screen then opens.
        bob.send(0x19, "1", "bob", "3", "bob", "57", "room1", "3", "alice");
        Phone.waitFor("bob joining", () -> room.findEntry("bob").selected);
        Phone.waitFor("the room", () -> Phone.current() == ConferenceCanvas.instance);

        Phone.choose(ConferenceCanvas.instance, "Chat");
        Phone.typeInBox("hello all");
        Phone.choose(ChatFrame.instance, "Send");
        bob.await("29|", "57=room1|", "3=alice|", "14=hello all|");
        bob.send(0x1D, "1", "bob", "53", "alice", "57", "room1", "14", "hi room");
        Phone.waitFor("bob's line", () -> lastType(room) == 1);
        Main.tabBar.setSelectedIndex(0);
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);
        // Two lines arrive while the friend list is shown. After scrollToBottom, the renderer's
        // last entry must hold the same text object as the room's newest item, so lines that came
        // in the background show without reopening the room.
        int lines = room.size();
        bob.send(0x1D, "1", "bob", "53", "alice", "57", "room1", "14", "one");
        bob.send(0x1D, "1", "bob", "53", "alice", "57", "room1", "14", "two");
        Phone.waitFor("both lines", () -> room.size() == lines + 2);
        ConferenceCanvas.instance.scrollToBottom();
        Field renderer = ConferenceCanvas.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        ListPanel view = (ListPanel) renderer.get(ConferenceCanvas.instance);
        assertSame(room.getItem(lines + 1).text, view.getEntry(view.itemCount() - 1).style);
        // conf- followed by the room name is the room's tab id.
        Main.tabBar.setSelectedIndex(Main.tabBar.indexOfTab("conf-room1", false));
        Phone.waitFor("the room again", () -> Phone.current() == ConferenceCanvas.instance);

        Phone.choose(ConferenceCanvas.instance, "User List");
        // State 2 is the user list page of Notifications.showConferenceUsers; the member names it
        // passes appear in items, the peer first.
        assertEquals(2, InfoCanvas.instance.state);
        assertEquals("bob", InfoCanvas.instance.items.elementAt(0));
        Phone.choose(InfoCanvas.instance, "Close");

        Phone.choose(ConferenceCanvas.instance, "Invite More");
        Phone.type(ConferenceInviteForm.instance, "Another User", "carol");
        Phone.choose(ConferenceInviteForm.instance, "OK");
        // Invite More sends 0x1C with the new id under key 51, as buildConferenceAddInvite writes
        // it.
        Phone.waitFor("the invitation", () -> Phone.stubSaw("alice -> 0x1c 1=alice 51=carol 57=room1"));

        // A conference logoff from the peer removes its entry and adds an information line, type
        // 3.
        bob.send(0x1B, "1", "bob", "3", "alice", "57", "room1");
        Phone.waitFor("bob leaving", () -> room.findEntry("bob") == null && lastType(room) == 3);
        Phone.choose(ConferenceCanvas.instance, "Close");
        // Close leaves the room and drops its channel.
        assertNull(Main.conferenceHandler.channels.findChannel("room1"));

        String tab = nextNoticeTab();
        // An invitation from the peer opens a type 3 notice, and Join answers with a conference
        // logon, service 25, and creates the room's channel.
        bob.send(0x18, "1", "bob", "50", "bob", "57", "room2", "58", "come in", "52", "alice", "52", "carol");
        Notification invitation = notice(tab);
        assertEquals(3, invitation.type);
        Phone.choose(ChatRequestCanvas.instance, "Join");
        bob.await("25|", "57=room2|", "53=alice|");
        assertNotNull(Main.conferenceHandler.channels.findChannel("room2"));
    }

    @Test
    public void j08_serverNoticesArriveAsInfoTabs() throws Exception {
        String mail = nextNoticeTab();
        // Each line written to Phone.stubInput reaches the client as a server packet; these three
        // open mail, system and file transfer notices in that order.
        Phone.stubInput.println("alice 11 9=2|43=Yahoo Mail|42=mail@yahoo.com|18=Welcome");
        assertEquals("Yahoo Mail", notice(mail).text);
        String system = nextNoticeTab();
        Phone.stubInput.println("alice 20 14=Server maintenance at noon");
        Notification n = notice(system);
        assertEquals(1, n.type);
        assertEquals("System Message", n.text);
        String invite = nextNoticeTab();
        Phone.stubInput.println("alice 220 4=bob|27=photo.jpg|28=1024");
        assertEquals("File Transfer", notice(invite).text);
        // From the file transfer tab, a tap on the previous tab selects the system message tab,
        // and Close removes that tab for good.
        tapPreviousTab(ChatRequestCanvas.instance);
        Phone.waitFor("the system message again", () -> Main.tabBar.indexOfTab(system, false) == Main.tabBar.selectedIndex);
        Phone.choose(ChatRequestCanvas.instance, "Close");
        assertTrue(Main.tabBar.indexOfTab(system, false) < 0);
    }

    @Test
    public void j09_infoPagesSystemInfoAboutAndFriend() throws Exception {
        Main.tabBar.setSelectedIndex(0);
        Phone.choose(FriendListCanvas.instance, "System Info");
        // 6 is the system info state of Notifications.showSystemInfo, 4 the About page and 0 the
        // friend and user info pages.
        assertEquals(6, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Run GC");
        Phone.choose(InfoCanvas.instance, "Close");
        Phone.choose(FriendListCanvas.instance, "About");
        assertEquals(4, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Agreement");
        assertEquals(7, InfoCanvas.instance.state);
        // Agree on an agreement opened from About returns to the About page, not to the login
        // screen as in j01.
        Phone.choose(InfoCanvas.instance, "Agree");
        assertEquals(4, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Close");
        Phone.chooseOnRow("Friends#bob", "Info Friend", () -> Phone.current() == InfoCanvas.instance);
        assertEquals(0, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Close");
        Phone.choose(FriendListCanvas.instance, "Info User");
        assertEquals(0, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Close");
    }

    @Test
    public void j10_settingsAreSavedAndBackAtTheNextStart() throws Exception {
        Phone.chooseOnRow("Friends#bob", "Chat", () -> Phone.current() == PrivateChatCanvas.instance);
        Phone.choose(PrivateChatCanvas.instance, "Chat");
        Phone.typeInBox("left open");
        Main.tabBar.setSelectedIndex(0);
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);
        Phone.choose(FriendListCanvas.instance, "Setting");
        Phone.waitFor("the setting form", () -> Phone.current() instanceof SettingForm);
        SettingForm settings = (SettingForm) Phone.current();
        Phone.choose(settings, "Vibrate Settting");
        Phone.waitFor("the vibrate profile", () -> Phone.current() instanceof NotifySettingForm);
        NotifySettingForm vibrate = (NotifySettingForm) Phone.current();
        // 750 typed into Chat Buzz of the vibrate profile must reach buzzLevel on its own Save,
        // before the setting form itself is saved.
        Phone.type(vibrate, "Chat Buzz", "750");
        Phone.choose(vibrate, "Save");
        assertEquals(750, Main.vibrateProfile.buzzLevel);
        Phone.choose(settings, "Font Setting");
        Phone.waitFor("the font setting", () -> Phone.current() == FontSettingForm.instance);
        // The Edit Color item command goes straight to the form with the Font Color item. Key 0 on
        // the picker then sets the value to 128, as the help text says.
        FontSettingForm.instance.commandAction(new Command("Edit Color", Command.ITEM, 1),
                Phone.item(FontSettingForm.instance, "Font Color"));
        Phone.waitFor("the colour picker", () -> Phone.current() == ColorPicker.instance);
        ColorPicker.instance.keyPressed(Canvas.KEY_NUM0);
        Phone.choose(ColorPicker.instance, "OK");
        Phone.choose(FontSettingForm.instance, "OK");
        assertEquals(128, Main.settings.textColor.red);

        // Default Setting restores the server field, and Check Date opens an alert, after which
        // showForm returns to the same form.
        Phone.choose(settings, "Default Setting");
        assertEquals("cs101.msg.sp1.yahoo.com", ((TextField) Phone.item(settings, "Yahoo Server")).getString());
        settings.commandAction(new Command("Check Date", Command.ITEM, 1), Phone.item(settings, "Time Fixed"));
        Phone.waitFor("the date", () -> Phone.current() instanceof Alert);
        assertTrue(((Alert) Phone.current()).getString().startsWith("Current Date"));
        Main.showForm(settings);
        Phone.choose(settings, "Help");
        Phone.waitFor("the help", () -> Phone.current() instanceof HelpForm);
        Phone.choose(Phone.current(), "Close");
        Phone.choose(settings, "Save");
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);

        // Clearing the profile and loading the settings again shows the 750 came from storage, not
        // from the object in memory.
        Main.vibrateProfile = null;
        Settings.loadSettings();
        assertEquals(750, Main.vibrateProfile.buzzLevel);
    }

    @Test
    public void j11_aBuzzVibratesAsTheVibrateProfileSays() throws Exception {
        // Wraps the emulator's device in a proxy that records each vibrate argument and passes
        // every call on; finally puts the real device back so later tests use it.
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        final java.util.List<Object> vibrations = new java.util.Vector<>();
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{org.microemu.device.Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            bob.send(0x06, "1", "bob", "5", "alice", "14", "<ding>", "97", "1");
            // A buzz message is expected to vibrate for buzzLevel, 750 after j10.
            Phone.waitFor("the vibration", () -> vibrations.contains(Main.vibrateProfile.buzzLevel));
            assertEquals(750, Main.vibrateProfile.buzzLevel);
        } finally {
            org.microemu.device.DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void j12_tabsSwitchToTheirScreensByKeysAndTaps() throws Exception {
        int chat = Main.tabBar.indexOfTab("chat-bob", false);
        assertTrue(chat > 0);
        Main.tabBar.setSelectedIndex(chat);
        Phone.waitFor("bob's chat", () -> Phone.current() == PrivateChatCanvas.instance);
        Main.tabBar.setSelectedIndex(0);
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);
        FriendListCanvas.instance.paint(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        int right = FriendListCanvas.instance.getKeyCode(Canvas.RIGHT);
        // Right is pressed every 100 ms until the selection reaches tab 1, since a single press
        // may come before the tab bar is ready for keys.
        Phone.waitFor("the next tab", () -> {
            FriendListCanvas.instance.keyPressed(right);
            Thread.sleep(100);
            return Main.tabBar.selectedIndex == 1;
        });

        // Ten more chats add ten tabs; the last one is selected, and a tap must move the selection
        // to the tab before it.
        for (int i = 0; i < 10; i++) {
            FriendListCanvas.instance.openChatWith("guest" + i);
        }
        int last = Main.tabBar.indexOfTab("chat-guest9", false);
        Main.tabBar.setSelectedIndex(last);
        Phone.waitFor("the last chat", () -> Phone.current() == PrivateChatCanvas.instance);
        tapPreviousTab(PrivateChatCanvas.instance);
        Phone.waitFor("the chat before it", () -> Main.tabBar.selectedIndex == last - 1);
        Main.tabBar.setSelectedIndex(0);
    }

    @Test
    public void j14_automaticRepliesToInvitationsAndTheHardwareRequest() throws Exception {
        // A webcam invitation is answered without the user: a message saying it is not supported,
        // and a NOTIFY with 14=-1. A voice request, service 74, gets the same kind of message, and
        // a #REQUEST_HARDWARE message gets an automatic report.
        bob.send(0x4B, "49", "WEBCAMINVITE", "1", "bob", "5", "alice", "14", " ");
        bob.await("6|", "4=alice|", "14=*** 'Examplesoft Yahoo Ver 2.2.0 (freeware)' not supported WebCam ***|");
        bob.await("75|", "49=WEBCAMINVITE|", "14=-1|");
        Phone.stubInput.println("alice 74 4=bob|57=voice");
        bob.await("6|", "14=*** 'Examplesoft Yahoo Ver 2.2.0 (freeware)' not supported Voice PM ***|");
        Phone.stubInput.println("alice 6 4=examplesoft_server|5=alice|14=#REQUEST_HARDWARE");
        Phone.waitFor("the hardware report", () -> Phone.stubSaw("alice -> 0x6 1=alice 5=examplesoft_server 14=#HARDWARE#Version:2.2.0"));
    }

    @Test
    public void j15_staysConnectedWithKeepAlives() throws Exception {
        // Dispatching Tick with 15 to the heartbeat's listeners must send a keep-alive, 0x8A with
        // field 0, as buildKeepAlive writes it.
        Main.session.heartbeat.listeners.dispatchInt("Tick", 15);
        Phone.waitFor("the keep-alive", () -> Phone.stubSaw("alice -> 0x8a 0=alice"));
    }

    @Test
    public void j16_logOffAsksThenEndsWithItsMessage() throws Exception {
        java.util.Vector members = new java.util.Vector();
        members.addElement("bob");
        // An open conference makes log off also leave it, which the peer sees as service 27 for
        // room3.
        Main.conferenceHandler.createConference("room3", members, "another room");
        Main.tabBar.setSelectedIndex(0);
        Phone.choose(FriendListCanvas.instance, "Log Off");
        // No keeps the session, so screenState stays 4. Yes signs off, and the peer receives both
        // the sign-off, service 2, and the conference logoff.
        Phone.choose(MessageCanvas.instance, "No");
        assertEquals(4, Main.screenState);
        Phone.choose(FriendListCanvas.instance, "Log Off");
        Phone.choose(MessageCanvas.instance, "Yes");
        Phone.waitFor("the log off message", () -> message().contains("You have been successfuly log off"));
        bob.await("2|", "7=alice|");
        bob.await("27|", "57=room3|", "56=alice|");
        assertFalse(Main.screenState == 4);
        bob.close();
    }

    @Test
    public void j17_closeOnTheLoginScreenExitsAndKeepsTheChangedId() throws Exception {
        // Close on the log off message returns to the login screen; the status picked there is
        // kept in Main.status.
        Phone.choose(MessageCanvas.instance, "Close");
        Phone.waitFor("the login screen", () -> Phone.current() == LoginScreen.instance);
        Phone.choose(LoginScreen.instance, "Status");
        Phone.pick(StatusForm.instance, "Be Right Back");
        Phone.choose(StatusForm.instance, "OK");
        assertEquals(1, Main.status);
        Phone.waitFor("the login screen", () -> Phone.current() == LoginScreen.instance);
        ((TextField) LoginScreen.instance.get(1)).setString("carol");
        ((TextField) LoginScreen.instance.get(2)).setString("carol123");
        // the exit ends the phone's event thread: no screen follows it
        Phone.onPhone(() -> LoginScreen.instance.commandAction(new Command("Close", Command.SCREEN, 1), LoginScreen.instance));
        // Clearing loginId and loading the identity again shows the id and password typed before
        // Close were stored.
        Main.loginId = "";
        Settings.loadIdentity();
        assertEquals("carol", Main.loginId);
        assertEquals("carol123", Main.password);
    }
}
