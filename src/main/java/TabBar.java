/*
 * Draws a row of tab shapes with icons that slides in, stays up, then slides out, and moves the
 * selection on left/right keys or presses. A TickThread calls onTimer, which steps the state
 * machine: 0 hidden, 1 sliding in until scrollX reaches clipY, 2 shown for pauseFrames ticks, 3
 * sliding back out. advanceAnimation is how input starts or revives the cycle. paint must run
 * before any tick or key, because canvas and graphics are only set there. drawTabs picks a window
 * of tabs around the selection and records its layout for handlePress.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar
	implements TimerListener
{
	private Canvas canvas;
	private Graphics graphics;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private Vector tabs;
	public int selectedIndex;
	private int tabWidth;
	/**
	 * Animation phase: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
	 */
	private int state;
	/**
	 * Used as the y of every drawn tab; it moves between -clipHeight and clipY.
	 */
	private int scrollX;
	private int pauseCounter;
	private int pauseFrames;
	private int idleDelay;
	private int scrollStep;
	private boolean needsRepaint;
	/**
	 * Set by the first drawTabs. Until then, handlePress runs drawTabs(true) to measure.
	 */
	private boolean laidOut;
	/**
	 * Layout of the last drawTabs, which handlePress reads to map a press x to a tab index.
	 */
	private int selectedX;
	private int selectedVisibleIndex;
	private int contentEnd;
	private TickThread animator;
	public ImageList iconCache;
	public CallbackRegistry listeners;
	
	public TabBar()
	{
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = 0;
		this.clipHeight = 0;
		this.tabs = new Vector();
		this.selectedIndex = -1;
		this.tabWidth = 18;
		this.state = 0;
		this.scrollX = 0;
		this.pauseCounter = 0;
		this.pauseFrames = 5;
		this.idleDelay = 1;
		this.scrollStep = 2;
		this.needsRepaint = false;
		this.laidOut = false;
		this.selectedX = -1;
		this.selectedVisibleIndex = -1;
		this.contentEnd = -1;
		this.iconCache = new ImageList();
		this.listeners = new CallbackRegistry("TabBar");
		this.animator = new TickThread();
		// Registers the bar so the animator's ticks reach onTimer.
		this.animator.listeners.add(this);
	}
	
	/**
	 * Leaves tabs null, so this must be the last call on the bar.
	 */
	public final void destroy()
	{
		this.tabs.removeAllElements();
		this.tabs = null;
		if (this.listeners != null)
		{
			this.listeners.dispose();
			this.listeners = null;
		}
		if (this.animator != null)
		{
			this.animator.stop();
			this.animator = null;
		}
		if (this.iconCache != null)
		{
			this.iconCache.release();
			this.iconCache = null;
		}
	}
	
	/**
	 * Called after input. From hidden it starts sliding in from -clipHeight. While shown it resets
	 * the pause count and repaints. While sliding out it turns back to sliding in from the current
	 * offset. While sliding in it does nothing.
	 */
	private void advanceAnimation()
	{
		if (this.state == 0)
		{
			this.state = 1;
			this.scrollX = -this.clipHeight;
			startAnimation(this.idleDelay);
		}
		else if (this.state == 1)
		{
		}
		else if (this.state == 2)
		{
			this.pauseCounter = 0;
			repaintTabs();
		}
		else if (this.state == 3)
		{
			// Holds the animator lock, which onTimer's slide-out step also takes, so the reversal
			// cannot interleave with a tick.
			synchronized (this.animator)
			{
				this.state = 1;
				this.pauseCounter = 0;
				startAnimation(this.idleDelay);
			}
		}
	}
	
	public final int addTab(String key, String screen, Object data, int icon)
	{
		return appendTab(createTab(key, screen, data, icon));
	}
	
	public final int insertTab(int index, String key, String screen, Object data, int icon)
	{
		// A bad index is caught and -1 returned, but needsRepaint is already set by createTab.
		Record tab = createTab(key, screen, data, icon);
		try
		{
			this.tabs.insertElementAt(tab, index);
			return index;
		}
		catch (Exception e)
		{
		}
		return -1;
	}
	
	private Record createTab(String label, String screen, Object data, int icon)
	{
		Record tab = new Record();
		tab.key = label;
		tab.icon = icon;
		tab.screen = screen;
		tab.payload = data;
		this.needsRepaint = true;
		return tab;
	}
	
	private int appendTab(Record tab)
	{
		this.tabs.addElement(tab);
		return this.tabs.size() - 1;
	}
	
	public final Record getTab(int index)
	{
		try
		{
			return (Record) this.tabs.elementAt(index);
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	public final int indexOfTab(String label, boolean ignoreCase)
	{
		// Returns the first tab whose key matches, or -1; ignoreCase lowercases both sides.
		int index = -1;
		if (ignoreCase)
		{
			label = label.toLowerCase();
			for (int tabIndex = 0, tabCount = tabCount(); tabIndex < tabCount; tabIndex++)
			{
				if (getTab(tabIndex).key.toLowerCase().equals(label))
				{
					index = tabIndex;
					break;
				}
			}
			return index;
		}
		for (int tabIndex = 0, tabCount = tabCount(); tabIndex < tabCount; tabIndex++)
		{
			if (getTab(tabIndex).key.equals(label))
			{
				index = tabIndex;
				break;
			}
		}
		return index;
	}
	
	public final void removeTab(int index)
	{
		this.tabs.removeElementAt(index);
		this.needsRepaint = true;
	}
	
	public final void removeAllTabs()
	{
		this.tabs.removeAllElements();
		this.needsRepaint = true;
	}
	
	private int tabCount()
	{
		return this.tabs.size();
	}
	
	/**
	 * Clamps the index: a negative one becomes 0 (or -1 with no tabs), and one that is too large
	 * becomes the last. Listeners receive the clamped value.
	 */
	public final void setSelectedIndex(int index)
	{
		if (index < 0)
		{
			if (tabCount() > 0)
			{
				index = 0;
			}
			else
			{
				index = -1;
			}
		}
		else if (index >= tabCount())
		{
			index = tabCount() - 1;
		}
		this.selectedIndex = index;
		this.listeners.dispatchInt("SelectedIndex", index);
	}
	
	public final void setTabIcon(String screen, int icon)
	{
		// Starts at index 1, so the first tab's icon is left alone.
		for (int tabCount = tabCount(), index = 1; index < tabCount; index++)
		{
			Record tab;
			if ((tab = getTab(index)) != null && tab.screen.equals(screen))
			{
				tab.icon = icon;
			}
		}
	}
	
	public final void removeScreenTabs(String screen)
	{
		// Rebuilds the list in order without the tabs for screen; needsRepaint is not set here.
		Vector remainingTabs = new Vector();
		for (int tabCount = tabCount(), tabIndex = 0; tabIndex < tabCount; tabIndex++)
		{
			Record tab;
			if ((tab = getTab(tabIndex)) != null)
			{
				if (!tab.screen.equals(screen))
				{
					remainingTabs.addElement(tab);
				}
			}
		}
		this.tabs.removeAllElements();
		for (int remainingCount = remainingTabs.size(), tabIndex = 0; tabIndex < remainingCount; tabIndex++)
		{
			appendTab((Record) remainingTabs.elementAt(tabIndex));
		}
		remainingTabs.removeAllElements();
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}
	
	public final void paint(Canvas canvas, Graphics graphics)
	{
		this.canvas = canvas;
		this.graphics = graphics;
		paintTabs();
	}
	
	private void paintTabs()
	{
		// Saves the caller's clip, draws inside the bar area extended 3 pixels down (the same area
		// repaintTabs invalidates), then restores the clip.
		int[] clip = Utils.getClip(this.graphics);
		this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight + 3);
		drawTabs(false);
		Utils.setClip(this.graphics, clip);
	}
	
	private void drawTabs(boolean measureOnly)
	{
		// Drawing is skipped while hidden, but measuring still fills the layout fields.
		if (this.state == 0 && !measureOnly)
		{
			return;
		}
		int tabWidth = this.tabWidth;
		int tabHeight = this.clipHeight;
		int totalTabs = tabCount();
		// visibleTabs is the number of tabWidth slots that fit, capped at the tab count.
		int visibleTabs = this.clipWidth / tabWidth;
		if (totalTabs < visibleTabs)
		{
			visibleTabs = totalTabs;
		}
		if (visibleTabs <= 0)
		{
			return;
		}
		Vector visibleTabList = new Vector();
		int x = 0;
		int y = this.scrollX;
		int tabIndex = 0;
		int startIndex = this.selectedIndex;
		if (startIndex < 0)
		{
			startIndex = 0;
		}
		// centeredOffset is how many tabs come before the selected one: (n-1)/2 for odd n, n/2-1
		// for even n. Near the end of the list it grows so the window stays full. With 5 visible,
		// 10 tabs and 8 selected, 8+3 >= 9, so the offset becomes 5-2=3 and tabs 5 to 9 show.
		int centeredOffset;
		if (visibleTabs % 2 != 0)
		{
			centeredOffset = (visibleTabs - 1) / 2;
		}
		else
		{
			centeredOffset = visibleTabs / 2 - 1;
		}
		if (startIndex + (visibleTabs - centeredOffset) >= totalTabs - 1)
		{
			centeredOffset = visibleTabs - (totalTabs - startIndex);
		}
		for (int offset = 1; startIndex - offset >= 0 && visibleTabList.size() < centeredOffset; offset++)
		{
			Record tab = getTab(startIndex - offset);
			visibleTabList.insertElementAt(tab, 0);
			if (visibleTabList.size() >= centeredOffset)
			{
				break;
			}
		}
		visibleTabList.addElement(getTab(startIndex));
		int selectedTabX = 0;
		int selectedDrawIndex = visibleTabList.size() - 1;
		for (int nextIndex = startIndex + 1; nextIndex < totalTabs; nextIndex++)
		{
			visibleTabList.addElement(getTab(nextIndex));
			if (visibleTabList.size() >= visibleTabs)
			{
				break;
			}
		}
		tabIndex = visibleTabList.size() - 1;
		x = this.clipX + tabWidth * tabIndex;
		// unselected tabs are drawn right to left so the selected one ends up on top
		for (int drawIndex = tabIndex; drawIndex >= 0; drawIndex--)
		{
			if (drawIndex == selectedDrawIndex)
			{
				selectedTabX = x;
			}
			else if (!measureOnly)
			{
				Record tab = (Record) visibleTabList.elementAt(drawIndex);
				drawTab(x, y, tabWidth, tabHeight, 16442835, 10485769);
				drawIcon(this.iconCache.getImage(tab.icon), x, y);
			}
			x -= tabWidth;
		}
		// Records where the selected tab sits and where the slots end, so handlePress can turn x
		// back into an index.
		this.laidOut = true;
		this.selectedX = selectedTabX;
		this.selectedVisibleIndex = selectedDrawIndex;
		this.contentEnd = this.clipX + tabWidth * visibleTabList.size();
		if (!measureOnly)
		{
			// The selected tab is drawn last, over its neighbours, 2 pixels wider and taller, with
			// its icon one pixel lower.
			int width = tabWidth + 2;
			int height = this.clipHeight + 2;
			Record selectedTab = (Record) visibleTabList.elementAt(selectedDrawIndex);
			drawTab(selectedTabX, y, width, height, 16777215, 10485769);
			drawIcon(this.iconCache.getImage(selectedTab.icon), selectedTabX, y + 1);
		}
		visibleTabList.removeAllElements();
	}
	
	private void drawIcon(Image icon, int x, int y)
	{
		this.graphics.drawImage(icon, x + 2, y, 0);
	}
	
	/**
	 * Draws the outline shape one pixel to the right at full height, then the fill shape one pixel
	 * shorter on top. This leaves an outline edge on the right and bottom.
	 */
	private void drawTab(int x, int y, int width, int height, int backgroundColor, int outlineColor)
	{
		fillTab(x + 1, y, width, height, outlineColor);
		fillTab(x, y, width, height - 1, backgroundColor);
	}
	
	private void fillTab(int x, int y, int width, int height, int color)
	{
		// Each shape is a rectangle plus a right triangle. The triangle's vertical edge is at the
		// rectangle's end and its tip is at the top right. Width 18 gives 36/10=3, so
		// triangleWidth is 15.
		int triangleWidth = width - (width * 2) / 10;
		applyColor(color);
		this.graphics.fillTriangle(x + triangleWidth, y, x + triangleWidth, y + height - 1, x + width, y);
		this.graphics.fillRect(x, y, triangleWidth, height);
	}
	
	private void applyColor(int colorValue)
	{
		Rgb rgb = new Rgb(colorValue);
		this.graphics.setColor(rgb.red, rgb.green, rgb.blue);
	}
	
	private void startAnimation(int delay)
	{
		// Every call resets the tick count and the delay; the thread is started only if it is not
		// already running.
		this.animator.sleepMillis = delay;
		this.animator.tickCount = 0;
		if (!this.animator.running)
		{
			this.animator.start();
		}
	}
	
	private void repaintTabs()
	{
		// After a tab was added or removed, the whole canvas is repainted once; otherwise only the
		// bar area is.
		if (this.needsRepaint)
		{
			this.needsRepaint = false;
			this.canvas.repaint();
		}
		else
		{
			this.canvas.repaint(this.clipX, this.clipY, this.clipWidth, this.clipHeight + 3);
		}
	}
	
	public final int onTimer(String source, int extra)
	{
		if (this.state == 1)
		{
			// Example: with clipY 0, clipHeight 20 and scrollStep 2, scrollX goes from -20 to 0 in
			// 10 ticks. The bar then switches to shown with a delay of 1000.
			this.scrollX += this.scrollStep;
			if (this.scrollX >= this.clipY)
			{
				this.scrollX = this.clipY;
				this.state = 2;
				startAnimation(1000);
			}
			repaintTabs();
		}
		else if (this.state == 2)
		{
			// Shown ticks count toward pauseFrames (5 by default). Key or press input resets the
			// count, which keeps the bar up.
			this.pauseCounter += 1;
			if (this.pauseCounter >= this.pauseFrames)
			{
				this.scrollX = this.clipY;
				this.pauseCounter = 0;
				this.state = 3;
				startAnimation(this.idleDelay);
			}
		}
		else if (this.state == 3)
		{
			synchronized (this.animator)
			{
				this.scrollX -= this.scrollStep;
				if (this.scrollX <= -this.clipHeight)
				{
					// Ends hidden, stops the loop and repaints the whole canvas; with state 0,
					// drawTabs draws nothing.
					this.scrollX = -this.clipY;
					this.state = 0;
					this.animator.stopLoop();
					this.canvas.repaint();
				}
				else
				{
					repaintTabs();
				}
			}
		}
		return 0;
	}
	
	public final void handleKey(int keyCode)
	{
		// keys 4 and 6 are not handled by the tab bar
		if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM4)
		{
		}
		else
		{
			// In the shown state, LEFT or RIGHT counts two changes and moves the selection,
			// wrapping past either end, so left from 0 goes to the last tab. In other states one
			// change is counted, which reselects the same index and only brings the bar up through
			// advanceAnimation.
			int changeCount = 0;
			int nextIndex = this.selectedIndex;
			switch (this.canvas.getGameAction(keyCode))
			{
				case Canvas.LEFT:
				{
					changeCount++;
					if (this.state == 2)
					{
						nextIndex += -1;
						changeCount++;
					}
					break;
				}
				case Canvas.RIGHT:
				{
					changeCount++;
					if (this.state == 2)
					{
						nextIndex += 1;
						changeCount++;
					}
					break;
				}
				default:
				{
					break;
				}
			}
			if (changeCount == 2)
			{
				if (nextIndex < 0)
				{
					nextIndex = tabCount() - 1;
				}
				else if (nextIndex >= tabCount())
				{
					nextIndex = 0;
				}
			}
			if (changeCount >= 1)
			{
				setSelectedIndex(nextIndex);
				advanceAnimation();
			}
		}
	}
	
	public final boolean handlePress(int x, int y)
	{
		// Returns true only for presses inside the bar that land at or left of contentEnd.
		if (x >= this.clipX && x <= this.clipX + this.clipWidth && y >= this.clipY && y <= this.clipY + this.clipHeight)
		{
			if (!this.laidOut)
			{
				drawTabs(true);
			}
			if (this.laidOut)
			{
				if (x <= this.contentEnd)
				{
					if (this.state == 2)
					{
						this.pauseCounter = 0;
						int newIndex = 0;
						// Maps x to a slot relative to the selected slot, then to a tab index.
						// With tabWidth 18, selectedX 36, selectedVisibleIndex 2 and selectedIndex
						// 7: x 20 gives slot 2-16/18-1=1, so index 6; x 60 gives slot 2+24/18=3,
						// so index 8.
						if (x < this.selectedX)
						{
							newIndex = this.selectedVisibleIndex - (this.selectedX - x) / this.tabWidth - 1;
						}
						else
						{
							newIndex = this.selectedVisibleIndex + (x - this.selectedX) / this.tabWidth;
						}
						setSelectedIndex(this.selectedIndex + newIndex - this.selectedVisibleIndex);
					}
					else
					{
						// Outside the shown state, a press only starts or revives the animation.
						advanceAnimation();
					}
					return true;
				}
			}
		}
		return false;
	}
}
