/*
 * Implements a scrollable, selectable list that draws itself on a MIDP Canvas. Each entry holds a
 * multi-row TextLayout whose rows are lists of one-letter-tagged strings that set font, colour and
 * flags, or that draw text and icons. paintList lays out and draws the items, then the scrollbar,
 * then a timed info box. Key and pointer handlers change selectedIndex and selectedOffset and
 * request repaints. A single TickThread calls back into onTimer, and the listener name set by
 * startTimer decides whether a tick repeats a held up/down move, finishes a multi-tap letter
 * search or clears the info box. indexAt and handlePointer read the layout fields that drawItems
 * records, so they do nothing useful before the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * onTimer is the TimerListener callback. The name it receives is whichever key startTimer last
 * wrote into timer.listeners.name.
 */
public final class ListPanel implements TimerListener {
    /**
     * Holds StyledText objects in display order. A Vector index is the list index used by every
     * selection and hit-test method.
     */
    private Vector entries = new Vector();
    private Canvas canvas;
    /**
     * One timer serves all three modes (up/down repeat, multi-tap key, info box). startTimer
     * overwrites the period and name, so only one mode is active at a time.
     */
    private TickThread timer;
    /**
     * Assigned only by paintList. drawRowParts and the draw helpers use it, so they are only valid
     * during a paint.
     */
    private Graphics graphics;

    public int highlightColor = TextPainter.packRgb(36, 93, 219);
    public int backgroundColor = TextPainter.packRgb(236, 245, 255);
    public int borderColor = TextPainter.packRgb(86, 143, 255);
    /**
     * Copied from backgroundColor when the object is built. Changing backgroundColor later does
     * not change the fill behind the list.
     */
    public int fillColor = backgroundColor;
    public int textColor = TextPainter.packRgb(0, 0, 0);
    /**
     * Subtracted from the client width in drawing, in indexAt and in handlePointer. The same strip
     * is the scrollbar column.
     */
    public int scrollbarWidth = 5;
    public int thumbHeight = 10;
    public int thumbWidth = 3;
    public int scrollTopMargin = 2;
    public int scrollBottomMargin = 2;
    public int thumbOffsetX = 1;
    public int thumbColor = TextPainter.packRgb(0, 0, 255);
    /**
     * Milliseconds added to the current time by setInfoText to give infoExpiry.
     */
    public int infoDuration = 3000;
    public int infoBackground = TextPainter.packRgb(255, 255, 255);
    public int infoBorderColor = TextPainter.packRgb(0, 0, 255);
    public int infoTextColor = TextPainter.packRgb(0, 0, 255);
    public int leftPadding = 0;
    public int topPadding = 2;
    public int bottomPadding = 2;
    public int rightPadding = 0;
    /**
     * Timer period while up or down is held. onTimer only repeats the move once the tick count
     * exceeds 2.
     */
    public int upDownDelay = 1000;
    /**
     * Window in milliseconds in which pressing the same number key again cycles to its next letter
     * instead of starting over.
     */
    public int keyTimeout = 1500;
    public boolean scrollbarVisible = true;
    /**
     * When true, up/down moves through rows of the selected item via selectedOffset instead of
     * jumping whole items.
     */
    public boolean pixelScroll = false;
    public boolean numberKeysEnabled = false;
    public boolean navKeysEnabled = false;
    public ImageList imageStore;
    public TextPainter painter;
    /**
     * -1 means no selection. selectedOffset is the row within the selected item used for row-wise
     * scrolling and highlighting.
     */
    public int selectedIndex = -1;
    public int selectedOffset = 0;

    /**
     * An absolute y coordinate, not a height: the bottom edge available for rows. It is compared
     * directly with accumulated row y positions.
     */
    private int visibleHeight = 0;
    /**
     * Index 0 is up and index 1 is down. A value of 1 means that direction is held and should
     * repeat.
     */
    private int[] directionHeld = new int[2];
    /**
     * Per-digit press count within the current multi-tap burst. The count picks the letter in
     * getKeyLetters.
     */
    private int[] keyPressCounts = new int[10];
    /**
     * Digit of the pending multi-tap key, or -1 when none is pending. It starts at 0, which
     * jumpToNextMatch ignores because it only acts on keys above 1.
     */
    private int lastKey = 0;
    private long lastKeyTime = 0L;
    private String infoText = "";
    /**
     * Absolute time in milliseconds after which drawInfo drops the info text.
     */
    private long infoExpiry;
    /**
     * Set true by drawItems once a layout has been computed. firstItemY and firstItemIndex are the
     * y and index of the first drawn item, and indexAt replays the layout from them.
     */
    private boolean layoutValid = false;
    private int firstItemY;
    private int firstItemIndex;

    /**
     * The timer is configured as a 100 ms TimerKey tick with this panel as its listener, but its
     * thread is not started until startTimer first runs.
     */
    public ListPanel(Canvas canvas) {
        this.canvas = canvas;
        this.painter = new TextPainter(null);
        this.timer = new TickThread();
        this.timer.sleepMillis = 100;
        this.timer.listeners.name = "TimerKey";
        this.timer.listeners.add(this);
    }

    /**
     * Stops the timer, detaches the painter and empties the list. The fields are nulled, so no
     * other method may be called afterwards.
     */
    public final void release() {
        this.timer.stopLoop();
        this.timer = null;
        if (this.painter != null) {
            this.painter.detach();
            this.painter = null;
        }

        this.entries.removeAllElements();
        this.entries = null;
    }

    /**
     * Rejects a style with no rows and returns -1. A position that is negative or at or past the
     * end appends. For example, with 3 items, position 5 or -1 lands at index 3 and returns 3.
     * Inserting before the selection does not shift selectedIndex, so the highlight stays on the
     * same index, not the same entry. The first entry added to an unselected list becomes
     * selected.
     */
    private int insertEntry(int position, String label, TextLayout style, Object data) {
        StyledText entry = new StyledText();
        entry.content = label;
        entry.style = style;
        if(entry.style.size() <= 0) {
            return -1;
        } else {
            if (position < 0 || position >= itemCount()) {
                entries.addElement(entry);
                position = entries.size() - 1;
            } else {
                entries.insertElementAt(entry, position);
            }

            if (this.selectedIndex == -1) {
                selectItem( 0);
            }

            return position;
        }
    }

    /**
     * Returns the index the item landed at, or -1 when its layout is empty.
     */
    public final int addItem(int index, String text, TextLayout style) {
        return insertEntry(index, text, style, null);
    }

    /**
     * Leaves selectedIndex and selectedOffset as they are. Callers that remove the selected or
     * last item may need to call setSelection afterwards.
     */
    public final boolean removeItem(int index) {
        if (index >= 0 && index < itemCount()) {
            this.entries.removeElementAt(index);
            return true;
        }
        return false;
    }

    /**
     * Any out-of-range index, including -1, yields null because the exception is swallowed.
     * getItemAt and setSelection rely on that null.
     */
    public final StyledText getEntry(int index) {
        StyledText entry = null;

        try {
            entry = (StyledText)this.entries.elementAt(index);
        } catch (Exception e) {
        }
        return entry;
    }

    public final void trimItems() {
        this.entries.trimToSize();
    }

    public final int itemCount() {
        return this.entries.size();
    }

    /**
     * Resets the selection to none, so the next insert selects item 0 again.
     */
    public final void clearItems() {
        this.entries.removeAllElements();
        this.selectedIndex = -1;
        this.selectedOffset = 0;
    }

    private void selectFirst() {
        setSelection(0, 0);
    }

    /**
     * Passing itemCount() relies on setSelection clamping it to the last index, and offset -1
     * resolves to that item's last row. With 4 items this selects index 3.
     */
    public final void selectLast() {
        setSelection(itemCount(), -1);
    }

    /**
     * Also true for an empty list with no selection, since -1 + 1 == 0.
     */
    public final boolean isAtEnd() {
        return selectedIndex + 1 == itemCount();
    }

    public final void selectItem(int index) {
        setSelection(index, 0);
    }

    /**
     * Runs the timer under TimerInfo at a 1 s period. onTimer repaints and stops it once
     * infoExpiry has passed, and that repaint lets drawInfo clear the box.
     */
    public final void showInfo(String text) {
        setInfoText(text);
        startTimer("TimerInfo", 1000);
    }

    /**
     * Order matters: items first, then the scrollbar, then the info box, so the box overlays both.
     * The caller's clip is saved and restored around all drawing.
     */
    public final void paintList(Graphics gc, int left, int top, int width, int height) {
        graphics = gc;
        painter.setTarget(gc, left, top, width, height);
        // For example, top 20, height 100 and bottomPadding 2 give 118.
        visibleHeight = top + height - bottomPadding;
        int clip[] = Utils.getClip(gc);
        gc.setClip(left, top, width, height);
        drawItems();
        drawScrollbar();
        drawInfo();
        Utils.setClip(gc, clip);
    }

    /**
     * An index below -1 becomes -1, and one at or past the end becomes the last index (so -1 on an
     * empty list). A negative offset becomes the item's last row, or 0 when there is no item. For
     * example, 5 items with setSelection(9, -1) gives index 4 and offset rows-1. Positive offsets
     * are not checked against the row count.
     */
    public final void setSelection(int currentIndex, int currentOffset) {
        if (currentIndex < -1) {
            currentIndex = -1;
        } else if (currentIndex >= itemCount()) {
            currentIndex = itemCount() - 1;
        }
        if (currentOffset < 0) {
            StyledText entry;
            if ((entry = getEntry(currentIndex)) != null) {
                TextLayout logical;
                if ((logical = entry.style) != null) {
                    currentOffset = (logical.size() > 0) ? logical.size() - 1 : 0;
                } else {
                    currentOffset = 0;
                }
            } else {
                currentOffset = 0;
            }
        }
        selectedIndex = currentIndex;
        selectedOffset = currentOffset;
    }

    // Draws one row from its tagged entries and returns the y below it.
    public final int drawRowParts(int screenX, int screenY, TextLine itemStyle, int selType) {
        // Each entry is a tag letter plus data. S sets font size, C sets colour, G sets
        // painter.lineIndex, and B/I/U set flags when the data is "1". T and L draw text and
        // advance x, and M draws an icon. N and R draw nothing. Settings persist in the painter
        // into later entries and rows.
        Vector prList = itemStyle.entries;
        int right;
        int left = screenX;
        int top = screenY;
        // Background goes first so the entries draw on top. selType picks its colour.
        drawRowBackground(top, itemStyle, selType);
        right = prList.size();
        for (int i = 0; i < right; ++i) {
            String tag, data;
            String prEntry = (String)prList.elementAt(i);
            // Every entry must be at least one character long, or substring throws.
            tag = prEntry.substring(0, 1);
            data = prEntry.substring(1, prEntry.length());
            if (tag.equals("N")) {
                // nothing to draw
            } else if (tag.equals("S")) {
                // Non-numeric data throws NumberFormatException. During drawItems its catch logs
                // it and stops drawing the remaining items.
                painter.setFontSize(Integer.parseInt(data));
            } else if (tag.equals("C")) {
                painter.setColor(Integer.parseInt(data));
            } else if (tag.equals("G")) {
                painter.lineIndex = Integer.parseInt(data);
            } else if (tag.equals("B")) {
                painter.setBold(data.equals("1"));
            } else if (tag.equals("I")) {
                painter.setItalic(data.equals("1"));
            } else if (tag.equals("U")) {
                painter.setUnderlined(data.equals("1"));
            } else if (tag.equals("R")) {
                data.equals("1");
            } else if (tag.equals("T") || tag.equals("L")) {
                // Measured with the Graphics' current font, the same font drawString uses, so x
                // advances by exactly the drawn width.
                int textW = graphics.getFont().stringWidth(data);
                // A non-negative lineIndex is used as a colour to fill a band behind the text. The
                // previous colour is then restored for the text itself.
                if (painter.lineIndex >= 0) {
                    int oldColor = painter.color;
                    painter.setColor(painter.lineIndex);
                    graphics.fillRect(left, top - 1, textW, itemStyle.height);
                    painter.setColor(oldColor);
                }
                // The baseline sits 5 px above the row's bottom edge.
                graphics.drawString(data, left, (top + itemStyle.height) - 5, Graphics.BASELINE | Graphics.LEFT);
                left += textW;
            } else if (tag.equals("M")) {
                Image icon;
                if ((icon = imageStore.getImage(Integer.parseInt(data))) != null) {
                    graphics.drawImage(icon, left, top, Graphics.LEFT | Graphics.TOP);
                    left += icon.getWidth();
                } else {
                    // A missing image still advances x by 16 px, so following entries keep their
                    // place.
                    left += 16;
                }
            }
        }
        // drawItemRow ignores this return value and adds the row height itself.
        top += itemStyle.height;
        return top;
    }

    /**
     * Returns -1 outside the rows' rectangle (paddings and scrollbar excluded) or before any
     * layout exists. Otherwise it replays the last layout from firstItemY. For example, firstItemY
     * 22 with item heights 30 and 40: y 52 hits the first item, and y 53 hits the second, because
     * a shared boundary belongs to the upper item.
     */
    public final int indexAt(int x, int y) {
        int index = -1;
        int left = painter.x + leftPadding;
        int right = (painter.x + painter.width) - scrollbarWidth;
        int top = painter.y + topPadding;
        int bottom = painter.y + painter.height - bottomPadding;
        if (x < left || x > right || y < top || y > bottom || !layoutValid) {
            return index;
        }
        int offset = firstItemY;
        int i = firstItemIndex;
        for (int count = itemCount(); i < count; i++) {
            TextLayout itemStyle;
            if ((itemStyle = getItemAt(i)) != null) {
                int itemTop = offset;
                offset += itemStyle.totalHeight;
                if (y >= itemTop && y <= offset) {
                    index = i;
                    break;
                } else if (offset >= visibleHeight) {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Picks the first item and its start y so the selection is visible, records them for indexAt,
     * then draws. In item mode the selected item starts at the top unless everything from it to
     * the end fits, in which case the list is aligned to the bottom edge. In row mode the selected
     * row is pinned to the top unless the rest fits.
     */
    private void drawItems() {
        // Clears the whole area first, including the padding, so stale rows never show.
        painter.setColor(this.fillColor);
        graphics.fillRect(painter.x, painter.y, painter.width, painter.height);
        if (itemCount() < 1) {
            return;
        }
        try {
            int left = leftPadding + painter.x;
            int selected = selectedIndex;
            int selectedRow = selectedOffset;
            // With no selection, layout starts from item 0.
            int first = (selected > -1) ? selected : 0;
            int top;
            int bottom = top = painter.y + topPadding;
            int overflow = 0;
            int firstRow;
            int y = top;
            // If the currently selected item extends past the visible area, use pixel scroll
            boolean usePixelScroll = this.pixelScroll;
            if (!usePixelScroll) {
                TextLayout sel;
                // This only switches the layout calculation. drawItemRow still receives the
                // pixelScroll field, so highlighting keeps the item-mode rules.
                if ((sel = getItemAt(first)) != null && (sel.totalHeight > visibleHeight)) {
                    usePixelScroll = true;
                }
            }

            if(!usePixelScroll) {
                // Sums whole items from the selected one down. If one doesn't fit, first stays the
                // selected item and drawing starts at top.
                for (int index = first, count = itemCount(); index < count; ++index) {
                    TextLayout itemStyle;
                    if ((itemStyle = getItemAt(index)) != null) {
                        if (bottom + itemStyle.totalHeight > visibleHeight) {
                            overflow = 1;
                            break;
                        }
                        bottom += itemStyle.totalHeight;
                    }
                }
                // Everything from the selection to the end fits, so the code walks back from the
                // bottom row by row. The row loop doesn't stop at the crossing row, so y ends at
                // the top of that item. For example, with top 22, visibleHeight 118 and one-row
                // items 40 high, selecting the last of 5 gives y 78, 38, then -2 at item 2.
                // Drawing starts there and item 4 ends exactly at 118.
                if(overflow == 0) {
                    y = visibleHeight;
                    for (int index = itemCount() - 1; index >= 0; --index) {
                        TextLayout itemStyle;
                        if ((itemStyle = getItemAt(index)) != null) {
                            for (int row = itemStyle.size() - 1; row >= 0; --row) {
                                TextLine rowStyle;
                                if ((rowStyle = itemStyle.getItem(row)) != null && (y -= rowStyle.height) <= top) {
                                    first = index;
                                    overflow = 1;
                                }
                            }
                        }
                        if (overflow != 0) {
                            break;
                        }
                    }
                    // Only reachable when no crossing was found, which means the whole list fits,
                    // so it starts at item 0.
                    if (y > top) {
                        first = 0;
                        y = top;
                    }
                }
                // -1 tells drawItemRow to highlight every row of the selected item.
                firstRow = -1;
            } else {
                // Row mode: sums row heights starting from the selected row of the selected item.
                for (int index = first, count = itemCount(); index < count; ++index) {
                    int startPos = (index == first) ? selectedRow : 0;
                    TextLayout itemStyle;
                    if ((itemStyle = getItemAt(index)) != null) {
                        for (int row = startPos, rows = itemStyle.size(); row < rows; ++row) {
                            TextLine rowStyle;
                            if ((rowStyle = itemStyle.getItem(row)) != null) {
                                if (bottom + rowStyle.height > visibleHeight) {
                                    overflow = 1;
                                    break;
                                }
                                bottom += rowStyle.height;
                            }
                        }
                    }
                }
                if (overflow == 0) {
                    // the rest fits: find the first item counting back from the bottom
                    y = visibleHeight;
                    // Whole items are subtracted here, so y lands directly on the top of the
                    // crossing item.
                    for (int index = this.itemCount() - 1; index >= 0; --index) {
                        TextLayout itemStyle;
                        if ((itemStyle = getItemAt(index)) != null && (y -= itemStyle.totalHeight) <= top) {
                            first = index;
                            overflow = 1;
                            break;
                        }
                    }

                    if (overflow == 0) { // whole list fits
                        y = top;
                        first = 0;
                    }
                } else {
                    // Shifts the start up by the rows above selectedRow so the selected row lands
                    // on top and earlier rows are clipped. For example, 20 px rows with
                    // selectedRow 2 and top 22 give y -18.
                    y = top;
                    TextLayout itemStyle;
                    if ((itemStyle = getItemAt(first)) != null) {
                        for (int row = 0; row < selectedRow; ++row) {
                            TextLine rowStyle;
                            if ((rowStyle = itemStyle.getItem(row)) != null) {
                                y -= rowStyle.height;
                            }
                        }
                    }
                }
                firstRow = selectedRow;
            }
            // Recorded before drawing so indexAt and handlePointer see the same layout that is
            // painted next.
            this.layoutValid = true;
            this.firstItemY = y;
            this.firstItemIndex = first;
            int[] clip = Utils.getClip(this.graphics);
            int cx = this.painter.x + this.leftPadding;
            int cy = this.painter.y;
            // The clip excludes the left/right padding and the scrollbar strip, so row backgrounds
            // cannot paint over the scrollbar.
            int cw = this.painter.width - this.leftPadding - this.rightPadding - this.scrollbarWidth;
            int ch = this.painter.height - bottomPadding;
            this.graphics.setClip(cx, cy, cw, ch);
            int count = this.itemCount();
            // Items are drawn from first until the next start y reaches visibleHeight.
            for (int index = first; index < count; ++index) {
                TextLayout itemStyle;
                if ((itemStyle = getItemAt(index)) != null) {
                    if (index == this.selectedIndex) {
                        drawItemRow(left, y, itemStyle, true, this.pixelScroll, firstRow);
                    } else {
                        drawItemRow(left, y, itemStyle, false, this.pixelScroll, -1);
                    }
                    if ((y += itemStyle.totalHeight) >= this.visibleHeight) {
                        break;
                    }
                }
            }
            Utils.setClip(this.graphics, clip);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.print(new StringBuffer("Error ").append(this.toString()).append(",DrawList:").append(e.getMessage()).toString());
        }
    }

    /**
     * clipTop carries the x and clipBottom the running y. selType 0 is the plain background, 1 is
     * borderColor for the selected item's other rows, and 2 is the highlight. In item mode with
     * pixelOffset -1, every row is 2. With a row given, that row is 2 and the rest are 1. In pixel
     * mode only the given row is highlighted. For example, firstRow 2 in item mode gives row 2
     * highlight and rows 0, 1 and 3 border.
     */
    private int drawItemRow(int screenX, int screenY, TextLayout style, boolean selected, boolean usePixelScroll, int pixelOffset) {
        int clipTop = screenX;
        int clipBottom = screenY;
        // The painter is reset once per item, not per row, so tag settings made in one row carry
        // into the item's later rows.
        painter.reset();
        int count = style.size();
        for (int i = 0; i < count; i++) {
            TextLine state = style.getItem(i);
            if (!usePixelScroll) {
                if (selected) {
                    if (pixelOffset == -1) {
                        drawRowParts(clipTop, clipBottom, state, 2);
                    } else if (i == pixelOffset) {
                        drawRowParts(clipTop, clipBottom, state, 2);
                    } else {
                        drawRowParts(clipTop, clipBottom, state, 1);
                    }
                } else {
                    drawRowParts(clipTop, clipBottom, state, 0);
                }
            } else {
                if (selected && pixelOffset == i) {
                    drawRowParts(clipTop, clipBottom, state, 2);
                } else {
                    drawRowParts(clipTop, clipBottom, state, 0);
                }
            }
            // Advances by the row's height. drawRowParts' return value is not used.
            clipBottom += state.height;
        }
        return clipBottom;
    }

    /**
     * Modes outside 0 to 2 draw nothing. The fill starts 1 px above y, matching the text highlight
     * band. The previous colour is restored so tag colours survive.
     */
    private void drawRowBackground(int clipTop, TextLine style, int mode) {
        if (mode < 0 || mode > 2) {
            return;
        }
        int oldColor;
        oldColor = painter.color;
        if (mode == 0)
            painter.setColor(backgroundColor);
        else if (mode == 1) {
            painter.setColor(borderColor);
        } else if (mode == 2) {
            painter.setColor(highlightColor);
        }
        graphics.fillRect(painter.x + this.leftPadding,
                clipTop - 1,
                (painter.width - this.leftPadding - this.rightPadding),
                style.height);
        painter.setColor(oldColor);
    }

    /**
     * The track is filled in textColor over the full height. With 0 or 1 items there is no thumb,
     * which also keeps count-1 from being zero. For example, y 20, height 100, margins 2 and
     * thumbHeight 10 give 86 px of travel. Item 2 of 5 puts the thumb at 20+2+86*2/4 = 65, and the
     * last item at 108, ending at 118.
     */
    private void drawScrollbar() {
        int count;
        if (!this.scrollbarVisible) {
            return;
        }
        painter.setColor(this.textColor);
        graphics.fillRect(painter.x + painter.width - scrollbarWidth, painter.y,
                scrollbarWidth, painter.height);
        // The thumb is placed from the selection alone, not from the first visible item.
        if ((count = this.itemCount()) <= 1) {
            return;
        }
        int selection;
        if ((selection = this.selectedIndex) < 0) {
            selection = 0;
        }

        int thumbY = painter.y + this.scrollTopMargin + (painter.height - thumbHeight
                - this.scrollTopMargin - scrollBottomMargin)
                * selection / (count - 1);
        painter.setColor(this.thumbColor);
        graphics.fillRect(painter.x + painter.width - this.scrollbarWidth + this.thumbOffsetX, thumbY,
                this.thumbWidth, this.thumbHeight);
    }

    /**
     * Empty or expired text is cleared here and nothing is drawn. Otherwise a box at the area's
     * top-left, at least 20×20 and the text width plus 4 wide, gets a centred label. For example,
     * with font height 14 the box is 20 high and the text top sits 3 px down.
     */
    private void drawInfo() {
        if (this.infoText.length() <= 0 ||
                this.infoExpiry < System.currentTimeMillis()) {
            this.infoText = "";
            return;
        }
        this.painter.reset();
        this.painter.setBold(true);
        int fontHeight = this.graphics.getFont().getHeight();
        int boxX = this.painter.x;
        int boxY = this.painter.y;
        int boxWidth = this.graphics.getFont().stringWidth(infoText) + 4;
        int boxHeight = fontHeight;
        if (boxWidth < 20) {
            boxWidth = 20;
        }
        if (boxHeight < 20) {
            boxHeight = 20;
        }
        this.painter.setColor(this.infoBackground);
        this.graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        this.painter.setColor(this.infoBorderColor);
        this.graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        this.painter.setColor(this.infoTextColor);
        this.graphics.drawString(this.infoText, boxX + (boxWidth / 2), boxY + ((boxHeight / 2) - fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * In item mode, an item that fits steps to the next or previous item, wrapping from last to 0
     * and from 0 to last. An item taller than the view scrolls row by row instead. Moving up puts
     * the offset on the previous item's last row, so a tall item is entered from its bottom. With
     * no valid selection it selects item 0, or -1 on an empty list.
     */
    private void moveSelection(int step) {
        int selectedIndex;
        if (this.pixelScroll) {
            this.scrollWithinItemPixels(step);
            return;
        }
        selectedIndex = this.selectedIndex;
        TextLayout style;
        if ((style = this.getItemAt(selectedIndex)) != null) {
            if (step > 0) {
                int next;
                if (style.totalHeight <= this.visibleHeight) {
                    if ((next = selectedIndex + step) >= this.itemCount()) {
                        this.selectItem(0);
                    } else {
                        this.selectItem(next);
                    }
                    return;
                }
                this.scrollWithinItemPixels(step);
                return;
            }
            if (style.totalHeight <= this.visibleHeight) {
                int previous;
                if ((previous = selectedIndex + step) >= 0) {
                    this.selectItem(previous);
                    this.resetItemOffset();
                } else {
                    // itemCount() is clamped by setSelection to the last index.
                    this.selectItem(this.itemCount());
                    this.resetItemOffset();
                }
                return;
            }
            this.scrollWithinItemPixels(step);
            return;
        }
        if (this.itemCount() > 0) {
            this.selectItem(0);
            return;
        }
        this.selectItem(-1);
    }

    /**
     * Moves selectedOffset by step within the selected item. Passing the last row selects the next
     * item at row 0, wrapping to item 0. Going before row 0 selects the previous item at its last
     * row, wrapping to the last item. For example, 3 rows at offset 2 with step 1 gives row 3,
     * which moves to the next item. With no selection, item 0 is used, but selectedOffset is taken
     * as it is.
     */
    private void scrollWithinItemPixels(int step) {
        TextLayout style;
        int selectedIndex;
        if ((selectedIndex = this.selectedIndex) < 0 && this.itemCount() > 0) {
            selectedIndex = 0;
        }
        if ((style = this.getItemAt(selectedIndex)) != null) {
            int row;
            if ((row = this.selectedOffset + step) >= style.size()) {
                if (++selectedIndex >= this.itemCount()) {
                    this.selectItem(0);
                } else {
                    this.selectItem(selectedIndex);
                }
                return;
            }
            if (row < 0) {
                if (--selectedIndex < 0) {
                    this.selectItem(this.itemCount());
                    this.resetItemOffset();
                } else {
                    this.selectItem(selectedIndex);
                    this.resetItemOffset();
                }
                return;
            }
            this.selectedOffset += step;
            return;
        }
        this.selectItem(-1);
    }

    /**
     * Places the offset on the selected item's last row, or 0 when nothing is selected.
     */
    private void resetItemOffset() {
        TextLayout style;
        if ((style = this.getItemAt(this.selectedIndex)) != null) {
            this.selectedOffset = style.size() - 1;
        } else {
            this.selectedOffset = 0;
        }
    }

    /**
     * Returns null for any index getEntry cannot resolve.
     */
    private TextLayout getItemAt(int index) {
        TextLayout style = null;
        StyledText prEntry;
        if ((prEntry = this.getEntry(index)) != null) {
            style = prEntry.style;
        }
        return style;
    }

    /**
     * Locks the canvas monitor, the same lock handleHeldKeys holds while moving the selection.
     */
    private void repaintCanvas() {
        synchronized (this.canvas) {
            this.canvas.repaint();
        }
    }

    /**
     * Retargets the shared timer: sets its period, restarts its tick count and renames the
     * listener that onTimer dispatches on. TimerUpDown drops any pending multi-tap key. TimerInfo
     * drops both that and held directions. TimerKey drops held directions only. The thread is
     * started only if not already running.
     */
    private void startTimer(String key, int duration) {
        this.timer.sleepMillis = duration;
        this.timer.tickCount = 0;
        this.timer.listeners.name = key;
        if (key.equals("TimerUpDown")) {
            this.clearKeyState();
        } else {
            if (key.equals("TimerInfo")) {
                this.clearKeyState();
            }
            this.clearDirection();
        }
        if (!this.timer.running) {
            this.timer.start();
        }
    }

    /**
     * Only the pending key's count is zeroed. It is a no-op when lastKey is already -1.
     */
    private void clearKeyState() {
        if (this.lastKey >= 0) {
            this.keyPressCounts[this.lastKey] = 0;
            this.lastKey = -1;
        }
    }

    private void clearDirection() {
        for (int n = 0; n < 2; ++n) {
            this.directionHeld[n] = 0;
        }
    }

    /**
     * Up wins if both directions are flagged. Returns whether a move was made, which decides
     * whether a repaint is needed.
     */
    private boolean handleHeldKeys() {
        boolean handled = false;
        if (this.directionHeld[0] == 1) {
            synchronized (this.canvas) {
                this.moveSelection(-1);
                handled = true;
            }
        } else if (this.directionHeld[1] == 1) {
            synchronized (this.canvas) {
                this.moveSelection(1);
                handled = true;
            }
        }
        return handled;
    }

    private void setInfoText(String text) {
        this.infoText = text;
        this.infoExpiry = System.currentTimeMillis() + this.infoDuration;
    }

    /**
     * Searches after the selection to the end, then wraps from 0 up to (not including) the
     * selection. For example, with selection 3 of 6 it searches 4..5 then 0..2. Keys 0 and 1 never
     * search.
     */
    private boolean jumpToNextMatch(int key) {
        boolean found = false;
        if (key > 1 && itemCount() > 0) {
            String keyChar = getKeyLetters(key);
            int n;
            if ((n = findMatchingItem(this.selectedIndex + 1, itemCount(), keyChar)) == -1) {
                n = findMatchingItem(0, this.selectedIndex, keyChar);
            }
            if (n >= 0) {
                selectItem(n);
                found = true;
            }
        }
        return found;
    }

    /**
     * The letter is prefixed with the T tag and compared case-insensitively as a prefix, so "e"
     * becomes "te" and matches "TEmail". Within each item only the first row containing any T
     * entry is searched. L entries are not searched.
     */
    private int findMatchingItem(int start, int end, String key) {
        String tag = "T";
        key = new StringBuffer(String.valueOf(tag)).append(key).toString().toLowerCase();
        for (int i = start; i < end; ++i) {
            TextLayout style = this.getItemAt(i);
            int rows;
            int row;
            int col;
            boolean textFound = false;
            for (row = 0, rows = style.size(); row < rows; ++row) {
                TextLine rowStyle = style.getItem(row);
                Vector prList = rowStyle.entries;
                int k;
                for (k = 0, col = prList.size(); k < col; ++k) {
                    String prEntry = (String)prList.elementAt(k);
                    if (prEntry.startsWith(tag)) {
                        textFound = true;
                        if (prEntry.toLowerCase().startsWith(key)) {
                            return i;
                        }
                    }
                }
                if (textFound) {
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Cycles through the key's characters by press count. For example, key 7 pressed 5 times gives
     * (5-1)%5 = 4, which is "7", and a 6th press wraps to "p".
     */
    private String getKeyLetters(int key) {
        String keyChars = "";
        if (key >= 1 && key <= 9) {
            String ascii[][] = new String[10][];
            ascii[0] = new String[]{" ", "0"};
            ascii[1] = new String[]{".", ",", "?", "!", "1", "=", "+", "&", "%", "(", ")", "<", ">",
                    "{", "}", "[", "]", "/", "\\", "*", "@", ":", "_", ";",
                    "'", "\"", "-", "#", "|", "$", "~", "^", "?", "?", "?", "?", "?", "?", "?"};
            ascii[2] = new String[]{"a", "b", "c", "2"};
            ascii[3] = new String[]{"d", "e", "f", "3"};
            ascii[4] = new String[]{"g", "h", "i", "4"};
            ascii[5] = new String[]{"j", "k", "l", "5"};
            ascii[6] = new String[]{"m", "n", "o", "6"};
            ascii[7] = new String[]{"p", "q", "r", "s", "7"};
            ascii[8] = new String[]{"t", "u", "v", "8"};
            ascii[9] = new String[]{"w", "x", "y", "z", "9"};
            keyChars = ascii[key][(this.keyPressCounts[key] - 1) % ascii[key].length];
        }
        return keyChars;
    }

    /**
     * clientRight is the scrollbar's left x and clientLeft its right x. Clicks in that column
     * above the track select the first item, and clicks below it select the last. Clicks elsewhere
     * outside the track are ignored. Inside the track y maps proportionally to an index. For
     * example, y 20, height 100 and margins 2 with thumb 10 give a divisor of 86, so with 5 items
     * mouseY 65 gives (43*5)/86 = 2.
     */
    public final void handlePointer(int mouseX, int mouseY) {
        if (!this.layoutValid) {
            return;
        }
        int clientRight = painter.x + painter.width - scrollbarWidth;
        int clientLeft = painter.x + painter.width;
        int clientTop = painter.y + this.scrollTopMargin;
        int clientBottom = painter.y + painter.height - scrollBottomMargin;
        // outside the scrollbar track: jump to the first or last item
        if (mouseX < clientRight || mouseX > clientLeft || mouseY < clientTop ||
                mouseY > clientBottom) {
            if ((mouseX >= clientRight && mouseX <= clientLeft) && (mouseY <= clientTop)) {
                // up is clicked
                this.selectItem(0);
                this.repaintCanvas();
            } else if ((mouseX >= clientRight && mouseX <= clientLeft) && (mouseY >= clientBottom)) {
                // down is clicked
                this.selectItem(entries.size() - 1);
                this.repaintCanvas();
            }
            return;
        }
        int index;
        // Index holds the item count here. Zero or one item leaves nothing to choose.
        if ((index = this.entries.size()) <= 1) {
            return;
        }

        int thumbY = painter.y + this.scrollTopMargin;
        int selection = ((mouseY - thumbY) * index)
            / (painter.height - this.scrollTopMargin - scrollBottomMargin - thumbHeight);

        // Clamped because the track is taller than the thumb's travel, so the ends can map past
        // the valid range.
        if (selection < 0) {
            selection = 0;
        } else if (selection > index - 1) {
            selection = index - 1;
        }
        this.selectItem(selection);
        this.repaintCanvas();
    }

    /**
     * Handles keys in priority order: up/down game actions, then star/0/pound jumps, then
     * multi-tap letter search. Each stage runs only if no earlier one handled the key, and one
     * repaint follows. KEY_NUM2 and KEY_NUM8 skip the game-action check, so those digits reach the
     * search even on devices that map them to up/down.
     */
    public final void handleKeyPressed(int keyCode) {
        boolean eventHandled = false;
        if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8) {
            // axis
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    // Moves once immediately, then the timer repeats the move while the key stays
                    // held.
                    this.directionHeld[0] = 1;
                    this.directionHeld[1] = 0;
                    eventHandled = handleHeldKeys();
                    this.startTimer("TimerUpDown", this.upDownDelay);
                    break;
                case Canvas.DOWN:
                    this.directionHeld[0] = 0;
                    this.directionHeld[1] = 1;
                    eventHandled = handleHeldKeys();
                    this.startTimer("TimerUpDown", this.upDownDelay);
                    break;
                default:
                    break;
            }
        }

        // navigation keys
        if (navKeysEnabled && !eventHandled) {
            // Each jump stops the timer, drops any pending letter and shows a label. For example,
            // middle with 7 items selects index 3.
            if (keyCode == Canvas.KEY_STAR) {
                this.timer.stopLoop();
                this.clearKeyState();
                this.selectFirst();
                this.showInfo("First");
                eventHandled = true;
            } else if (keyCode == Canvas.KEY_NUM0) {
                this.timer.stopLoop();
                this.clearKeyState();
                this.selectItem(itemCount() / 2);
                this.showInfo("Middle");
                eventHandled = true;
            } else if (keyCode == Canvas.KEY_POUND) {
                this.timer.stopLoop();
                this.clearKeyState();
                this.selectLast();
                this.showInfo("Last");
                eventHandled = true;
            }
        }
        // multi-tap letter search on keys 2-9
        if (this.numberKeysEnabled && !eventHandled && keyCode >= Canvas.KEY_NUM2
                                                    && keyCode <= Canvas.KEY_NUM9) {
            // MIDP number key codes are consecutive, so this is the digit itself.
            int index = keyCode - Canvas.KEY_NUM0;
            // A different key, or the same key after keyTimeout, commits the pending search first
            // and starts a new count at 1. The same key within the window advances the letter.
            if (index != this.lastKey ||
                    this.lastKeyTime + this.keyTimeout < System.currentTimeMillis()) {
                if (this.lastKey >= 0) {
                    this.jumpToNextMatch(this.lastKey);
                    this.clearKeyState();
                }
                this.keyPressCounts[index] = 1;
            } else {
                ++this.keyPressCounts[index];
            }
            this.setInfoText(this.getKeyLetters(index));
            this.lastKey = index;
            this.lastKeyTime = System.currentTimeMillis();
            // Polls every 100 ms so onTimer can commit the search once keyTimeout has elapsed
            // since the last press.
            this.startTimer("TimerKey", 100);
            eventHandled = true;
        }
        if (eventHandled) {
            this.repaintCanvas();
        }
    }

    /**
     * Releasing up or down clears both held flags and stops the timer, ending any repeat.
     */
    public final void handleKeyReleased(int keyCode) {
        if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8) {
            // axis
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                case Canvas.DOWN:
                    this.clearDirection();
                    this.timer.stopLoop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the current timer name. Held up/down repeats only after the second tick. A
     * pending key waits until keyTimeout passes since its last press, then jumps to the match and
     * hands the timer over to TimerInfo. TimerInfo repaints and stops once infoExpiry has passed,
     * and that repaint lets drawInfo remove the box.
     */
    public final int onTimer(String name, int count) {
        synchronized (this) {
            if (name.equals("TimerUpDown")) {
                if (count > 2) {
                    if (this.handleHeldKeys()) {
                        this.repaintCanvas();
                    }
                }
            } else {
                if (name.equals("TimerKey")) {
                    if (this.lastKey < 0) {
                        this.startTimer("TimerInfo", 1000);
                    } else {
                        if (this.lastKeyTime + this.keyTimeout >= System.currentTimeMillis()) {
                            return 0;
                        }
                        if (this.jumpToNextMatch(this.lastKey)) {
                            this.repaintCanvas();
                        }
                        this.clearKeyState();
                        this.startTimer("TimerInfo", 1000);
                    }
                    return 0;
                }
                if (name.equals("TimerInfo") && this.infoExpiry < System.currentTimeMillis()) {
                    this.repaintCanvas();
                    this.timer.stopLoop();
                }
            }
            return 0;
        }
    }
}
