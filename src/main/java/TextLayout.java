/*
 * Keeps an ordered list of TextLine items together with the widest item's width and the sum of
 * their heights. add updates both totals incrementally, removeItem subtracts the height and
 * rescans for the widest remaining item, and recalculate drops lines with no entries and rebuilds
 * both totals from scratch.
 */
import java.util.Vector;

public final class TextLayout
{
    public int totalHeight = 0;
    public int maxWidth = 0;
    public Vector items = new Vector();

    public final void clear() {
        this.items.removeAllElements();
        this.items = null;
    }

    /**
     * After a removal the index steps back so the item that moved into its place is checked; the
     * totals removeItem kept are then replaced by the freshly counted ones, and spare vector
     * capacity is trimmed.
     */
    public final void recalculate() {
        int localMaxWidth = 0;
        int localTotalHeight = 0;
        int count = this.size();

        int index = 0;
        while (index < count) {
            TextLine item = this.getItem(index);
            if (item.entries.size() == 0) {
                this.removeItem(index);
                index--;
                count = this.size();
            } else {
                if (item.width > localMaxWidth) {
                    localMaxWidth = item.width;
                }
                localTotalHeight += item.height;
            }
            index++;
        }

        this.maxWidth = localMaxWidth;
        this.totalHeight = localTotalHeight;
        this.items.trimToSize();
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public final TextLine getItem(int index) {
        try {
            return (TextLine) this.items.elementAt(index);
        } catch (Exception exception) {
            return null;
        }
    }

    public final int size() {
        return this.items.size();
    }

    public final void add(TextLine item) {
        if (item.width > this.maxWidth) {
            this.maxWidth = item.width;
        }
        this.totalHeight += item.height;
        this.items.addElement(item);
    }

    /**
     * Returns false and changes nothing for an index out of range; otherwise rescans every
     * remaining item, because the removed one may have been the widest.
     */
    private boolean removeItem(int index) {
        TextLine item;
        boolean removed = false;
        if ((item = this.getItem(index)) != null) {
            this.totalHeight -= item.height;
            this.items.removeElementAt(index);
            this.maxWidth = 0;
            int count = this.size();
            int i = 0;
            while (i < count) {
                item = this.getItem(i);
                if (item != null && item.width > this.maxWidth) {
                    this.maxWidth = item.width;
                }
                i++;
            }
            return true;
        }
        return removed;
    }
}
