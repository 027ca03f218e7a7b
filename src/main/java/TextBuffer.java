/**
 * One line of the built-in editor: its text and how many characters of the whole text it takes.
 */
public final class TextBuffer {
    /** The text content. */
    public StringBuffer text = new StringBuffer();
    /** Characters of the whole text in this line, its line break included. */
    public int length = 0;
}
