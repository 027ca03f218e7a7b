/*
 * Form for starting or extending a conference. It shows a name field, a message field, a
 * multiple-choice list of friends and a free-text field for one more user. populate fills these
 * from the session's buddy list. A new conference gets a generated, editable name and a default
 * message; an existing EntryList supplies its name, which is made read-only, and its topic. On OK,
 * collectInput copies the entries into the public fields, and the listener gets "After OK" only
 * when a name and at least one user are present.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ConferenceInviteForm extends Form implements CommandListener {
    public CallbackRegistry frame;
    private CommandSet menu;
    private TextField messageField;
    private TextField anotherUserField;
    private ChoiceGroup friendChoice;
    private TextField nameField;
    /**
     * Number of entries in friendChoice. When it is zero the choice group is not added, and the
     * loop in collectInput does not run.
     */
    private int friendCount;
    public String conferenceName;
    /**
     * Result list: checked friends in display order, followed by the extra user if one was typed.
     */
    public Vector selectedUsers;
    public String message;
    public static ConferenceInviteForm instance;

    public ConferenceInviteForm() {
        super("Conference Invite");
        frame = new CallbackRegistry("FrameConferenceInvite");
        friendCount = 0;
        conferenceName = "";
        selectedUsers = new Vector();
        message = "";
        menu = new CommandSet();
        menu.addLabel("OK");
        menu.addLabel("Cancel");
        menu.attachCommands(this, this);
    }

    private void show() {
        Main.showForm(this);
    }

    private void release() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        if (selectedUsers != null) {
            selectedUsers.removeAllElements();
            selectedUsers = null;
        }
    }

    /**
     * Returns without adding items when the session has no buddy list; on a new instance this
     * leaves nameField null, and collectInput then fails.
     */
    private void populate(final EntryList list) {
        final BuddyList friendList;
        if ((friendList = Main.session.buddyList) == null) {
            return;
        }
        int constraints;
        if (list == null) {
            // New conference name: the user's own id, a hyphen and the current millisecond clock.
            this.conferenceName = Main.session.packetBuilder.userId + "-" + System.currentTimeMillis();
            constraints = 0;
            this.message = "Join My Conference";
        } else {
            this.conferenceName = list.name;
            this.message = list.topic;
            // For an existing conference the name field is read-only.
            constraints = TextField.UNEDITABLE;
        }
        final String[] users = friendList.getSendableNames((String) null);
        final Vector candidates = new Vector();
        final int userCount = users.length;
        for (int i = 0; i < userCount; ++i) {
            boolean skip = false;
            final String user;
            // Skips the user's own id, members already marked selected in the existing list, and
            // names already collected, so each friend appears once.
            if ((user = users[i]).equals(Main.session.packetBuilder.userId)) {
                skip = true;
            } else {
                final MemberState member;
                if (list != null && (member = list.findEntry(user)) != null && member.selected) {
                    skip = true;
                }
            }
            final int candidateCount = candidates.size();
            for (int k = 0; k < candidateCount; ++k) {
                if (((String) candidates.elementAt(k)).equals(user)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                candidates.addElement(user);
            }
        }
        final String[] sorted = Utils.toArray(candidates);
        // selection sort, alphabetical
        final int sortedCount = sorted.length;
        // compareTo orders by character code, so names starting with an uppercase letter sort
        // before lowercase ones.
        for (int i = 0; i < sortedCount; ++i) {
            int min = i;
            final int length = sorted.length;
            for (int k = i + 1; k < length; ++k) {
                if (sorted[min].compareTo(sorted[k]) > 0) {
                    min = k;
                }
            }
            final String temp = sorted[i];
            sorted[i] = sorted[min];
            sorted[min] = temp;
        }
        this.friendCount = sorted.length;
        this.selectedUsers.removeAllElements();
        this.nameField = new TextField("Name", this.conferenceName, 100, constraints);
        this.append(this.nameField);
        this.messageField = new TextField("Message", this.message, 255, 0);
        this.append(this.messageField);
        // The choice group is added only when there is at least one friend.
        if (this.friendCount > 0) {
            this.friendChoice = new ChoiceGroup("Friend", Choice.MULTIPLE, sorted, null);
            this.append(this.friendChoice);
        }
        this.anotherUserField = new TextField("Another User", "", 255, 0);
        this.append(this.anotherUserField);
    }

    /**
     * Returns false when nameField was never created. Otherwise it reads every field, rebuilds
     * selectedUsers from scratch, and succeeds only with a non-empty name and at least one user. A
     * typed extra user is added as entered, even if it matches a checked friend.
     */
    private boolean collectInput() {
        if (this.nameField == null) {
            return false;
        }
        this.conferenceName = this.nameField.getString();
        this.message = this.messageField.getString();
        this.selectedUsers.removeAllElements();
        for (int i = 0; i < this.friendCount; ++i) {
            if (this.friendChoice.isSelected(i)) {
                this.selectedUsers.addElement(this.friendChoice.getString(i));
            }
        }

        if (this.anotherUserField.getString().length() > 0) {
            this.selectedUsers.addElement(this.anotherUserField.getString());
        }

        return this.conferenceName.length() > 0 && this.selectedUsers.size() > 0;
    }

    /**
     * Input that fails validation is reported with the same "After Cancel" data as a real cancel.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        final String label;
        if ((label = command.getLabel()).equals("Cancel")) {
            this.frame.dispatchString("Exit", "After Cancel");
        } else if (label.equals("OK")) {
            if (this.collectInput()) {
                this.frame.dispatchString("Exit", "After OK");
            } else {
                this.frame.dispatchString("Exit", "After Cancel");
            }
        }
    }

    public static void show(final Object listener, final EntryList list) {
        if (ConferenceInviteForm.instance == null) {
            ConferenceInviteForm.instance = new ConferenceInviteForm();
        }
        instance.frame.clear();
        instance.frame.add(listener);
        instance.populate(list);
        instance.show();
    }

    public static void close() {
        if (ConferenceInviteForm.instance != null) {
            ConferenceInviteForm.instance.release();
            ConferenceInviteForm.instance = null;
        }
    }
}
