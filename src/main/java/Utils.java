/*
 * Static helpers for a MIDP client: string parsing and splitting, duration and colour formatting,
 * a reversible byte shift, stream closing and saving or restoring a Graphics clip. Every method is
 * stateless and independent of the others except for internal reuse: urlEncode and parseHexByte go
 * through bytesFrom, parseColor through replaceAll and packRgb, and getExtension through
 * lastIndexOf. Parsing helpers swallow exceptions and hand back a caller-supplied fallback rather
 * than throwing.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Utils {
    /**
     * Public and shared by every caller; none of the methods here read or write it.
     */
    public static StringBuffer sharedBuffer = new StringBuffer();

    public static String stripYahooDomain(final String first) {
        String name = first.toLowerCase().trim();
        final int at;
        if ((at = name.indexOf("@yahoo")) > 0) {
            name = name.substring(0, at);
        }
        return name;
    }

    public static void collectGarbage() {
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Counts whole 256s into slot 0 and leaves the remainder in slot 1, so 600 gives [2, 88].
     * Inputs of 255 or below, including negatives, give [0, i].
     */
    public static int [] splitBy256(int i) {
        int [] parts = new int[2];
        parts[0] = 0;
        parts[1] = i;

        while (parts[1] > 255) {
            parts[1] -= 256;
            parts[0] += 1;
        }

        return parts;
    }

    private static int floorDiv(final int a, final int b) {
        int f;
        if ((f = a / b) > a / b) {
            f -= 1;
        }
        return f;
    }

    /**
     * Takes seconds and emits only the nonzero units; 90061 gives "1d1h1m". Leftover seconds are
     * dropped, so anything under 60 gives an empty string.
     */
    public static String formatDuration(final int a) {
        final StringBuffer buffer = new StringBuffer();
        int remaining = a;
        int days;
        if ((days = floorDiv(remaining, 86400)) > 0) {
            buffer.append(days + "d");
            // Each unit is subtracted before the next division so the smaller units see only the
            // remainder.
            remaining -= 86400 * days;
        }
        int hours;
        if ((hours = floorDiv(remaining, 3600)) > 0) {
            buffer.append(hours + "h");
            remaining -= 3600 * hours;
        }
        int minutes;
        if ((minutes = floorDiv(remaining, 60)) > 0) {
            buffer.append(minutes + "m");
        }
        return buffer.toString();
    }

    /**
     * Only the bytes in the reserved set, which covers the brackets too, are escaped as lowercase
     * hex, so "a&b" becomes "a%26b". Every other byte is copied through as a char.
     */
    public static String urlEncode(final String str) {
        final StringBuffer buffer = new StringBuffer();
        final byte[] bytes;
        final byte[] reserved = bytesFrom("[+|&%^]");
        final int length = (bytes = bytesFrom(str)).length;
        int i = 0;
        int c = 0;
        while (i < length) {
            c = toUnsigned(bytes[i]);
            final int reservedCount = reserved.length;
            int found = 0;
            int k = 0;
            while (k < reservedCount) {
                if (c != toUnsigned(reserved[k])) {
                    ++k;
                } else {
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                buffer.append("%" + Integer.toHexString(c).toLowerCase());
            } else {
                buffer.append((char) c);
            }
            ++i;
        }
        return buffer.toString();
    }

    /**
     * Undoes encodeBytes for an array of the same length. Each byte is shifted down by length / (i
     * % 10 + 1); the byte cast keeps the low eight bits, so a negative remainder still restores
     * the original value.
     */
    public static byte[] decodeBytes(final byte[] b) {
        final byte[] r = new byte[b.length];
        final int length = r.length;

        for (int i = 0; i < length; ++i) {
            r[i] = (byte) ((toUnsigned(b[i]) - length / (i % 10 + 1)) % 256);
        }

        return r;
    }

    /**
     * Shifts each byte up by length / (i % 10 + 1), so the offset depends on the array length. For
     * 20 bytes, index 0 moves by 20, index 1 by 10 and index 10 by 20 again.
     */
    public static byte[] encodeBytes(final byte[] b) {
        final byte[] result = new byte[b.length];
        final int length = result.length;

        for (int i = 0; i < length; ++i) {
            result[i] = (byte) ((toUnsigned(b[i]) + length / (i % 10 + 1)) % 256);
        }

        return result;
    }

    private static int toUnsigned(final byte b) {
        return b & 0xff;
    }

    /**
     * Any exception, including a null string, leaves the fallback in place.
     */
    public static int parseIntOr(final String s, final int or) {
        int result = or;
        try {
            result = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return result;
    }

    public static long parseLongOr(final String s, final long or) {
        long result = or;
        try {
            result = Long.parseLong(s);
        } catch (Exception e) {
        }
        return result;
    }

    public static String valueOrDefault(final String s, final String or) {
        String result = or;
        try {
            if (s != null) {
                result = s;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static int clamp(final int value, final int min, final int max) {
        int result = value;

        if (result < min) {
            result = min;
        } else if (result > max) {
            result = max;
        }

        return result;
    }

    /**
     * Collects each piece before a separator and then the tail. A trailing separator adds no empty
     * last piece, but leading or doubled separators produce empty strings, so "a,,b," gives ["a",
     * "", "b"].
     */
    public static String[] split(final String input, final String separator) {
        final Vector vector = new Vector();
        final int separatorLength = separator.length();
        String rest = input;
        int index = 0;
        // The loop ends once indexOf finds no further separator and sets index to -1.
        while (index >= 0) {
            if ((index = rest.indexOf(separator)) >= 0) {
                vector.addElement(rest.substring(0, index));
                rest = rest.substring(index + separatorLength);
            }
        }
        if (rest.length() > 0) {
            vector.addElement(rest);
        }
        final int size;
        final String[] parts = new String[size = vector.size()];
        for (int j = 0; j < size; ++j) {
            parts[j] = (String) vector.elementAt(j);
        }
        vector.removeAllElements();
        return parts;
    }

    /**
     * Matches are taken left to right without overlap; the index jumps past each match, so
     * replacing "aa" with "b" in "aaa" gives "ba".
     */
    public static String replaceAll(final String str, final String searchString, final String replacement) {
        final int searchLength;
        final char[] charArray;
        final int textLength = (charArray = str.toCharArray()).length;
        int i = 0;
        final StringBuffer buffer = new StringBuffer();
        for (searchLength = searchString.length(); i < textLength; ++i) {
            // Near the end there is no room for a full match, so the remaining characters are
            // copied one by one.
            if (i + searchLength > textLength) {
                buffer.append(charArray[i]);
            } else if (str.substring(i, i + searchLength).equals(searchString)) {
                buffer.append(replacement);
                i += searchLength - 1;
            } else {
                buffer.append(charArray[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the text after the first startDelim up to the next stopDelim, so ("a[b]c", "[", "]")
     * gives "b". It returns an empty string when either delimiter is absent.
     */
    public static String between(final String str, final String startDelim, final String stopDelim) {
        String substring = "";
        final int start = str.indexOf(startDelim);
        if (start >= 0) {
            final int stop;
            if ((stop = str.indexOf(stopDelim, start + startDelim.length())) > start) {
                substring = str.substring(start + startDelim.length(), stop);
            }
        }
        return substring;
    }

    /**
     * Commas are removed first, then a leading '#' or "0x" is dropped, and exactly six hex digits
     * must remain. "#FF8000" gives red 255, green 128 and blue 0, which packRgb turns into 33023.
     */
    public static int parseColor(String hex, final int fallback) {
        hex = replaceAll(hex.trim(), ",", "");
        if (hex.length() < 6) {
            return fallback;
        }
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.substring(0, 2).toLowerCase().equals("0x")) {
            hex = hex.substring(2);
        }
        if (hex.length() != 6) {
            return fallback;
        }
        return packRgb(parseHexByte(hex.substring(0, 2), 0), parseHexByte(hex.substring(2, 4), 0), parseHexByte(hex.substring(4, 6), 0));
    }

    /**
     * Red is placed in the low byte and blue in the high byte.
     */
    public static int packRgb(final int red, final int green, final int blue) {
        return red + green * 256 + blue * 256 * 256;
    }

    private static int parseHexByte(final String hex, final int fallback) {
        final byte[] bytes;
        final int length;
        int value = fallback;
        if ((length = (bytes = bytesFrom(hex.toLowerCase())).length) > 1) {
            value = hexDigitValue(bytes[0]) * 16 + hexDigitValue(bytes[1]);
        } else if (length == 1) {
            value = hexDigitValue(bytes[0]);
        }
        return value;
    }

    public static boolean isTrue(final String s) {
        return s.toLowerCase().equals("true");
    }

    /**
     * Maps '0'-'9' to 0-9 and 'a'-'f' to 10-15; parseHexByte lowercases its input first. Any other
     * byte comes back as its raw code.
     */
    private static int hexDigitValue(final byte b) {
        int value;
        if ((value = toUnsigned(b)) >= 48 && value <= 57) {
            value -= 48;
        }
        if (b >= 97 && b <= 102) {
            value -= 87;
        }
        return value;
    }

    /**
     * Scans backwards from the last start position that still fits. A part longer than the text
     * makes the loop never run, so the result is -1.
     */
    public static int lastIndexOf(final String text, final String part) {
        int index = -1;
        final int length = part.length();
        for (int i = text.length() - length; i >= 0; --i) {
            if (text.substring(i, i + length).equals(part)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static void print(final String s) {
        System.out.println(s);
    }

    /**
     * Returns null after printing the error if the encoding fails; stringFrom does the same for
     * the opposite direction.
     */
    public static byte[] bytesFrom(final String s) {
        byte[] bytes = null;
        try {
            bytes = s.toString().getBytes("US-ASCII");
        } catch (Exception e) {
            print("Error Function,ByteEncoding:" + e.getMessage());
        }
        return bytes;
    }

    public static String stringFrom(final byte[] bytes) {
        String string = null;
        try {
            string = new String(bytes, "US-ASCII");
        } catch (Exception e) {
            print("Error Function,StringEncoding:" + e.getMessage());
        }
        return string;
    }

    public static String[] toArray(final Vector vector) {
        final int size;
        final String[] result = new String[size = vector.size()];

        for (int i = 0; i < size; ++i) {
            result[i] = (String) vector.elementAt(i);
        }

        return result;
    }

    /**
     * Rewinds a stream that supports marks before closing it. It returns true for null or a
     * successful close and false if reset or close throws.
     */
    public static boolean closeStream(final InputStream inputStream) {
        boolean b = false;
        try {
            if (inputStream != null) {
                if (inputStream.markSupported()) {
                    inputStream.reset();
                }
                inputStream.close();
            }
            b = true;
        } catch (Exception e2) {
        }
        return b;
    }

    /**
     * The result keeps the dot, so "pic.png" gives ".png"; a name without a dot comes back whole.
     */
    public static String getExtension(final String str) {
        final int lastIndexOf;
        String substring;
        if ((lastIndexOf = lastIndexOf(str, ".")) < 0) {
            substring = str;
        } else {
            substring = str.substring(lastIndexOf);
        }
        return substring;
    }

    /**
     * The array order is x, y, width and height, which is the layout setClip expects when it
     * restores a saved clip.
     */
    public static int[] getClip(final Graphics gc) {
        final int[] array;
        return array = new int[]{gc.getClipX(), gc.getClipY(), gc.getClipWidth(), gc.getClipHeight()};
    }

    public static void setClip(final Graphics gc, final int[] array) {
        gc.setClip(array[0], array[1], array[2], array[3]);
    }
}
