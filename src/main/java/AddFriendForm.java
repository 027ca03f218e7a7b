/*
 * Collects a friend ID, a message and a target group on one form, and reports the outcome through
 * a callback registry instead of a return value. show reuses one shared instance, clears its
 * registry, registers the caller, seeds the friend ID and displays the form. Both the Add and
 * Close commands dispatch "Exit" to that caller, and Add first copies the fields into the public
 * friendId, message and groupName. closeForm disposes the registry and command set and drops the
 * shared instance, so the next show builds a fresh form.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Add friend form
public final class AddFriendForm extends Form implements CommandListener {

   /**
    * Holds the two labels attached to this form; commandAction tells commands apart by label text,
    * so the Command type each label gets under the keyboard layout does not matter here.
    */
   private CommandSet commandSet;

   // ui field
   private TextField tfFriendId, tfMessage, tfNewGroup;
   private ChoiceGroup cgGroup;

   // notification frame
   public CallbackRegistry frame = new CallbackRegistry("FrameFriendAdd");

   // Friend field
   public String friendId = "", message = "", groupName = "";
   /**
    * Number of group choices captured at construction; the last index is the new-group entry. The
    * shared instance is reused, so this list is not rebuilt on later show calls.
    */
   private int groupCount = 0;

   // closable instance
   public static AddFriendForm instance = null;

   // Constructor
   public AddFriendForm() {
      super("Add Friend");
      commandSet = new CommandSet();

      tfFriendId = new TextField("Friend ID", "", 255, TextField.ANY);
      append(tfFriendId);

      tfMessage = new TextField("Message", "", 255, TextField.ANY);
      append(tfMessage);

      // append group choice; the last entry selects a new group
      String[] gr = Main.session.buddyList.getGroupNames("New Group", null);
      groupCount = gr.length;
      cgGroup = new ChoiceGroup("Available Group", ChoiceGroup.EXCLUSIVE, gr, null);
      cgGroup.setSelectedIndex(0, true);
      append(cgGroup);

      tfNewGroup = new TextField("New Group", "", 50, TextField.ANY);
      append(tfNewGroup);

      // Add command set
      commandSet.addLabel("Add");
      commandSet.addLabel("Close");
      commandSet.attachCommands(this, this);
   }// Constructor

   /** Dispose frame resources */
   private void releaseResources() {
      if (frame != null) {
         frame.dispose();
         frame = null;
      }
      if (commandSet != null) {
         commandSet.dispose();
         commandSet = null;
      }
      tfFriendId = null;
      tfMessage = null;
      tfNewGroup = null;
      cgGroup = null;
   }

   /** Refresh Form state */
   private void refreshForm() {
      // The message is written back too, so a reused form still shows the message from the last
      // Add.
      tfFriendId.setString(friendId);
      tfMessage.setString(message);
      Main.showForm(this);
   }

   /** read UI field */
   private void readFields() {
      friendId = tfFriendId.getString();
      message = tfMessage.getString();

      // read group
      int index = cgGroup.getSelectedIndex();
      // With groupCount 3, index 2 takes the typed new group name; index -1 (nothing selected)
      // falls back to the first entry.
      if (index + 1 == groupCount) {
         groupName = tfNewGroup.getString();
      }
      else if (index < 0) {
         groupName = cgGroup.getString(0);
      }
      else {
         groupName = cgGroup.getString(index);
      }
   }

   /** CommandListener interface */
   public final void commandAction(Command c, Displayable s) {
      String cmd = c.getLabel();
      if (cmd.equals("Close")) {
         // Close dispatches without reading the fields, so friendId, message and groupName keep
         // whatever the last show or Add left.
         frame.dispatchString("Exit", "After Close");
      }
      else if (cmd.equals("Add")) {
         readFields();
         frame.dispatchString("Exit", "After Add");
      }
   }

   /** Show theForm */
   public static void show(Object prevFrame, String updatedCode) {

      if (instance == null) {
         instance = new AddFriendForm();
      }

      // reset frame
      instance.frame.clear();
      instance.frame.add(prevFrame);
      instance.friendId = updatedCode;
      instance.refreshForm();
   }

   /** Close form and release resources */
   public static void closeForm() {
      if (instance != null) {
         instance.releaseResources();
         instance = null;
      }
   }
}
