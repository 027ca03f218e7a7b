/**
 * A text buffer paired with a position index.
 */
public final class TextBuffer {
    /** The text content. */
    public StringBuffer text = new StringBuffer();
    /** Current cursor position within the text. */
    public int cursor = 0;
}
