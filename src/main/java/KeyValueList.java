/*
 * An ordered list of string pairs kept in two parallel Vectors, where index i in keys goes with
 * index i in values. parse fills it from a separator-delimited string, get returns the value of
 * the first matching key, and splitByKey cuts a flat list into records that each begin at a given
 * key. add drops null or empty keys, so both Vectors grow together.
 */
import java.util.Vector;

public final class KeyValueList {
    public Vector keys = new Vector();
    public Vector values = new Vector();

    private void add(String key, String value) {
        if (key != null && key.length() > 0) {
            keys.addElement(key);
            values.addElement(value);
        }
    }

    public final void clear() {
        keys.removeAllElements();
        values.removeAllElements();
    }

    public final String get(String key) {
        return find(this, 0, key);
    }

    /**
     * Vector.indexOf compares with equals, so only the first match at or after from is returned; a
     * missing key gives null.
     */
    private static String find(KeyValueList container, int from, String key) {
        String result = null;
        int index;
        if ((index = container.keys.indexOf(key, from)) >= 0 && index < container.values.size()) {
            result = (String) container.values.elementAt(index);
        }
        return result;
    }

    // text holds key<sep>value<sep> pairs back to back
    public static final void parse(KeyValueList target, String text) {
        int len = TextResources.separatorText.length();
        int prev = 0;
        int cur = 0;
        target.clear();
        int keyEnd;
        int valueEnd;
        // Each pass needs two more separators after prev; parsing stops at the first incomplete
        // pair. A separator at index 0 ends the loop at once, while later empty keys get through
        // here but are dropped by add.
        while (cur >= 0 && (keyEnd = text.indexOf(TextResources.separatorText, prev)) > 0 && (valueEnd = text.indexOf(TextResources.separatorText, keyEnd + len)) > 0) {
            target.add(text.substring(prev, keyEnd), text.substring(keyEnd + len, valueEnd));
            cur = valueEnd + len;
            prev = cur;
        }
    }

    /**
     * Each occurrence of key starts a new record. For keys a,x,b,x,c split on x the result is
     * [x,b] and [x,c]; a is dropped because no record has started yet.
     */
    public static Vector splitByKey(KeyValueList src, String key) {
        Vector vector = new Vector();
        KeyValueList current = null;
        int count = src.keys.size();
        for (int i = 0; i < count; i++) {
            if (((String) src.keys.elementAt(i)).equals(key)) {
                current = new KeyValueList();
                vector.addElement(current);
            }
            if (current != null) {
                current.add((String) src.keys.elementAt(i), (String) src.values.elementAt(i));
            }
        }
        // When key never occurs, a single record holding every pair is returned instead of an
        // empty Vector.
        if (vector.size() == 0) {
            KeyValueList list = new KeyValueList();
            vector.addElement(list);
            int n = src.keys.size();
            for (int i = 0; i < n; i++) {
                list.add((String) src.keys.elementAt(i), (String) src.values.elementAt(i));
            }
        }
        return vector;
    }

    public static final void dump(KeyValueList list, String title) {
        Utils.print("============================");
        Utils.print(title);
        Utils.print("----------------------------");
        int count = list.keys.size();
        for (int i = 0; i < count; i++) {
            String key;
            Utils.print(new StringBuffer(String.valueOf(key = (String) list.keys.elementAt(i)))
                    .append("=").append((String) list.values.elementAt(i)).toString());
        }
    }
}
