/*
 * Displays the help text in a form whose only command, Close, sends "Exit" with an empty context
 * to the resolver registered through open.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener {
    public CallbackRegistry frame = new CallbackRegistry("FrameHelp");
    private CommandSet commands;

    public HelpForm() {
        super("Help");

        commands = new CommandSet();

        // The text is appended once in the constructor, so reopening the reused form shows the
        // same content.
        append(TextResources.getHelpText());

        commands.addLabel("Close");
        commands.attachCommands(this, this);
    }

    private void dispose() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
        if (commands != null) {
            commands.dispose();
            commands = null;
        }
    }

    private void showHelp() {
        Main.showForm(this);
    }

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        if (label.equals("Close")) {
            frame.dispatchString("Exit", "");
        }
    }

    private static HelpForm instance = null;

    /**
     * The form is built once and reused; clearing the registry first makes the newest caller the
     * only one notified.
     */
    public static void open(Object resolver) {
        if (instance == null) {
            instance = new HelpForm();
        }
        instance.frame.clear();
        instance.frame.add(resolver);
        instance.showHelp();
    }

    public static void close() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }
}
