/*
 * Keeps an ordered list of MemberState entries, each with a label and a selected flag, alongside
 * name, host, topic and color fields, on top of ItemList. addEntry builds an entry and hands it to
 * insertEntry. findEntry looks a label up through indexOfEntry and then getEntry.
 */
import java.util.Vector;

public final class EntryList
	extends ItemList
{
	public String name;
	public String host;
	public String topic;
	public int color;
	public Vector entries;
	
	public EntryList()
	{
		this.name = "";
		this.host = "";
		this.topic = "";
		this.color = 0;
		this.entries = new Vector();
	}
	
	public final int addEntry(int insertIndex, String label, boolean enabled)
	{
		MemberState entry = new MemberState();
		entry.label = label;
		entry.selected = enabled;
		return insertEntry(insertIndex, entry);
	}
	
	/**
	 * Any out-of-range index, including -1, appends. The returned value is the position actually
	 * used, so index 9 on a 3-entry list gives 3.
	 */
	private int insertEntry(int insertIndex, MemberState entry)
	{
		if (insertIndex < 0 || insertIndex >= entryCount())
		{
			this.entries.addElement(entry);
			insertIndex = this.entries.size() - 1;
		}
		else
		{
			this.entries.insertElementAt(entry, insertIndex);
		}
		return insertIndex;
	}
	
	public final boolean removeEntry(int index)
	{
		if (index >= 0 && index < entryCount())
		{
			this.entries.removeElementAt(index);
			return true;
		}
		return false;
	}
	
	public final MemberState getEntry(int index)
	{
		if (index >= 0 && index < entryCount())
		{
			return (MemberState) this.entries.elementAt(index);
		}
		return null;
	}
	
	public final MemberState findEntry(String label)
	{
		return getEntry(indexOfEntry(label));
	}
	
	/**
	 * The match is case-insensitive and the first hit wins. A null label or no match returns -1,
	 * which getEntry turns into null for findEntry.
	 */
	public final int indexOfEntry(String label)
	{
		if (label != null)
		{
			label = label.toLowerCase();
			for (int entryCount = entryCount(), index = 0; index < entryCount; index++)
			{
				MemberState entry;
				if ((entry = getEntry(index)) != null && entry.label.toLowerCase().equals(label))
				{
					return index;
				}
			}
		}
		return -1;
	}
	
	public final int entryCount()
	{
		return this.entries.size();
	}
	
	public final void clearEntries()
	{
		this.entries.removeAllElements();
	}
}
