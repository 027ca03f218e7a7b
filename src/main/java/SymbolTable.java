/*
 * Builds an image list of numbered symbol images, plus a table of lowercase text codes that point
 * to image ids, and finds codes inside messages. The constructor first registers Localizer images
 * 0 to 95 under ids 1 to 88 and 10001 to 10008. loadSymbolTable then parses the code table from
 * Localizer bytes and labels the matching images. findSymbol reads the arrays that loadSymbolTable
 * fills.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SymbolTable
	extends ImageList
{
	public static final int SYMBOL_COUNT = 88;
	private String[] symbols;
	private int[] imageIds;
	public int symbolCount;
	
	public SymbolTable()
	{
		this.symbolCount = SYMBOL_COUNT;
		registerSymbols();
		loadSymbolTable();
	}
	
	public final void release()
	{
		super.release();
		this.symbols = null;
		this.imageIds = null;
	}
	
	private void registerSymbols()
	{
		for (int symbolIndex = 0; symbolIndex < SYMBOL_COUNT; symbolIndex++)
		{
			insertUnlabeled(1 + symbolIndex, Localizer.getImage(symbolIndex));
		}
		for (int statusIndex = 0; statusIndex < 8; statusIndex++)
		{
			insertUnlabeled(10001 + statusIndex, Localizer.getImage(SYMBOL_COUNT + statusIndex));
		}
	}
	
	/**
	 * Scans codes in table order, not by their position in the message. The first code that occurs
	 * anywhere and has an image wins. It fills match and returns the code's offset in the
	 * lowercased message, or -1 if nothing matches.
	 */
	public final int findSymbol(String message, SymbolMatch match)
	{
		message = message.toLowerCase();
		for (int symbolIndex = 0, symbolCount = this.symbols.length; symbolIndex < symbolCount; symbolIndex++)
		{
			int index;
			if ((index = message.indexOf(this.symbols[symbolIndex])) >= 0)
			{
				Image image;
				if ((image = getImage(this.imageIds[symbolIndex])) != null)
				{
					match.index = this.imageIds[symbolIndex];
					match.name = this.symbols[symbolIndex];
					match.width = image.getWidth();
					match.height = image.getHeight();
					return index;
				}
			}
		}
		return -1;
	}
	
	private void loadSymbolTable()
	{
		Vector symbolVector = new Vector();
		Vector idVector = new Vector();
		InputStream stream = null;
		try
		{
			byte[] data = Localizer.getBytes(103);
			String text = new String(data, 0, data.length);
			// CRLF is turned into CR first, so both line-break styles split the same way. Lines
			// whose split on "!!" does not give exactly two parts are skipped.
			text = Utils.replaceAll(text, "\r\n", "\r");
			String[] lines = Utils.split(text, "\r");
			// each line has the form "symbol!!imageNumber"
			for (String line : lines)
			{
				String[] parts;
				if ((parts = Utils.split(line, "!!")).length == 2)
				{
					symbolVector.addElement(parts[0].toLowerCase());
					idVector.addElement(parts[1]);
				}
			}
			int totalCount = symbolVector.size();
			this.symbols = new String[totalCount];
			this.imageIds = new int[totalCount];
			for (int symbolIndex = 0, symbolCount = totalCount; symbolIndex < symbolCount; symbolIndex++)
			{
				this.symbols[symbolIndex] = (String) symbolVector.elementAt(symbolIndex);
				// The stored id is the number from the line minus one, so "5" gives 4. A
				// non-numeric number throws, and the catch leaves the arrays only partly filled.
				this.imageIds[symbolIndex] = Integer.parseInt((String)
						idVector.elementAt(symbolIndex)) - 1;
				setLabel(this.imageIds[symbolIndex], this.symbols[symbolIndex]);
			}
			symbolVector.removeAllElements();
			idVector.removeAllElements();
		}
		catch (Exception e)
		{
		}
		Utils.closeStream(stream);
	}
}
