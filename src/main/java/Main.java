/*
 * MIDlet entry point that keeps the program's shared state in static fields: settings, login
 * details, and modules such as the tab bar, session and conference handler. Tabs are keyed by a
 * prefix plus a name. openScreen and closeScreen add or remove a tab and then call
 * navigateToEntry, which refreshes the selected tab's open screen in place or selects the tab
 * again. onTimer opens the screen a tab names, passing its payload. Shutdown saves settings,
 * closes dialogs and screens, and then releases modules.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main
    extends MIDlet
    implements TimerListener, Resolver
{
    public static Main instance;
    public static Display display;
    /**
     * Set once when the class loads, before any constructor runs.
     */
    public static long startMillis = System.currentTimeMillis();
    /**
     * resolve reads this and sets it to 2 after loading, and ConferenceCanvas offers chat commands
     * only when it is 4.
     */
    public static int screenState = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static String storedVersion;
    public static String serverHost;
    public static int serverPort;
    public static int timeFixed;
    public static int yahooGmtFixed;
    public static int keyboardLayout;
    public static int chatMaxMessage;
    /**
     * Most list items a conference view keeps; ConferenceCanvas drops the oldest items past this
     * count.
     */
    public static int conferenceMaxMessage;
    public static boolean autoLogin;
    public static boolean showOffline;
    public static boolean ignoreNotFriend;
    public static boolean formatChat;
    public static boolean clearChatOnClose;
    public static boolean backlightEnabled;
    /**
     * True while the long hold from holdBacklight is in effect, and set back to false whenever the
     * short timer restarts.
     */
    public static boolean backlightOn = false;
    public static boolean genericInsertText;
    public static boolean genericKeyboard;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static boolean lightEnabled;
    public static FontSettings settings;
    public static MultimediaSettings soundProfile;
    public static MultimediaSettings vibrateProfile;
    public static MultimediaSettings lightProfile;
    /**
     * saveIdentityIfChanged writes the identity only when this is set, then clears it.
     */
    public static boolean identityChanged = false;
    public static String loginId;
    public static String password;
    public static int status;
    public static String statusText;
    public static boolean busy;
    public static SymbolTable symbolTable;
    public static ImageList imageList;
    public static SoundPlayer soundPlayer;
    public static MarkupTextParser markupParser;
    public static TabBar tabBar;
    public static YahooClient session;
    public static MessageDispatcher conferenceHandler;

    public Main()
    {
        // Garbage is collected before anything is built, and instance is set so static helpers
        // such as exitApplication can reach the MIDlet.
        Utils.collectGarbage();
        display = Display.getDisplay( this );
        instance = this;
    }//public

    public void startApp()
        throws MIDletStateChangeException
    {
        // Only shows the loading screen; startup continues in resolve when that screen exits.
        LoadingCanvas.show( this );
    }//MIDletStateChangeException:void startApp()

    public void pauseApp()
    {
    }//void pauseApp()

    public void destroyApp( boolean unconditional )
        throws MIDletStateChangeException
    {
        releaseModules();
    }//MIDletStateChangeException:void destroyApp(boolean)

    /**
     * Each module that exists is released and its field nulled, so a repeated call finds nothing
     * left to release.
     */
    public static void releaseModules()
    {
        if( soundPlayer != null )
        {
            soundPlayer.releaseAll();
            soundPlayer = null;
        }//if

        if( markupParser != null )
        {
            markupParser.dispose();
            markupParser = null;
        }//if

        if( tabBar != null )
        {
            tabBar.destroy();
            tabBar = null;
        }//if

        if( session != null )
        {
            session.release();
            session = null;
        }//if

        if( conferenceHandler != null )
        {
            conferenceHandler.release();
            conferenceHandler = null;
        }//if

        if( symbolTable != null )
        {
            symbolTable.release();
            symbolTable = null;
        }//if

        if( imageList != null )
        {
            imageList.release();
            imageList = null;
        }//if
    }//void:releaseModules()

    /**
     * Order matters: settings are saved while the static values still hold, dialogs and session
     * screens close before the modules they use are released, and only then is the platform told
     * the MIDlet is done.
     */
    public static void exitApplication( boolean identity, boolean options )
    {
        saveSettings( identity, options );
        closeDialogs( true );
        closeSessionScreens( true );
        releaseModules();
        instance.notifyDestroyed();
    }//void:exitApplication(boolean,boolean)

    /**
     * Updates only the screens whose instance exists, so it can run at any time to rebuild
     * whichever menus and lists are open.
     */
    public static void refreshMenus()
    {
        if( FriendListCanvas.instance != null )
        {
            FriendListCanvas.instance.refresh( false );
            FriendListCanvas.instance.showFriendMenu();
        }//if

        if( PrivateChatCanvas.instance != null )
            PrivateChatCanvas.instance.updateMenu();

        if( ConferenceCanvas.instance != null )
            ConferenceCanvas.instance.buildCommands();

        if( ChatRequestCanvas.instance != null )
            ChatRequestCanvas.instance.updateMenu();

        if( MessageCanvas.instance != null )
            MessageCanvas.instance.refresh();

        if( ChatFrame.instance != null )
            ChatFrame.instance.buildUi();
    }//void:refreshMenus()

    public static void closeSessionScreens( boolean full )
    {
        FriendListCanvas.release();
        PrivateChatCanvas.dispose();
        ConferenceCanvas.closeRoom();
        ChatRequestCanvas.dispose();
        ChatFrame.close();
        // With full set, the connection message screen is disposed as well; otherwise
        // MessageCanvas stays.
        if( full )
            MessageCanvas.dispose();
    }//void:closeSessionScreens(boolean)

    public static void closeDialogs( boolean full )
    {
        StatusForm.close();
        ConferenceInviteForm.close();
        AddFriendForm.closeForm();
        MoveFriendForm.dispose();
        RemoveFriendForm.dispose();
        StealthFriendForm.close();
        FriendIgnoreScreen.close();
        InfoCanvas.close();
        FontSettingForm.hide();
        HelpForm.close();
        NotifySettingForm.dispose();
        LoadingCanvas.close();
        ColorPicker.close();
        EmoticonCanvas.dispose();
        PreviewCanvas.close();
        TextInputScreen.close();
        // With full false, the login screen is left open.
        if( full )
            LoginScreen.close();
    }//void:closeDialogs(boolean)

    public static void saveSettings( boolean identity, boolean options )
    {
        if( identity )
            Settings.saveIdentity();

        if( options )
            Settings.saveSettings();
    }//void:saveSettings(boolean,boolean)

    public static void loadSettings( boolean identity, boolean options )
    {
        if( identity )
            Settings.loadIdentity();

        if( options )
            Settings.loadSettings();
    }//void:loadSettings(boolean,boolean)

    public static void saveIdentityIfChanged()
    {
        if( identityChanged )
        {
            saveSettings( true, false );
            identityChanged = false;
        }//if
    }//void:saveIdentityIfChanged()

    public static void navigateToEntry( boolean skipRefresh )
    {
        // Captured first and selected again at the end when nothing was refreshed in place.
        int selectedIndex = tabBar.selectedIndex;
        // set to 1 when the selected tab's screen is already open and was refreshed in place
        int refreshed = 0;
        Record selectedTab;
        // skipRefresh, a missing tab or a tab with no screen name all leave refreshed at 0.
        if( (skipRefresh == true) || ((selectedTab = tabBar.getTab( selectedIndex )) == null) || (selectedTab.screen == null) )
        {
        }//if
        else if( selectedTab.screen.equals( "FrmFriend" ) )
        {
            if( FriendListCanvas.instance != null )
            {
                refreshed = 1;
                FriendListCanvas.instance.repaint();
            }//if
        }//elseif
        else if( selectedTab.screen.equals( "FrmChat" ) )
        {
            if( PrivateChatCanvas.instance != null )
            {
                refreshed = 1;
                // The icon values set here match the ones onTimer sets when it opens the same
                // screen. openScreen gives a tab that is not selected 2, 4 or 6 instead.
                selectedTab.icon = 1;
                PrivateChatCanvas.instance.markAllRead();
            }//if
        }//elseif
        else if( selectedTab.screen.equals( "FrmNotify" ) )
        {
            if( ChatRequestCanvas.instance != null )
            {
                refreshed = 1;
                selectedTab.icon = 3;
                ChatRequestCanvas.instance.repaint();
            }//if
        }//elseif
        else if( selectedTab.screen.equals( "FrmConference" ) )
        {
            if( ConferenceCanvas.instance != null )
            {
                refreshed = 1;
                selectedTab.icon = 5;
                ConferenceCanvas.instance.scrollToBottom();
            }//if
        }//elseif

        // Reached when skipRefresh was true, no tab matched, or the tab's screen has no open
        // instance.
        if( refreshed == 0 )
            tabBar.setSelectedIndex( selectedIndex );
    }//void:navigateToEntry(boolean)

    public static int openConnectionScreen()
    {
        int position;
        // The tab is inserted at the front only if no tab has this key yet, so repeated calls keep
        // a single tab. The returned position is where the tab was found or placed.
        if( (position = tabBar.indexOfTab( "system-connection", false )) < 0 )
            position = tabBar.insertTab( 0, "system-connection", "FrmConnection", MessageCanvas.instance, 3 );

        navigateToEntry( false );
        return position;
    }//int:openConnectionScreen()

    public static void closeConnectionScreen()
    {
        closeScreen( "system-connection" );
    }//void:closeConnectionScreen()

    public static int openFriendListScreen()
    {
        int position;
        // Same pattern as openConnectionScreen, for the friend list tab.
        if( (position = tabBar.indexOfTab( "system-friendlist", false )) < 0 )
            position = tabBar.insertTab( 0, "system-friendlist", "FrmFriend", FriendListCanvas.instance, 0 );

        navigateToEntry( false );
        return position;
    }//int:openFriendListScreen()

    public static int openChat( Buddy entry )
    {
        // The key is chat- plus the lowercased name, so a buddy named Bob uses chat-bob, and names
        // that differ only in case share one tab. closeChat must build the same key.
        return openScreen( "FrmChat", new StringBuffer( "chat-" ).append( entry.name.toLowerCase() ).toString(), entry, 2 );
    }//int:openChat(Buddy)

    public static void closeChat( Buddy entry )
    {
        closeScreen( new StringBuffer( "chat-" ).append( entry.name.toLowerCase() ).toString() );
    }//void:closeChat(Buddy)

    public static void clearAllChats()
    {
        // Keeps the chat tabs but empties the stored chats; closeAllChats removes the tabs and
        // empties chats only when clearChatOnClose is set.
        showScreen( "FrmChat", false, true );
    }//void:clearAllChats()

    public static void closeAllChats()
    {
        showScreen( "FrmChat", true, clearChatOnClose );
    }//void:closeAllChats()

    public static int openConference( EntryList entry )
    {
        // Conference names are not lowercased, so the key keeps their exact case.
        return openScreen( "FrmConference", new StringBuffer( "conf-" ).append( entry.name ).toString(), entry, 6 );
    }//int:openConference(EntryList)

    public static void closeConference( EntryList entry )
    {
        closeScreen( new StringBuffer( "conf-" ).append( entry.name ).toString() );
    }//void:closeConference(EntryList)

    public static int openNotify( Notification entry )
    {
        // A Notification numbered 0 has id Notify-0, which gives the key notify-notify-0.
        return openScreen( "FrmNotify", new StringBuffer( "notify-" ).append( entry.id.toLowerCase() ).toString(), entry, 4 );
    }//int:openNotify(Notification)

    public static void closeNotify( Notification entry )
    {
        closeScreen( new StringBuffer( "notify-" ).append( entry.id.toLowerCase() ).toString() );
    }//void:closeNotify(Notification)

    /**
     * removeTabs drops every tab of this screen type. clearChats empties chats and resets tab
     * icons only for FrmChat, but garbage is collected for any screen. In every case tab 0 is
     * selected at the end.
     */
    private static void showScreen( String screen, boolean removeTabs, boolean clearChats )
    {
        if( removeTabs )
            tabBar.removeScreenTabs( screen );

        if( clearChats )
        {
            if( screen.equals( "FrmChat" ) )
            {
                if( (session != null) && (session.buddyList != null) )
                    session.buddyList.clearChats();

                tabBar.setTabIcon( screen, 1 );
            }//if

            Utils.collectGarbage();
        }//if

        tabBar.setSelectedIndex( 0 );
    }//void:showScreen(String,boolean,boolean)

    /**
     * A new key gets a new tab. For an existing key the payload is swapped, and the icon is
     * changed only when that tab is not selected, so the selected tab keeps the icon that
     * navigateToEntry or onTimer gave it.
     */
    private static int openScreen( String screen, String key, Object payload, int icon )
    {
        int position;
        if( (position = tabBar.indexOfTab( key, false )) < 0 )
        {
            position = tabBar.addTab( key, screen, payload, icon );
        }//if
        else
        {
            tabBar.getTab( position ).payload = payload;
            if( position != tabBar.selectedIndex )
                tabBar.getTab( position ).icon = icon;
        }//else

        navigateToEntry( false );
        return position;
    }//int:openScreen(String,String,Object,int)

    private static void closeScreen( String key )
    {
        int position;
        if( (position = tabBar.indexOfTab( key, false )) >= 0 )
        {
            tabBar.removeTab( position );
            // Selecting the same position picks whichever tab now sits in the removed one's slot.
            tabBar.setSelectedIndex( position );
        }//if

        // Runs even when no tab had the key.
        navigateToEntry( false );
    }//void:closeScreen(String)

    /**
     * Restarts the short 10000 ms light used while a canvas is current.
     */
    public static void resetBacklightTimer()
    {
        if( backlightEnabled )
        {
            backlightOn = false;
            display.flashBacklight( 10000 );
        }//if
    }//void:resetBacklightTimer()

    // keeps the backlight on for an hour while a form, alert or text box is shown
    private static void holdBacklight()
    {
        if( backlightEnabled )
        {
            backlightOn = true;
            display.flashBacklight( 3600000 );
        }//if
    }//void:holdBacklight()

    /**
     * ConferenceCanvas calls these from showNotify and hideNotify. The light changes only if the
     * given canvas is the one the display reports as current.
     */
    public static void resetBacklightIfCurrent( Canvas screen )
    {
        if( display.getCurrent() == screen )
            resetBacklightTimer();
    }//void:resetBacklightIfCurrent(Canvas)

    public static void holdBacklightIfCurrent( Canvas screen )
    {
        if( display.getCurrent() == screen )
            holdBacklight();
    }//void:holdBacklightIfCurrent(Canvas)

    public static void showCanvas( Canvas screen )
    {
        display.setCurrent( screen );
        resetBacklightTimer();
    }//void:showCanvas(Canvas)

    public static void showAlert( Alert screen )
    {
        display.setCurrent( screen );
        holdBacklight();
    }//void:showAlert(Alert)

    public static void showForm( Form screen )
    {
        display.setCurrent( screen );
        holdBacklight();
    }//void:showForm(Form)

    public static void showTextBox( TextBox screen )
    {
        display.setCurrent( screen );
        holdBacklight();
    }//void:showTextBox(TextBox)

    /**
     * Handles only the loading screen's Exit, ignores every other event, and always returns 0.
     */
    public final int resolve( String frameName, String eventName, String action )
    {
        if( (frameName.equals( "FrameLoading" )) && (eventName.equals( "Exit" )) )
        {
            if( action.equals( "After Continue" ) )
            {
                // In state 1 the agreement is shown instead of logging in, and screenState is left
                // unchanged.
                if( screenState == 1 )
                {
                    Notifications.showAgreement( session, null );
                }//if
                else
                {
                    screenState = 2;
                    if( autoLogin )
                    {
                        // Auto login starts only when both the id and the password are non-empty.
                        // If either is empty, neither a login nor the login screen starts here.
                        if( (loginId.length() > 0) && (password.length() > 0) )
                            session.beginLogin( 0 );
                    }//if
                    else
                    {
                        LoginScreen.open( session );
                    }//else
                }//else
            }//if
            else if( action.equals( "After Close" ) )
            {
                this.notifyDestroyed();
            }//elseif
            // Runs for every Exit action, including any that is neither Continue nor Close.
            LoadingCanvas.close();
        }//if

        return 0;
    }//int:resolve(String,String,String)

    /**
     * Opens the screen named by the tab at selectedIndex, with that tab's payload, and sets the
     * same icon values navigateToEntry uses. A tab with no payload or no screen name, or a
     * non-negative index with no tab, is removed and that index selected again. A negative index
     * with no tab does nothing.
     */
    public final int onTimer( String action, int selectedIndex )
    {
        Record selectedTab;
        if( (selectedTab = tabBar.getTab( selectedIndex )) != null )
        {
            if( (selectedTab.payload == null) || (selectedTab.screen == null) )
            {
                tabBar.removeTab( selectedIndex );
                tabBar.setSelectedIndex( selectedIndex );
            }//if
            else if( selectedTab.screen.equals( "FrmFriend" ) )
            {
                FriendListCanvas.instance.goBack();
            }//elseif
            else if( selectedTab.screen.equals( "FrmConnection" ) )
            {
                MessageCanvas.instance.display();
            }//elseif
            else if( selectedTab.screen.equals( "FrmChat" ) )
            {
                selectedTab.icon = 1;
                PrivateChatCanvas.show( this, (Buddy)selectedTab.payload );
            }//elseif
            else if( selectedTab.screen.equals( "FrmConference" ) )
            {
                selectedTab.icon = 5;
                ConferenceCanvas.openRoom( this, (EntryList)selectedTab.payload );
            }//elseif
            else if( selectedTab.screen.equals( "FrmNotify" ) )
            {
                selectedTab.icon = 3;
                ChatRequestCanvas.show( this, (Notification)selectedTab.payload );
            }//elseif
        }//if
        else
        {
            if( selectedIndex >= 0 )
            {
                tabBar.removeTab( selectedIndex );
                tabBar.setSelectedIndex( selectedIndex );
            }//if
        }//else

        return 0;
    }//int:onTimer(String,int)
}//Main implements TimerListener,Resolver*/
