/**
 * Per-buddy record that Main uses as the payload of a chat tab keyed by its lowercased name,
 * holding group, status, typing flags and message timestamps.
 */
public final class Buddy
    extends ItemList
{
    public String name = "";
    public String group = "";
    public String statusText = "";
    public TextLayout label = null;
    public int status = 3;
    public boolean typing = false;
    public boolean stealth = false;
    public boolean excluded = false;
    public boolean pending = false;
    public long typingTime = 0L;
    public long lastMessageTime = 0L;

    public Buddy()
    {
    }//public
}//Buddy extends ItemList*/
