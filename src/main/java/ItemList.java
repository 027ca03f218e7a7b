import java.util.Vector;

public class ItemList
	extends FontSettings
{
	public int focusIndex;
	public int focusOffset;
	public int typeOneCount;
	public int typeTwoCount;
	public int typeOneTotal;
	public int typeTwoTotal;
	public boolean dirty;
	private Vector vector;
	
	public ItemList()
	{
		this.focusIndex = -1;
		this.focusOffset = -1;
		this.typeOneCount = 0;
		this.typeTwoCount = 0;
		this.typeOneTotal = 0;
		this.typeTwoTotal = 0;
		this.dirty = false;
		this.vector = new Vector();
	}
	
	public final synchronized int addItem(ChatLine chatLine)
	{
		this.vector.addElement(chatLine);
		if (chatLine.index == 2)
		{
			this.typeTwoCount += 1;
			this.typeTwoTotal += 1;
		}
		else if (chatLine.index == 1)
		{
			this.typeOneCount += 1;
			this.typeOneTotal += 1;
		}
		int itemIndex = this.vector.size() - 1;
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
		this.typeOneCount = 0;
		this.typeTwoCount = 0;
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
	
	public final synchronized void removeItem(int index, boolean decrementTotals)
	{
		ChatLine chatLine;
		if ((chatLine = getItem(index)) != null)
		{
			if (chatLine.index == 2)
			{
				this.typeTwoCount -= 1;
				if (decrementTotals)
				{
					this.typeTwoTotal -= 1;
				}
			}
			else if (chatLine.index == 1)
			{
				this.typeOneCount -= 1;
				if (decrementTotals)
				{
					this.typeOneTotal -= 1;
				}
			}
		}
		if (chatLine != null)
		{
			chatLine.release();
		}
		this.vector.removeElementAt(index);
		int itemIndex = this.vector.size() - 1;
		if (index <= this.focusIndex)
		{
			this.focusIndex -= 1;
		}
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
