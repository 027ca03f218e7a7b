public final class Buddy
    extends ItemList
{
    public String name = "";
    public String alias = "";
    public String group = "";
    public ItemList2 history = null;
    public int status = 3;
    public boolean blocked = false;
    public boolean muted = false;
    public boolean hidden = false;
    public boolean online = false;
    public long lastSeen = 0L;
    public long lastMessageTime = 0L;

    public Buddy()
    {
    }//public
}//Buddy extends ItemList*/
