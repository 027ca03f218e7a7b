/*
 * Implements a multi-tap text editor on a phone-keypad canvas. Each digit press either cycles the
 * uncommitted character at the cursor through its row in keyTable or commits it and starts a new
 * one; a background worker commits the pending character after 1500 ms. Every 500 ms the worker
 * also blinks the cursor and advances hold counters that turn long presses into repeated moves, a
 * mode toggle or a full clear. The worker, paint and keyPressed all synchronize on this instance
 * because they share the text, cursor and pending-key state. Each paint rewraps changed text into
 * rows, locates the cursor row and column, and scrolls so the cursor row shows. Symbols come from
 * SymbolPicker, which reports back through resolve.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputCanvas extends Canvas implements Runnable, Resolver {
    private Thread worker;
    private boolean running = true;
    // -100000000 表示当前没有待确认的按键
    private int pendingKey;
    /**
     * Number of presses of the pending key, used modulo the row length to pick its character; -1
     * when nothing is pending. pendingKey itself holds the key code of the pending digit, which is
     * 48 plus its row index in keyTable.
     */
    private int pressCount;
    /**
     * Time of the last change to the pending character; the worker commits it once 1500 ms have
     * passed since then.
     */
    private long lastKeyTime;
    /**
     * Each of these six counters is 0 when idle. keyPressed sets one to 1, every worker pass adds
     * 1, and the action fires at a threshold; keyPressed and keyReleased reset them all.
     */
    private int clearTicks = 0;
    private int commitTicks = 0;
    private int leftTicks = 0;
    private int rightTicks = 0;
    private int upTicks = 0;
    private int downTicks = 0;
    /**
     * Arms the Right-key repeat: while non-zero and under 1500 ms old with the cursor at the end,
     * another Right press duplicates the last character and the cursor is drawn red.
     */
    private long lastRightPressTime = 0;
    /**
     * Index into text. A pending character sits at this index, not before it, and is only passed
     * when it is committed.
     */
    public int cursorPos;
    private boolean cursorVisible;
    private long blinkTime;
    private boolean needsLayout = true;
    /**
     * Cursor row and column in lines, plus its x offset in pixels; updateCursorPosition derives
     * all three from cursorPos, and moveLine reads them back.
     */
    private int currentLine;
    private int currentCharInLine;
    private int cursorX;
    private StringBuffer text = new StringBuffer();
    /**
     * Wrapped rows of TextBuffer. For each row, length counts the characters it consumes from
     * text, including a closing '\r', and text holds only the visible ones, so the lengths add up
     * to the text length.
     */
    private Vector lines = new Vector();
    /**
     * Set after any edit so the next paint rewraps text into lines.
     */
    private boolean linesDirty = true;
    private boolean scrollDirty = true;
    private int firstVisibleLine = 0;
    /**
     * Index is the key's digit; index 10 is reached through the star key, which handleSpecialKey
     * maps to code 58. A null row makes getKeyChar return null, so the key inserts nothing.
     */
    private char[][] keyTable = new char[12][];
    /**
     * Characters offered by the symbol picker for the current mode; null in number and phone modes
     * when variant is 1.
     */
    private char[] symbolTable = null;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * 0 lowercase, 1 uppercase, 2 digits, 3 phone, matching the table loaders and the status
     * label.
     */
    private int inputMode = 0;
    /**
     * 1 selects the layout handled by handleSpecialKey (0 opens symbols in letter modes, star
     * types from row 10); any other value uses handleDigitKey (star opens symbols, 0 types from
     * row 0).
     */
    private int variant = 1;
    /**
     * Cap on text length enforced by insertTextAt; a negative value means no cap.
     */
    private int maxLength = -1;
    /**
     * Scroll bar geometry in pixels: strip width, thumb size, track margins and thumb inset from
     * the strip's left edge.
     */
    public int scrollBarWidth = 5;
    public int scrollThumbHeight = 10;
    public int scrollThumbWidth = 3;
    public int scrollMarginTop = 2;
    public int scrollMarginBottom = 2;
    public int scrollThumbOffsetX = 1;

    /**
     * resetState and the initial table must be ready before the worker starts, because its first
     * pass reads pendingKey and the counters.
     */
    public TextInputCanvas(int maxLength) {
        this.maxLength = maxLength;
        this.resetState();
        this.setInputMode(0);
        this.running = true;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * The worker leaves its loop on its next check of running, after its current sleep, so it may
     * outlive this call by up to 500 ms; the text is cleared at once.
     */
    public final void stop() {
        synchronized(this) {
            this.running = false;
            this.resetState();
        }
    }

    /**
     * Puts this canvas back on screen through Main once the symbol picker exits.
     */
    private void exitToMenu() {
        Main.showCanvas(this);
    }

    public static void shutdownCurrent() {
        if(SymbolPicker.instance != null) {
            SymbolPicker.instance.setupCommands();
        }

    }

    /**
     * resetState empties the buffer first, so this replaces the whole text rather than adding to
     * it, and maxLength is not applied. An empty string therefore clears the editor, which the
     * worker uses for the hold-to-clear action.
     */
    public final void appendText(String text) {
        this.resetState();
        this.text.append(text);
        this.moveCursor(text.length());
    }

    public final String getText() {
        return this.text.toString();
    }

    /**
     * clampCursor wraps an out-of-range position instead of pinning it, so a position past the end
     * lands on 0.
     */
    private void moveCursor(int pos) {
        this.cursorPos = pos;
        this.clampCursor();
        this.needsLayout = true;
        this.repaint();
    }

    /**
     * Reloads keyTable and symbolTable for the mode; the digit and symbol rows also depend on
     * variant.
     */
    private void setInputMode(int mode) {
        this.inputMode = mode % 4;
        if(this.inputMode == 0) {
            this.loadLowercaseTable();
        } else if(this.inputMode == 1) {
            this.loadUppercaseTable();
        } else if(this.inputMode == 2) {
            this.loadNumberTable();
        } else if(this.inputMode == 3) {
            this.loadPhoneTable();
        }

    }

    /**
     * Commits any pending character first, so the chosen symbol is inserted after it rather than
     * overwriting it.
     */
    private void openSymbolPicker() {
        if(this.pendingKey != -100000000) {
            this.pendingKey = -100000000;
            this.pressCount = -1;
            this.advanceCursor(1);
        }

        SymbolPicker.open(this, this.symbolTable);
    }

    /**
     * Every letter row ends with its own digit, so pressing a key once more than it has letters
     * types the digit, for example four presses of 2 give '2'. '\r' in a row or in the symbol list
     * types a line break.
     */
    private void loadLowercaseTable() {
        this.keyTable[2] = new char[]{'a', 'b', 'c', '2'};
        this.keyTable[3] = new char[]{'d', 'e', 'f', '3'};
        this.keyTable[4] = new char[]{'g', 'h', 'i', '4'};
        this.keyTable[5] = new char[]{'j', 'k', 'l', '5'};
        this.keyTable[6] = new char[]{'m', 'n', 'o', '6'};
        this.keyTable[7] = new char[]{'p', 'q', 'r', 's', '7'};
        this.keyTable[8] = new char[]{'t', 'u', 'v', '8'};
        this.keyTable[9] = new char[]{'w', 'x', 'y', 'z', '9'};
        if(this.variant == 1) {
            this.keyTable[1] = new char[]{'.', '?', '!', ',', '@', '\'', '1'};
            this.keyTable[10] = new char[]{' ', '\r'};
            this.keyTable[0] = null;
            this.keyTable[11] = null;
            this.symbolTable = new char[]{'0', '.', '?', '!', ',', '@', '\'', '-', '_', ':', ';', '(', ')', '&', '"', '~', '1', '0', '¿', '¡', '£', '$', '¥', '¤', '\u007f', '+', 'x', '*', '/', '\\', '[', ']', '=', '>', '<', '#', '§', '\r'};
        } else {
            this.keyTable[1] = new char[]{'.', ',', '?', '!', '1'};
            this.keyTable[10] = null;
            this.keyTable[0] = new char[]{' ', '0', '\r'};
            this.keyTable[11] = null;
            this.symbolTable = new char[]{'.', ',', '\'', '?', '!', '\"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '£', '\u007f', '$', '¥', '¤', '[', ']', '{', '}', '\\', '~', '^', '¡', '¿', '§', '#', '|', '\u0081', '\r'};
        }

    }

    private void loadUppercaseTable() {
        this.keyTable[2] = new char[]{'A', 'B', 'C', '2'};
        this.keyTable[3] = new char[]{'D', 'E', 'F', '3'};
        this.keyTable[4] = new char[]{'G', 'H', 'I', '4'};
        this.keyTable[5] = new char[]{'J', 'K', 'L', '5'};
        this.keyTable[6] = new char[]{'M', 'N', 'O', '6'};
        this.keyTable[7] = new char[]{'P', 'Q', 'R', 'S', '7'};
        this.keyTable[8] = new char[]{'T', 'U', 'V', '8'};
        this.keyTable[9] = new char[]{'W', 'X', 'Y', 'Z', '9'};
        if(this.variant == 1) {
            this.keyTable[1] = new char[]{'.', '?', '!', ',', '@', '\'', '1'};
            this.keyTable[10] = new char[]{' ', '\r'};
            this.keyTable[0] = null;
            this.keyTable[11] = null;
            this.symbolTable = new char[]{'0', '.', '?', '!', ',', '@', '\'', '-', '_', ':', ';', '(', ')', '&', '"', '~', '1', '0', '¿', '¡', '£', '$', '¥', '¤', '\u007f', '+', 'x', '*', '/', '\\', '[', ']', '=', '>', '<', '#', '§', '\r'};
        } else {
            this.keyTable[1] = new char[]{'.', ',', '?', '!', '1'};
            this.keyTable[10] = null;
            this.keyTable[0] = new char[]{' ', '0', '\r'};
            this.keyTable[11] = null;
            this.symbolTable = new char[]{'.', ',', '\'', '?', '!', '\"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '£', '\u007f', '$', '¥', '¤', '[', ']', '{', '}', '\\', '~', '^', '¡', '¿', '§', '#', '|', '\u0081', '\r'};
        }

    }

    /**
     * Each key types only its digit; variant 1 puts space, minus and plus on the star row, and the
     * other variant offers them through the symbol picker instead.
     */
    private void loadNumberTable() {
        this.keyTable[1] = new char[]{'1'};
        this.keyTable[2] = new char[]{'2'};
        this.keyTable[3] = new char[]{'3'};
        this.keyTable[4] = new char[]{'4'};
        this.keyTable[5] = new char[]{'5'};
        this.keyTable[6] = new char[]{'6'};
        this.keyTable[7] = new char[]{'7'};
        this.keyTable[8] = new char[]{'8'};
        this.keyTable[9] = new char[]{'9'};
        if(this.variant == 1) {
            this.keyTable[10] = new char[]{' ', '-', '+'};
            this.keyTable[0] = new char[]{'0'};
            this.keyTable[11] = null;
            this.symbolTable = null;
        } else {
            this.keyTable[10] = null;
            this.keyTable[0] = new char[]{'0', ' '};
            this.keyTable[11] = null;
            this.symbolTable = new char[]{' ', '-', '+'};
        }

    }

    /**
     * Like the number table, but the extra row adds dialing characters and a line break.
     */
    private void loadPhoneTable() {
        this.keyTable[1] = new char[]{'1'};
        this.keyTable[2] = new char[]{'2'};
        this.keyTable[3] = new char[]{'3'};
        this.keyTable[4] = new char[]{'4'};
        this.keyTable[5] = new char[]{'5'};
        this.keyTable[6] = new char[]{'6'};
        this.keyTable[7] = new char[]{'7'};
        this.keyTable[8] = new char[]{'8'};
        this.keyTable[9] = new char[]{'9'};
        if(this.variant == 1) {
            this.keyTable[10] = new char[]{' ', '*', '+', 'p', 'w', '\r'};
            this.keyTable[0] = new char[]{'0'};
            this.keyTable[11] = null;
            this.symbolTable = null;
        } else {
            this.keyTable[10] = null;
            this.keyTable[0] = new char[]{'0'};
            this.keyTable[11] = null;
            this.symbolTable = new char[]{' ', '*', '+', 'p', 'w', '\r'};
        }

    }

    /**
     * Each pass holds the lock only while it updates state and releases it before sleeping, so key
     * events and painting can run between passes. Blinking is skipped while a character is
     * pending, because that character is highlighted instead.
     */
    public final void run() {
        while(this.running) {
            synchronized(this) {
                boolean repaint = false;
                if(this.pendingKey != -100000000) {
                    if(this.lastKeyTime + 1500L <= System.currentTimeMillis()) {
                        this.pendingKey = -100000000;
                        this.advanceCursor(1);
                        repaint = true;
                    }
                } else if(this.blinkTime + 500L < System.currentTimeMillis()) {
                    this.cursorVisible = !this.cursorVisible;
                    repaint = true;
                }

                int dist;
                // Hold-to-clear: FIRE starts this at 1, and five passes later it reaches 6 and
                // empties the text, about 2.5 s of holding. appendText also resets every counter.
                if(this.clearTicks > 0) {
                    ++this.clearTicks;
                    if(this.clearTicks >= 6 && this.text.length() > 0) {
                        this.clearTicks = 0;
                        this.appendText("");
                    }
                }

                // Long press on a digit: three passes after the press the count reaches 4 and, if
                // the character is still pending, the mode flips between letters and digits. The
                // pending character is then replaced by the first entry of the same key in the new
                // mode, for example a held 5 in abc mode turns 'j' into '5' and switches to 123.
                if(this.commitTicks > 0) {
                    ++this.commitTicks;
                    if(this.commitTicks >= 4 && this.pendingKey != -100000000) {
                        // 长按：字母模式与数字模式互换，并用新模式下该键的第一个字符替换当前字符
                        if(this.inputMode != 0 && this.inputMode != 1) {
                            this.setInputMode(0);
                        } else {
                            this.setInputMode(2);
                        }

                        // Recovers the row index from the stored key code, for example code 53
                        // becomes row 5.
                        dist = this.pendingKey - 48;
                        String keyChar;
                        this.pressCount = 0;
                        if((keyChar = this.getKeyChar(dist, this.pressCount)) != null) {
                            this.clampCursor();
                            // Overwrites the pending character in place, then steps past it, which
                            // commits it.
                            this.text.setCharAt(this.cursorPos, keyChar.charAt(0));
                            ++this.cursorPos;
                            this.clampCursor();
                            this.cursorVisible = true;
                            this.linesDirty = true;
                        }

                        this.pendingKey = -100000000;
                        this.commitTicks = 0;
                        repaint = true;
                    }
                }

                // Auto-repeat for Left: the count passes 4 on the fourth pass after the press, and
                // the cursor then moves once per pass until the key is released. Right, Up and
                // Down below follow the same scheme.
                if(this.leftTicks > 0) {
                    ++this.leftTicks;
                    if(this.leftTicks > 4) {
                        this.pendingKey = -100000000;
                        this.advanceCursor(-1);
                        repaint = true;
                    }
                }

                if(this.rightTicks > 0) {
                    ++this.rightTicks;
                    if(this.rightTicks > 4) {
                        this.pendingKey = -100000000;
                        this.advanceCursor(1);
                        repaint = true;
                    }
                }

                if(this.upTicks > 0) {
                    ++this.upTicks;
                    if(this.upTicks > 4) {
                        this.pendingKey = -100000000;
                        this.moveLine(-1);
                        repaint = true;
                    }
                }

                if(this.downTicks > 0) {
                    ++this.downTicks;
                    if(this.downTicks > 4) {
                        this.pendingKey = -100000000;
                        this.moveLine(1);
                        repaint = true;
                    }
                }

                if(repaint) {
                    this.repaint();
                }
            }

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }

        // Clearing the field lets the thread object be collected once the loop has ended.
        this.worker = null;
    }

    /**
     * Synchronized so a layout never runs while the worker or keyPressed is changing the text or
     * cursor.
     */
    public final synchronized void paint(Graphics g) {
        this.paintText(g);
    }

    /**
     * Clears text, cursor and pending state but keeps inputMode, variant, firstVisibleLine and
     * lastRightPressTime. A blinkTime of 0 lets the worker's next pass toggle the blink straight
     * away.
     */
    private void resetState() {
        this.pendingKey = -100000000;
        this.pressCount = -1;
        this.lastKeyTime = System.currentTimeMillis();
        this.resetTimers();
        this.cursorPos = 0;
        this.currentLine = 0;
        this.currentCharInLine = 0;
        this.cursorX = 0;
        this.blinkTime = 0L;
        this.cursorVisible = true;
        this.needsLayout = true;
        this.text.delete(0, this.text.length());
        this.lines.removeAllElements();
        this.linesDirty = true;
    }

    private void resetTimers() {
        this.clearTicks = 0;
        this.commitTicks = 0;
        this.leftTicks = 0;
        this.rightTicks = 0;
        this.upTicks = 0;
        this.downTicks = 0;
    }

    /**
     * Lays out and draws the whole view every time: rewrap if needed, locate the cursor, scroll,
     * then paint rules, scroll bar, rows, cursor and the mode box. startX is the usable text width
     * left of the scroll bar, and pageIdx is the number of full rows that fit, for example 320 /
     * 16 = 20.
     */
    private void paintText(Graphics g) {
        this.viewX = 0;
        this.viewY = 0;
        this.viewHeight = this.getHeight();
        this.viewWidth = this.getWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        Font currFont;
        int fontHeight = (currFont = g.getFont()).getHeight();
        int endY = this.viewY + this.viewHeight;
        int startX = this.viewWidth - scrollBarWidth;
        int pageIdx = this.viewHeight / fontHeight;
        int textLen = this.text.length();
        boolean scrollPos = false;
        if(this.linesDirty) {
            TextBuffer line = new TextBuffer();
            this.lines.removeAllElements();
            this.lines.addElement(line);
            this.currentLine = 0;
            this.currentCharInLine = 0;
            this.cursorX = 0;
            // Wraps per character: a character that would push the row past startX starts a new
            // row. For example, with a 100 px width, a character that brings the row to 104 px
            // moves to the next row.
            for(int i = 0; i < textLen; ++i) {
                char ch;
                // A line break is counted in the row's length but not added to its visible text,
                // and it always ends the row.
                if((ch = this.text.charAt(i)) == '\r') {
                    ++line.length;
                    line = new TextBuffer();
                    this.lines.addElement(line);
                } else {
                    int compareWidth = currFont.stringWidth((new StringBuffer(String.valueOf(line.text.toString()))).append(ch).toString());
                    if(compareWidth > startX) {
                        line = new TextBuffer();
                        this.lines.addElement(line);
                    }

                    ++line.length;
                    line.text.append(ch);
                }
            }

            this.needsLayout = true;
            this.linesDirty = false;
        }

        // Forces the cursor position to be recomputed on every paint, so any cursorPos change made
        // since the last paint is picked up.
        this.needsLayout = true;
        if(this.needsLayout) {
            this.updateCursorPosition(currFont);
            this.scrollDirty = true;
            this.needsLayout = false;
        }

        int lastLine = this.lines.size() - 1;
        if(this.scrollDirty) {
            // 滚动直到光标所在行可见
            boolean moveDirection = true;
            // Walks firstVisibleLine until the cursor row is inside the page. It steps forward
            // first; if it passes the last row it turns back, and on the way back it stops when it
            // reaches the cursor row. Example: 20 rows per page, cursor on row 25, start 0: it
            // stops at 6, showing rows 6 to 25.
            while(this.currentLine < this.firstVisibleLine || this.currentLine >= this.firstVisibleLine + pageIdx) {
                if(moveDirection) {
                    ++this.firstVisibleLine;
                    if(this.firstVisibleLine > lastLine) {
                        moveDirection = false;
                    }
                } else {
                    --this.firstVisibleLine;
                    if(this.firstVisibleLine < 0) {
                        moveDirection = true;
                    }
                }
            }

            this.scrollDirty = false;
        }

        // A pending line break has no glyph in its row, so an arrow box is drawn at the cursor in
        // place of the usual highlight.
        if(textLen > 0 && this.pendingKey != -100000000 && this.text.charAt(this.cursorPos) == '\r') {
            scrollPos = true;
        }

        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        // Draws a blue rule under each text row down to the bottom of the view.
        for(int lineY = this.viewY; lineY <= endY; lineY += fontHeight) {
            g.setColor(100, 100, 255);
            g.drawLine(this.viewX, lineY + fontHeight, this.viewX + this.viewWidth, lineY + fontHeight);
        }

        g.setColor(0, 0, 0);
        g.fillRect(this.viewWidth - scrollBarWidth, this.viewX, scrollBarWidth, this.viewHeight);
        int thumbLine = this.currentLine;
        if(thumbLine < 0) {
            thumbLine = 0;
        }

        // The thumb runs over a track equal to the view height minus the thumb and both margins,
        // and is drawn only when there are two or more rows. Example: height 320 gives a 306 px
        // track, so row 5 of last row 10 puts the thumb at 2 + 153 = 155.
        if(lastLine > 0) {
            int trackHeight = this.viewHeight - this.scrollThumbHeight - this.scrollMarginTop - this.scrollMarginBottom;
            int thumbY = this.viewX + this.scrollMarginTop + trackHeight * thumbLine / lastLine;
            g.setColor(0, 0, 255);
            g.fillRect(this.viewWidth - scrollBarWidth + this.scrollThumbOffsetX, thumbY, this.scrollThumbWidth, this.scrollThumbHeight);
        }

        int currY = this.viewY;
        int elementIdx = this.firstVisibleLine;
        int lineCount = this.lines.size();
        // Each row's text is drawn with anchor 68 (BASELINE | LEFT), with its baseline at the
        // bottom of the row.
        for(; elementIdx < lineCount && currY <= endY; currY += fontHeight, ++elementIdx) {
            TextBuffer currItem;
            if((currItem = (TextBuffer)this.lines.elementAt(elementIdx)) == null) {
                continue;
            }

            if(elementIdx == this.currentLine) {
                if(scrollPos) {
                    // Drawing the pending mark refreshes blinkTime, so the worker does not start
                    // blinking until 500 ms after the last redraw.
                    this.cursorVisible = true;
                    this.blinkTime = System.currentTimeMillis();
                    g.setColor(36, 93, 219);
                    g.fillRect(this.cursorX, currY, 10, fontHeight);
                    g.setColor(0, 0, 0);
                    g.drawString(currItem.text.toString(), this.viewX, currY + fontHeight, 68);
                    SymbolPicker.drawArrow(g, this.cursorX, currY + fontHeight / 2 - 5, 10, 10);
                    continue;
                }

                // Fills a box the width of the pending character and then falls through to the
                // plain draw below, so the text is painted on top of the highlight.
                if(this.pendingKey != -100000000 && currItem.text.length() > 0 && this.currentCharInLine < currItem.text.length()) {
                    this.cursorVisible = true;
                    this.blinkTime = System.currentTimeMillis();
                    int charWidth = currFont.charWidth(currItem.text.charAt(this.currentCharInLine));
                    g.setColor(36, 93, 219);
                    g.fillRect(this.cursorX, currY, charWidth, fontHeight);
                } else {
                    g.setColor(0, 0, 0);
                    g.drawString(currItem.text.toString(), this.viewX, currY + fontHeight, 68);
                    if(this.cursorVisible) {
                        this.blinkTime = System.currentTimeMillis();
                        // Red tells the user that another Right press within the window will
                        // duplicate the last character.
                        if(this.lastRightPressTime > 0L && this.lastRightPressTime + 1500L >= System.currentTimeMillis() && this.cursorPos == textLen && textLen > 0) {
                            g.setColor(255, 0, 0);
                        } else {
                            g.setColor(36, 93, 219);
                        }
                        g.fillRect(this.cursorX, currY, 2, fontHeight);
                    }

                    continue;
                }
            }

            g.setColor(0, 0, 0);
            g.drawString(currItem.text.toString(), this.viewX, currY + fontHeight, 68);
        }

        // Builds a status box such as "abc [12]", giving the mode and total length, right-aligned
        // against the scroll bar. It sits at the bottom of the view unless the cursor row is the
        // last visible row, in which case it moves to the top so it does not cover the cursor.
        String mode = "";
        if(this.inputMode == 0) {
            mode = "abc";
        } else if(this.inputMode == 1) {
            mode = "ABC";
        } else if(this.inputMode == 2) {
            mode = "123";
        } else if(this.inputMode == 3) {
            mode = "Phone";
        }

        String displayText = (new StringBuffer(String.valueOf(mode))).append(" [").append(this.text.length()).append("]").toString();
        int textWidth = currFont.stringWidth(displayText);
        int textHeight = fontHeight + 2;
        int textY = 0;
        textWidth += 6;
        int boxX = startX - textWidth;
        if(this.firstVisibleLine + pageIdx != this.currentLine + 1) {
            textY = endY - textHeight;
        }

        g.setColor(255, 255, 255);
        g.fillRect(boxX, textY, textWidth, textHeight);
        g.setColor(0, 0, 255);
        g.drawRect(boxX, textY, textWidth, textHeight);
        g.drawString(displayText, boxX + textWidth / 2, textY + (textHeight / 2 - fontHeight / 2), Graphics.TOP | Graphics.HCENTER);
        // Restores the caller's clip, which was widened to the whole view for drawing.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Star is remapped to code 58 so that insertDigit's subtraction of 48 selects row 10. In
     * letter modes 0 opens the symbol picker because row 0 is empty there.
     */
    private void handleSpecialKey(int digit) {
        if(digit == Canvas.KEY_POUND) {
            this.cycleInputMode();
        } else if(digit == Canvas.KEY_NUM0 && (this.inputMode == 1 || this.inputMode == 0)) {
            this.openSymbolPicker();
        } else {
            if(digit == Canvas.KEY_STAR) {
                digit = 58;
            }

            this.insertDigit(digit);
        }
    }

    /**
     * Variant other than 1: digits type from their own rows, including 0, and star opens the
     * symbol picker.
     */
    private void handleDigitKey(int key) {
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && key != -100000000) {
            this.insertDigit(key);
        } else if(key == Canvas.KEY_POUND) {
            this.cycleInputMode();
        } else if(key == Canvas.KEY_STAR) {
            this.openSymbolPicker();
        }

    }

    /**
     * A pending character is committed first so it is not overwritten. The cursor then moves past
     * the inserted string and the text is rewrapped at the next paint.
     */
    public final void insertText(String text) {
        if(this.pendingKey != -100000000) {
            this.pendingKey = -100000000;
            this.pressCount = -1;
            this.advanceCursor(1);
        }

        if(text != null) {
            this.clampCursor();
            this.insertTextAt(this.cursorPos, text);
            this.cursorPos += text.length();
            this.clampCursor();
            this.linesDirty = true;
            this.repaint();
        }

    }

    /**
     * Inserts as much of the string as fits under maxLength and returns false only when nothing
     * fits. Example: maxLength 10, length 8, inserting "abc" inserts only "ab" and returns true;
     * at length 10 it inserts nothing and returns false.
     */
    private boolean insertTextAt(int pos, String text) {
        int currentLen = this.text.length();
        boolean inserted = true;
        String toInsert;
        if(this.maxLength < 0) {
            this.text.insert(pos, text);
        } else if(currentLen + text.length() < this.maxLength) {
            this.text.insert(pos, text);
        } else if(currentLen < this.maxLength) {
            toInsert = text.substring(0, this.maxLength - currentLen);
            this.text.insert(pos, toInsert);
        } else {
            inserted = false;
        }

        return inserted;
    }

    /**
     * Three cases. With nothing pending, the first character of the key's row is inserted at the
     * cursor and left pending. The same key again within 1500 ms replaces that character with the
     * next one in the row, for example 2,2,2 gives a, b, c and a fifth press wraps back to 'a'.
     * Any other key commits the old character by stepping past it and inserts the new one.
     */
    private void insertDigit(int digit) {
        boolean changed = false;
        digit -= 48;
        String keyChar;
        if(this.pendingKey == -100000000) {
            this.pendingKey = digit + 48;
            this.pressCount = 0;
            if((keyChar = this.getKeyChar(digit, this.pressCount)) != null) {
                this.clampCursor();
                // When the text is full, pending is dropped, so a repeat press cannot overwrite
                // the character already at the cursor.
                if(!this.insertTextAt(this.cursorPos, keyChar)) {
                    this.pendingKey = -100000000;
                }
                this.clampCursor();
                changed = true;
            }
        } else if(this.pendingKey == digit + 48 && this.lastKeyTime + 1500L >= System.currentTimeMillis()) {
            this.pendingKey = digit + 48;
            ++this.pressCount;
            if((keyChar = this.getKeyChar(digit, this.pressCount)) != null) {
                this.clampCursor();
                this.text.setCharAt(this.cursorPos, keyChar.charAt(0));
                changed = true;
            }
        } else {
            this.pendingKey = digit + 48;
            this.pressCount = 0;
            if((keyChar = this.getKeyChar(digit, this.pressCount)) != null) {
                this.clampCursor();
                ++this.cursorPos;
                if(!this.insertTextAt(this.cursorPos, keyChar)) {
                    this.pendingKey = -100000000;
                }
                this.clampCursor();
                changed = true;
            }
        }

        if(changed) {
            this.lastKeyTime = System.currentTimeMillis();
            this.linesDirty = true;
            this.repaint();
        }

    }

    /**
     * Cycles 0, 1, 2 and back to 0; phone mode is never entered or left through this key.
     */
    private void cycleInputMode() {
        if(this.inputMode != 3) {
            ++this.inputMode;
            this.inputMode %= 3;
            this.setInputMode(this.inputMode);
        }

    }

    /**
     * Moves by rows while keeping the character column, clamped to the target row's visible
     * length. Moving down from the last row, or when there is only one row, wraps to row 0; moving
     * up from row 0 wraps to the last row. It relies on currentLine and currentCharInLine from the
     * last paint.
     */
    private void moveLine(int direction) {
        int lineCount = this.lines.size() - 1;
        int savedCursor = this.cursorPos;
        int savedLine = this.currentLine;
        int savedCol = this.currentCharInLine;
        int targetIdx = 0;
        int targetLine;
        targetLine = this.currentLine + direction;
        int targetCol;
        targetCol = this.currentCharInLine;
        TextBuffer targetBuffer;
        TextBuffer firstBuffer;
        if(targetLine > lineCount || lineCount == 0) {
            targetLine = 0;
            firstBuffer = (TextBuffer)this.lines.elementAt(targetLine);
            if(targetCol > firstBuffer.text.length()) {
                targetCol = firstBuffer.text.length();
            }

            targetIdx = targetCol;
        } else if(targetLine < 0) {
            targetBuffer = (TextBuffer)this.lines.elementAt(lineCount);
            lineCount = targetCol;
            if(lineCount > targetBuffer.text.length()) {
                lineCount = targetBuffer.text.length();
            }

            // Start of the last row is the text length minus that row's length.
            targetIdx = this.text.length() - targetBuffer.length + lineCount;
        } else {
            TextBuffer currentBuffer;
            currentBuffer = (TextBuffer)this.lines.elementAt(savedLine);
            targetBuffer = (TextBuffer)this.lines.elementAt(targetLine);
            // Start of the current row is cursorPos minus the column; adding the current row's
            // length gives the start of the next row. Example: rows "hello\r" (length 6) and
            // "world", cursor at column 3 of row 1 (index 9): moving up gives 6 - 6 + 3 = 3.
            int rowsStart = (lineCount = savedCursor - savedCol) + currentBuffer.length;
            int colCount = targetCol;
            if(targetCol > targetBuffer.text.length()) {
                colCount = targetBuffer.text.length();
            }

            if(targetLine > savedLine) {
                targetIdx = rowsStart + colCount;
            } else {
                targetIdx = lineCount - targetBuffer.length + colCount;
            }
        }

        this.cursorPos = targetIdx;
        this.needsLayout = true;
    }

    /**
     * No clamping here; wrapping happens in clampCursor during the next layout or insert, so
     * moving left from 0 ends up at the end of the text.
     */
    private void advanceCursor(int offset) {
        this.cursorPos += offset;
        this.needsLayout = true;
    }

    /**
     * Sums row lengths until the row that holds cursorPos is found, then measures the text before
     * the cursor for cursorX. A cursor at the very end goes to the end of the last row, which
     * paintText always creates. A cursor on a row's line break ends up at the end of that row's
     * visible text.
     */
    private void updateCursorPosition(Font font) {
        this.clampCursor();
        int currentPos = 0;
        this.currentLine = 0;
        this.currentCharInLine = 0;
        this.cursorX = 0;
        TextBuffer lastBuffer;
        TextBuffer lineBuffer;
        int lineCount;
        if(this.cursorPos == this.text.length()) {
            this.currentLine = this.lines.size() - 1;
            lastBuffer = (TextBuffer)this.lines.elementAt(this.currentLine);
            this.currentCharInLine = lastBuffer.text.length();
            this.cursorX = font.stringWidth(lastBuffer.text.toString().substring(0, this.currentCharInLine));
        } else {
            lineCount = this.lines.size();
            for(int i = 0; i < lineCount; ++i) {
                lineBuffer = (TextBuffer)this.lines.elementAt(i);
                if(currentPos + lineBuffer.length > this.cursorPos) {
                    this.currentLine = i;
                    this.currentCharInLine = this.cursorPos - currentPos;
                    if(this.currentCharInLine > lineBuffer.text.length()) {
                        this.currentCharInLine = lineBuffer.text.length();
                    }

                    this.cursorX = font.stringWidth(lineBuffer.text.toString().substring(0, this.currentCharInLine));
                    break;
                }

                currentPos += lineBuffer.length;
            }
        }

    }

    /**
     * Wraps rather than pins: a negative position goes to the end of the text, and one past the
     * end goes to 0.
     */
    private void clampCursor() {
        int textLen = this.text.length();
        if(this.cursorPos < 0) {
            this.cursorPos = textLen;
        } else if(this.cursorPos > textLen) {
            this.cursorPos = 0;
        }

    }

    /**
     * Repeated presses cycle through the row through the modulo. A null row or an out-of-range
     * digit throws; the exception is caught and logged, and null is returned so callers insert
     * nothing.
     */
    private String getKeyChar(int digit, int pressIndex) {
        String result = null;
        try {
            int index = pressIndex % this.keyTable[digit].length;
            result = String.valueOf(this.keyTable[digit][index]);
        } catch (Exception e) {
            Utils.print((new StringBuffer("GetKeyString Error,")).append(e.getMessage()).toString());
        }

        return result;
    }

    /**
     * Counters are reset first, so only the key just pressed can start a hold action. Keys other
     * than digits, pound and star, and key code -1 in every case, are handled as game actions.
     * Digits, pound and star go to the keypad handlers.
     */
    public final void keyPressed(int keyCode) {
        Main.resetBacklightTimer();
        this.resetTimers();
        synchronized(this) {
            if((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR || keyCode == -1) {
                int textLen;
                int gameAction;
                if((gameAction = this.getGameAction(keyCode)) == Canvas.LEFT) {
                    this.pendingKey = -100000000;
                    this.advanceCursor(-1);
                    this.leftTicks = 1;
                } else if(gameAction == Canvas.RIGHT) {
                    // Right with a character pending commits it, and arms the repeat when that
                    // character was the last one. If the repeat is already armed, fresh and the
                    // cursor is at the end, the last character is appended again. Example: type
                    // "a", press Right, then Right again within 1.5 s to get "aa".
                    textLen = this.text.length();
                    if (this.pendingKey != -100000000) {
                        if (this.cursorPos + 1 == textLen) {
                            this.lastRightPressTime = System.currentTimeMillis();
                        } else {
                            this.lastRightPressTime = 0;
                        }
                    } else if (this.lastRightPressTime > 0 && this.lastRightPressTime + 1500L >= System.currentTimeMillis() && this.cursorPos == textLen && textLen > 0) {
                        // 在末尾快速再次按右键时重复最后一个字符
                        String sel = this.text.toString().substring(textLen - 1);
                        // The duplicate goes in at the end, and the advance below moves the cursor
                        // past it.
                        this.insertTextAt(this.cursorPos, sel);
                        this.lastRightPressTime = System.currentTimeMillis();
                        this.cursorVisible = true;
                        this.linesDirty = true;
                    } else {
                        this.lastRightPressTime = 0;
                    }
                    this.pendingKey = -100000000;
                    this.advanceCursor(1);
                    this.rightTicks = 1;
                } else if(gameAction == Canvas.UP) {
                    // With a character pending, Up and Down change its case instead of moving, and
                    // restart the commit timeout.
                    if(this.pendingKey != -100000000) {
                        if(this.text.length() > 0) {
                            char originalChar = this.text.charAt(this.cursorPos);
                            this.text.setCharAt(this.cursorPos, Character.toUpperCase(originalChar));
                            this.lastKeyTime = System.currentTimeMillis();
                            this.linesDirty = true;
                        } else {
                            this.pendingKey = -100000000;
                        }
                    } else {
                        this.pendingKey = -100000000;
                        this.moveLine(-1);
                        this.upTicks = 1;
                    }
                } else if(gameAction == Canvas.DOWN) {
                    if(this.pendingKey != -100000000) {
                        if(this.text.length() > 0) {
                            char originalChar = this.text.charAt(this.cursorPos);
                            this.text.setCharAt(this.cursorPos, Character.toLowerCase(originalChar));
                            this.lastKeyTime = System.currentTimeMillis();
                            this.linesDirty = true;
                        } else {
                            this.pendingKey = -100000000;
                        }
                    } else {
                        this.pendingKey = -100000000;
                        this.moveLine(1);
                        this.downTicks = 1;
                    }
                } else if(gameAction == Canvas.FIRE) {
                    // Backspace. With a character pending, the net change is zero, so the pending
                    // character itself is deleted; otherwise the character before the cursor is.
                    // At position 0 nothing is deleted, and holding FIRE goes on to clear
                    // everything.
                    if(this.text.length() > 0) {
                        if(this.pendingKey != -100000000) {
                            ++this.cursorPos;
                        }

                        --this.cursorPos;
                        if(this.cursorPos >= 0) {
                            this.text.deleteCharAt(this.cursorPos);
                        }
                        this.cursorPos = this.cursorPos < 0 ? 0 : this.cursorPos;
                        this.clearTicks = 1;
                        this.linesDirty = true;
                    }

                    this.pendingKey = -100000000;
                }
            } else {
                if(this.variant == 1) {
                    this.handleSpecialKey(keyCode);
                } else {
                    this.handleDigitKey(keyCode);
                }

                // Only digit keys can start the long-press mode toggle.
                if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    this.commitTicks = 1;
                }
            }

            this.cursorVisible = true;
            this.repaint();
        }
    }

    /**
     * Releasing any key stops every repeat, long-press and clear counter.
     */
    public final void keyReleased(int keyCode) {
        Main.resetBacklightTimer();
        this.resetTimers();
    }

    public final void pointerPressed(int x, int y) {
        Main.resetBacklightTimer();
    }

    public final void pointerReleased(int x, int y) {
        Main.resetBacklightTimer();
    }

    public final void showNotify() {
        Main.resetBacklightIfCurrent(this);
    }

    public final void hideNotify() {
        Main.holdBacklightIfCurrent(this);
    }

    /**
     * Handles only the symbol picker's exit event. A selection is inserted at the cursor, then
     * this canvas is shown again and the picker is closed; the result is always 0.
     */
    public final int resolve(String elementName, String event, String subEvent) {
        if(elementName.equals("FrameSymbol") && event.equals("Exit")) {
            if(subEvent.equals("After Select")) {
                this.insertText(String.valueOf(SymbolPicker.instance.selectedChar));
            }

            this.exitToMenu();
            SymbolPicker.close();
        }

        return 0;
    }
}
