/*
 * Holds chat lines in a Vector, with every access synchronized on the list. It tracks counts of
 * sent (type 2) and received (type 1) lines, plus a focus index that follows the newest line.
 * clear resets the counts but leaves the totals alone; the totals only go down through removeItem
 * with decrementTotals set. Non-null lines are released when cleared or removed.
 */
import java.util.Vector;

public class ItemList
	extends FontSettings
{
	public int focusIndex;
	public int focusOffset;
	public int receivedCount;
	public int sentCount;
	public int receivedTotal;
	public int sentTotal;
	public boolean dirty;
	private Vector vector;
	
	public ItemList()
	{
		this.focusIndex = -1;
		this.focusOffset = -1;
		this.receivedCount = 0;
		this.sentCount = 0;
		this.receivedTotal = 0;
		this.sentTotal = 0;
		this.dirty = false;
		this.vector = new Vector();
	}
	
	public final synchronized int addItem(ChatLine chatLine)
	{
		this.vector.addElement(chatLine);
		if (chatLine.type == 2)
		{
			this.sentCount += 1;
			this.sentTotal += 1;
		}
		else if (chatLine.type == 1)
		{
			this.receivedCount += 1;
			this.receivedTotal += 1;
		}
		int itemIndex = this.vector.size() - 1;
		// Focus follows the new item only if it was on the last item or the one before. With
		// focusIndex 4 and new index 5 it moves to 5; with focusIndex 2 it stays.
		if (this.focusIndex + 1 >= itemIndex)
		{
			this.focusIndex = itemIndex;
			this.focusOffset = -1;
		}
		return itemIndex;
	}
	
	public final synchronized void clear()
	{
		this.focusIndex = -1;
		this.focusOffset = -1;
		this.receivedCount = 0;
		this.sentCount = 0;
		this.dirty = false;
		for (int itemCount = this.vector.size(), itemIndex = 0; itemIndex < itemCount; itemIndex++)
		{
			ChatLine chatLine;
			if ((chatLine = (ChatLine) this.vector.elementAt(itemIndex)) != null)
			{
				chatLine.release();
			}
		}
		this.vector.removeAllElements();
	}
	
	public final synchronized void removeItem(int index)
	{
		removeItem(index, false);
	}
	
	/**
	 * index must be valid: getItem swallows a bad index and returns null, but removeElementAt then
	 * throws.
	 */
	public final synchronized void removeItem(int index, boolean decrementTotals)
	{
		ChatLine chatLine;
		if ((chatLine = getItem(index)) != null)
		{
			if (chatLine.type == 2)
			{
				this.sentCount -= 1;
				if (decrementTotals)
				{
					this.sentTotal -= 1;
				}
			}
			else if (chatLine.type == 1)
			{
				this.receivedCount -= 1;
				if (decrementTotals)
				{
					this.receivedTotal -= 1;
				}
			}
		}
		if (chatLine != null)
		{
			chatLine.release();
		}
		this.vector.removeElementAt(index);
		int itemIndex = this.vector.size() - 1;
		// Keeps focus on the same line when an earlier line goes, then clamps it to the new last
		// index.
		if (index <= this.focusIndex)
		{
			this.focusIndex -= 1;
		}
		// dirty is cleared when the removed item was the last one.
		if (index > itemIndex)
		{
			this.dirty = false;
		}
		if (this.focusIndex >= itemIndex)
		{
			this.focusIndex = itemIndex;
			this.focusOffset = -1;
		}
	}
	
	public final synchronized int size()
	{
		return this.vector.size();
	}
	
	public final synchronized ChatLine getItem(int index)
	{
		ChatLine chatLine = null;
		try
		{
			chatLine = (ChatLine) this.vector.elementAt(index);
		}
		catch (Exception e)
		{
		}
		return chatLine;
	}
}
