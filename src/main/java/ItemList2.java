import java.util.Vector;

public final class ItemList2
{
    public int totalSize = 0;
    public int maxSize = 0;
    public Vector items = new Vector();

    public final void clear() {
        this.items.removeAllElements();
        this.items = null;
    }

    public final void recalculate() {
        int localMaxSize = 0;
        int localTotalSize = 0;
        int count = this.size();

        int index = 0;
        while (index < count) {
            ListState item = this.getItem(index);
            if (item.entries.size() == 0) {
                this.removeItem(index);
                index--;
                count = this.size();
            } else {
                if (item.offset > localMaxSize) {
                    localMaxSize = item.offset;
                }
                localTotalSize += item.cursor;
            }
            index++;
        }

        this.maxSize = localMaxSize;
        this.totalSize = localTotalSize;
        this.items.trimToSize();
    }

    public final ListState getItem(int index) {
        try {
            return (ListState) this.items.elementAt(index);
        } catch (Exception exception) {
            return null;
        }
    }

    public final int size() {
        return this.items.size();
    }

    public final void add(ListState item) {
        if (item.offset > this.maxSize) {
            this.maxSize = item.offset;
        }
        this.totalSize += item.cursor;
        this.items.addElement(item);
    }

    private boolean removeItem(int index) {
        ListState item;
        boolean removed = false;
        if ((item = this.getItem(index)) != null) {
            this.totalSize -= item.cursor;
            this.items.removeElementAt(index);
            this.maxSize = 0;
            int count = this.size();
            int i = 0;
            while (i < count) {
                item = this.getItem(i);
                if (item != null && item.offset > this.maxSize) {
                    this.maxSize = item.offset;
                }
                i++;
            }
            return true;
        }
        return removed;
    }
}
