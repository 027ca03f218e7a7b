/*
 * Reusable text entry screen that shows either the platform TextBox or the TextInputCanvas editor,
 * chosen from Main.genericKeyboard when the instance is built. show sets the caller's frame name,
 * listener, title and seed text, then displays the chosen UI. OK and Cancel dispatch Exit with
 * After OK or After Cancel under that frame name, and the listener reads the text through getText.
 * close disposes everything, so a later show builds a new instance that picks up any change to the
 * keyboard setting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen
    implements CommandListener
{
    /**
     * TextBox commands and editor commands are kept in separate sets, one for each UI.
     */
    private CommandSet commands;
    private CommandSet textBoxCommands;
    public String text = "";
    public CallbackRegistry frame = new CallbackRegistry( "FrameTyping" );
    private TextBox textBox;
    private TextInputCanvas editor;
    /**
     * Fixed for the life of the instance; every method below branches on it.
     */
    private boolean useCustomEditor = false;
    public static TextInputScreen instance;

    public TextInputScreen()
    {
        commands = new CommandSet();
        textBoxCommands = new CommandSet();
        initialize();
    }//public

    private void initialize()
    {
        useCustomEditor = Main.genericKeyboard;
        if( !useCustomEditor )
            buildTextBoxUi();
        else
            buildEditorUi();
    }//void:initialize()

    /**
     * If a TextBox exists, it is detached and dropped. The editor's three commands are then
     * rebuilt on it with this object as listener, and after that TextInputCanvas.shutdownCurrent
     * runs.
     */
    private void buildEditorUi()
    {
        if( textBox != null )
        {
            commands.removeCommands( textBox );
            textBox = null;
        }//if

        if( editor == null )
            editor = new TextInputCanvas( 1024 );

        textBoxCommands.removeCommands( editor );
        textBoxCommands.addLabel( "OK" );
        textBoxCommands.addLabel( "Reset" );
        textBoxCommands.addLabel( "Cancel" );
        textBoxCommands.attachCommands( editor, this );
        TextInputCanvas.shutdownCurrent();
    }//void:buildEditorUi()

    private void buildTextBoxUi()
    {
        if( editor != null )
        {
            textBoxCommands.removeCommands( editor );
            if( editor != null )
            {
                editor.stop();
                editor = null;
            }//if
        }//if

        if( textBox == null )
            textBox = new TextBox( "", "", 1024, 0 );

        commands.removeCommands( textBox );
        commands.addLabel( "OK" );
        commands.addLabel( "Reset" );
        commands.addLabel( "Cancel" );
        commands.attachCommands( textBox, this );
    }//void:buildTextBoxUi()

    private void disposeUi()
    {
        textBox = null;
        if( editor != null )
        {
            editor.stop();
            editor = null;
        }//if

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

        if( textBoxCommands != null )
        {
            textBoxCommands.dispose();
            textBoxCommands = null;
        }//if
    }//void:disposeUi()

    private void applyTitle( String text )
    {
        if( !useCustomEditor )
            textBox.setTitle( text );
        else
            editor.setTitle( text );
    }//void:applyTitle(String)

    private void setText( String text )
    {
        // The seed is kept in text for Reset. The TextBox has its content replaced, while the
        // editor receives the seed through appendText.
        this.text = text;
        if( !useCustomEditor )
            textBox.setString( text );
        else
            editor.appendText( text );
    }//void:setText(String)

    /**
     * Reads the widget's current content, not the stored seed.
     */
    public final String getText()
    {
        return !useCustomEditor ? textBox.getString() : editor.getText();
    }//String:getText()

    private void resetText()
    {
        if( !useCustomEditor )
            textBox.setString( text );
        else
            editor.appendText( text );
    }//void:resetText()

    private void showScreen()
    {
        if( !useCustomEditor )
            Main.showTextBox( textBox );
        else
            Main.showCanvas( editor );
    }//void:showScreen()

    public final void commandAction( Command cmd, Displayable object )
    {
        String action;
        if( (action = cmd.getLabel()).equals( "Cancel" ) )
            frame.dispatchString( "Exit", "After Cancel" );
        else if( action.equals( "Reset" ) )
            resetText();
        else if( action.equals( "OK" ) )
            frame.dispatchString( "Exit", "After OK" );
    }//void:commandAction(Command,Displayable)

    public static void show( Object window, String frameName, String title, String seed )
    {
        if( instance == null )
            instance = new TextInputScreen();

        instance.frame.clear();
        // The name is replaced on each show, so the one instance reports to each caller under the
        // frame name that caller passed.
        instance.frame.name = frameName;
        instance.frame.add( window );
        instance.applyTitle( title );
        instance.setText( seed );
        // Title and text are set before the screen becomes current, and the TextBox path also
        // keeps the backlight on.
        instance.showScreen();
    }//void:show(Object,String,String,String)

    public static void close()
    {
        if( instance != null )
        {
            instance.disposeUi();
            instance = null;
        }//if
    }//void:close()
}//TextInputScreen implements CommandListener*/
