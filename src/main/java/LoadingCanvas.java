/*
 * Startup splash screen. A blue header holds a status line with a percentage, a ten-cell progress
 * bar and the current step name; below it are the centred icon and a scrollable log. show displays
 * the screen and runs startup on the calling thread. prepare sets shared packet constants, logs
 * the system time and loads the first settings; initModules then creates the session, dispatcher,
 * sound player, markup parser, tab bar and symbol table in order, updating progress after each.
 * When every step finishes, the listener receives "After Continue". If the separator text comes
 * back null, startup stops and offers only a Close command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Canvas implements Runnable, CommandListener {
    public CallbackRegistry frame;
    /**
     * Newline-joined log entries; setLogText flags repaintPending so the next paint re-wraps them
     * into items.
     */
    private String logText;
    private String statusText;
    private String progressNote;
    private int progress;
    /**
     * Scroll position into items, reset to 0 whenever the log changes.
     */
    private int selectedIndex;
    private CommandSet menu;
    private boolean repaintPending;
    /**
     * Wrapped lines of logText produced by TextPainter.wrapText.
     */
    private Vector items;
    private Image icon;
    public static LoadingCanvas instance;

    public LoadingCanvas() {
        frame = new CallbackRegistry("FrameLoading");
        logText = "";
        statusText = "";
        progressNote = "";
        progress = 0;
        selectedIndex = 0;
        repaintPending = false;
        items = new Vector();
        this.setTitle("Nefanasa Yahoo");
        statusText = "Loading";
        icon = ImageList.loadImage("/icon.png");
        menu = new CommandSet();
    }

    private void release() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        items.removeAllElements();
        items = null;
        icon = null;
    }

    private void repaintAndShow() {
        this.repaint();
        Main.showCanvas(this);
    }

    private void setLogText(String text) {
        repaintPending = true;
        logText = text;
        selectedIndex = 0;
    }

    /**
     * Draws the body first and then the header over the top strip. The header is two font lines
     * plus 7 pixels high: the status line, then the bar one line down, then the step name just
     * below the bar.
     */
    public final void paint(Graphics graphics) {
        int height = graphics.getFont().getHeight();
        this.drawHeader(graphics, 2, height * 2 + 7);
        graphics.setColor(11, 54, 157);
        graphics.fillRect(0, 0, this.getWidth(), height * 2 + 7);
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.statusText + " " + this.progress + "%", 2, 0, 0);
        drawProgressBar(graphics, 2, height, this.progress);
        graphics.setColor(195, 195, 255);
        graphics.drawString(this.progressNote, 2, height + 7, 0);
    }

    /**
     * Draws ten 7-pixel cells spaced 9 pixels apart. Integer division lights one cell per full 10
     * percent, so 45 gives 4 bright and 6 dark cells.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int percent) {
        int filled = 10 * percent / 100;
        for (int cell = 0; cell < 10; ++cell) {
            graphics.setColor(0, 0, 0);
            graphics.drawRect(x, y, 7, 7);
            if (cell < filled) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(150, 10, 10);
            }

            graphics.fillRect(x + 1, y + 1, 6, 6);
            x += 9;
        }

    }

    /**
     * Fills the area below the header white, centres the icon in it, and draws the wrapped log
     * over it. Wrapping runs only while repaintPending is set, so it happens once per log change
     * rather than on every paint.
     */
    private void drawHeader(final Graphics graphics, final int left, final int top) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, top, this.getWidth() - left, this.getHeight() - top);
        graphics.setColor(0, 0, 0);
        final int iconX = this.getWidth() / 2 - this.icon.getWidth() / 2;
        final int middle = top + (this.getHeight() - top) / 2;
        graphics.drawImage(this.icon, iconX, middle - this.icon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        while (this.repaintPending) {
            this.repaintPending = false;
            TextPainter.wrapText(graphics, this.logText, this.items, this.getWidth() - 4);
        }
        TextPainter.drawTextBlock(graphics, this.items, left, top, this.getWidth(), this.getHeight(), 1, 4, 2, this.selectedIndex);
    }

    /**
     * Only UP and DOWN scroll. The index is then clamped to the wrapped line count, and the screen
     * repaints only when a scroll key was pressed.
     */
    public final void keyPressed(final int keyCode) {
        Main.resetBacklightTimer();
        boolean moved = false;
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == Canvas.DOWN) {
            ++this.selectedIndex;
            moved = true;
        } else if (gameAction == Canvas.UP) {
            --this.selectedIndex;
            moved = true;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
        }
        if (moved) {
            this.repaint();
        }
    }

    public final void keyReleased(final int keyCode) {
        Main.resetBacklightTimer();
    }

    public final void pointerPressed(final int x, final int y) {
        Main.resetBacklightTimer();
    }

    public final void pointerReleased(final int x, final int y) {
        Main.resetBacklightTimer();
    }

    public final void showNotify() {
        Main.resetBacklightIfCurrent(this);
    }

    public final void hideNotify() {
        Main.holdBacklightIfCurrent(this);
    }

    /**
     * Runs prepare and, if that succeeds, initModules. Any exception is printed and swallowed, so
     * the screen keeps whatever progress was last shown and no Exit event is sent.
     */
    private boolean startup() {
        boolean started = true;
        try {
            if (this.prepare()) {
                this.initModules();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return started;
    }

    /**
     * Sets the shared header and separator before anything else reads TextResources. A null
     * separator text logs an error, switches the menu to Close and returns false, so initModules
     * does not run.
     */
    private boolean prepare() {
        boolean ready = true;
        TextResources.packetHeader = Utils.bytesFrom("YMSG");
        TextResources.fieldSeparator = new byte[]{-64, -128};
        TextResources.separatorText = Utils.stringFrom(TextResources.fieldSeparator);
        this.logSystemTime();
        if (TextResources.separatorText == null) {
            ready = false;
            this.logEncodingError();
            this.setupCloseMenu();
        } else {
            Main.loadSettings(true, false);
            // When the stored version string differs from the expected one, every setting store
            // and the identity are wiped and screenState is set to 1.
            if (!Main.storedVersion.equals("2.2.0 (freeware)")) {
                SettingStore.deleteAllStores();
                Settings.resetIdentity();
                Main.screenState = 1;
            }
        }
        this.repaint();
        return ready;
    }

    /**
     * Order matters: the screen size is stored before the parser width is derived from it, and the
     * tab bar takes Localizer images between Localizer.init and Localizer.finish. The Exit event
     * is sent only after every step completes.
     */
    private void initModules() {
        this.setProgress("Setting", 0);
        Main.loadSettings(false, true);
        this.setProgress("Messenger", 20);
        Main.session = new YahooClient();
        this.setProgress("Conference", 30);
        Main.conferenceHandler = new MessageDispatcher();
        this.setProgress("Sound", 40);
        Main.soundPlayer = new SoundPlayer();
        this.setProgress("Parser", 50);
        Main.screenWidth = this.getWidth();
        Main.screenHeight = this.getHeight();
        Main.markupParser = new MarkupTextParser();
        // The parser width is the screen width minus 5 pixels.
        Main.markupParser.maxWidth = Main.screenWidth - 5;
        Localizer.init();
        this.setProgress("Navigator", 60);
        this.initNavigator();
        this.setProgress("Emoticon", 80);
        Main.symbolTable = new SymbolTable();
        Main.imageList = Main.symbolTable;
        Localizer.finish();
        this.setProgress("Complete", 100);
        this.frame.dispatchString("Exit", "After Continue");
    }

    /**
     * Creates a 12-pixel-high tab bar across the screen, makes Main.instance its listener, and
     * caches seven Localizer images, indices 96 through 102.
     */
    private void initNavigator() {
        (Main.tabBar = new TabBar()).setBounds(0, 0, this.getWidth(), 12);
        Main.tabBar.listeners.add(Main.instance);
        for (int i = 0; i < 7; ++i) {
            Main.tabBar.iconCache.insertImage(-1, "", Localizer.getImage(96 + i));
        }
    }

    private void setProgress(final String progressNote, final int progress) {
        this.progressNote = progressNote;
        this.progress = progress;
        this.repaint();
    }

    /**
     * Joins entries with newlines, so the first entry has no leading break.
     */
    private void appendLog(final String s) {
        if (logText.length() == 0) {
            this.setLogText(s);
        } else {
            this.setLogText(logText + "\n" + s);
        }
    }

    private void logSystemTime() {
        this.appendLog("Java System Time:\n" + DateTimeFormat.format(System.currentTimeMillis(), 0, 18));
    }

    private void logEncodingError() {
        this.appendLog(TextResources.getErrorMessage());
    }

    /**
     * Replaces any earlier commands with a single Close command.
     */
    private void setupCloseMenu() {
        menu.removeCommands(this);
        menu.addLabel("Close");
        menu.attachCommands(this, this);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.getLabel().equals("Close")) {
            frame.dispatchString("Exit", "After Close");
        }
    }

    /**
     * Runs the module steps without prepare, for use on a separate thread.
     */
    public final void run() {
        this.initModules();
    }

    /**
     * Shows and repaints the screen before startup begins; startup then runs on the caller's
     * thread.
     */
    public static void show(final Object listener) {
        if (LoadingCanvas.instance == null) {
            LoadingCanvas.instance = new LoadingCanvas();
        }
        instance.frame.clear();
        instance.frame.add(listener);
        instance.repaintAndShow();
        instance.startup();
    }

    public static void close() {
        if (LoadingCanvas.instance != null) {
            LoadingCanvas.instance.release();
            LoadingCanvas.instance = null;
        }
    }
}
