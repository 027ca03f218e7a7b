/*
 * Provides one shared chat-composition screen that shows either a system TextBox or a custom
 * TextInputCanvas, chosen from Main.genericKeyboard each time buildUi runs. The static show method
 * creates or reuses the instance, registers a listener on the CallbackRegistry, and loads the
 * title, text and style. Menu commands do one of two things: they open a helper screen (emoticons,
 * preview, recent lines, font settings), or they dispatch an Exit event carrying "After Send" or
 * "After Close". Helper screens report back through resolve, which applies their result to the
 * active editor and redisplays this frame. All text access goes through private helpers that
 * branch on canvasMode, so no caller touches a widget directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ChatFrame implements CommandListener, Resolver {
    /**
     * Formatting used by getFormattedText; null means the raw text is returned. resolve replaces
     * it with the font-setting result on OK.
     */
    public FontSettings style;
    public CallbackRegistry frame;
    private CommandSet textMenu;
    private CommandSet canvasMenu;
    private TextBox textBox;
    private TextInputCanvas editor;
    /**
     * True when the TextInputCanvas is in use. After buildUi, only the widget for the current mode
     * is non-null, and every text helper below picks that widget by testing this flag.
     */
    private boolean canvasMode;
    /**
     * Most recently sent lines, oldest first, with no repeats and at most 20 entries; passed to
     * the Recent preview screen.
     */
    private Vector recentLines;
    public static ChatFrame instance;

    public ChatFrame() {
        frame = new CallbackRegistry("FrameChatTyping");
        textMenu = new CommandSet();
        canvasMenu = new CommandSet();
        canvasMode = false;
        recentLines = new Vector();
        this.buildUi();
    }

    /**
     * Stops the canvas editor and disposes both menus and the registry. The instance is unusable
     * afterwards, so only close calls this, just before dropping the static reference.
     */
    private void release() {
        textBox = null;
        if (editor != null) {
            editor.stop();
            editor = null;
        }
        if (this.frame != null) {
            this.frame.dispose();
            this.frame = null;
        }
        if (textMenu != null) {
            textMenu.dispose();
            textMenu = null;
        }
        if (canvasMenu != null) {
            canvasMenu.dispose();
            canvasMenu = null;
        }
    }

    private void show() {
        if (!this.canvasMode) {
            Main.showTextBox(textBox);
        } else {
            Main.showCanvas(editor);
        }
    }

    /**
     * Calling this again after the keyboard setting changes swaps widgets. The other mode's widget
     * is detached and dropped, and typed text is not copied to the new one.
     */
    public final void buildUi() {
        canvasMode = Main.genericKeyboard;
        if (!this.canvasMode) {
            this.buildTextMenu();
        } else {
            this.buildCanvasMenu();
        }
    }

    private void buildCanvasMenu() {
        if (textBox != null) {
            textMenu.removeCommands(textBox);
            textBox = null;
        }
        if (editor == null) {
            editor = new TextInputCanvas(1024);
        }
        // Detaches commands from any earlier build before the labels are added again.
        canvasMenu.removeCommands(editor);
        // Send is offered only while Main.screenState is 4; in other states the menu starts at
        // Emoticon.
        if (Main.screenState == 4) {
            canvasMenu.addLabel("Send");
        }
        canvasMenu.addLabel("Emoticon");
        canvasMenu.addLabel("Recent");
        canvasMenu.addLabel("Preview");
        canvasMenu.addLabel("Font Setting");
        canvasMenu.addLabel("Close");
        canvasMenu.attachCommands(editor, this);
    }

    private void buildTextMenu() {
        // Switching back to the TextBox stops the canvas editor's own activity before releasing
        // it.
        if (editor != null) {
            canvasMenu.removeCommands(editor);
            if (editor != null) {
                editor.stop();
                editor = null;
            }
        }
        if (textBox == null) {
            textBox = new TextBox("", "", 1024, 0);
        }
        textMenu.removeCommands(textBox);
        if (Main.screenState == 4) {
            textMenu.addLabel("Send");
        }
        textMenu.addLabel("Emoticon");
        textMenu.addLabel("Recent");
        textMenu.addLabel("Preview");
        textMenu.addLabel("Font Setting");
        textMenu.addLabel("Close");
        textMenu.attachCommands(textBox, this);
    }

    private void setFrameTitle(final String title) {
        this.applyTitle(title);
    }

    private void setText(final String text) {
        this.replaceText(text);
    }

    /**
     * Wraps the text in markup built from style. Opening codes are appended in order, while each
     * closer is inserted at the front of closing, so the closers come out in reverse. For example,
     * mode 1 with bold and italic gives: colour code, font tag, bold on, italic on, text, italic
     * off, bold off, </font>. Mode 0 or a null style returns the raw text.
     */
    public final String getFormattedText() {
        final StringBuffer opening = new StringBuffer();
        final StringBuffer result = new StringBuffer();
        final StringBuffer closing = new StringBuffer();
        if (this.style != null) {
            if (this.style.formatMode == 0) {
                result.append(this.getText());
            } else {
                switch (this.style.formatMode) {
                    case 1: {
                        opening.append("\u001b[#" + (this.style.textColor).toHex() + "m");
                        break;
                    }
                    case 2: {
                        opening.append("<ALT ");
                        closing.append("</ALT>");
                        // Builds a comma-separated colour list that ends with '>'; two colours
                        // give <ALT #a,#b> followed by the font tag.
                        final int size = this.style.colorEffectList.size();
                        for (int i = 0; i < size; i++) {
                            final Rgb rgb = (Rgb) this.style.colorEffectList.elementAt(i);
                            opening.append("#" + rgb.toHex());
                            if (i == size - 1) {
                                opening.append(">");
                            } else {
                                opening.append(",");
                            }
                        }
                        break;
                    }
                    // Same list format as mode 2, under a FADE tag.
                    case 3: {
                        opening.append("<FADE ");
                        closing.append("</FADE>");
                        final int effectCount = this.style.colorEffectList.size();
                        for (int j = 0; j < effectCount; j++) {
                            final Rgb rgb2 = (Rgb) this.style.colorEffectList.elementAt(j);
                            opening.append("#" + rgb2.toHex());
                            if (j == effectCount - 1) {
                                opening.append(">");
                            } else {
                                opening.append(",");
                            }
                        }
                        break;
                    }
                    case 4: {
                        // cycle through the color list, one color per message
                        int n;
                        // Saves the next index, so each call moves one colour along. With three
                        // colours, successive calls use indices 0, 1, 2 and then 0 again. Preview
                        // also calls this method, so previewing advances the index too.
                        if ((n = this.style.colorIndex) >= this.style.colorEffectList.size()) {
                            n = 0;
                        }
                        final Rgb color = (Rgb) this.style.colorEffectList.elementAt(n);
                        opening.append("\u001b[#" + color.toHex() + "m");
                        this.style.colorIndex = n + 1;
                        break;
                    }
                    default:
                        break;
                }
                // Every non-zero mode, including unknown values that fall to default, gets the
                // font tag with the style's face and size.
                opening.append("<font face=\"" + this.style.fontName + "\"");
                opening.append(" size=\"" + this.style.fontSize + "\"");
                opening.append(">");
                closing.insert(0, "</font>");
                if (this.style.bold) {
                    opening.append("\u001b[1m");
                    closing.insert(0, "\u001b[x1m");
                }
                if (this.style.italic) {
                    opening.append("\u001b[2m");
                    closing.insert(0, "\u001b[x2m");
                }
                if (this.style.underline) {
                    opening.append("\u001b[4m");
                    closing.insert(0, "\u001b[x4m");
                }
                result.append(opening.toString());
                result.append(this.getText());
                result.append(closing.toString());
            }
        } else {
            result.append(this.getText());
        }
        return result.toString();
    }

    /**
     * Moves the current text to the end of the history. An equal earlier entry is removed first,
     * so each line appears once; the oldest entry is then dropped if the size passes 20. Sending a
     * line that is already present leaves the count unchanged.
     */
    private void rememberRecent() {
        final String text = this.getText();
        int i = this.recentLines.size();
        int j = 0;
        while (j < i) {
            if (((String) recentLines.elementAt(j)).equals(text)) {
                this.recentLines.removeElementAt(j);
                break;
            }
            ++j;
        }
        this.recentLines.addElement(text);
        if ((i = this.recentLines.size()) > 20) {
            this.recentLines.removeElementAt(0);
        }
    }

    /**
     * Dispatches on the label text, so these strings must match the labels added in the build
     * methods. Send records the line in the history before the Exit event reaches the listener.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        final String label;
        if ((label = command.getLabel()).equals("Send")) {
            rememberRecent();
            this.frame.dispatchString("Exit", "After Send");
        } else if (label.equals("Emoticon")) {
            EmoticonCanvas.show(this);
        } else if (label.equals("Preview")) {
            PreviewCanvas.open(this, "FramePreview", 0, this.getFormattedText());
        } else if (label.equals("Font Setting")) {
            FontSettingForm.show(this, this.style);
        } else if (label.equals("Recent")) {
            PreviewCanvas.open(this, "FrameRecent", 1, this.recentLines);
        } else if (label.equals("Close")) {
            this.frame.dispatchString("Exit", "After Close");
        }
    }

    /**
     * Receives Exit events from the helper screens that commandAction opens, identified by their
     * registry names. A branch applies the helper's result only when data is "After OK". It
     * redisplays this frame before disposing of the helper, so the helper's static instance can
     * still be read while the result is taken. Always returns 0.
     */
    public final int resolve(final String source, final String event, final String data) {
        if (source.equals("FrameEmoticon") && event.equals("Exit")) {
            if (data.equals("After OK")) {
                final int caretPosition = this.getCaretPosition();
                final int length = this.getText().length();
                final String selectedText;
                final String string = (selectedText = EmoticonCanvas.instance.selectedText)
                        + " ";
                // Pads the emoticon X according to the caret. Caret 0 with empty text sets X
                // alone. Caret at or past the end inserts " X". A caret in the middle inserts " X
                // ". Caret 0 with existing text inserts "X " at the front, unless the
                // generic-insert case below applies.
                if (caretPosition == 0) {
                    if (length == 0) {
                        this.setText(selectedText);
                    } else if (Main.genericInsertText && !Main.genericKeyboard) {
                        this.setText(this.getText() + " " + selectedText);
                    } else {
                        this.insertText(string, caretPosition);
                    }
                } else if (caretPosition >= length) {
                    this.insertText(" " + selectedText, caretPosition);
                } else {
                    this.insertText(" " + selectedText + " ", caretPosition);
                }
            }
            this.show();
            EmoticonCanvas.dispose();
        } else if (source.equals("FramePreview") && event.equals("Exit")) {
            this.show();
            PreviewCanvas.close();
        } else if (source.equals("FrameRecent") && event.equals("Exit")) {
            if (data.equals("After OK")) {
                this.replaceText(PreviewCanvas.instance.selected);
            }
            this.show();
            PreviewCanvas.close();
        } else if (source.equals("FrameFontSetting") && event.equals("Exit")) {
            if (data.equals("After OK")) {
                this.style = FontSettingForm.instance.settings;
            }
            this.show();
            FontSettingForm.hide();
        }
        return 0;
    }

    /**
     * The position is used only by the TextBox; the canvas call receives just the text.
     */
    private void insertText(final String text, final int position) {
        if (!this.canvasMode) {
            this.textBox.insert(text, position);
        } else {
            this.editor.insertText(text);
        }
    }

    private void replaceText(final String text) {
        if (!this.canvasMode) {
            this.textBox.setString(text);
        } else {
            this.editor.appendText(text);
        }
    }

    private String getText() {
        if (!this.canvasMode) {
            return this.textBox.getString();
        }
        return this.editor.getText();
    }

    private void applyTitle(final String title) {
        if (!this.canvasMode) {
            this.textBox.setTitle(title);
        } else {
            this.editor.setTitle(title);
        }
    }

    /**
     * Supplies the caret that resolve uses to decide how to pad an inserted emoticon.
     */
    private int getCaretPosition() {
        if (!this.canvasMode) {
            return this.textBox.getCaretPosition();
        }
        return this.editor.cursorPos;
    }

    /**
     * Reuses the single instance and clears its registry before adding listener. The widget built
     * at construction is kept, so showing the frame alone does not follow a change of keyboard
     * setting.
     */
    public static void show(final Object listener, final String title, final String text, final FontSettings style) {
        if (ChatFrame.instance == null) {
            ChatFrame.instance = new ChatFrame();
        }
        ChatFrame.instance.frame.clear();
        ChatFrame.instance.frame.add(listener);
        ChatFrame.instance.style = style;
        ChatFrame.instance.setFrameTitle(title);
        ChatFrame.instance.setText(text);
        ChatFrame.instance.show();
    }

    public static void close() {
        if (ChatFrame.instance != null) {
            ChatFrame.instance.release();
            ChatFrame.instance = null;
        }
    }
}
