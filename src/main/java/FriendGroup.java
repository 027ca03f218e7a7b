/*
 * Keeps one named group of Buddy objects in the order they were added. Lookups by name ignore case
 * and give null or -1 when nothing matches.
 */
import java.util.Vector;

public final class FriendGroup
{
  public String name = "";
  public TextLayout label = null;
  private Vector buddies = new Vector();
  
  public final int size()
  {
    return this.buddies.size();
  }
  
  public final Buddy get(int index)
  {
    if ((index >= 0) && (index < this.buddies.size())) {
      return (Buddy)this.buddies.elementAt(index);
    }
    return null;
  }
  
  public final Buddy find(String name)
  {
    return get(indexOf(name));
  }
  
  public final void add(Buddy buddy)
  {
    this.buddies.addElement(buddy);
  }
  
  public final int remove(String name)
  {
    int index;
    if ((index = indexOf(name)) >= 0) {
      this.buddies.removeElementAt(index);
    }
    return index;
  }
  
  /**
   * The first match wins, so with duplicate names find and remove act only on the earliest one; a
   * null name gives -1.
   */
  private int indexOf(String name)
  {
    if (name != null)
    {
      name = name.toLowerCase();
      int count = this.buddies.size();
      for (int i = 0; i < count; i++) {
        if (get(i).name.toLowerCase().equals(name)) {
          return i;
        }
      }
    }
    return -1;
  }
}
