/*
 * Holds one notification's counters, text and item vectors. The constructor numbers each instance
 * from a shared static counter, so ids run Notify-0, Notify-1 and on.
 */
import java.util.Vector;

public final class Notification
{
    public int type = 0;
    public CallbackRegistry listeners = new CallbackRegistry( "NotifyObject" );
    public String id = "";
    public int unreadCount = 0;
    public int totalCount = 0;
    public String text = "";
    public Vector items = new Vector();
    public Vector pending = new Vector();
    public Vector history = new Vector();
    public static int nextId = 0;

    public Notification()
    {
        id = new StringBuffer( "Notify-" ).append( nextId ).toString();
        nextId = nextId + 1;
    }//public
}//Notification*/
