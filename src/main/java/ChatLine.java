public final class ChatLine {
    public TextLayout item = null;
    public boolean read = false;
    public int index = 0;

    public final void release() {
        if (item != null) {
            item.clear();
        }
    }
}
