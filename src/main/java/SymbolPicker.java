import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paged grid of characters. Layout is worked out on the first paint from the current font, and
 * cursor is relative to the current page.
 */
public final class SymbolPicker extends Canvas implements CommandListener {
    private int charCount = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int rows = 0;
    private int columns = 0;
    private int cellsPerPage = 0;
    private int page = 0;
    private int cursor = 0;
    private int pageCount = 0;
    private int selectedIndex = 0;
    private char[] symbols = new char[0];
    public char selectedChar;
    private boolean needsLayout;
    public CallbackRegistry frame = new CallbackRegistry("FrameSymbol");
    private CommandSet commands;

    /**
     * Constructs a symbol picker with the given chars.
     * @param symbols array of chars to display
     */
    private SymbolPicker(final char[] symbols) {
        this.symbols = symbols;
        // Reads symbols[0], so an empty array throws here.
        selectedChar = symbols[0];
        setTitle("Insert Symbol");
        setCommandListener(this);
        commands = new CommandSet();
        setupCommands();
        reset();
        repaint();
    }

    /**
     * Sets up the OK and Cancel commands.
     */
    public final void setupCommands() {
        commands.removeCommands(this);
        commands.addLabel("OK");
        commands.addLabel("Cancel");
        commands.attachCommands(this, this);
    }

    /**
     * Resets all layout and selection state.
     */
    private void reset() {
        charCount = 0;
        cellWidth = 0;
        cellHeight = 0;
        rows = 0;
        columns = 0;
        cellsPerPage = 0;
        page = 0;
        cursor = 0;
        selectedIndex = 0;
        pageCount = 0;
        needsLayout = true;
    }

    /**
     * Draws the arrow glyph used for the carriage return symbol.
     * @param g the graphics context
     * @param x top-left x
     * @param y top-left y
     * @param w width
     * @param h height
     */
    public static void drawArrow(final Graphics g, final int x, final int y, final int w, final int h) {
        // For a 10x10 box: a 2-pixel bar across at y+5, a 2-pixel stroke down the right edge from
        // the top to y+5, and a triangle pointing left with its tip at x, y+5.
        final int hIdent = w / 2;
        final int vIdent = h / 2;

        g.fillRect(x + 0, y + vIdent, w, 2);
        g.fillRect(x + w - 2, y + 0, 2, vIdent);
        g.fillTriangle(x + 0, y + vIdent, x + hIdent, y + 0, x + hIdent, y + h);
    }

    /**
     * Renders the symbol grid.
     * @param g the graphics context
     */
    private void paintGrid(final Graphics g) {
        final int width = getWidth();
        final int height = getHeight();
        final Font font = g.getFont();
        int x;
        int y;

        // Each cell is the widest glyph plus 4 by the font height plus 4. For example, 176x208
        // with 14x18 cells gives 12 columns, 11 rows and 132 cells per page, so 300 symbols take 3
        // pages. The screen must fit at least one cell each way, or cellsPerPage is zero.
        if (needsLayout) {
            charCount = symbols.length;
            cellWidth = 0;
            cellHeight = font.getHeight() + 4;

            for (int i = 0, l = charCount; i < l; i++) {
                final int d = font.charWidth(symbols[i]);
                if (d > cellWidth) {
                    cellWidth = d;
                }
            }

            cellWidth += 4;
            columns = width / cellWidth;
            rows = height / cellHeight;
            cellsPerPage = columns * rows;

            pageCount = charCount / cellsPerPage;
            if (pageCount * cellsPerPage < charCount) {
                pageCount += 1;
            }

            needsLayout = false;
        }

        selectedIndex = page * cellsPerPage + cursor;
        x = 0;
        y = 0;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        // Centres the grid by splitting the leftover pixels on both sides.
        x += (width - columns * cellWidth) / 2;
        y += (height - rows * cellHeight) / 2;

        int px = x;
        int py = y;
        int idx = 0;
        int offset = page * cellsPerPage;

        g.setColor(0x000000);

        for (int i = 0, l = rows; i < l; i++) {
            for (int j = 0, m = columns; j < m; j++) {
                g.drawRect(px, py, cellWidth, cellHeight);

                if (idx == cursor) {
                    g.setColor(0x245DDB);
                    g.fillRect(px + 1, py + 1, cellWidth - 1, cellHeight - 1);
                    g.setColor(0x000000);
                }

                // Cells past the last symbol on the final page are drawn empty. selectChar ignores
                // them.
                if (offset >= 0 && offset < symbols.length) {
                    final char ch = symbols[offset];
                    if (ch == '\r') {
                        drawArrow(g, px + cellWidth / 2 - 5, py + cellHeight / 2 - 5, 10, 10);
                    } else {
                        // The glyph baseline sits on the cell's bottom edge.
                        g.drawChar(ch, px + cellWidth / 2, py + cellHeight, Graphics.BASELINE | Graphics.HCENTER);
                    }
                }

                px += cellWidth;
                idx += 1;
                offset += 1;
            }

            px = x;
            py += cellHeight;
        }
    }

    /**
     * Wraps page number within valid range.
     */
    private void wrapPage() {
        // A negative page goes to the last page, and one past the end wraps by modulo. With 3
        // pages, page 4 becomes 1.
        if (page < 0) {
            page = pageCount - 1;
        } else if (page >= pageCount) {
            page %= pageCount;
        }

        repaint();
    }

    /**
     * Paints the grid.
     * @param g the graphics context
     */
    public final void paint(final Graphics g) {
        paintGrid(g);
    }

    /**
     * Handles softkey commands.
     * @param c the command
     * @param d the displayable
     */
    public final void commandAction(final Command c, final Displayable d) {
        final String label = c.getLabel();

        if (label.equals("OK")) {
            selectChar();
        } else {
            frame.dispatchString("Exit", "After Cancel");
        }
    }

    /**
     * Confirms the selected symbol and dispatches.
     */
    private void selectChar() {
        selectedIndex = page * cellsPerPage + cursor;
        // A cursor on an empty trailing cell selects nothing and sends no signal.
        if (selectedIndex >= 0 && selectedIndex < symbols.length) {
            selectedChar = symbols[selectedIndex];
            frame.dispatchString("Exit", "After Select");
        }
    }

    /**
     * Handles keys: digits jump to a page, arrows navigate, fire selects.
     * @param keyCode the key code
     */
    public final void keyPressed(final int keyCode) {
        Main.resetBacklightTimer();

        // With 9 or fewer pages, key n picks page n-1, wrapped if past the end. Otherwise keys 1
        // to 9 spread across the pages: with 17 pages, key 5 gives 4*16/8 = 8 and key 9 gives 16.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            if (pageCount <= 9) {
                page = keyCode - Canvas.KEY_NUM1;
            } else {
                page = (keyCode - Canvas.KEY_NUM1) * (pageCount - 1) / 8;
            }
            wrapPage();
        } else if (keyCode == Canvas.KEY_STAR) {
            page = 0;
            wrapPage();
        } else if (keyCode == Canvas.KEY_NUM0) {
            // Picks a middle page: 4 pages give page 1. With one page, -1 wraps back to 0.
            page = pageCount / 2 - 1;
            wrapPage();
        } else if (keyCode == Canvas.KEY_POUND) {
            page = pageCount - 1;
            wrapPage();
        } else {
            switch (getGameAction(keyCode)) {
                case Canvas.RIGHT:
                    cursor += 1;

                    // Leaving the last column moves to the first column of the same row on the
                    // next page. With 12 columns, cursor 11 becomes 0, and cursor 23 becomes 12.
                    if (cursor % columns == 0) {
                        cursor -= columns;
                        page += 1;
                    }

                    wrapPage();
                    break;

                case Canvas.LEFT:
                    cursor -= 1;

                    // Java's remainder of -1 is -1, not columns-1, so the cursor < 0 test catches
                    // a left move from cell 0. Either case lands on the last column of the same
                    // row on the previous page.
                    if (cursor % columns == columns - 1 || cursor < 0) {
                        cursor += columns;
                        page -= 1;
                    }

                    wrapPage();
                    break;

                case Canvas.UP:
                    // Moving up from the top row goes to the same column in the bottom row without
                    // changing page.
                    cursor -= columns;
                    if (cursor < 0) {
                        cursor = columns * rows + cursor;
                    }

                    wrapPage();
                    break;

                case Canvas.DOWN:
                    // Moving down from the bottom row goes to the same column in the top row.
                    cursor += columns;
                    if (cursor > columns * rows - 1) {
                        cursor %= columns;
                    }

                    wrapPage();
                    break;

                case Canvas.FIRE:
                    selectChar();
                    break;
            }
        }
    }

    /**
     * Resets the backlight timer on key release.
     * @param keyCode the released key
     */
    public final void keyReleased(final int keyCode) {
        Main.resetBacklightTimer();
    }

    /**
     * Resets the backlight timer on touch press.
     * @param x touch x
     * @param y touch y
     */
    public final void pointerPressed(final int x, final int y) {
        Main.resetBacklightTimer();
    }

    /**
     * Resets the backlight timer on touch release.
     * @param x touch x
     * @param y touch y
     */
    public final void pointerReleased(final int x, final int y) {
        Main.resetBacklightTimer();
    }

    /**
     * Notifies Main when the picker is shown.
     */
    public final void showNotify() {
        Main.resetBacklightIfCurrent(this);
    }

    /**
     * Notifies Main when the picker is hidden.
     */
    public final void hideNotify() {
        Main.holdBacklightIfCurrent(this);
    }

    /**
     * Disposes all resources.
     */
    private void dispose() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }

        if (commands != null) {
            commands.dispose();
            commands = null;
        }
    }

    /**
     * Displays the symbol picker.
     */
    private void show() {
        Main.showCanvas(this);
    }

    /** Singleton instance. */
    public static SymbolPicker instance = null;

    /**
     * Opens the picker, creating it on first use.
     * @param resolver callback for result
     * @param symbols array of characters
     */
    public static void open(final Object resolver, final char[] symbols) {
        // symbols are used only when the instance is first built. Later opens keep the earlier
        // array until close.
        if (instance == null) {
            instance = new SymbolPicker(symbols);
        }

        instance.frame.clear();
        instance.frame.add(resolver);
        instance.show();
    }

    /**
     * Closes the picker.
     */
    public static void close() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }
}
