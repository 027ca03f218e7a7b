/*
 * Shows one conference room's lines as a scrolling list and handles that room's menu commands,
 * keys and taps. openRoom creates one shared instance and points it at an EntryList. setRoom
 * stores the old room's scroll position in that room before switching, and render then rebuilds
 * the list. scrollToBottom appends new lines later, using each ChatLine's read flag to find where
 * the shown part ends. The emoticon picker, typing screen and invite form report back through
 * resolve, which makes this screen current again and acts on their result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ConferenceCanvas
    extends Canvas
    implements CommandListener, Resolver
{
    private CommandSet commands;
    /**
     * Room being shown; its focusIndex and focusOffset keep this view's scroll position while
     * another room or screen is active.
     */
    private EntryList currentRoom;
    private ListPanel renderer;
    /**
     * Listeners for this screen's frame events; openRoom clears the registry and adds the caller.
     */
    public CallbackRegistry frame = new CallbackRegistry( "FrameChat" );
    public static ConferenceCanvas instance;

    /**
     * Sets up the list once with a light blue highlight and pixel scrolling, and leaves number
     * keys off because keyPressed uses keys 1 to 9 to open the emoticon and typing screens.
     */
    public ConferenceCanvas()
    {
        this.setTitle( "Pocket Yahoo" );
        commands = new CommandSet();
        renderer = new ListPanel( this );
        renderer.imageStore = Main.imageList;
        renderer.highlightColor = TextPainter.packRgb( 200, 224, 250 );
        renderer.pixelScroll = true;
        renderer.navKeysEnabled = true;
        renderer.numberKeysEnabled = false;
        buildCommands();
    }//public

    /**
     * Disposes the registry, commands and list and nulls each field; closeRoom calls it and then
     * drops the instance.
     */
    private void releaseResources()
    {
        if( frame != null )
        {
            frame.dispose();
            frame = null;
        }//if

        if( commands != null )
        {
            commands.dispose();
            commands = null;
        }//if

        if( renderer != null )
        {
            renderer.release();
            renderer = null;
        }//if
    }//void:releaseResources()

    private void showSelf()
    {
        Main.showCanvas( this );
    }//void:showSelf()

    /**
     * In screen state 4 the menu gets all six entries, and in any other state only User List,
     * Clear and Close, in line with the keys and taps that open chat screens only in state 4.
     * commandAction compares against these label strings, so a renamed label must be renamed there
     * as well.
     */
    public final void buildCommands()
    {
        commands.removeCommands( this );
        if( Main.screenState == 4 )
        {
            commands.addLabel( "Chat" );
            commands.addLabel( "Emoticon" );
            commands.addLabel( "User List" );
            commands.addLabel( "Invite More" );
            commands.addLabel( "Clear" );
            commands.addLabel( "Close" );
        }//if
        else
        {
            commands.addLabel( "User List" );
            commands.addLabel( "Clear" );
            commands.addLabel( "Close" );
        }//else

        commands.attachCommands( this, this );
    }//void:buildCommands()

    private void setRoom( EntryList entry )
    {
        // Saved before the field changes so the position goes into the room being left, not the
        // new one.
        saveScrollState();
        currentRoom = entry;
        render( true );
    }//void:setRoom(EntryList)

    private void saveScrollState()
    {
        if( currentRoom != null )
        {
            currentRoom.focusIndex = renderer.selectedIndex;
            currentRoom.focusOffset = renderer.selectedOffset;
        }//if
    }//void:saveScrollState()

    // rebuilds the list from every line of the room and marks them all read
    private void render( boolean repaint )
    {
        ChatLine entry;
        renderer.clearItems();
        if( currentRoom != null )
        {
            // The room object is locked, as scrollToBottomAndRender also does, so the two never
            // walk the same room at once.
            synchronized( currentRoom )
            {
                int index = 0;
                // The size is read once at the start, and null slots are skipped, so the list can
                // hold fewer items than the room.
                for( int sourceIndex = currentRoom.size(); index < sourceIndex; index++ )
                {
                    if( (entry = currentRoom.getItem( index )) != null )
                    {
                        entry.read = true;
                        renderer.addItem( -1, "", entry.text );
                    }//if
                }//for

                // Restores the position saved by saveScrollState, which is why setRoom saves
                // before it switches rooms.
                renderer.setSelection( currentRoom.focusIndex, currentRoom.focusOffset );
                if( currentRoom.dirty )
                    currentRoom.dirty = false;
            }//synchronized
        }//if

        if( repaint )
            this.repaint();
    }//void:render(boolean)

    public final void scrollToBottom()
    {
        scrollToBottomAndRender( true );
    }//void:scrollToBottom()

    // appends the unread lines at the end of the room, dropping the oldest list items over the limit
    private void scrollToBottomAndRender( boolean repaint )
    {
        if( currentRoom != null )
        {
            synchronized( currentRoom )
            {
                // Checked before any line is added, so the view follows new lines only when the
                // reader was already at the end.
                boolean wasAtEnd = renderer.isAtEnd();
                ChatLine entry;
                // Each line is inserted at this fixed end index while the loop walks from newest
                // to oldest, so later lines are pushed down and the result is in time order. With
                // 3 items and unread L4, L5, the loop puts L5 at 3, then L4 at 3, giving L4, L5 in
                // that order.
                int at = renderer.itemCount();
                for( int index = currentRoom.size() - 1; index >= 0; index-- )
                {
                    if( (entry = currentRoom.getItem( index )) != null )
                    {
                        // The first read line marks the end of what is shown, so older lines are
                        // not looked at. This holds because render and this loop mark lines read
                        // in order.
                        if( entry.read )
                            break;

                        entry.read = true;
                        renderer.addItem( at, "", entry.text );
                        // Example: with a limit of 3, list A, B, C and at = 3, adding L5 makes
                        // four items. A is removed and at becomes 2, so L4 then goes between C and
                        // L5.
                        if( renderer.itemCount() > Main.conferenceMaxMessage )
                        {
                            renderer.removeItem( 0 );
                            // Removing item 0 moves every item down one slot, so the insertion
                            // point moves with them.
                            if( at > 0 )
                                at--;
                        }//if
                    }//if
                }//for

                if( currentRoom.dirty )
                    currentRoom.dirty = false;

                if( wasAtEnd )
                    renderer.selectLast();

                if( repaint )
                    this.repaint();
            }//synchronized
        }//if
    }//void:scrollToBottomAndRender(boolean)

    private void openTypingScreen()
    {
        ChatFrame.show( this, currentRoom.name, "", currentRoom );
    }//void:openTypingScreen()

    /**
     * Writes the text into the room as this user's own line, with the user id in blue bold markup,
     * before trying to send. If MessageDispatcher.sendText returns false, a No User info line is
     * added as well.
     */
    private void sendMessage( String text )
    {
        if( currentRoom != null )
        {
            // Captured before the own line is added so the view follows it only if it was already
            // at the end.
            boolean wasAtEnd = renderer.isAtEnd();
            Main.conferenceHandler.channels.addOwnMessage( currentRoom, new StringBuffer( "<blue><b>" ).append( Main.session.packetBuilder.userId ).append( ": </b></blue>" ).append( text ).toString() );
            if( !MessageDispatcher.sendText( currentRoom, text ) )
                Main.conferenceHandler.channels.addInfoMessage( currentRoom, "<black><b>- No User -" );

            if( wasAtEnd )
                renderer.selectLast();

            this.repaint();
        }//if
    }//void:sendMessage(String)

    public final void commandAction( Command cmd, Displayable object )
    {
        String action;
        if( (action = cmd.getLabel()).equals( "Chat" ) )
            openTypingScreen();
        else if( action.equals( "Close" ) )
            Main.conferenceHandler.leave( currentRoom );
        else if( action.equals( "Emoticon" ) )
            EmoticonCanvas.show( this );
        else if( action.equals( "Clear" ) )
        {
            // Clears both the room's stored lines and the list, so the lines do not come back on
            // the next render.
            currentRoom.clear();
            renderer.clearItems();
            this.repaint();
        }//elseif
        else if( action.equals( "User List" ) )
        {
            if( currentRoom != null )
                Notifications.showConferenceUsers( this, currentRoom );
        }//elseif
        else if( (action.equals( "Invite More" )) && (currentRoom != null) )
            ConferenceInviteForm.show( this, currentRoom );
    }//void:commandAction(Command,Displayable)

    /**
     * Child screens call this when they exit; it always returns 0.
     */
    public final int resolve( String frameName, String eventName, String action )
    {
        if( (frameName.equals( "FrameEmoticon" )) && (eventName.equals( "Exit" )) )
        {
            // Made current before sending, and selectedText is read before EmoticonCanvas.dispose
            // runs.
            showSelf();
            if( action.equals( "After OK" ) )
                sendMessage( EmoticonCanvas.instance.selectedText );

            EmoticonCanvas.dispose();
        }//if
        else if( (frameName.equals( "FrameChatTyping" )) && (eventName.equals( "Exit" )) )
        {
            showSelf();
            if( action.equals( "After Send" ) )
                sendMessage( ChatFrame.instance.getFormattedText() );
        }//elseif
        else if( frameName.equals( "FrameInfo" ) )
        {
            // Runs for every FrameInfo event, not only Exit. Passing true skips the in-place
            // refresh, so the current tab is selected again. A private chat opens with the first
            // messageTargets entry only when every object it needs exists.
            Main.navigateToEntry( true );
            String targetName;
            if( action.equals( "After Private Message" ) && (Main.session != null) && (InfoCanvas.instance != null) && (FriendListCanvas.instance != null) && (InfoCanvas.instance.messageTargets != null) )
            {
                if( (targetName = (String)InfoCanvas.instance.messageTargets.elementAt( 0 )) != null )
                    FriendListCanvas.instance.openChatWith( targetName );
            }//if

            InfoCanvas.close();
        }//elseif
        else if( (frameName.equals( "FrameConferenceInvite" )) && (eventName.equals( "Exit" )) )
        {
            // The form's fields are read before ConferenceInviteForm.close runs.
            Main.navigateToEntry( true );
            if( action.equals( "After OK" ) )
                Main.conferenceHandler.inviteMore( ConferenceInviteForm.instance.conferenceName, ConferenceInviteForm.instance.selectedUsers, ConferenceInviteForm.instance.message );

            ConferenceInviteForm.close();
        }//elseif

        return 0;
    }//int:resolve(String,String,String)

    public final void paint( Graphics g )
    {
        // The header height from drawHeader decides where the list starts, so the list fills the
        // rest of the canvas.
        int titleHeight = TextPainter.drawHeader( g, currentRoom.name, this.getWidth() );
        renderer.paintList( g, 0, titleHeight, this.getWidth(), this.getHeight() - titleHeight );
        Main.tabBar.paint( this, g );
    }//void:paint(Graphics)

    public final void keyPressed( int key )
    {
        Main.resetBacklightTimer();
        // Saved on every key so the room keeps its position even if a later key or tab leaves it.
        saveScrollState();
        if( key == Canvas.KEY_NUM1 )
        {
            if( Main.screenState == 4 )
                EmoticonCanvas.show( this );
        }//if
        else if( ((key >= Canvas.KEY_NUM2) && (key <= Canvas.KEY_NUM9)) || (this.getGameAction( key ) == Canvas.FIRE) )
        {
            if( Main.screenState == 4 )
                openTypingScreen();
        }//elseif
        else
        {
            renderer.handleKeyPressed( key );
            Main.tabBar.handleKey( key );
        }//else
    }//void:keyPressed(int)

    public final void keyReleased( int key )
    {
        Main.resetBacklightTimer();
        renderer.handleKeyReleased( key );
    }//void:keyReleased(int)

    public final void pointerPressed( int x, int y )
    {
        Main.resetBacklightTimer();
        // The tab bar gets the tap first. Only taps it does not take reach the list, and in state
        // 4 a tap on an item opens the typing screen.
        if( !Main.tabBar.handlePress( x, y ) )
        {
            renderer.handlePointer( x, y );
            if( (Main.screenState == 4) && (renderer.indexAt( x, y ) >= 0) )
                openTypingScreen();
        }//if
    }//void:pointerPressed(int,int)

    public final void pointerReleased( int x, int y )
    {
        Main.resetBacklightTimer();
    }//void:pointerReleased(int,int)

    public final void showNotify()
    {
        Main.resetBacklightIfCurrent( this );
    }//void:showNotify()

    public final void hideNotify()
    {
        Main.holdBacklightIfCurrent( this );
    }//void:hideNotify()

    /**
     * Builds the shared instance on first use and reuses it after that. It registers the caller,
     * switches rooms while keeping the old position, and makes the canvas current.
     */
    public static void openRoom( Object window, EntryList entry )
    {
        if( instance == null )
            instance = new ConferenceCanvas();

        instance.frame.clear();
        instance.frame.add( window );
        instance.setRoom( entry );
        instance.showSelf();
    }//void:openRoom(Object,EntryList)

    public static void closeRoom()
    {
        if( instance != null )
        {
            // Once released, the instance is dropped, so the next openRoom builds a new canvas
            // with new commands and a new list.
            instance.releaseResources();
            instance = null;
        }//if
    }//void:closeRoom()
}//ConferenceCanvas extends Canvas implements CommandListener,Resolver*/
