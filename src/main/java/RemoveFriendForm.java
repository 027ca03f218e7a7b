/*
 * Form that collects a friend id and a group; it does not remove anything itself. show reuses one
 * shared instance, copies the given values into the fields and displays the form. Remove copies
 * the fields back into friendId and groupName and then dispatches Exit with After Remove, so the
 * listener reads the values from instance. Close dispatches After Close. dispose releases the form
 * and drops the instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RemoveFriendForm
    extends Form
    implements CommandListener
{
    private CommandSet commands;
    private TextField friendIdField = new TextField( "Friend ID", "", 255, 131072 );
    private TextField groupField = new TextField( "Group", "", 255, 131072 );
    public CallbackRegistry frame = new CallbackRegistry( "FrameFriendRemove" );
    public String friendId = "";
    public String groupName = "";
    public static RemoveFriendForm instance;

    public RemoveFriendForm()
    {
        super( "Remove Friend" );
        commands = new CommandSet();

        // friendId is still empty at this point; show fills both fields later through pushToForm.
        friendIdField.setString( friendId );
        this.append( friendIdField );
        this.append( groupField );

        commands.addLabel( "Remove" );
        commands.addLabel( "Close" );
        commands.attachCommands( this, this );
    }//public

    private void release()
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

        friendIdField = null;
        groupField = null;
    }//void:release()

    private void pushToForm()
    {
        friendIdField.setString( friendId );
        groupField.setString( groupName );
        // Shown through Main.showForm, which keeps the backlight on while the form is current.
        Main.showForm( this );
    }//void:pushToForm()

    private void pullFromForm()
    {
        friendId = friendIdField.getString();
        groupName = groupField.getString();
    }//void:pullFromForm()

    public final void commandAction( Command cmd, Displayable object )
    {
        String action;
        if( (action = cmd.getLabel()).equals( "Close" ) )
            frame.dispatchString( "Exit", "After Close" );
        else if( action.equals( "Remove" ) )
        {
            // Fields are copied before the dispatch so the listener sees the edited values.
            pullFromForm();
            frame.dispatchString( "Exit", "After Remove" );
        }//elseif
    }//void:commandAction(Command,Displayable)

    public static void show( Object listener, String friendId, String groupName )
    {
        if( instance == null )
            instance = new RemoveFriendForm();

        instance.frame.clear();
        instance.frame.add( listener );
        instance.friendId = friendId;
        instance.groupName = groupName;
        instance.pushToForm();
    }//void:show(Object,String,String)

    public static void dispose()
    {
        if( instance != null )
        {
            // The registry, commands and fields are nulled and the instance dropped, so the next
            // show builds a new form.
            instance.release();
            instance = null;
        }//if
    }//void:dispose()
}//RemoveFriendForm extends Form implements CommandListener*/
