/*
 * Lets the user move a friend to another group: show() puts the friend ID and current group on the
 * shared form, builds the fields and an exclusive choice list of groups, and displays it. On Move
 * the fields are read into the public friendId, oldGroup and newGroup strings before an "Exit"
 * notice naming the key goes to the listener through the callback registry, so the listener reads
 * the result from those strings. Close sends its notice without reading the fields.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MoveFriendForm   extends  Form 
                                    implements  CommandListener
{
     private CommandSet softKeys;
     /**
      * These initial items are replaced in buildForm and are not appended themselves.
      */
     private TextField       friendIdField   = new TextField("Friend ID", "", 255, TextField.ANY | TextField.UNEDITABLE);
     private TextField       oldGroupField   = new TextField("Old Group", "", 255, TextField.ANY | TextField.UNEDITABLE);
     private TextField       newGroupField   = new TextField("New Group", "", 50, 0);
     private ChoiceGroup     groupChoice     ;
     public CallbackRegistry frame           = new CallbackRegistry("FrameFriendMove");
     public String           friendId        = "";
     public String           oldGroup        = "";
     public String           newGroup        = "";
     /**
      * Number of group choices; the last index, groupCount-1, means the typed new group.
      */
     private int             groupCount      = 0;
     
     public  static          MoveFriendForm  instance;

     public MoveFriendForm() {
            super("Move Friend");
            softKeys        = new CommandSet();
     }

     /**
      * Drops the registry, soft keys and item references; called only from dispose().
      */
     private void releaseResources() {
             if (frame != null) {
                  frame.dispose();
                  frame = null;
             }
             if (softKeys != null) {
                    softKeys.dispose();
                    softKeys = null;
             }
             friendIdField   = null;
             oldGroupField   = null;
             newGroupField   = null;
             groupChoice     = null;
     }
    
     /**
      * Reads friendId and oldGroup, so show() sets them before calling this. Soft keys are removed
      * before Move and Close are added so they are not attached twice.
      */
     private void buildForm() {
            friendIdField   = new TextField("Friend ID", friendId,255, TextField.ANY | TextField.UNEDITABLE);
            append(friendIdField);
            oldGroupField   = new TextField("Old Group", oldGroup,255,TextField.ANY | TextField.UNEDITABLE);
            append(oldGroupField);
            // the last choice stands for the group typed into the "New Group" field
            String[] groups = Main.session.buddyList.getGroupNames("New Group",oldGroup);
            groupCount      = groups.length;
            groupChoice     = new ChoiceGroup("Available Group",ChoiceGroup.EXCLUSIVE,groups,null);
            // The first group is preselected.
            groupChoice.setSelectedIndex(0,true);
            append(groupChoice);
            newGroupField   = new TextField("New Group","",50,0);
            append(newGroupField);
            softKeys.removeCommands(this);
            softKeys.addLabel("Move");
            softKeys.addLabel("Close"); 
            softKeys.attachCommands(this,this);
     }

     private void showMain() {
            Main.showForm(this);
     }

    private void readFields() {
          friendId         = friendIdField.getString();
          oldGroup         = oldGroupField.getString();
          int selection    = groupChoice.getSelectedIndex();
          // With four choices, selecting index 3 takes the typed text, index 1 takes that choice's
          // label, and a negative index (nothing selected) falls back to the first choice.
          if ((selection + 1) == groupCount) {
                 newGroup        = newGroupField.getString(); 
          } else if (selection < 0) {
                 newGroup        = groupChoice.getString(0);
          } else {
                 newGroup        = groupChoice.getString(selection);
          }
    }
    
   
    
    public final void commandAction(Command c, Displayable d) {
           String label      = c.getLabel();
           if (label.equals("Close")) {
                   frame.dispatchString("Exit","After Close");
           } else if (label.equals("Move")) {
                   // Fields are read before dispatch so the listener sees the chosen group.
                   readFields();
                   frame.dispatchString("Exit","After Move");
           } 
    }
    
    /**
     * to becomes friendId and from becomes oldGroup; clearing the registry first leaves only this
     * listener to receive the exit notice.
     */
    public static void show(Object listener, String to, String from) {
           if  (instance == null) {
                 instance = new MoveFriendForm();
           }
           instance.frame.clear();
           instance.frame.add(listener);
           instance.friendId    = to;
           instance.oldGroup    = from;
           instance.buildForm();
           instance.showMain();           
           
    }

    /**
     * The next show() after this creates a fresh form and registry.
     */
    public static void dispose() {
           if (instance != null) {
                   instance.releaseResources();
                   instance       = null;
           }
    }
}
