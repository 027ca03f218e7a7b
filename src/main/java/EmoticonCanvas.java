/*
 * Shows a paged grid of emoticon images taken from the shared symbol table and lets the user pick
 * one with direction keys, digit shortcuts or the OK and Cancel commands. The constructor loads
 * the images and their labels into two parallel lists and sizes every cell to the largest image
 * plus padding. Each paint then derives columns, rows, cells per page and page count from the
 * screen size, and recomputes the absolute selected index. Cursor moves change the selected cell
 * and page and request a repaint, while a held direction key is replayed by a tick timer.
 * Confirming stores the chosen label in selectedText and reports "Exit" through the callback
 * registry to the parent registered by show.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single shared instance is kept in instance; show reuses it, so the images are loaded once
 * until dispose discards it.
 */
public final class EmoticonCanvas extends Canvas implements TimerListener, CommandListener
{
    private CommandSet commandMenu;
    private int imageCount = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int rows = 0;
    private int columns = 0;
    private int perPage = 0;
    /**
     * Cell position within the current page, counted row by row from the top-left; page and
     * selectedCell together give absoluteIndex.
     */
    private int selectedCell = 0;
    private int page = 0;
    private int pageCount = 0;
    /**
     * Index into images and texts of the selected cell; it is recomputed only in paint, so
     * confirmSelection reads the value from the most recent paint.
     */
    private int absoluteIndex = 0;
    private Vector images = new Vector();
    private Vector texts = new Vector();
    /**
     * Key code of the direction key being held, replayed by onTimer; set to zero on release.
     */
    private int heldKey = 0;
    private TickThread repeatTimer;
    /**
     * Label of the last confirmed emoticon, left for the parent to read after the "Exit" event
     * with "After OK".
     */
    public String selectedText = "";
    /**
     * Carries this canvas's "Exit" events to the parent added by show.
     */
    public CallbackRegistry frame = new CallbackRegistry("FrameEmoticon");
    public static EmoticonCanvas instance;

    /**
     * Registers this canvas as the repeat timer's listener before any key press can start the
     * timer, and attaches OK and Cancel as screen commands handled by commandAction.
     */
    public EmoticonCanvas() {
        this.setTitle("Insert Emoticon");
        this.commandMenu = new CommandSet();
        this.loadImages();
        this.repeatTimer = new TickThread();
        this.repeatTimer.listeners.add(this);
        this.commandMenu.addLabel("OK");
        this.commandMenu.addLabel("Cancel");
        this.commandMenu.attachCommands(this, this);
    }

    /**
     * Disposes the registry and command set and empties and drops both lists; called only from
     * dispose, after which the instance is discarded.
     */
    private void release() {
        if (this.frame != null) {
            this.frame.dispose();
            this.frame = null;
        }
        if (this.commandMenu != null) {
            this.commandMenu.dispose();
            this.commandMenu = null;
        }
        this.images.removeAllElements();
        this.images = null;
        this.texts.removeAllElements();
        this.texts = null;
    }

    private void back() {
        Main.showCanvas(this);
    }

    /**
     * The cell size only grows through max comparisons in loadImages, so it must start from zero
     * here.
     */
    private void reset() {
        this.imageCount = 0;
        this.cellWidth = 0;
        this.cellHeight = 0;
        this.rows = 0;
        this.columns = 0;
        this.perPage = 0;
        this.selectedCell = 0;
        this.page = 0;
        this.pageCount = 0;
        this.absoluteIndex = 0;
        this.images.removeAllElements();
        this.texts.removeAllElements();
    }

    /**
     * Skips entries without an image, so images and texts stay index-aligned with each other,
     * though not necessarily with the symbol table.
     */
    private void loadImages() {
        this.reset();
        ImageList imageList = Main.symbolTable;
        int count = Main.symbolTable.symbolCount;

        int index = 0;
        while (index < count) {
            Image image = imageList.getImage(index);
            String label = imageList.getLabel(index);
            if (image != null) {
                if (image.getWidth() > this.cellWidth) {
                    this.cellWidth = image.getWidth();
                }
                if (image.getHeight() > this.cellHeight) {
                    this.cellHeight = image.getHeight();
                }
                this.images.addElement(image);
                this.texts.addElement(label);
            }
            index++;
        }

        // imageCount takes the table's full count, including skipped entries; the size checks in
        // paint and confirmSelection keep lookups inside the lists.
        this.imageCount = Main.symbolTable.symbolCount;
        // Adds 4 pixels of padding to each cell dimension, e.g. a largest image of 16×14 gives
        // 20×18 cells.
        this.cellWidth += 4;
        this.cellHeight += 4;
        this.repaint();
    }

    /**
     * Recomputes the layout from the current screen on every call, then draws the header, a footer
     * with the selected label, and the grid for the current page.
     */
    public final void paint(Graphics graphics) {
        String headerText;
        int width = this.getWidth();
        int height = this.getHeight();
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
        // Uses page and perPage as left by the previous paint; on the first paint perPage is still
        // 0, so the index equals selectedCell.
        this.absoluteIndex = page * this.perPage + this.selectedCell;

        int oldPageCount = this.pageCount;
        headerText = new StringBuffer("Page: ")
                .append(String.valueOf(this.page + 1))
                .append("/")
                .append(this.pageCount)
                .append(" ( ")
                .append(this.absoluteIndex + 1)
                .append(" )")
                .toString();
        int headerHeight = TextPainter.drawHeader(graphics, headerText, width);

        // The footer is one text line plus 4 pixels high; the grid gets the height left between
        // header and footer.
        int footerHeight = graphics.getFont().getHeight() + 4;
        int gridHeight = height - headerHeight - footerHeight;

        // With a 176-pixel width and 20-pixel cells this gives 8 columns; leftover pixels are
        // split around the grid below.
        this.columns = width / this.cellWidth;
        this.rows = gridHeight / this.cellHeight;
        this.perPage = this.columns * this.rows;

        // Ceiling division: 25 images at 12 per page gives 2, then 2 * 12 = 24 < 25 raises it to 3
        // pages.
        this.pageCount = this.imageCount / this.perPage;
        if (this.pageCount * this.perPage < this.imageCount) {
            ++this.pageCount;
        }

        // The header was drawn with the previous page count; redraw it once the count is known.
        if (oldPageCount != this.pageCount) {
            headerText = new StringBuffer("Page: ")
                    .append(String.valueOf(this.page + 1))
                    .append("/")
                    .append(this.pageCount)
                    .append(" ( ")
                    .append(this.absoluteIndex + 1)
                    .append(" )")
                    .toString();
            TextPainter.drawHeader(graphics, headerText, width);
        }

        graphics.setColor(0, 0, 255);
        // Draws a blue outline along the bottom strip and fills its inside with a light colour,
        // then leaves black set for the label and the grid borders.
        graphics.drawRect(0, height - footerHeight - 1, width - 1, footerHeight);
        graphics.setColor(236, 245, 255);
        graphics.fillRect(1, height - footerHeight, width - 2, footerHeight - 1);
        graphics.setColor(0, 0, 0);

        // The label is drawn only when the index lies within the stored labels, so an empty cell
        // on the last page shows none.
        if (this.absoluteIndex < this.texts.size()) {
            graphics.drawString((String) this.texts.elementAt(this.absoluteIndex), 2, height - footerHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Centres the grid: leftover width 176 - 8 * 20 = 16 gives an origin of 8; the vertical
        // offset is centred the same way within the grid height.
        int originX = (width - this.columns * this.cellWidth) / 2;
        int cellX = originX;
        int cellY = headerHeight + (gridHeight - this.rows * this.cellHeight) / 2;

        int cellIndex = 0;
        // The page's first image is page * perPage; imageIndex advances with every cell, so cells
        // past the last image are drawn empty.
        int imageIndex = page * this.perPage;
        int rowCount = this.rows;

        int row = 0;
        while (row < rowCount) {
            int colCount = this.columns;
            int col = 0;
            while (col < colCount) {
                graphics.drawRect(cellX, cellY, this.cellWidth, this.cellHeight);

                // Highlights the selected cell inside its border, then restores black for the
                // following borders.
                if (cellIndex == this.selectedCell) {
                    graphics.setColor(36, 93, 219);
                    graphics.fillRect(cellX + 1, cellY + 1, this.cellWidth - 1, this.cellHeight - 1);
                    graphics.setColor(0);
                }

                if (imageIndex < this.images.size()) {
                    // Anchor 3 is HCENTER | VCENTER, so the image's centre sits on the cell's
                    // centre.
                    graphics.drawImage(
                            (Image) this.images.elementAt(imageIndex),
                            cellX + this.cellWidth / 2,
                            cellY + this.cellHeight / 2,
                            3
                    );
                }

                cellX += this.cellWidth;
                cellIndex++;
                imageIndex++;
                col++;
            }
            cellX = originX;
            cellY += this.cellHeight;
            row++;
        }
    }

    /**
     * Applies one game-action step to selectedCell and page, and returns true only for the four
     * directions, the moves keyPressed auto-repeats; FIRE confirms and returns false.
     */
    private boolean moveCursor(int keyCode) {
        int gameAction;
        if ((gameAction = this.getGameAction(keyCode)) == Canvas.LEFT) {
            this.selectedCell--;
            // Leaving the left column wraps to the right column of the same row on the previous
            // page: with 4 columns, cell 4 becomes 3, 3 % 4 == 3, so cell 7 and page - 1; the < 0
            // test catches cell 0 moving to -1.
            if (this.selectedCell % this.columns == this.columns - 1 || this.selectedCell < 0) {
                this.selectedCell += this.columns;
                --this.page;
            }
        } else if (gameAction == Canvas.RIGHT) {
            this.selectedCell++;
            // Leaving the right column wraps to the left column of the same row on the next page:
            // with 4 columns, cell 3 becomes 4, 4 % 4 == 0, so cell 0 and page + 1.
            if (this.selectedCell % this.columns == 0) {
                this.selectedCell -= this.columns;
                ++this.page;
            }
        } else if (gameAction == Canvas.UP) {
            this.selectedCell -= this.columns;
            // Up and down wrap within the page without changing it: with 4 columns and 3 rows, up
            // from cell 1 gives -3, then 12 - 3 = 9 in the bottom row.
            if (this.selectedCell < 0) {
                this.selectedCell = this.columns * this.rows + this.selectedCell;
            }
        } else if (gameAction == Canvas.DOWN) {
            this.selectedCell += this.columns;
            // Down from cell 9 gives 13, past the last cell 11, and 13 % 4 = 1 puts it back in the
            // top row.
            if (this.selectedCell > this.columns * this.rows - 1) {
                this.selectedCell %= this.columns;
            }
        } else {
            if (gameAction == Canvas.FIRE) {
                this.confirmSelection();
                return false;
            }
            return false;
        }

        // page may now lie one step outside its range; clampPage wraps it and repaints.
        this.clampPage();
        return true;
    }

    /**
     * Wraps page into 0..pageCount-1: below zero goes to the last page, too high wraps by modulo,
     * e.g. page 4 of 3 becomes 1. Page changes from keys go through here so that a repaint is
     * requested.
     */
    private void clampPage() {
        if (this.page < 0) {
            this.page = this.pageCount - 1;
        } else if (this.page >= this.pageCount) {
            this.page %= this.pageCount;
        }
        this.repaint();
    }

    /**
     * Resets the tick count so each new press waits the initial ticks again, and starts the thread
     * only when it is not already running.
     */
    private void startRepeat(int millis) {
        this.repeatTimer.sleepMillis = millis;
        this.repeatTimer.tickCount = 0;
        if (!this.repeatTimer.running) {
            this.repeatTimer.start();
        }
    }

    /**
     * Does nothing when the index lies past the stored labels, such as an empty cell on the last
     * page; otherwise records the label and sends "Exit" with "After OK".
     */
    private void confirmSelection() {
        if (this.absoluteIndex < this.texts.size()) {
            this.selectedText = (String) this.texts.elementAt(this.absoluteIndex);
            this.frame.dispatchString("Exit", "After OK");
        }
    }

    /**
     * Only ticks with a count above 2 replay the held key, so a held direction waits a few ticks
     * of sleepMillis 500 before repeating; the result is always 0.
     */
    public final int onTimer(String message, int tickCount) {
        if (tickCount > 2) {
            this.moveCursor(this.heldKey);
        }
        return 0;
    }

    /**
     * Cancel reports "Exit" with empty data and leaves selectedText unchanged; OK confirms the
     * same way as FIRE.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("Cancel")) {
            this.frame.dispatchString("Exit", "");
        } else if (label.equals("OK")) {
            this.confirmSelection();
        }
    }

    public final void keyPressed(int keyCode) {
        Main.resetBacklightTimer();

        // Digit keys jump to a page, scaled over all pages when there are more than nine.
        if (keyCode >= '1' && keyCode <= '9') {
            if (this.pageCount <= 9) {
                this.page = keyCode - '1';
            } else {
                // Spreads keys 1 to 9 over the pages: with 20 pages, key 5 gives 4 * 19 / 8 = 9
                // and key 9 gives the last page, 19. With nine pages or fewer, clampPage wraps a
                // key past the last page, e.g. key 5 with 3 pages gives 4 % 3 = 1.
                this.page = (keyCode - '1') * (this.pageCount - 1) / ('9' - '1');
            }
            this.clampPage();
            return;
        }

        if (keyCode == '*') {
            this.page = 0;
            this.clampPage();
            return;
        }

        if (keyCode == '0') {
            // Key 0 jumps to about the middle page; with a single page this gives -1, which
            // clampPage turns into 0.
            this.page = this.pageCount / 2 - 1;
            this.clampPage();
            return;
        }

        if (keyCode == '#') {
            this.page = this.pageCount - 1;
            this.clampPage();
            return;
        }

        // Only direction keys store heldKey and start the repeat timer.
        if (this.moveCursor(keyCode)) {
            this.heldKey = keyCode;
            this.startRepeat(500);
        }
    }

    /**
     * Clears heldKey and stops the repeat loop so the cursor stops once the key is up.
     */
    public final void keyReleased(int keyCode) {
        Main.resetBacklightTimer();
        this.heldKey = 0;
        if (this.repeatTimer != null) {
            this.repeatTimer.stopLoop();
        }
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
     * Creates the shared canvas on first use, makes parent the only receiver of its events and
     * displays it; the images, selected cell and page are kept from the previous visit.
     */
    public static void show(Object parent) {
        if (instance == null) {
            instance = new EmoticonCanvas();
        }
        instance.frame.clear();
        instance.frame.add(parent);
        instance.back();
    }

    /**
     * Releases resources and drops the shared instance, so the next show builds a new canvas and
     * reloads the images.
     */
    public static void dispose() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
