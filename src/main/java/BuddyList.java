import java.util.Vector;

public final class BuddyList
{
  public String ownName = "";
  public String ownInfo = "";
  public Vector groups = new Vector();
  public Vector oldGroups = new Vector();
  public Vector ignoredNames = new Vector();
  public Vector allowedNames = new Vector();
  public Vector messages = new Vector();
  public long lastUpdate = 0L;
  
  public final synchronized void release()
  {
    // reset runs first because it empties the vectors that are then set to null.
    reset();
    
    this.groups = null;
    this.oldGroups = null;
    this.ignoredNames = null;
    this.allowedNames = null;
    this.messages = null;
  }
  
  public final synchronized void reset()
  {
    this.lastUpdate = 0L;
    
    this.groups.removeAllElements();
    this.oldGroups.removeAllElements();
    this.ignoredNames.removeAllElements();
    this.allowedNames.removeAllElements();
    clearMessages();
  }
  
  public final synchronized void backupGroups()
  {
    this.lastUpdate = 0L;
    
    // The old groups are kept so that addEntry can reuse each Buddy when the list arrives again,
    // which keeps its chat history and font settings. rebuildNotFriend later carries the
    // not-friend group over and empties oldGroups.
    this.oldGroups = this.groups;
    this.groups = new Vector();
    this.ignoredNames.removeAllElements();
    this.allowedNames.removeAllElements();
    clearMessages();
  }
  
  /**
   * A new Vector is created rather than cleared, so a reference taken earlier keeps its old
   * contents.
   */
  public final void clearMessages()
  {
    this.messages = new Vector();
    this.messages.trimToSize();
  }
  
  public final int handleMessages(YmPacketReader packet, boolean flag)
  {
    int result = 0;
    int code = 0;
    Vector entries = KeyValueList.splitByKey(packet.store, "31");
    int count = entries.size();
    // The last non-zero code from any entry wins.
    for (int i = 0; i < count; i++)
    {
      if ((code = handleMessage((KeyValueList)entries.elementAt(i))) != 0) {
        result = code;
      }
    }
    return result;
  }
  
  private int handleMessage(KeyValueList entry)
  {
    String sender = entry.get("4");
    String recipient = entry.get("5");
    String text = entry.get("14");
    // Messages consumed by handleHardwareRequest are not shown or counted.
    if ((sender != null) && (recipient != null) && (text != null) && (!Main.session.handleHardwareRequest(sender, text)))
    {
      String timestamp = entry.get("15");
      return receiveMessage(sender, text, timestamp);
    }
    return 0;
  }
  
  /**
   * Direction 2 is a sent message and 1 a received one. The arrow is inserted last, so it comes
   * before the timestamp. For example, a plain sent "hi" with a timestamp reads "->[time] hi".
   */
  public static TextLayout formatMessage(int direction, String text, String timestamp)
  {
    StringBuffer buffer = new StringBuffer();
    if (Main.formatChat)
    {
      if (text.equals("<ding>"))
      {
        if (direction == 2) {
          buffer.append("<blue><font size=\"12\"><b>Buzzz</b></font>");
        } else {
          buffer.append("<red><font size=\"12\"><b>Buzzz</b></font>");
        }
      }
      else {
        buffer.append(text);
      }
      if ((timestamp != null) && (timestamp.length() > 0))
      {
        String time = DateTimeFormat.formatTimestamp(timestamp, Main.yahooGmtFixed, 17);
        buffer.insert(0, new StringBuffer("<green>[").append(time).append("]</green><black> ").toString());
      }
      if (direction == 2) {
        buffer.insert(0, "<red><b>></b><black>");
      } else {
        buffer.insert(0, "<blue><b>></b><black>");
      }
      return Main.markupParser.parse(buffer.toString());
    }
    if (text.equals("<ding>")) {
      buffer.append("Buzz");
    } else {
      buffer.append(text);
    }
    if ((timestamp != null) && (timestamp.length() > 0))
    {
      String time = DateTimeFormat.formatTimestamp(timestamp, Main.yahooGmtFixed, 17);
      buffer.insert(0, new StringBuffer("[").append(time).append("] ").toString());
    }
    if (direction == 2) {
      buffer.insert(0, "->");
    } else {
      buffer.insert(0, "=>");
    }
    return Main.markupParser.parsePlain(buffer.toString(), true);
  }
  
  public final int handleBuddyUpdate(YmPacketReader packet)
  {
    int result = 0;
    int code = 0;
    Vector entries = KeyValueList.splitByKey(packet.store, "7");
    int count = entries.size();
    for (int i = 0; i < count; i++)
    {
      if ((code = applyBuddyStatus((KeyValueList)entries.elementAt(i), packet.packetId)) != 0) {
        result = code;
      }
    }
    return result;
  }
  
  private int applyStatus(String name, String statusCode, String mobileFlag, String customText, String awayFlag, String idleTime)
  {
    int result = 0;
    Buddy buddy;
    if ((buddy = getBuddy(name)) != null)
    {
      int code = Utils.parseIntOr(statusCode, -1);
      int status = 0;
      String text = "";
      switch (code)
      {
      case 0: 
        status = 1;
        text = "";
        break;
      case 1: 
        status = 4;
        text = "Be Right Back";
        break;
      case 2: 
        status = 5;
        text = "Busy";
        break;
      case 3: 
        status = 5;
        text = "Not At Home";
        break;
      case 4: 
        status = 5;
        text = "Not At My Desk";
        break;
      case 5: 
        status = 5;
        text = "Not In The Office";
        break;
      case 6: 
        status = 5;
        text = "On The Phone";
        break;
      case 7: 
        status = 5;
        text = "On Vacation";
        break;
      case 8: 
        status = 5;
        text = "Out To Lunch";
        break;
      case 9: 
        status = 5;
        text = "Stepped Out";
        break;
      case 12: 
        status = 3;
        text = "";
        break;
      case 99: 
        status = 1;
        if (awayFlag.equals("1")) {
          status = 5;
        }
        break;
      case 999: 
        status = 4;
        text = "Idle";
        break;
      default: 
        status = 3;
        text = "";
      }
      // The mobile flag overrides any status that the code gave.
      if (mobileFlag.equals("1")) {
        status = 2;
      }
      if ((code == 99) || (status == 2)) {
        if (customText.toLowerCase().startsWith("i'm mobile http:")) {
          text = "I'm mobile";
        } else {
          text = customText;
        }
      }
      int idle = Utils.parseIntOr(idleTime, 0);
      if ((code == 99) && (idle > 0))
      {
        if (text.length() > 0) {
          text = new StringBuffer(String.valueOf(text)).append(" [").append(Utils.formatDuration(idle)).append(" idle]").toString();
        } else {
          text = new StringBuffer(String.valueOf(Utils.formatDuration(idle))).append(" idle").toString();
        }
        // An available buddy with a positive idle time is shown as idle. Code is set to 999 so the
        // note below uses the idle colour.
        if (status == 1)
        {
          status = 4;
          code = 999;
        }
      }
      int previousStatus = buddy.status;
      updateEntry(buddy, text, status, 0, 0, 0, 0, 0L, 0L);
      // 1 = came online, 2 = went offline
      int change = 0;
      if ((previousStatus == 3) && (status != 3))
      {
        addSystemNote(buddy, "<red>Online");
        change = 1;
      }
      else if ((previousStatus != 3) && (status == 3))
      {
        addSystemNote(buddy, "<red>Offline");
        change = 2;
      }
      if (code == 0) {
        addSystemNote(buddy, "<green>Available");
      } else if (code != 12) {
        if ((code == 99) || (status == 2))
        {
          if (text.equals("I'm mobile")) {
            addSystemNote(buddy, new StringBuffer("<blue>").append(text).toString());
          } else {
            addSystemNote(buddy, new StringBuffer("<black>").append(text).toString());
          }
        }
        else if (code == 999) {
          addSystemNote(buddy, new StringBuffer("<#117682>").append(text).toString());
        } else {
          addSystemNote(buddy, new StringBuffer("<black>").append(text).toString());
        }
      }
      if (change == 1) {
        Main.soundPlayer.playOnline();
      } else if (change == 2) {
        Main.soundPlayer.playOffline();
      }
      // Code 3 is returned only when a buddy crossed the online/offline boundary while offline
      // buddies are hidden.
      if ((change > 0) && (!Main.showOffline)) {
        result = 3;
      }
    }
    return result;
  }
  
  private int applyBuddyStatus(KeyValueList entry, int packetId)
  {
    String name = entry.get("7");
    String statusCode = Utils.valueOrDefault(entry.get("10"), "");
    String mobileFlag = Utils.valueOrDefault(entry.get("60"), "");
    String customText = Utils.valueOrDefault(entry.get("19"), "");
    String awayFlag = Utils.valueOrDefault(entry.get("47"), "");
    String idleTime = Utils.valueOrDefault(entry.get("137"), "");
    // Packet id 2 forces code 12, which maps to status 3 and adds no text note, so the buddy goes
    // offline whatever the other fields say.
    if (packetId == 2) {
      statusCode = "12";
    }
    return applyStatus(name, statusCode, mobileFlag, customText, awayFlag, idleTime);
  }
  
  private void addSystemNote(Buddy buddy, String note)
  {
    // Notes are only recorded when a chat tab for this buddy is open.
    if (Main.tabBar.indexOfTab(new StringBuffer("chat-").append(buddy.name).toString(), false) >= 0) {
      addInfo(buddy, new StringBuffer("<#535353>** ").append(note).toString());
    }
  }
  
  private void addReceivedMessage(Buddy buddy, String text, String timestamp)
  {
    addMessage(buddy, 1, formatMessage(1, text, timestamp));
  }
  
  public final void addSentMessage(Buddy buddy, String text, String timestamp)
  {
    addMessage(buddy, 2, formatMessage(2, text, timestamp));
  }
  
  private void addInfo(Buddy buddy, String text)
  {
    addMessage(buddy, 3, Main.markupParser.parse(text));
  }
  
  private int receiveMessage(String sender, String text, String timestamp)
  {
    int result = 0;
    Buddy buddy;
    if ((buddy = getBuddy(sender)) == null) {
      if (!Main.ignoreNotFriend)
      {
        buddy = addNotFriend(sender);
        result = 3;
      }
    }
    // Flag 2 marks the entry unread and flag 1 clears typing, since a message arriving ends the
    // typing state. A null buddy (ignored stranger) is skipped here.
    updateEntry(buddy, null, 0, 2, 1, 0, 0, 0L, System.currentTimeMillis());
    if (buddy != null)
    {
      int buzz;
      // The buzz text is matched case-insensitively and normalised, because formatMessage compares
      // it exactly against "<ding>".
      if ((text.length() == 6) && (text.toLowerCase().equals("<ding>")))
      {
        text = "<ding>";
        buzz = 1;
      }
      else
      {
        buzz = 0;
      }
      addReceivedMessage(buddy, text, timestamp);
      if (buzz != 0) {
        Main.soundPlayer.playBuzz();
      } else {
        Main.soundPlayer.playMessage();
      }
      Main.openChat(buddy);
    }
    return result;
  }
  
  private int receiveNotify(String sender, String text)
  {
    int result = 0;
    Buddy buddy;
    if ((buddy = getBuddy(sender)) == null) {
      if (!Main.ignoreNotFriend)
      {
        buddy = addNotFriend(sender);
        result = 3;
      }
    }
    updateEntry(buddy, null, 0, 2, 1, 0, 0, 0L, System.currentTimeMillis());
    if (buddy != null)
    {
      addInfo(buddy, new StringBuffer("<red><b>Notify: </b><black> ").append(text).toString());
      Main.soundPlayer.playMessage();
      Main.openChat(buddy);
    }
    return result;
  }
  
  // flag arguments: 0 = leave unchanged, 2 = set, any other positive value = clear
  private void updateEntry(Buddy buddy, String statusText, int status, int unreadFlag, int typingFlag, int stealthFlag, int excludedFlag, long typingTime, long lastMessageTime)
  {
    if (buddy != null)
    {
      if (statusText != null) {
        buddy.statusText = statusText;
      }
      if (status > 0) {
        buddy.status = status;
      }
      if (unreadFlag > 0) {
        buddy.dirty = isFlagSet(unreadFlag);
      }
      if (typingFlag > 0) {
        buddy.typing = isFlagSet(typingFlag);
      }
      if (stealthFlag > 0) {
        buddy.stealth = isFlagSet(stealthFlag);
      }
      if (excludedFlag > 0) {
        buddy.excluded = isFlagSet(excludedFlag);
      }
      if (typingTime > 0L) {
        buddy.typingTime = typingTime;
      }
      if (lastMessageTime > 0L) {
        buddy.lastMessageTime = lastMessageTime;
      }
      formatEntry(buddy);
    }
  }
  
  private static boolean isFlagSet(int flag)
  {
    if (flag == 2) {
      return true;
    }
    return false;
  }
  
  private static void addMessage(Buddy buddy, int type, TextLayout item)
  {
    if (buddy != null) {
      // Lines are appended under the buddy's lock, which keeps the add and the trim as one step.
      synchronized (buddy)
      {
        ChatLine line = new ChatLine();
        line.text = item;
        line.type = type;
        buddy.addItem(line);
        // At most one line is dropped per add, so the cap holds only if every addition goes
        // through here.
        if (buddy.size() > Main.chatMaxMessage) {
          buddy.removeItem(0);
        }
      }
    }
  }
  
  public final FriendGroup getGroup(int index)
  {
    return groupAt(this.groups, index);
  }
  
  public final FriendGroup getGroup(String name)
  {
    return findGroup(this.groups, name);
  }
  
  private static FriendGroup groupAt(Vector list, int index)
  {
    try
    {
      return (FriendGroup)list.elementAt(index);
    }
    catch (Exception e) {}
    return null;
  }
  
  private FriendGroup findGroup(Vector list, String name)
  {
    if (name != null)
    {
      int count = list.size();
      for (int i = 0; i < count; i++)
      {
        FriendGroup group;
        if ((group = groupAt(list, i)).name.equals(name)) {
          return group;
        }
      }
      return null;
    }
    return null;
  }
  
  public final Buddy findEntry(String groupName, String name)
  {
    FriendGroup group;
    if ((group = findGroup(this.groups, groupName)) != null) {
      return group.find(name);
    }
    return null;
  }
  
  public final Buddy getBuddy(String name)
  {
    return firstMatch(this.groups, name);
  }
  
  private Buddy firstMatch(Vector list, String name)
  {
    Vector matches;
    if ((matches = findAll(list, name, true)).size() == 0) {
      return null;
    }
    return (Buddy)matches.elementAt(0);
  }
  
  private Vector findAll(Vector list, String name, boolean firstOnly)
  {
    Vector matches = new Vector();
    if (name != null)
    {
      int count = list.size();
      for (int i = 0; i < count; i++)
      {
        FriendGroup group;
        Buddy buddy;
        if (((group = groupAt(list, i)) != null) && ((buddy = group.find(name)) != null))
        {
          matches.addElement(buddy);
          // With firstOnly, the search stops at the first group holding the name, so getBuddy
          // returns the earliest match in group order.
          if (firstOnly) {
            return matches;
          }
        }
      }
      return matches;
    }
    return matches;
  }
  
  public final int handleNotify(YmPacketReader packet)
  {
    int result = 0;
    String sender = packet.lookup("4");
    String kind = packet.lookup("49");
    if ((sender != null) && (kind != null))
    {
      kind = kind.toUpperCase();
      if (kind.equals("TYPING"))
      {
        updateEntry(getBuddy(sender), null, 0, 0, 2, 0, 0, System.currentTimeMillis(), 0L);
      }
      else
      {
        String state;
        if ((kind.equals("WEBCAMINVITE")) && ((state = packet.lookup("14")) != null))
        {
          // A blank state is a new invite. The client reports it as unsupported and replies with
          // "-1" before showing the notice.
          if (state.equals(" "))
          {
            Main.session.reportUnsupported(sender, "WebCam");
            Main.session.sendWebcamReply(sender, "-1");
            result = receiveNotify(sender, "WebCam Invite");
          }
          else if (state.equals("-1"))
          {
            result = receiveNotify(sender, "WebCam Decline");
          }
          else if (state.equals("1"))
          {
            result = receiveNotify(sender, "WebCam Accepted");
          }
        }
      }
    }
    return result;
  }
  
  public final int handleVoicePm(YmPacketReader packet)
  {
    int result = 0;
    String sender = packet.lookup("4");
    String room = packet.lookup("57");
    if (sender != null)
    {
      Main.session.reportUnsupported(sender, "Voice PM");
      result = receiveNotify(sender, new StringBuffer("Voice PM <blue>Room: <black>").append(room).toString());
    }
    return result;
  }
  
  public final int handleAudible(YmPacketReader packet)
  {
    int result = 0;
    String sender = packet.lookup("4");
    String audibleId = packet.lookup("230");
    String audibleText = packet.lookup("231");
    if (sender != null)
    {
      Main.session.reportUnsupported(sender, "Audible");
      result = receiveNotify(sender, new StringBuffer("Audible [").append(audibleId).append("] <blue>").append(audibleText).toString());
    }
    return result;
  }
  
  public final int handleAddResult(YmPacketReader packet)
  {
    int result = 0;
    String sender = packet.lookup("4");
    String text = packet.lookup("14");
    String firstName = packet.lookup("216");
    String lastName = packet.lookup("254");
    if (sender != null)
    {
      // Result 2 signals that messages holds sender, first name, last name and text, in that
      // order.
      result = 2;
      clearMessages();
      this.messages.addElement(sender);
      this.messages.addElement(firstName);
      this.messages.addElement(lastName);
      this.messages.addElement(text);
    }
    return result;
  }
  
  public final boolean handleAddBuddy(YmPacketReader packet)
  {
    String name = packet.lookup("7");
    String groupName = packet.lookup("65");
    String code = packet.lookup("66");
    boolean handled = false;
    if ((name != null) && (groupName != null))
    {
      int mode = 0;
      if ((code != null) && (code.equals("42"))) {
        mode = 1;
      }
      addEntryTo(groupName, name, mode);
      handled = true;
    }
    return handled;
  }
  
  public final boolean handleRemoveBuddy(YmPacketReader packet)
  {
    String name = packet.lookup("7");
    String groupName = packet.lookup("65");
    boolean handled = false;
    if ((name != null) && (groupName != null))
    {
      removeEntry(groupName, name);
      // messages holds the group name and then the buddy name for the caller.
      clearMessages();
      this.messages.addElement(groupName);
      this.messages.addElement(name);
      handled = true;
    }
    return handled;
  }
  
  public final boolean handleMoveBuddy(YmPacketReader packet)
  {
    String name = packet.lookup("7");
    String fromGroup = packet.lookup("224");
    String toGroup = packet.lookup("264");
    boolean handled = false;
    if ((name != null) && (fromGroup != null) && (toGroup != null))
    {
      FriendGroup group;
      if ((group = getOrCreateGroup(toGroup)) != null)
      {
        Buddy buddy;
        if ((buddy = findEntry(fromGroup, name)) != null)
        {
          buddy.group = toGroup;
          group.add(buddy);
          removeEntry(fromGroup, name);
        }
        else
        {
          addEntry(group, name, 0);
        }
      }
      handled = true;
    }
    return handled;
  }
  
  public final void handleOwnInfo(YmPacketReader packet)
  {
    String value;
    if ((value = packet.lookup("216")) != null) {
      this.ownName = value;
    }
    if ((value = packet.lookup("254")) != null) {
      this.ownInfo = value;
    }
  }
  
  public final boolean handleBuddyList(YmPacketReader packet)
  {
    Vector groupEntries = KeyValueList.splitByKey(packet.store, "65");
    int groupCount = groupEntries.size();
    for (int i = 0; i < groupCount; i++)
    {
      KeyValueList groupEntry;
      KeyValueList.dump(groupEntry = (KeyValueList)groupEntries.elementAt(i), new StringBuffer("I=").append(i).toString());
      String groupName;
      FriendGroup group;
      if (((groupName = groupEntry.get("65")) != null) && ((group = getOrCreateGroup(groupName)) != null))
      {
        Vector buddyEntries = KeyValueList.splitByKey(groupEntry, "7");
        int buddyCount = buddyEntries.size();
        for (int j = 0; j < buddyCount; j++)
        {
          KeyValueList buddyEntry;
          String name;
          if ((name = (buddyEntry = (KeyValueList)buddyEntries.elementAt(j)).get("7")) != null)
          {
            String stealthValue = buddyEntry.get("317");
            String ignoreValue = buddyEntry.get("301");
            String pendingValue = buddyEntry.get("231");
            int add = 1;
            int stealth = 0;
            int pending = 0;
            if ((stealthValue != null) && (stealthValue.equals("2")))
            {
              stealth = 1;
              this.allowedNames.addElement(name);
            }
            // Ignored names are recorded but not added as buddies. Stealth takes precedence over
            // pending when both are set.
            if ((ignoreValue != null) && (ignoreValue.equals("320")))
            {
              this.ignoredNames.addElement(name);
              add = 0;
            }
            if ((pendingValue != null) && (pendingValue.equals("1"))) {
              pending = 1;
            }
            if (add != 0) {
              if (stealth != 0) {
                addEntry(group, name, 2);
              } else if (pending != 0) {
                addEntry(group, name, 1);
              } else {
                addEntry(group, name, 0);
              }
            }
          }
        }
      }
    }
    // The not-friend group is rebuilt after all named groups so it ends up last. The method always
    // returns false.
    rebuildNotFriend();
    return false;
  }
  
  /**
   * The not-friend group is appended after all named groups, and insertGroup relies on it staying
   * last. Buddies are carried over from the backup by reference.
   */
  private void rebuildNotFriend()
  {
    FriendGroup group;
    (group = new FriendGroup()).name = ":::Not Friend::";
    updateGroupLabel(group);
    this.groups.addElement(group);
    FriendGroup oldGroup;
    if ((oldGroup = findGroup(this.oldGroups, ":::Not Friend::")) != null)
    {
      int count = oldGroup.size();
      for (int i = 0; i < count; i++)
      {
        Buddy buddy;
        if ((buddy = oldGroup.get(i)) != null) {
          group.add(buddy);
        }
      }
    }
    this.oldGroups.removeAllElements();
  }
  
  public final boolean handleIgnoreReply(YmPacketReader packet)
  {
    String name = packet.lookup("0");
    String action = packet.lookup("13");
    String code = packet.lookup("66");
    boolean handled = false;
    if ((action != null) && (code != null) && (name != null))
    {
      // Replies about "system_relay" are ignored and leave messages untouched.
      if (name.equals("system_relay")) {
        return false;
      }
      // messages is filled as name first, then one status text.
      clearMessages();
      this.messages.addElement(name);
      if (code.equals("0"))
      {
        if (action.equals("1"))
        {
          this.ignoredNames.addElement(name);
          this.messages.addElement("Ignored");
        }
        else if (action.equals("2"))
        {
          this.ignoredNames.removeElement(name);
          this.messages.addElement("Not Ignored");
        }
        else
        {
          this.messages.addElement("Unknown Error");
        }
      }
      else if (code.equals("2")) {
        this.messages.addElement("Already Ignored");
      } else if (code.equals("3")) {
        this.messages.addElement("Not Currently Ignored");
      } else if (code.equals("12")) {
        this.messages.addElement("Already in Friend List");
      } else {
        this.messages.addElement(new StringBuffer("Unknown Error ").append(code).toString());
      }
      handled = true;
    }
    return handled;
  }
  
  public final boolean handleAllowReply(YmPacketReader packet)
  {
    String action = packet.lookup("31");
    String code = packet.lookup("66");
    String name = packet.lookup("7");
    boolean handled = false;
    if ((action != null) && (code != null) && (name != null))
    {
      if (name.equals("system_relay")) {
        return false;
      }
      // Any code other than 0 or 2 falls back to mode 1, which clears the allowed state. Code 2 is
      // treated the same as a successful allow.
      int mode = 1;
      int changed = 0;
      if (code.equals("0"))
      {
        if (action.equals("1")) {
          mode = 2;
        } else if (action.equals("2")) {
          mode = 1;
        }
      }
      else if (code.equals("2")) {
        mode = 2;
      }
      int stealthFlag;
      if (mode == 1)
      {
        this.allowedNames.removeElement(name);
        stealthFlag = 1;
      }
      else
      {
        // A name is kept only once in allowedNames.
        if (this.allowedNames.indexOf(name) < 0) {
          this.allowedNames.addElement(name);
        }
        stealthFlag = 2;
      }
      Buddy buddy;
      if ((mode > 0) && ((buddy = getBuddy(name)) != null))
      {
        updateEntry(buddy, null, 0, 0, 0, stealthFlag, 0, 0L, 0L);
        // The reply counts as handled only when the name is a known buddy.
        handled = true;
      }
    }
    return handled;
  }
  
  public final void clearChats()
  {
    int count = this.groups.size();
    for (int i = 0; i < count; i++)
    {
      FriendGroup group;
      if ((group = getGroup(i)) != null)
      {
        int size = group.size();
        for (int j = 0; j < size; j++)
        {
          Buddy buddy;
          if ((buddy = group.get(j)) != null)
          {
            boolean wasUnread = buddy.dirty;
            buddy.clear();
            // Only entries that showed the unread mark get their label rebuilt.
            if (wasUnread) {
              formatEntry(buddy);
            }
          }
        }
      }
    }
  }
  
  private FriendGroup getOrCreateGroup(String name)
  {
    FriendGroup group;
    if ((group = getGroup(name)) == null)
    {
      (group = new FriendGroup()).name = name;
      updateGroupLabel(group);
      insertGroup(group);
    }
    return group;
  }
  
  // keeps groups sorted by name, always before the not-friend group
  private void insertGroup(FriendGroup newGroup)
  {
    if (newGroup != null)
    {
      // The position ends just after the last group that sorts before the new name, and the search
      // stops at the not-friend group. For example, with [A, C, not-friend], inserting B gives
      // position 1.
      int position = 0;
      int count = this.groups.size();
      for (int i = 0; i < count; i++)
      {
        FriendGroup group;
        if ((group = getGroup(i)) != null)
        {
          if ((group.name.equals(":::Not Friend::")) || (newGroup.name.compareTo(group.name) <= 0)) {
            break;
          }
          position = i + 1;
        }
      }
      this.groups.insertElementAt(newGroup, position);
    }
  }
  
  public final boolean handleRename(YmPacketReader packet)
  {
    String code = packet.lookup("66");
    String oldName = packet.lookup("67");
    String newName = packet.lookup("65");
    boolean handled = false;
    FriendGroup group;
    if ((code != null) && (oldName != null) && (newName != null) && (code.equals("0")) && ((group = getGroup(oldName)) != null))
    {
      group.name = newName;
      updateGroupLabel(group);
      // The group is removed and reinserted so the list stays in sorted order under its new name.
      this.groups.removeElement(group);
      insertGroup(group);
      int count = group.size();
      for (int i = 0; i < count; i++)
      {
        Buddy buddy;
        if ((buddy = group.get(i)) != null) {
          buddy.group = newName;
        }
      }
      handled = true;
    }
    return handled;
  }
  
  // mode: 1 = add pending, 2 = stealth
  private Buddy addEntry(FriendGroup group, String name, int mode)
  {
    Buddy buddy = null;
    if (group != null)
    {
      // Reuse comes first from the backed-up groups, then from the not-friend group, whose entry
      // is moved out. Only when both miss is a fresh Buddy made with the current font settings.
      if ((buddy = firstMatch(this.oldGroups, name)) == null) {
        if ((buddy = findEntry(":::Not Friend::", name)) != null) {
          removeEntry(":::Not Friend::", name);
        } else {
          buddy = new Buddy();
          FontSettings.copyFrom(buddy, Main.settings);
        }
      }
      if (buddy != null)
      {
        // Every field shown here is reset, even on a reused entry, so a re-added buddy starts
        // offline (status 3) with no typing, stealth or pending mark until a status update
        // arrives.
        buddy.name = name;
        buddy.group = group.name;
        buddy.statusText = "";
        buddy.label = null;
        buddy.status = 3;
        buddy.typing = false;
        buddy.stealth = false;
        buddy.excluded = false;
        buddy.pending = false;
        if (mode == 1) {
          buddy.pending = true;
        } else if (mode == 2) {
          buddy.stealth = true;
        }
        formatEntry(buddy);
        group.add(buddy);
      }
    }
    return buddy;
  }
  
  private Buddy addEntryTo(String groupName, String name, int mode)
  {
    return addEntry(getOrCreateGroup(groupName), name, mode);
  }
  
  public final boolean removeEntry(String groupName, String name)
  {
    FriendGroup group;
    if ((group = getGroup(groupName)) != null)
    {
      boolean removed = group.remove(name) >= 0;
      // An emptied named group is dropped, but the not-friend group is kept even when empty so it
      // can still receive strangers.
      if ((!group.name.equals(":::Not Friend::")) && (group.size() == 0)) {
        this.groups.removeElement(group);
      }
      return removed;
    }
    return false;
  }
  
  public final Buddy addNotFriend(String name)
  {
    return addEntryTo(":::Not Friend::", name, 0);
  }
  
  private static void updateGroupLabel(FriendGroup group)
  {
    if (group != null) {
      group.label = Main.markupParser.parse(new StringBuffer("<b><u>").append(group.name).append(":").toString());
    }
  }
  
  public static String formatEntry(Buddy buddy)
  {
    String text = "";
    if (buddy != null)
    {
      StringBuffer buffer = new StringBuffer(buddy.name);
      if (buddy.stealth) {
        buffer.insert(0, "<i>");
      }
      if (buddy.pending) {
        buffer.append(" - Add Pending");
      } else if (buddy.statusText.length() > 0) {
        buffer.append(new StringBuffer(" - ").append(buddy.statusText).toString());
      }
      // Only one marker is prefixed. Typing together with unread takes precedence, then typing
      // alone, then unread alone, and otherwise the numeric status is used.
      if ((buddy.typing) && (buddy.dirty)) {
        buffer.insert(0, "#?8?#");
      } else if (buddy.typing) {
        buffer.insert(0, "#?6?#");
      } else if (buddy.dirty) {
        buffer.insert(0, "#?7?#");
      } else {
        buffer.insert(0, new StringBuffer("#?").append(buddy.status).append("?#").toString());
      }
      text = buffer.toString();
      TextLayout item = Main.markupParser.parse(text);
      buffer.delete(0, buffer.length());
      // An existing label is updated in place rather than replaced, so any holder of the old
      // TextLayout reference sees the new content.
      if (buddy.label == null)
      {
        buddy.label = item;
      }
      else
      {
        buddy.label.totalHeight = item.totalHeight;
        buddy.label.items = item.items;
        buddy.label.maxWidth = item.maxWidth;
      }
    }
    return text;
  }
  
  public final boolean expireTypingMarks()
  {
    boolean changed = false;
    int count = this.groups.size();
    for (int i = 0; i < count; i++)
    {
      FriendGroup group;
      if ((group = getGroup(i)) != null)
      {
        int size = group.size();
        for (int j = 0; j < size; j++)
        {
          Buddy buddy;
          // The typing mark expires when no typing notice has arrived for 1200000 ms, which is 20
          // minutes.
          if (((buddy = group.get(j)) != null) && (buddy.typing) && (buddy.typingTime + 1200000L < System.currentTimeMillis()))
          {
            buddy.typing = false;
            formatEntry(buddy);
            changed = true;
          }
        }
      }
    }
    return changed;
  }
  
  public final String[] getGroupNames(String extra, String excludedGroup)
  {
    Vector names = new Vector();
    int count = this.groups.size();
    for (int i = 0; i < count; i++)
    {
      FriendGroup group;
      if ((group = getGroup(i)) != null)
      {
        int include = 1;
        // The not-friend group is never offered as a group name, and extra is appended after the
        // real groups.
        if (group.name.equals(":::Not Friend::")) {
          include = 0;
        }
        if ((excludedGroup != null) && (group.name.equals(excludedGroup))) {
          include = 0;
        }
        if (include != 0) {
          names.addElement(group.name);
        }
      }
    }
    if (extra != null) {
      names.addElement(extra);
    }
    return Utils.toArray(names);
  }
  
  public final String[] getSendableNames(String extra)
  {
    Vector names = new Vector();
    int count = this.groups.size();
    for (int i = 0; i < count; i++)
    {
      FriendGroup group;
      if ((group = getGroup(i)) != null)
      {
        boolean notFriend = group.name.equals(":::Not Friend::");
        int size = group.size();
        for (int j = 0; j < size; j++)
        {
          Buddy buddy;
          // Offline buddies are left out, except strangers in the not-friend group. Excluded
          // buddies are always left out.
          if (((buddy = group.get(j)) != null) && ((buddy.status != 3) || (notFriend)) && (!buddy.excluded)) {
            names.addElement(buddy.name);
          }
        }
      }
    }
    if (extra != null) {
      names.addElement(extra);
    }
    return Utils.toArray(names);
  }
  
  public final void applyToEntries(FontSettings settings)
  {
    int count = this.groups.size();
    for (int i = 0; i < count; i++)
    {
      FriendGroup group;
      if ((group = getGroup(i)) != null)
      {
        int size = group.size();
        for (int j = 0; j < size; j++)
        {
          Buddy buddy;
          if ((buddy = group.get(j)) != null) {
            FontSettings.copyFrom(buddy, settings);
          }
        }
      }
    }
  }
}
