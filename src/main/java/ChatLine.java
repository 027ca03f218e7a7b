/**
 * One chat message: its laid-out text, read flag and type; release clears the text.
 */
public final class ChatLine {
    public TextLayout text = null;
    public boolean read = false;
    public int type = 0;

    public final void release() {
        if (text != null) {
            text.clear();
        }
    }
}
