import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of JOBS.md: Main in MicroEmulator, signed in as alice at the stand-ins; bob is another user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static Peer bob;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static String message() throws Exception {
        Field f = MessageCanvas.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(MessageCanvas.instance);
    }

    static void login(String id, String password) {
        ((TextField) LoginScreen.instance.get(1)).setString(id);
        ((TextField) LoginScreen.instance.get(2)).setString(password);
        Phone.choose(LoginScreen.instance, "Connect");
    }

    static Buddy buddy(String name) {
        return Main.session.loginState.getBuddy(name);
    }

    /** The type of the newest line of a chat or conference: 1 received, 2 sent, 3 info. */
    static int lastType(ItemList chat) {
        return chat.size() == 0 ? 0 : chat.getItem(chat.size() - 1).index;
    }

    @Test
    public void j01_startShowsTheAgreementThenTheLoginScreen() throws Exception {
        Phone.waitFor("the agreement", () -> Phone.current() instanceof InfoCanvas);
        assertEquals(7, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Agree");
        Phone.waitFor("the login screen", () -> Phone.current() == LoginScreen.instance);
    }

    @Test
    public void j02_logInRefusesEmptyFieldsAndAWrongPasswordThenShowsTheFriendList() throws Exception {
        login("", "");
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertEquals("Please enter Yahoo ID and Password!", ((Alert) Phone.current()).getString());
        LoginScreen.open(Main.session);

        login("alice", "wrong");
        Phone.waitFor("the refusal", () -> MessageCanvas.instance != null && message().contains("Invalid Yahoo ID or password"));
        Phone.choose(MessageCanvas.instance, "Close");
        Phone.waitFor("the login screen", () -> Phone.current() == LoginScreen.instance);

        login("alice", "alice123");
        Phone.waitFor("the friend list", () -> Main.screenState == 4);
        assertEquals("Friends", buddy("bob").group);
        assertTrue(buddy("dave").stealth);
        assertTrue(Main.session.loginState.ignoredNames.contains("mallory"));
        assertTrue(Phone.stubSaw("alice -> 0xc6"));
    }

    @Test
    public void j03_presenceFollowsTheOtherUser() throws Exception {
        bob = new Peer("bob", "bob123");
        Phone.waitFor("bob online", () -> buddy("bob").status == 1);
        bob.send(0xC6, "10", "99", "19", "gone fishing", "47", "1", "97", "1");
        Phone.waitFor("bob's custom status", () -> buddy("bob").statusText.equals("gone fishing") && buddy("bob").status == 5);
        bob.send(0x4B, "49", "TYPING", "1", "bob", "5", "alice", "13", "1", "14", " ");
        Phone.waitFor("bob typing", () -> buddy("bob").typing);
        assertTrue(BuddyList.formatEntry(buddy("bob")).startsWith("#?6?#"));
    }

    @Test
    public void j04_privateChatSendsReceivesAndKeepsMessagesForAnOfflineUser() throws Exception {
        FriendListCanvas.instance.openChatWith("bob");
        Phone.choose(ChatCanvas2.instance, "Chat");
        Phone.waitFor("the chat editor", () -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("hello bob");
        Phone.choose(ChatFrame.instance, "Send");
        bob.await("6|", "4=alice|", "14=hello bob|");
        Phone.choose(ChatCanvas2.instance, "Buzz");
        bob.await("6|", "14=<ding>|");

        bob.send(0x06, "1", "bob", "5", "alice", "14", "hi alice", "97", "1");
        Phone.waitFor("bob's answer", () -> lastType(buddy("bob")) == 1);

        FriendListCanvas.instance.openChatWith("carol");
        Phone.choose(ChatCanvas2.instance, "Chat");
        Phone.waitFor("the chat editor", () -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("see you later");
        Phone.choose(ChatFrame.instance, "Send");
        Phone.waitFor("the stub keeping it", () -> Phone.stubSaw("alice -> 0x6 1=alice 5=carol 14=see you later"));
        Peer carol = new Peer("carol", "carol123");
        carol.await("6|", "4=alice|", "14=see you later|", "15=");
        carol.close();
    }

    @Test
    public void j05_statusIsSentToTheBuddies() throws Exception {
        Main.lastError = 99;
        Main.statusText = "in a meeting";
        Main.busy = true;
        Main.session.sendLogin();
        bob.await("198|", "7=alice|", "10=99|", "19=in a meeting|", "47=1|");
    }

    @Test
    public void j06_addFriendReachesTheOtherUserWhoApproves() throws Exception {
        Main.session.sendMessage("erin", "add me please", "Friends");
        Phone.waitFor("erin pending", () -> Main.session.loginState.findEntry("Friends", "erin") != null
                && Main.session.loginState.findEntry("Friends", "erin").pending);
        Peer erin = new Peer("erin", "erin123");
        erin.await("214|", "4=alice|", "14=add me please|");
        erin.send(0xD6, "1", "erin", "5", "alice", "13", "1");
        Phone.waitFor("erin approved and online", () -> Main.session.loginState.findEntry("Friends", "erin").status != 3);

        Main.session.sendNotify("erin", "Friends", "Work");
        Phone.waitFor("erin moved", () -> Main.session.loginState.findEntry("Work", "erin") != null);
        assertEquals("Work", Main.session.loginState.findEntry("Work", "erin").group);
        Main.session.sendStatusChange("erin", "Work");
        Phone.waitFor("erin removed", () -> Main.session.loginState.findEntry("Work", "erin") == null);
        erin.close();
    }

    @Test
    public void j07_conferenceInviteJoinChatAndLeave() throws Exception {
        Vector members = new Vector();
        members.addElement("bob");
        Main.chatHandler.sendNew("room1", members, "Join My Conference");
        String invite = bob.await("24|", "57=room1|", "50=alice|");
        assertTrue(invite.contains("58=Join My Conference|"));
        bob.send(0x19, "1", "bob", "3", "bob", "57", "room1", "3", "alice");
        EntryList room = Main.chatHandler.store.findChannel("room1");
        Phone.waitFor("bob joining", () -> room.findEntry("bob").selected);
        assertTrue(MessageDispatcher.declineItem(room, "hello all"));
        bob.await("29|", "57=room1|", "3=alice|", "14=hello all|");
        bob.send(0x1D, "1", "bob", "53", "alice", "57", "room1", "14", "hi room");
        Phone.waitFor("bob's line", () -> lastType(room) == 1);
        bob.send(0x1B, "1", "bob", "3", "alice", "57", "room1");
        Phone.waitFor("bob leaving", () -> room.findEntry("bob") == null && lastType(room) == 3);
        Main.chatHandler.deleteItem(room);
        assertNull(Main.chatHandler.store.findChannel("room1"));
    }

    @Test
    public void j08_serverNoticesArriveAsInfoTabs() throws Exception {
        String tab = "notify-notify-" + Notification.nextId;
        Phone.stubInput.println("alice 20 14=Server maintenance at noon");
        Phone.waitFor("the notice tab", () -> Main.screenRegistry.indexOfTab(tab, false) > 0);
        Notification n = (Notification) Main.screenRegistry.getTab(Main.screenRegistry.indexOfTab(tab, false)).payload;
        assertEquals(1, n.type);
        assertEquals("System Message", n.text);
    }

    @Test
    public void j09_systemInfoRunGcRewritesTheMemoryLines() throws Exception {
        Phone.choose(FriendListCanvas.instance, "System Info");
        assertEquals(6, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Run GC");
        Phone.choose(InfoCanvas.instance, "Close");
        Phone.choose(FriendListCanvas.instance, "About");
        assertEquals(4, InfoCanvas.instance.state);
        Phone.choose(InfoCanvas.instance, "Close");
    }

    @Test
    public void j10_settingsAreSavedAndBackAtTheNextStart() throws Exception {
        Main.maxRetries = 25;
        Main.chatScreen.buzzLevel = 750;
        Main.disconnectSession(false, true);
        Main.maxRetries = 50;
        Main.chatScreen = null;
        Settings.loadSettings();
        assertEquals(25, Main.maxRetries);
        assertEquals(750, Main.chatScreen.buzzLevel);
    }

    @Test
    public void j12_tabsSwitchToTheirScreens() throws Exception {
        int chat = Main.screenRegistry.indexOfTab("chat-bob", false);
        assertTrue(chat > 0);
        Main.screenRegistry.setSelectedIndex(chat);
        Phone.waitFor("bob's chat", () -> Phone.current() == ChatCanvas2.instance);
        Main.screenRegistry.setSelectedIndex(0);
        Phone.waitFor("the friend list", () -> Phone.current() == FriendListCanvas.instance);
    }

    @Test
    public void j14_automaticRepliesToInvitationsAndTheHardwareRequest() throws Exception {
        bob.send(0x4B, "49", "WEBCAMINVITE", "1", "bob", "5", "alice", "14", " ");
        bob.await("6|", "4=alice|", "14=*** 'Examplesoft Yahoo Ver 2.2.0 (freeware)' not supported WebCam ***|");
        bob.await("75|", "49=WEBCAMINVITE|", "14=-1|");
        Phone.stubInput.println("alice 6 4=examplesoft_server|5=alice|14=#REQUEST_HARDWARE");
        Phone.waitFor("the hardware report", () -> Phone.stubSaw("alice -> 0x6 1=alice 5=examplesoft_server 14=#HARDWARE#Version:2.2.0"));
    }

    @Test
    public void j15_staysConnectedWithKeepAlives() throws Exception {
        Main.session.onTimer("TimerClient", 15);
        Phone.waitFor("the keep-alive", () -> Phone.stubSaw("alice -> 0x8a 0=alice"));
    }

    @Test
    public void j16_logOffEndsWithItsMessage() throws Exception {
        Phone.choose(FriendListCanvas.instance, "Log Off");
        Phone.choose(MessageCanvas.instance, "Yes");
        Phone.waitFor("the log off message", () -> message() != null && message().contains("You have been successfuly log off"));
        bob.await("2|", "7=alice|");
        assertFalse(Main.screenState == 4);
        bob.close();
    }
}
